/*
 * Joins any number of message parts into one string and passes it to Logger under a tag, but only
 * when the show flag is true.
 */
package com.ralvalor.safeclient.utils;

import com.orhanobut.logger.Logger;

public class LogUtil {
	public static final boolean enhance = true;


	public static void always(String tag, Object... msg) {
		d(true, tag, msg);
	}

	public static void d(boolean show, String tag, Object... msg) {
		final StringBuilder sb = new StringBuilder();
		for (Object o : msg) {
			if(o instanceof String) {
				sb.append(o);
			} else if (o instanceof Integer) {
				sb.append(o);
			}
			else {
				sb.append(o.toString());
			}
		}
		if (show) {
			Logger.d(tag, sb.toString());
		}
	}

	/**
	 * Defaults show to false, so calls through this overload build the text but write nothing to
	 * the log.
	 */
	public static void d(String tag, Object... msg) {
		LogUtil.d(false, tag, msg);
	}
}
