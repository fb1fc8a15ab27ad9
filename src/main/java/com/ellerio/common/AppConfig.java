/*
 * Holds app-wide state in public static fields that other classes read and write directly, plus
 * stateless helpers for geometry, bitmaps, screen size, Bluetooth state, dates, dialogs and media
 * scanning. Nothing here synchronizes access, so each field holds whatever the last writer left in
 * it. lowestVoltage, minLevel and minValue start at -1 and soundOn at true; every other field
 * starts at Java's default of false, zero or null.
 */
package com.ellerio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ellerio.callback.TextListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's shared state and small helpers.
 */
public class AppConfig {
    /**
     * FileUtils builds every folder path from this context, so it must be set before any of those
     * lookups run.
     */
    public static Context appContext;
    /**
     * Stays null until assigned; BluetoothScanner skips connecting while it is null.
     */
    public static BluetoothLeService bleService;
    public static ServiceConnection serviceConnection;
    public static String deviceName;
    public static boolean bleConnected;
    public static boolean timerEnabled;
    public static boolean dataReady;
    public static int commandIndex;
    public static int commandCount;
    public static boolean enableDialogShowing;
    public static long enableDialogTime;

    public static int carType;
    public static int lastCarType;
    public static int truckSelected;
    public static int pendingMode;
    public static int appMode;
    public static int currentPage;
    public static int screenMode;

    public static int speedLevel;
    public static int speedRampFactor;
    public static int lightMode;
    public static boolean lightingOn;
    public static int stateFlag;
    public static int joystickX;
    public static int joystickY;
    public static int joystickReturnAngle;
    public static int sensorReturnAngle;

    public static boolean soundOn = true;
    public static boolean noMusicPlaying;
    public static int soundIndex;
    public static int songIndex;
    public static int musicState;
    public static int musicSource;

    public static int lowestVoltage = -1;
    public static int minLevel = -1;
    public static int minValue = -1;
    public static int lowBatteryCount;
    public static int lowLevelCount;
    public static int holdCount;

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Returns after about ms milliseconds, or sooner if the thread is interrupted, and never
     * throws.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static double distance(PointF p0, PointF p1) {
        // Math.hypot gives sqrt(dx*dx + dy*dy) without overflow in the squares; for example, (0,0)
        // to (3,4) gives 5.
        return Math.hypot(p1.x - p0.x, p1.y - p0.y);
    }

    /**
     * Signed turn at p1 in degrees: positive when the path turns left on screen (y grows
     * downward), negative when it turns right, 0 when it goes straight on.
     */
    public static double turnAngle(PointF p0, PointF p1, PointF p2) {
        double ax = p1.x - p0.x, ay = p1.y - p0.y;
        double bx = p2.x - p1.x, by = p2.y - p1.y;
        // atan2 of the cross term over the dot product gives the turn in (-180, 180]. Example:
        // p0=(0,0), p1=(10,0), p2=(10,-10) gives a=(10,0), b=(0,-10), cross 0*0-10*(-10)=100, dot
        // 0, so atan2(100,0)=90. That is a left turn, because on screen the path goes right and
        // then up. A full reversal gives 180, and a zero-length segment gives atan2(0,0)=0.
        return Math.toDegrees(Math.atan2(ay * bx - ax * by, ax * bx + ay * by));
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The new bitmap is sized to the rotated bounds, so a turn of 90 or 270 degrees swaps
        // width and height; filter true smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The long side of the screen over the short side. */
    public static float getScreenRatio(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The result does not depend on orientation; a 1080x1920 or 1920x1080 screen both give
        // about 1.78.
        return (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure comes back as an empty string instead of an exception.
            return "";
        }
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device with no Bluetooth service or adapter reports false instead of failing.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static Point getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /** Today as "yyyy-MM-dd". */
    public static String getDateString() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static void showMessage(String title, String text, Activity activity) {
        // The null listener on OK only dismisses the dialog; activity must still be showing for
        // the dialog to attach.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    /** Dims a button while it is held; returns false so its click still fires. */
    public static View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.5f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return false;
        }
    };

    /**
     * Hands one file to the media scanner; the listener gets the path on the main thread once
     * it is scanned.
     */
    public static void scanFile(Context context, final String path, final TextListener listener) {
        // A one-element array lets the client reach the connection object it is passed into, which
        // a plain local could not do inside its own initializer.
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        connection[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // Scanning starts only once the service is bound; a null MIME type leaves the
                // scanner to infer the type from the file.
                connection[0].scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                // Each call opens its own connection, so each one is closed once its single file
                // is done.
                connection[0].disconnect();
                if (listener != null) {
                    // The result is posted to the main looper so the listener can touch views; it
                    // receives the path that was requested, not scannedPath.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onText(path);
                        }
                    });
                }
            }
        });
        connection[0].connect();
    }

    /** Scans each .mp3 and .wav file of dir. */
    public static void loadSongList(Context context, String dir, TextListener listener) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null for a missing folder or one that is not a directory; then nothing
        // is scanned and the listener never fires.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The name is lowercased so "Track.MP3" also matches. Subfolders are not entered, and
            // each match gets its own connection, so the listener fires once per file in whatever
            // order the scans finish.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                scanFile(context, file.getAbsolutePath(), listener);
            }
        }
    }
}
