/*
 * Tests the settings screen reached from the menu. Covered are its slot list for songs and sounds,
 * deleting and assigning songs, previewing in the selection popup, and scanning external storage
 * for music. Host serves a song library from Host.songs, which tests fill before Host.setUp and
 * reset() clears. openSettings() builds the menu, clicks its settings button and builds the screen
 * from the intent that click started. ListViews are laid out by hand before rows are read, players
 * are read from private fields, and background work is awaited by idleUntil.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.ScanMusicDialog;
import com.ellerio.common.SoundSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The settings screen, assigning a song to a slot, scanning storage for music. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingTest {
    private MenuActivity menu;
    private SettingActivity settings;
    private ActivityController<SettingActivity> controller;

    @Before
    public void reset() {
        // AppConfig fields are static, so each test starts from car 0 with music source and state
        // 0 and an empty library.
        AppConfig.carType = 0;
        AppConfig.lastCarType = 0;
        AppConfig.musicSource = 0;
        AppConfig.musicState = 0;
        Host.songs.clear();
    }

    @Test
    public void settingsShowSlotsSwitchTabsDeleteAndReloadSongsOnLeave() {
        Application app = Host.setUp(true, true);
        // A separate SoundSettings, not the shared instance, seeds car 0's slot index 2 before the
        // menu opens.
        SoundSettings seed = new SoundSettings();
        seed.load(app, 0);
        seed.musicTypes[2] = 1;
        seed.musicPaths[2] = "/music/old.mp3";
        seed.musicTitles[2] = "Old song";
        seed.save(app, 0);
        openSettings();
        // CarSoundManager loads the slot's player off the main thread, so the test waits until it
        // uses the seeded path.
        idleUntil(() -> playsFrom(songPlayer(2), "/music/old.mp3"));
        ListView list = settings.findViewById(R.id.list_view);
        // Six slots: two built-in songs, the seeded title in the third, and Not set for the empty
        // ones. The sound tab lists sound names instead.
        assertEquals(List.of("Song 1", "Song 2", "Old song", "Not set", "Not set", "Not set"), labels(list));
        settings.findViewById(R.id.btn_type_sound).performClick();
        assertEquals(List.of("Rev", "Accelerate", "Brake", "Shift", "Burnout", "Horn"), labels(list));
        settings.findViewById(R.id.btn_type_music).performClick();

        row(list, 2).findViewById(R.id.btn_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Cancel"
        idle();
        assertEquals("Old song", labels(list).get(2));
        // The negative button confirms the delete. The label becomes Not set, and the saved
        // settings hold type 0 and an empty path.
        row(list, 2).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Not set", labels(list).get(2));
        SoundSettings saved = new SoundSettings();
        saved.load(settings, 0);
        assertEquals(0, saved.musicTypes[2]);
        assertEquals("", saved.musicPaths[2]);

        // Home finishes the screen. Once it has paused and stopped, the songs are reloaded and
        // slot index 2 has no player.
        settings.findViewById(R.id.btn_home).performClick();
        assertTrue(settings.isFinishing());
        controller.pause().stop();
        assertNull(songPlayer(2));
    }

    @Test
    public void pickLibrarySongPreviewSaveForThisCarAndDriveScreenPlaysIt() {
        Host.songs.add(new Object[]{7, "Library song", "/music/lib.mp3"});
        Host.setUp(true, true);
        openSettings();
        ListView slots = settings.findViewById(R.id.list_view);
        // The select button of slot index 2 opens a popup that first lists the two built-in songs.
        row(slots, 2).findViewById(R.id.btn_select).performClick();
        PopupWindow popup = latestPopup();
        View dialog = popup.getContentView();
        ListView songs = dialog.findViewById(R.id.list_view);
        assertEquals(List.of("Song 1", "Song 2"), labels(songs));
        row(songs, 0).findViewById(R.id.btn_play).performClick();
        // The adapter's preview player has started for the built-in song.
        MediaPlayer builtin = preview(songs);
        assertEquals(State.STARTED, shadowOf(builtin).getState());

        // The library button swaps the list to Host's songs. Playing one releases the built-in
        // preview (state END) and starts a player on its path.
        dialog.findViewById(R.id.btn_library).performClick();
        assertEquals(1, songs.getCount());
        assertEquals(List.of("Library song"), labels(songs));
        row(songs, 0).findViewById(R.id.btn_play).performClick();
        idle();
        assertEquals(State.END, shadowOf(builtin).getState());
        MediaPlayer library = preview(songs);
        assertTrue(playsFrom(library, "/music/lib.mp3"));
        assertTrue(library.isPlaying());
        // Stop releases the library preview.
        row(songs, 0).findViewById(R.id.btn_stop).performClick();
        assertEquals(State.END, shadowOf(library).getState());

        // Clicking the row assigns it to slot index 2 of car 0 only: the popup closes, the slot
        // shows its title, car 0's saved settings hold it and car 1's slot stays empty.
        songs.performItemClick(row(songs, 0), 0, 0);
        assertFalse(popup.isShowing());
        assertEquals("Library song", labels(slots).get(2));
        SoundSettings car = new SoundSettings();
        car.load(settings, 0);
        assertEquals(1, car.musicTypes[2]);
        assertEquals("/music/lib.mp3", car.musicPaths[2]);
        assertEquals("Library song", car.musicTitles[2]);
        car.load(settings, 1);
        assertEquals("", car.musicPaths[2]);

        // After leaving by back, the joystick screen is opened from the menu. Three music clicks
        // step through slot indexes 0, 1 and 2, so the third plays the chosen song.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        controller.pause().stop();
        menu.findViewById(R.id.btn_joystick).performClick();
        JoystickActivity joystick = Robolectric.buildActivity(JoystickActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        for (int i = 0; i < 3; i++) {
            joystick.findViewById(R.id.btn_music).performClick();
        }
        assertTrue(playsFrom(songPlayer(2), "/music/lib.mp3"));
        assertTrue(songPlayer(2).isPlaying());
    }

    /** Play after a preview finished, or while one still prepares: the earlier player is released. */
    @Test
    public void playReleasesAFinishedOrPreparingPreview() {
        Host.songs.add(new Object[]{7, "Library song", "/music/lib.mp3"});
        Host.setUp(true, true);
        openSettings();
        row(settings.findViewById(R.id.list_view), 2).findViewById(R.id.btn_select).performClick();
        View dialog = latestPopup().getContentView();
        ListView songs = dialog.findViewById(R.id.list_view);
        row(songs, 0).findViewById(R.id.btn_play).performClick();
        // After 1.5 s of looper time, the built-in preview has finished playing.
        MediaPlayer finished = preview(songs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(finished).getState());
        dialog.findViewById(R.id.btn_library).performClick();
        // Play on a library row releases the finished player. The new player stays PREPARING
        // because the looper has not been idled.
        row(songs, 0).findViewById(R.id.btn_play).performClick();
        assertEquals(State.END, shadowOf(finished).getState());
        MediaPlayer preparing = preview(songs);
        assertEquals(State.PREPARING, shadowOf(preparing).getState());
        // Pressing play again before it prepares releases that player too; after idling, the
        // newest preview plays.
        row(songs, 0).findViewById(R.id.btn_play).performClick();
        idle();
        assertEquals(State.END, shadowOf(preparing).getState());
        assertTrue(preview(songs).isPlaying());
    }

    @Test
    public void scanWalksStorageForMp3AndWavThenRefreshesLibrary() throws Exception {
        // Creates three files under external storage: an mp3, a WAV with an upper-case extension
        // in a nested folder, and a text file.
        File root = Environment.getExternalStorageDirectory();
        File one = new File(root, "Music/one.mp3");
        File two = new File(root, "Download/deep/two.WAV");
        for (File f : new File[]{one, two, new File(root, "notes.txt")}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
        }
        Host.setUp(true, true);
        openSettings();
        row(settings.findViewById(R.id.list_view), 2).findViewById(R.id.btn_select).performClick();
        View dialog = latestPopup().getContentView();
        ListView songs = dialog.findViewById(R.id.list_view);
        dialog.findViewById(R.id.btn_library).performClick();
        // No library songs exist before the scan.
        assertEquals(List.of(), labels(songs));
        Host.songs.add(new Object[]{1, "One", one.getAbsolutePath()}); // what the media scanner adds

        dialog.findViewById(R.id.btn_scan).performClick();
        PopupWindow scan = latestPopup();
        TextView name = scan.getContentView().findViewById(R.id.lbl_filename);
        Set<String> shown = new HashSet<>();
        // Records every file name the scan popup displays, to check which files the walk reported.
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {}
        });
        // The scan ends with a completed dialog; by then the popup is closed and the library list
        // shows the new entry.
        idleUntil(() -> {
            AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return done != null && "Scan music completed!".equals(shadowOf(done).getMessage().toString());
        });
        // Only the mp3 and WAV paths were shown: the text file was skipped and the upper-case
        // extension matched.
        assertEquals(Set.of(one.getAbsolutePath(), two.getAbsolutePath()), shown);
        assertFalse(scan.isShowing());
        assertEquals(1, songs.getCount());
        assertEquals(List.of("One"), labels(songs));
    }

    /** Stop while the scan waits for a file's report: the walk ends, and no completion follows. */
    @Test
    public void stopWhileAFileIsScanningEndsTheWalkWithoutACompletedMessage() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "one.mp3").toPath(), new byte[]{1});
        Host.setUp(true, true);
        openSettings();
        row(settings.findViewById(R.id.list_view), 2).findViewById(R.id.btn_select).performClick();
        latestPopup().getContentView().findViewById(R.id.btn_scan).performClick();
        View scan = latestPopup().getContentView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the scan thread starts
        // The scan's thread is found among all live threads by its type.
        Thread walk = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof ScanMusicDialog.ScanThread).findFirst().get();
        // the report is posted to the main looper, so it waits
        while (walk.isAlive() && walk.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        // Stop is clicked while the walk waits. The thread then ends, and no completion dialog
        // appears.
        scan.findViewById(R.id.btn_stop).performClick();
        idleUntil(() -> !walk.isAlive());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The menu, then its settings button opens the settings screen. */
    private void openSettings() {
        // Half a second of looper time after the menu, and again after the settings screen, lets
        // their posted start work run.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        menu.findViewById(R.id.btn_setting).performClick();
        controller = Robolectric.buildActivity(SettingActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        settings = controller.get();
        idle();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper in small steps while background threads work, up to about 10 s. */
    private static void idleUntil(BooleanSupplier done) {
        // Runs at most 1000 rounds of 10 ms looper time plus 10 ms real sleep, so background
        // threads get time and what they post runs. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lays the list out tall enough for every row. */
    private static ListView layOut(ListView list) {
        // A ListView creates rows only when laid out. At 1200 by 4000 pixels every row becomes a
        // child, so getChildAt(position) matches the adapter position from the top.
        list.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 4000);
        return list;
    }

    private static View row(ListView list, int position) {
        return layOut(list).getChildAt(position);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // The loop condition lays the list out again on each pass; each row's lbl_filename text is
        // read.
        for (int i = 0; i < layOut(list).getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_filename)).getText().toString());
        }
        return labels;
    }

    private static boolean playsFrom(MediaPlayer player, String path) {
        return player != null && DataSource.toDataSource(path).equals(shadowOf(player).getDataSource());
    }

    /** The selection list's preview player. */
    private static MediaPlayer preview(ListView songs) {
        // Reads the adapter's private player field, so each check sees the player the adapter
        // holds at that moment.
        return (MediaPlayer) field(songs.getAdapter(), "player");
    }

    /** CarSoundManager's player for a song slot, the one the drive screens start. */
    private static MediaPlayer songPlayer(int slot) {
        // The index is the 0-based slot; the entry is null when that slot has no loaded player.
        return ((MediaPlayer[]) field(CarSoundManager.getInstance(), "songs"))[slot];
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. Any
            // reflection failure becomes an AssertionError and fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
