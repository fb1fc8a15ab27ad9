/*
 * Runs two Robolectric tests. One saves slot music and sound choices for car type 1, checks that a
 * fresh instance reads them back, and checks that type 2 still loads empty defaults. The other
 * fills Host's fake song list, refreshes MusicListRefresher, checks titles, ids and lookups, then
 * refreshes after removing a song to show that the old entries are dropped.
 */
package com.ellerio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ellerio.truckcar.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Rules under the sound settings: slot settings kept per car type; the library read from MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {
    @Test
    public void settingsAreKeptPerCarTypeWithBuiltInDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        SoundSettings truck = new SoundSettings();
        // Nothing has been saved yet at this point, so these asserts pin the defaults: type 0 and
        // an empty path.
        truck.load(app, 1);
        assertEquals(0, truck.musicTypes[3]);
        assertEquals("", truck.musicPaths[3]);
        assertEquals(0, truck.soundTypes[4]);
        assertEquals("", truck.soundPaths[4]);
        truck.musicTypes[3] = 1;
        truck.musicPaths[3] = "/music/x.mp3";
        truck.musicTitles[3] = "X";
        truck.soundTypes[4] = 2;
        truck.soundPaths[4] = "/music/y.wav";
        truck.save(app, 1);

        SoundSettings again = new SoundSettings();
        again.load(app, 1);
        assertEquals(1, again.musicTypes[3]);
        assertEquals("/music/x.mp3", again.musicPaths[3]);
        assertEquals("X", again.musicTitles[3]);
        assertEquals(2, again.soundTypes[4]);
        assertEquals("/music/y.wav", again.soundPaths[4]);

        // Loading type 2 into the same object replaces the values read for type 1, which shows the
        // settings are stored under the car type.
        again.load(app, 2);
        assertEquals(0, again.musicTypes[3]);
        assertEquals("", again.musicPaths[3]);
        assertEquals(0, again.soundTypes[4]);
        assertEquals("", again.soundPaths[4]);
    }

    @Test
    public void musicListIsReadFromTheLibraryAndReplacedOnRefresh() {
        Host.songs.clear();
        // Each fake row is id, title, path; the ids go in as ints but come back as the string "9"
        // from songIdsByTitle.
        Host.songs.add(new Object[]{3, "Beta", "/music/b.mp3"});
        Host.songs.add(new Object[]{9, "Alpha", "/music/a.wav"});
        Application app = Host.setUp(false, false);
        MusicListRefresher.refresh(app);
        // The title list keeps the row order, Beta before Alpha, rather than sorting it.
        assertEquals(List.of("Beta", "Alpha"), MusicListRefresher.songTitles);
        assertEquals("9", MusicListRefresher.songIdsByTitle.get("Alpha"));
        assertEquals("/music/a.wav", MusicListRefresher.getSong(9).path);
        assertEquals("Beta", MusicListRefresher.getSong(3).title);
        assertNull(MusicListRefresher.getSong(4));

        Host.songs.remove(0);
        MusicListRefresher.refresh(app);
        assertEquals(List.of("Alpha"), MusicListRefresher.songTitles);
        assertEquals(1, MusicListRefresher.getSongList().size());
        assertNull(MusicListRefresher.songIdsByTitle.get("Beta"));
    }
}
