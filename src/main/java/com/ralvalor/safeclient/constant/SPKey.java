/*
 * Shared-preference key for the language choice, plus the value that means follow the system
 * language.
 */
package com.ralvalor.safeclient.constant;

public class SPKey {
	/**
	 * 当前语言选项
	 */
	public static final String CURRENT_LANGUAGE = "current_language";
	/**
	 * 跟随系統語言的key
	 */
	public static final String AUTO_LANGUAGE ="auto";
}
