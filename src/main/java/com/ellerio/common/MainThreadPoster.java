/*
 * Keeps one lazily created instance that wraps a main-looper Handler. getInstance returns null
 * until createInstance has run. post always queues the runnable for later, even when it is called
 * on the main thread.
 */
package com.ellerio.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper.
 */
public class MainThreadPoster {
    private static MainThreadPoster instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void createInstance() {
        if (instance == null) {
            instance = new MainThreadPoster();
        }
    }

    public static MainThreadPoster getInstance() {
        return instance;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
