/*
 * Exercises the draw screen end to end on a connected car: drawing on the grid, driving the path,
 * saving and opening path files, and the sound, light, music and speed menus. connect() builds the
 * menu, connects the car through Host and wraps the app's GATT callback so every written frame is
 * recorded as hex. openDraw() then opens DrawActivity from the menu's own button. Tests drive
 * views by click, then read back recorded frames through moves(), drawable resource names through
 * icon(), playing sounds, PathStore.points and dialog text. Static state such as AppConfig and
 * PathStore is shared with the app, so each test sets what it relies on.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.CommandSender;
import com.ellerio.common.FileUtils;
import com.ellerio.common.SoundSettings;
import com.ellerio.draw.DrawBoard;
import com.ellerio.draw.PathStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drawing, path files and the drive menus on the draw screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class DrawTest {
    /**
     * Expected frames as lowercase hex strings, in the same form the wrapper in connect() records
     * them.
     */
    static final String FWD = "6a01010000001d", RIGHT = "6a09010000001d", LEFT = "6a05010000001d",
            STOP = "6a00000000001d";
    /** Every frame written to the car, in order. */
    final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every MediaPlayer the app creates, added by the listener set in reset(); sounds() reads
     * their states.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by connect(); openDraw() calls connect() only while this is null, so a test may connect
     * and change the menu first.
     */
    MenuActivity menu;
    DrawActivity draw;
    DrawBoard board;

    /**
     * Static AppConfig fields may still hold values from an earlier test, so the light mode and
     * song index are reset before each one.
     */
    @Before
    public void reset() {
        AppConfig.lightMode = 0;
        AppConfig.songIndex = 0;
        Host.setUp(true, true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The menu starts and connects the racing car; frames written from then on are recorded. */
    void connect() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothGatt gatt = Host.connectCar("C8");
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own callback is kept so that every write completion is still passed on to it
        // after the wrapper records the bytes.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                StringBuilder s = new StringBuilder();
                // With %02x, a negative byte is formatted as its unsigned value, so every byte
                // gives exactly two hex digits.
                for (byte b : c.getValue()) s.append(String.format("%02x", b));
                frames.add(s.toString());
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** The menu's draw button opens the draw screen, once the menu's song loading is done. */
    void openDraw() {
        if (menu == null) connect();
        // The menu's song-loading thread must be finished before the click; the check scans all
        // live threads for that class.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof MenuActivity.MusicLoadThread));
        menu.findViewById(R.id.btn_gesture).performClick();
        // The draw screen is built from the intent the menu actually started, so any extras the
        // menu puts on it reach DrawActivity.
        draw = Robolectric.buildActivity(DrawActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        board = draw.drawBoard;
        // The board's opening animation runs on its own thread; tests start only once it has
        // ended.
        waitFor(() -> !((Thread) board.animThread).isAlive());
    }

    /** Runs the main looper until done (background threads post to it), at most about 10 s. */
    static void waitFor(BooleanSupplier done) {
        // Each round idles the main looper and sleeps 10 ms; the assertion fails when i reaches
        // 1000, about 10 s in all.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs anything posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames since the last call; a turn's command, repeated while it lasts, counted once. */
    List<String> moves() {
        List<String> out = new ArrayList<>();
        synchronized (frames) {
            // A frame is kept when it is the first, differs from the last kept one, or is FWD.
            // Example: FWD, FWD, RIGHT, RIGHT, STOP gives FWD, FWD, RIGHT, STOP, because each
            // forward is kept and a repeated turn is counted once.
            for (String f : frames) if (out.isEmpty() || !out.get(out.size() - 1).equals(f) || f.equals(FWD)) out.add(f);
            // Clearing under the same lock means frames written by the playback thread are never
            // lost between reading and clearing.
            frames.clear();
        }
        return out;
    }

    void click(int id) {
        draw.findViewById(id).performClick();
    }

    /**
     * Resource id 0 means no resource and maps to null; other ids map to their entry names such as
     * "speed_1".
     */
    static String name(int resId) {
        return resId == 0 ? null : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId);
    }

    String icon(int id) {
        return icon(draw.getWindow().getDecorView(), id);
    }

    String icon(View row, int id) {
        ImageView v = row.findViewById(id);
        // An empty ImageView gives null, which is how an unused preview slot is detected.
        return v.getDrawable() == null ? null : name(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    /** Raw resources now playing. */
    List<String> sounds() {
        List<String> out = new ArrayList<>();
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) out.add(name(p.getSourceResId()));
        return out;
    }

    /**
     * Cells are square: a single width serves as both the column and the row step.
     */
    int cell() {
        return (int) board.cellWidth;
    }

    /** A finger event near a corner of a grid cell. */
    void touch(int action, int col, int row) {
        // The point lies 2 px right of the cell's left edge and 3 px above its bottom. Only x is
        // shifted by offsetX, so the grid's top sits at y = 0.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                board.offsetX + col * cell() + 2, row * cell() + cell() - 3, 0));
    }

    PointF centre(int col, int row) {
        // Integer halving: with a 45 px cell, column 1's centre is offsetX + 45 + 22.
        return new PointF(board.offsetX + col * cell() + cell() / 2, row * cell() + cell() / 2);
    }

    /** Right two cells (one skipped), then diagonally down-right: a right turn, then a left one. */
    void drawPath() {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        // Jumping from column 0 to 2 makes the board fill in column 1. The next move is diagonal,
        // so (2,1) is filled before (3,1).
        touch(MotionEvent.ACTION_MOVE, 2, 0);
        touch(MotionEvent.ACTION_MOVE, 3, 1);
        touch(MotionEvent.ACTION_UP, 3, 1);
    }

    String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void answer(String button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Whichever of the two buttons carries the given label is clicked. The looper is then
        // idled so the click's work runs before the test checks it.
        for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
            if (d.getButton(b).getText().toString().equals(button)) d.getButton(b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsAPathAndDrivesItWithPauseAndStop() {
        openDraw();
        drawPath();
        assertEquals(List.of(centre(0, 0), centre(1, 0), centre(2, 0), centre(2, 1), centre(3, 1)),
                PathStore.points);
        // Discards frames written before playback, so the next assertion sees only driving frames.
        moves();

        // paused at once: the first segment is finished, then the car stops
        click(R.id.btn_start);
        click(R.id.btn_pause);
        waitFor(() -> !draw.playbackThread.isAlive());
        // The first segment is still sent as forward before the stop, and the board stays on
        // segment 0 with the asserted step progress.
        assertEquals(List.of(FWD, STOP), moves());
        assertEquals(0, board.currentIndex);
        assertEquals(24, board.stepProgress);

        // resumed from the second segment to the end
        click(R.id.btn_start);
        waitFor(() -> !draw.playbackThread.isAlive());
        // Resuming continues from where the pause left off rather than from the start; it ends at
        // segment index 3.
        assertEquals(List.of(FWD, RIGHT, LEFT, STOP), moves());
        assertEquals(3, board.currentIndex);
        assertEquals(2, board.direction);

        // from the start again, stopped while driving the first segment
        click(R.id.btn_start);
        // Waiting for the first frame ensures the stop lands while the car is already driving.
        waitFor(() -> !frames.isEmpty());
        click(R.id.btn_stop);
        waitFor(() -> !draw.playbackThread.isAlive());
        assertEquals(List.of(FWD, STOP), moves());
        // Stop also clears the drawn path.
        assertTrue(PathStore.points.isEmpty());
    }

    @Test
    public void savesOpensAndDeletesPaths() throws Exception {
        String today = AppConfig.getDateString();
        // a path saved long ago
        File older = new File(FileUtils.getDirectory(), "older.bin");
        // An existing path file whose name has no date shape, so it does not affect the suggested
        // name.
        Files.write(older.toPath(), new byte[]{0, 20, 0, 20, 0, 40, 0, 20});
        // The old timestamp sorts it after the file saved in this test, which is why it is row 1
        // of the open list.
        older.setLastModified(1000);
        openDraw();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 6, 5);

        click(R.id.btn_save);
        // The save dialog fills in its suggestion after a short delay, covered by 100 ms of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View save = draw.saveDialog.getContentView().findViewById(R.id.btn_save);
        assertEquals(today + "-1", draw.saveDialog.fileNameInput.getText().toString());
        draw.saveDialog.fileNameInput.setText("");
        save.performClick();
        // An empty name is refused with a message and nothing is written.
        assertEquals("Please enter a filename!", message());
        draw.saveDialog.fileNameInput.setText(today + "-1");
        save.performClick();
        assertEquals("Saved successfully", message());
        // A successful save closes the dialog.
        assertFalse(draw.saveDialog.isShowing());
        File saved = new File(FileUtils.getDirectory(), today + "-1.bin");
        assertEquals(8, saved.length());

        drawPath();
        click(R.id.btn_save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        draw.saveDialog.fileNameInput.setText(today + "-1");
        draw.saveDialog.getContentView().findViewById(R.id.btn_save).performClick();
        assertEquals("The file already exists, overwrite it?", message());
        // The existing file keeps its old length while the overwrite question is open; only OK
        // replaces it, raising the length from 8 to 20 bytes.
        assertEquals(8, saved.length());
        answer("OK");
        assertEquals(20, saved.length());

        // Stop clears the path, so the later load can be checked against an empty board.
        click(R.id.btn_stop);
        click(R.id.btn_open);
        ListView list = draw.openDialog.getContentView().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(today + "-1", ((TextView) row.findViewById(R.id.lbl_filename)).getText().toString());
        // The row previews the saved path's moves in order: forward, forward, right, left,
        // forward, with slot 6 left empty.
        assertEquals("action_forward_select_racing", icon(row, R.id.img_preview_1));
        assertEquals("action_forward_select_racing", icon(row, R.id.img_preview_2));
        assertEquals("action_right_select_racing", icon(row, R.id.img_preview_3));
        assertEquals("action_left_select_racing", icon(row, R.id.img_preview_4));
        assertEquals("action_forward_select_racing", icon(row, R.id.img_preview_5));
        assertNull(icon(row, R.id.img_preview_6));
        View olderRow = list.getAdapter().getView(1, null, list);
        assertEquals("older", ((TextView) olderRow.findViewById(R.id.lbl_filename)).getText().toString());

        // Deleting asks for confirmation; the file and its row go only after OK.
        olderRow.findViewById(R.id.btn_delete).performClick();
        assertEquals("Are you sure you want to delete this file?", message());
        answer("OK");
        assertFalse(older.exists());
        assertEquals(1, list.getAdapter().getCount());

        // Choosing a row closes the dialog and loads the file; the points must match the ones
        // drawPath() made, so save and load round-trip the path.
        list.performItemClick(row, 0, 0);
        assertFalse(draw.openDialog.isShowing());
        assertEquals(List.of(centre(0, 0), centre(1, 0), centre(2, 0), centre(2, 1), centre(3, 1)),
                PathStore.points);
    }

    /** On the racing car: sounds, speed, lights and songs 1-5 (slot 6 is not set). */
    @Test
    public void soundLightMusicAndSpeedMenus() {
        SoundSettings ss = SoundSettings.getInstance();
        // Slot 0's settings are loaded and slots 3 to 5 given values, then saved, so the draw
        // screen shows five song buttons.
        ss.load(RuntimeEnvironment.getApplication(), 0);
        ss.musicPaths[2] = "0";
        ss.musicPaths[3] = "1";
        ss.musicPaths[4] = "0";
        ss.save(RuntimeEnvironment.getApplication(), 0);
        openDraw();

        int[] soundButtons = {R.id.btn_sound_1, R.id.btn_sound_2, R.id.btn_sound_3, R.id.btn_sound_4,
                R.id.btn_sound_5, R.id.btn_sound_6};
        String[] soundNames = {"sound_car_rev", "sound_car_accell", "sound_car_brake",
                "sound_car_shifting", "sound_car_burnout", "sound_car_horn"};
        click(R.id.btn_sound);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.layout_menu_sound).getVisibility());
        // Each sound button must leave its own raw sound playing.
        for (int i = 0; i < 6; i++) {
            click(soundButtons[i]);
            assertTrue(soundNames[i], sounds().contains(soundNames[i]));
        }

        click(R.id.btn_speed_1);
        assertEquals("speed_1", icon(R.id.btn_speed_1));
        assertEquals("speed_2_select_racing", icon(R.id.btn_speed_2));

        int[] lightButtons = {R.id.btn_light_1, R.id.btn_light_2, R.id.btn_light_3, R.id.btn_light_4,
                R.id.btn_light_5, R.id.btn_light_6};
        String[] lightNames = {"high_beams", "low_beams", "left_turn", "right_turn", "hazards", "strobe"};
        click(R.id.btn_light);
        moves();
        for (int i = 0; i < 6; i++) {
            click(lightButtons[i]);
            // Each light button sends one frame. The expected string is built from the index: for
            // i = 0 it is "6a10020100001d".
            assertEquals(List.of("6a10020" + (i + 1) + "00001d"), moves());
            assertEquals("light_" + lightNames[i] + "_select_racing", icon(lightButtons[i]));
        }
        // Pressing the lit button again sends a different frame and puts the unselected icon back.
        click(R.id.btn_light_6);
        assertEquals(List.of("6a10020000001d"), moves());
        assertEquals("light_strobe", icon(R.id.btn_light_6));

        int[] musicButtons = {R.id.btn_music_1, R.id.btn_music_2, R.id.btn_music_3, R.id.btn_music_4,
                R.id.btn_music_5, R.id.btn_music_6};
        CarSoundManager player = CarSoundManager.getInstance();
        assertEquals(View.VISIBLE, draw.findViewById(R.id.btn_music_5).getVisibility());
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.btn_music_6).getVisibility());
        // Each song button starts its own song and stops the previous one; pressing the playing
        // one again stops it.
        for (int i = 0; i < 5; i++) {
            click(musicButtons[i]);
            assertTrue(player.isSongPlaying(i));
            assertFalse(i > 0 && player.isSongPlaying(i - 1));
            assertEquals("song_" + (i + 1) + "_select_racing", icon(musicButtons[i]));
        }
        click(R.id.btn_music_5);
        assertFalse(player.isSongPlaying(4));
        assertEquals("song_5", icon(R.id.btn_music_5));

        click(R.id.btn_speed_2);
        click(R.id.btn_speed_3);
        assertEquals("speed_1_select_racing", icon(R.id.btn_speed_1));
    }

    /** The truck's light buttons 3 and 4 are hazards (mode 5) and strobe (mode 6); 5 and 6 are hidden;
     * pressing the lit one again turns the lights off. */
    @Test
    public void truckLightButtons() {
        connect();
        // The menu's right button switches the car type to 1 before the draw screen is opened, so
        // it opens in its truck form.
        menu.findViewById(R.id.btn_right).performClick();
        assertEquals(1, AppConfig.carType);
        openDraw();
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.btn_light_5).getVisibility());
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.btn_light_6).getVisibility());
        moves();
        click(R.id.btn_light_3);
        // Unlike the racing car, the truck's third button sends light mode 5 and the fourth mode
        // 6, as the test's comment states.
        assertEquals(List.of("6a10010500001d"), moves());
        assertEquals("light_hazards_select_truck", icon(R.id.btn_light_3));
        click(R.id.btn_light_4);
        assertEquals(List.of("6a10010600001d"), moves());
        // Choosing another light resets the previous button's icon.
        assertEquals("light_hazards", icon(R.id.btn_light_3));
        assertEquals("light_strobe_select_truck", icon(R.id.btn_light_4));
        click(R.id.btn_light_4);
        assertEquals(List.of("6a10010000001d"), moves());
        assertEquals("light_strobe", icon(R.id.btn_light_4));
    }

    /** addTouchPoint: off-board and same-cell touches are ignored; skipped cells fill in order. */
    @Test
    public void touchPointsSnapAndFillCells() {
        openDraw();
        // Left of the board and at the board's bottom edge: both fall outside the grid and add no
        // point.
        draw.addTouchPoint(board.offsetX - 1, 10);
        draw.addTouchPoint(board.offsetX + 10, board.gridHeight);
        assertTrue(PathStore.points.isEmpty());
        draw.addTouchPoint(board.offsetX + 5 * cell() + 1, 4 * cell() + 1);
        // The two points lie just inside opposite corners of cell (5,4), so together they add only
        // that cell.
        draw.addTouchPoint(board.offsetX + 6 * cell() - 1, 5 * cell() - 1);
        assertEquals(List.of(centre(5, 4)), PathStore.points);
        // three cells up, three left, then two down and two right at once (the corner keeps the column)
        draw.addTouchPoint(board.offsetX + 5 * cell() + 1, cell() + 1);
        draw.addTouchPoint(board.offsetX + 2 * cell() + 1, cell() + 1);
        // A move two down and two right at once fills the column first: (2,2), (2,3), then (3,3),
        // (4,3).
        draw.addTouchPoint(board.offsetX + 4 * cell() + 1, 3 * cell() + 1);
        assertEquals(List.of(centre(5, 4), centre(5, 3), centre(5, 2), centre(5, 1), centre(4, 1),
                centre(3, 1), centre(2, 1), centre(2, 2), centre(2, 3), centre(3, 3), centre(4, 3)),
                PathStore.points);
    }

    /** suggestFileName: today's highest number + 1; other dates and names without the date shape or
     * an extension don't count. */
    @Test
    public void saveDialogSuggestsTodaysNextNumber() throws Exception {
        String today = AppConfig.getDateString();
        // The highest counting number is 7: the 12 has no extension, the 30 has another date and
        // the 99 has no date shape, so 8 is suggested.
        for (String n : new String[]{today + "-2.bin", today + "-7.bin", today + "-12", "2000-01-01-30.bin",
                "my-path-99.bin"}) {
            new File(FileUtils.getDirectory(), n).createNewFile();
        }
        openDraw();
        click(R.id.btn_save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(today + "-8", draw.saveDialog.fileNameInput.getText().toString());
    }

    /** A paths folder not made yet, or not readable: open lists nothing, save suggests "-1". */
    @Test
    public void openAndSaveWithoutThePathsFolder() {
        openDraw();
        // File.delete removes only an empty directory, so this passes only while no path file
        // exists yet.
        assertTrue(new File(FileUtils.getDirectory()).delete());
        click(R.id.btn_open);
        assertEquals(0, ((ListView) draw.openDialog.getContentView().findViewById(R.id.list_view)).getCount());
        draw.openDialog.dismiss();
        click(R.id.btn_save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AppConfig.getDateString() + "-1", draw.saveDialog.fileNameInput.getText().toString());
    }

    /** CommandSender's frames: direction bits, speed level, light bit and light mode. */
    @Test
    public void commandFlags() {
        connect();
        AppConfig.speedLevel = 2;
        AppConfig.lightMode = 3;
        CommandSender.sendForward();
        CommandSender.sendBackward();
        CommandSender.sendForwardLeft();
        CommandSender.sendForwardRight();
        CommandSender.sendLighting(true);
        CommandSender.sendBurstNow(false);
        AppConfig.lightMode = 0;
        CommandSender.sendForward();
        CommandSender.sendLighting(false);
        // Compared with the raw frames rather than moves(), so every frame, duplicates included,
        // is checked in order. Both the lighting-on and the burst call are expected to give the
        // same frame.
        assertEquals(List.of("6a11020300001d", "6a12020300001d", "6a15020300001d", "6a19020300001d",
                "6a10000300001d", "6a10000300001d", "6a01020000001d", "6a00000000001d"), frames);
    }
}
