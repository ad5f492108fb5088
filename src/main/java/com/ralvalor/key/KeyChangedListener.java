package com.ralvalor.key;

/**
 * 加密设备在系统热插拔时的监听器
 */
public interface KeyChangedListener {
    /**
     * 加密设备被插入
     * @param type 加密设备类型
     * @param cardId 加密卡标识
     */
    void onKeyAdded(int type, String cardId);

    /**
     * 加密设备被拔除
     * @param type 加密设备类型
     * @param cardId 加密卡标识
     */
    void onKeyRemoved(int type, String cardId);
}
