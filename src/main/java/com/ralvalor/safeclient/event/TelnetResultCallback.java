package com.ralvalor.safeclient.event;

/**
 * 远程连接回调
 */
public interface TelnetResultCallback {
	
	/**
	 * 连接成功会调用本方法
	 */
	public void onSuccess();

	/**
	 * 连接超时时会调用本方法
	 */
	public void onTimeout();
	
	/**
	 * 连接失败时会调用本方法
	 * @param errorCode 错误码
	 */
	public void onError(int errorCode);
}
