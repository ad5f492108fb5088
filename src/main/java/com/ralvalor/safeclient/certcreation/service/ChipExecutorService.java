package com.ralvalor.safeclient.certcreation.service;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs device work on one shared worker thread, so device calls never overlap. */
public class ChipExecutorService {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public void exe(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public void sendMessage(Handler handler, int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }
}
