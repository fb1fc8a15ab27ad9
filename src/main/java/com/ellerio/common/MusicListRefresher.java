/*
 * Queries MediaStore for all external audio sorted by title and keeps three views of the result:
 * SongInfo records, a title list and a title-to-id map. refresh builds new collections and swaps
 * them in at the end, so a list a caller already holds is not changed by a later refresh.
 */
package com.ellerio.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellerio.model.SongInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's audio library, read from MediaStore.
 */
public class MusicListRefresher {
    private static List<SongInfo> songList = new ArrayList<>();
    public static List<String> songTitles = new ArrayList<>();
    /** Title to song id, as text. */
    public static HashMap<String, String> songIdsByTitle = new HashMap<>();

    public static synchronized void refresh(Context context) {
        List<SongInfo> songs = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        HashMap<String, String> ids = new HashMap<>();
        // The projection's order fixes the column indexes read below: 0 is the id, 1 the title, 2
        // the file path. A null cursor leaves all three collections empty after the swap.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SongInfo song = new SongInfo();
                song.id = cursor.getInt(0);
                song.title = cursor.getString(1);
                song.path = cursor.getString(2);
                songs.add(song);
                titles.add(song.title);
                // Titles can repeat; the map then keeps the id of the last such row, while
                // songTitles lists every one.
                ids.put(song.title, String.valueOf(song.id));
            }
            cursor.close();
        }
        songList = songs;
        songTitles = titles;
        songIdsByTitle = ids;
    }

    public static List<SongInfo> getSongList() {
        return songList;
    }

    /**
     * Scans in order and returns the first match, or null when the id is absent or no refresh has
     * run yet.
     */
    public static SongInfo getSong(int id) {
        for (SongInfo song : songList) {
            if (song.id == id) {
                return song;
            }
        }
        return null;
    }
}
