/*
 * Base for receivers registered at runtime. A subclass supplies the IntentFilter and turns each
 * matching intent into a ReceiverEvent, which onReceive posts to the shared Otto bus. register
 * must run before any broadcast arrives, because onReceive reads the filter that register stores.
 */
package com.ralvalor.safeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.text.TextUtils;

import com.ralvalor.safeclient.architecture.BusProvider;
import com.ralvalor.safeclient.event.ReceiverEvent;
import com.ralvalor.safeclient.utils.Log;

/**
 * @desc 动态注册的广播
 */
public abstract class DynamicReceiver extends BroadcastReceiver {
    private final String TAG = this.getClass().getName();

    private IntentFilter intentFilter;

    /**
     * 注册
     */
    public void register(Context context) {
        // getFilter is called twice here, so the stored filter and the registered one are separate
        // objects if a subclass builds a new filter on each call.
        this.intentFilter = getFilter();
        context.registerReceiver(this, getFilter());
    }

    /**
     * 解除注册
     */
    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    @CallSuper
    public void onReceive(Context context, Intent intent) {
        //标准的广播的格式，context和action不会为null。
        if (context == null) {
            Log.e(TAG, "receiver的context为空，不太正常");
            return;
        }
        if (TextUtils.isEmpty(intent.getAction())) {
            Log.e(TAG, "receiver的action为null或者空");
            return;
        }
        final String action = intent.getAction();
        // Checks the action again against the stored filter. The post happens on the broadcast
        // thread, which the bus allows because it uses ThreadEnforcer.ANY.
        if (intentFilter.hasAction(intent.getAction())) {
            Log.d(TAG, "包含所需要的广播" + action);
            BusProvider.getMainProvider().post(event(intent));
        }

    }

    /**
     * 设置过滤器
     */
    public abstract IntentFilter getFilter();

    /**
     * 构建广播对应的事件
     */
    public abstract ReceiverEvent event(Intent intent);
}
