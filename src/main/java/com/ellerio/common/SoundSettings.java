/*
 * Keeps one shared set of six arrays, a type, path and title for each of the six sound and six
 * music slots, and copies them to and from a SharedPreferences file per car type. load and save
 * both work on the same arrays, so loading another car type replaces what is in memory; save the
 * current type first to keep any edits.
 */
package com.ellerio.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The six sound and six music slots of one car type. Type 0 is built in; an empty path is the
 * slot's default.
 */
public class SoundSettings {
    private static SoundSettings instance;

    /** In CarSoundManager's slot order: rev, accel, brake, shift, burnout, horn. */
    public final String[] defaultSoundNames = {"Rev", "Accelerate", "Brake", "Shift", "Burnout", "Horn"};
    public final String[] defaultMusicNames = {"Song 1", "Song 2", "Not set", "Not set", "Not set", "Not set"};

    public int[] soundTypes = new int[6];
    public String[] soundPaths = new String[6];
    public String[] soundTitles = new String[6];
    public int[] musicTypes = new int[6];
    public String[] musicPaths = new String[6];
    public String[] musicTitles = new String[6];

    public static synchronized SoundSettings getInstance() {
        if (instance == null) {
            instance = new SoundSettings();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context, int carType) {
        // For example, carType 2 reads and writes the file sound_settings_2.
        return context.getSharedPreferences("sound_settings_" + carType, Context.MODE_PRIVATE);
    }

    public void load(Context context, int carType) {
        SharedPreferences sp = prefs(context, carType);
        for (int i = 0; i < 6; i++) {
            // Keys that were never saved give type 0 and empty strings, so a fresh install loads
            // every slot in its default state.
            soundTypes[i] = sp.getInt("soundType" + i, 0);
            soundPaths[i] = sp.getString("soundPath" + i, "");
            soundTitles[i] = sp.getString("soundTitle" + i, "");
            musicTypes[i] = sp.getInt("musicType" + i, 0);
            musicPaths[i] = sp.getString("musicPath" + i, "");
            musicTitles[i] = sp.getString("musicTitle" + i, "");
        }
    }

    public void save(Context context, int carType) {
        SharedPreferences.Editor editor = prefs(context, carType).edit();
        // Each slot i is stored under keys ending in its index, such as soundPath3 for slot 3.
        for (int i = 0; i < 6; i++) {
            editor.putInt("soundType" + i, soundTypes[i]);
            editor.putString("soundPath" + i, soundPaths[i]);
            editor.putString("soundTitle" + i, soundTitles[i]);
            editor.putInt("musicType" + i, musicTypes[i]);
            editor.putString("musicPath" + i, musicPaths[i]);
            editor.putString("musicTitle" + i, musicTitles[i]);
        }
        // commit writes before it returns, unlike apply, so the caller waits on storage.
        editor.commit();
    }
}
