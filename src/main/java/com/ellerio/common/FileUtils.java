/*
 * Resolves the paths, programs and music folders as subfolders of the app's external files folder,
 * and checks for saved .bin files by bare name. AppConfig.appContext must be set before any call.
 */
package com.ellerio.common;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders under its external files folder: saved paths, saved programs and music.
 */
public class FileUtils {
    private static String folder(String name) {
        return new File(AppConfig.appContext.getExternalFilesDir(null), name).getAbsolutePath();
    }

    /** Saved draw paths. */
    public static String getDirectory() {
        return folder("paths");
    }

    /** Saved programs. */
    public static String getDataDir() {
        return folder("programs");
    }

    public static String getMusicDir() {
        return folder("music");
    }

    public static String getScanRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean exists(String name) {
        // exists checks the paths folder and fileExists checks the programs folder; both add .bin,
        // so pass a name like "track1" with no extension.
        return new File(getDirectory(), name + ".bin").exists();
    }

    public static boolean fileExists(String name) {
        return new File(getDataDir(), name + ".bin").exists();
    }

    public static boolean deleteFile(String path) {
        // Takes a full path; returns false when nothing was deleted.
        return new File(path).delete();
    }
}
