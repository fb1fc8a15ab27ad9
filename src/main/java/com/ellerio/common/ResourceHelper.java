/*
 * Keeps one instance holding the application context, so no activity is retained. init creates the
 * paths, programs and music folders through FileUtils, and mkdirs leaves existing folders
 * untouched. release drops the instance, and the next getInstance builds a fresh one.
 */
package com.ellerio.common;

import android.content.Context;

import java.io.File;

/**
 * Sets up the app's folders once storage permission is held.
 */
public class ResourceHelper {
    private static ResourceHelper instance;
    private Context context;

    private ResourceHelper(Context context) {
        this.context = context;
    }

    public static synchronized ResourceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void init() {
        new File(FileUtils.getDirectory()).mkdirs();
        new File(FileUtils.getDataDir()).mkdirs();
        new File(FileUtils.getMusicDir()).mkdirs();
    }

    public void release() {
        context = null;
        instance = null;
    }
}
