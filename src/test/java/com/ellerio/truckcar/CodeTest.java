/*
 * Exercises the code screen end to end under Robolectric. It builds a program by tapping and
 * dragging from the joystick, sound and light menus onto the board, runs it against a fake car
 * while reading the frames written to the shadow gatt, and saves, lists, opens and deletes program
 * files. The code screen is reached through the menu button and getNextStartedActivity, and
 * DrawStore holds the board that both the touches and the asserts go through. Background work
 * sleeps in real time, so waitFor alternates looper time with real sleeps until a condition holds.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellerio.code.DrawStore;
import com.ellerio.common.AppConfig;
import com.ellerio.common.BluetoothScanner;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Program the car on the code screen, run the program, save and open programs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CodeTest {
    BluetoothGatt gatt;
    CodeActivity code;

    @Before
    public void resetScan() {
        BluetoothScanner.stopScan(); // a scan left running by an earlier test would hide the car
        AppConfig.bleConnected = false;
    }

    /** The menu (with the car when asked), then the code screen from its button, board measured. */
    void openCode(boolean withCar) throws Exception {
        Host.setUp(true, true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle(2000);
        if (withCar) gatt = Host.connectCar("C8");
        click(menu.findViewById(R.id.btn_programming));
        code = Robolectric.buildActivity(CodeActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Waiting until the board's width equals get_actual_window_width keeps cell() from reading
        // cell rectangles before the board has its final size.
        waitFor(() -> code.codeBoard.getWidth() == code.codeBoard.get_actual_window_width());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background threads sleep in real time: wait for them while the main looper runs. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms looper time plus 10 ms of real sleep, so a condition has
        // roughly five seconds of real time before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(View v) {
        v.performClick();
        idle(0);
    }

    void touch(int action, Point p) {
        // Sent through the activity's dispatchTouchEvent in window coordinates, as a real touch
        // would arrive, rather than to a single view.
        code.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
        idle(0);
    }

    /** Centre of slot i of an open menu, in window coordinates. */
    static Point slot(View menu, int i) {
        Rect r = new Rect();
        menu.getGlobalVisibleRect(r);
        // The menu is split into six equal slots, and slot i is centred at top plus i sixths plus
        // one twelfth: for a 600 px tall menu, slot 2 sits at top + 200 + 50 = top + 250.
        return new Point(r.centerX(), r.top + r.height() / 6 * i + r.height() / 12);
    }

    Point cell(int col, int row) {
        Point board = AppConfig.getLocationInWindow(code.codeBoard);
        Rect r = code.codeBoard.cellRect(col, row);
        // cellRect is relative to the board, so the board's window location is added to get window
        // coordinates for touch().
        return new Point(board.x + r.centerX(), board.y + r.centerY());
    }

    void tap(Point p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
    }

    /** A board cell is picked up when held for 500 ms. */
    void drag(Point from, Point to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // 510 ms of looper time passes the 500 ms hold, so the move that follows drags the cell
        // instead of counting as a tap.
        idle(510);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    static int[] abc(int col) {
        return new int[]{DrawStore.get(col).channelA, DrawStore.get(col).channelB, DrawStore.get(col).channelC};
    }

    @Test
    public void programsTheBoardByTapAndDrag() throws Exception {
        openCode(false);
        click(code.joystickButton);
        tap(slot(code.joystickMenu, 0)); // forward
        tap(slot(code.joystickMenu, 2)); // left
        click(code.soundButton);
        tap(slot(code.soundMenu, 3));
        click(code.lightButton);
        touch(MotionEvent.ACTION_DOWN, slot(code.lightMenu, 1));
        Thread.sleep(510); // held this long, a menu press is not a tap
        touch(MotionEvent.ACTION_MOVE, cell(4, 2));
        assertEquals(R.drawable.light_low_beams, shadowOf(code.draggingImage.getDrawable()).getCreatedFromResId());
        touch(MotionEvent.ACTION_UP, cell(4, 2));
        // Forward and left fill channel A of columns 0 and 1 in the order they were tapped, sound
        // slot 3 goes to channel B of column 0, and the light dropped on column 4 gives channel C
        // the value 2.
        assertArrayEquals(new int[]{0, 3, -1}, abc(0));
        assertArrayEquals(new int[]{2, -1, -1}, abc(1));
        assertArrayEquals(new int[]{-1, -1, 2}, abc(4));

        drag(cell(1, 0), cell(3, 0)); // onto another column: moved
        assertArrayEquals(new int[]{-1, -1, -1}, abc(1));
        assertArrayEquals(new int[]{2, -1, -1}, abc(3));
        drag(cell(4, 2), new Point(10, 150)); // off the board: deleted
        assertArrayEquals(new int[]{-1, -1, -1}, abc(4));
        assertArrayEquals(new int[]{0, 3, -1}, abc(0));
        // The floating drag image is hidden once the drop ends.
        assertFalse(code.draggingImage.isShown());
    }

    @Test
    public void truckLightSlotsThreeAndFourAreHazardsAndStrobe() throws Exception {
        Host.setUp(true, true);
        Robolectric.buildActivity(MenuActivity.class).setup();
        AppConfig.carType = 1;
        code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // Here the code screen is built directly with carType set to 1, and the taps wait until
        // DrawStore holds its 30 cells.
        waitFor(() -> DrawStore.size() == 30);
        click(code.lightButton);
        for (int i = 2; i < 6; i++) tap(slot(code.lightMenu, i));
        assertEquals(5, DrawStore.get(0).channelC);
        assertEquals(6, DrawStore.get(1).channelC);
        // Four taps fill only columns 0 and 1, so two of the four slots add nothing; the two that
        // do give codes 5 and 6.
        assertEquals(1, DrawStore.lastIndexOfChannelC()); // slots 5 and 6 are hidden
    }

    byte[] frame() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    void waitForFrame(int flags, int light) throws Exception {
        // The speed byte is 0 when no flags are set and AppConfig.speedLevel otherwise, so an idle
        // frame and a driving frame also differ in that byte.
        byte speed = (byte) (flags == 0 ? 0 : AppConfig.speedLevel);
        byte[] want = {0x6A, (byte) flags, speed, (byte) light, 0, 0, 0x1D};
        // Only the latest write is compared on each poll, so a frame replaced between two polls
        // would not be seen; each step of the run must last long enough to be caught.
        waitFor(() -> Arrays.equals(want, frame()));
    }

    static MediaPlayer carSound(int i) throws Exception {
        // carSounds is private, so reflection reads the array from the CarSoundManager instance to
        // check which player is playing.
        Field f = CarSoundManager.class.getDeclaredField("carSounds");
        f.setAccessible(true);
        return ((MediaPlayer[]) f.get(CarSoundManager.getInstance()))[i];
    }

    @Test
    public void runsPausesResumesAndStopsTheProgram() throws Exception {
        openCode(true);
        // Each row is channels A, B and C for one column, with -1 leaving a channel empty: column
        // 0 drives forward with sound 1 and light 1, and the next columns hold actions 2, 3 and 0.
        int[][] program = {{0, 1, 1}, {2, -1, -1}, {3, -1, -1}, {0, -1, -1}};
        for (int i = 0; i < program.length; i++) {
            DrawStore.get(i).channelA = program[i][0];
            DrawStore.get(i).channelB = program[i][1];
            DrawStore.get(i).channelC = program[i][2];
        }
        code.scrollView.scrollTo(400, 0);
        assertEquals(400, code.scrollView.getScrollX());
        click(code.startButton);
        idle(100);
        // Starting the run scrolls the board back to its left edge.
        assertEquals(0, code.scrollView.getScrollX());
        waitForFrame(0x11, 1); // forward, light mode 1
        assertTrue(carSound(1).isPlaying());
        waitFor(() -> code.codeBoard.current_index == 0);
        waitForFrame(0x15, 1); // left
        waitFor(() -> code.codeBoard.current_index == 1);
        click(code.pauseButton);
        // Pause lets the current cell finish, so the stop frame arrives only after the left turn.
        waitForFrame(0, 0); // stopped once the left turn is done
        waitFor(() -> !code.runController.isRunning());
        // The run keeps its place: current_index stays on the left-turn cell and
        // current_animation_index is left at count - 1, so the next start resumes from there.
        assertEquals(1, code.codeBoard.current_index);
        assertEquals(code.codeBoard.count - 1, code.codeBoard.current_animation_index);

        click(code.startButton);
        idle(100);
        // The resumed run goes on with column 2, the right turn, instead of starting again at
        // column 0.
        waitForFrame(0x09, 0); // resumes with the right turn
        click(code.stopButton);
        idle(10);
        assertFalse(code.runController.isRunning());
        // Stop writes the all-zero frame at once and resets current_index to -1, and
        // lastIndexOfChannelA then reports -1.
        assertArrayEquals(new byte[]{0x6A, 0, 0, 0, 0, 0, 0x1D}, frame());
        assertEquals(-1, code.codeBoard.current_index);
        assertEquals(-1, DrawStore.lastIndexOfChannelA());

        DrawStore.get(0).channelA = 1;
        click(code.startButton);
        idle(100);
        waitForFrame(0x02, 0); // rewound: backward from the first cell
        click(code.stopButton);
        idle(10);
    }

    /** Stop within the 100 ms before the run's thread starts: the start is dropped, nothing drives.
     * stop() runs on its own thread here, so a stop left waiting for a run that never starts fails
     * the test instead of hanging it. */
    @Test
    public void stopRightAfterStartRunsNothing() throws Exception {
        openCode(true);
        DrawStore.get(0).channelA = 1;
        click(code.startButton);
        Thread stop = new Thread(code.runController::stop);
        stop.start();
        waitFor(() -> !stop.isAlive());
        // 1.5 s of looper time covers the 100 ms start delay many times over, so a start that had
        // not been dropped would have written a frame by now.
        idle(1500);
        assertFalse(code.runController.isRunning());
        assertEquals(2, frame().length); // only the notification switch: no frame written
    }

    @Test
    public void soundOnlyTurnAroundAndSpinCellsWriteTheirFrames() throws Exception {
        openCode(true);
        // Column 0 holds only a sound, and columns 1 and 2 hold actions 4 and 5, which the run
        // turns into the turn-around and spin frames checked below.
        DrawStore.get(0).channelB = 0;
        DrawStore.get(1).channelA = 4;
        DrawStore.get(2).channelA = 5;
        MediaPlayer sound = carSound(0);
        assertEquals(2, frame().length); // no frame yet, only the notification switch
        click(code.startButton);
        idle(100);
        waitForFrame(0, 0); // no action: the car stands while the sound plays
        assertTrue(sound.isPlaying());
        waitForFrame(0x09, 0); // turn around: forward right
        waitForFrame(0x05, 0); // spin: forward left
        click(code.stopButton);
        idle(10);
    }

    PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String message() {
        // Reads the message of the most recent alert dialog, whether it is a notice or a question.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the save dialog, types the name and presses save. */
    void save(String name) {
        click(code.saveButton);
        idle(200);
        View content = popup().getContentView();
        ((EditText) content.findViewById(R.id.edt_filename)).setText(name);
        click(content.findViewById(R.id.btn_save));
    }

    @Test
    public void savesListsOpensAndDeletesPrograms() throws Exception {
        openCode(false);
        // An existing dated file ending in -4 makes the save dialog suggest -5 next, and its old
        // modification time places it after the new save in the open list.
        File older = new File(FileUtils.getDataDir(), AppConfig.getDateString() + "-4.bin");
        try (FileOutputStream out = new FileOutputStream(older)) {
            out.write(new byte[]{1, -1, -1});
        }
        older.setLastModified(1000);
        int[] actions = {0, 1, 2, 3, 4, 5, 0, 1};
        for (int i = 0; i < actions.length; i++) DrawStore.get(i).channelA = actions[i];
        DrawStore.get(0).channelC = 6;

        click(code.saveButton);
        idle(200);
        EditText name = popup().getContentView().findViewById(R.id.edt_filename);
        assertEquals(AppConfig.getDateString() + "-5", name.getText().toString());
        name.setText("loop");
        click(popup().getContentView().findViewById(R.id.btn_save));
        assertEquals("Saved successfully", message());
        assertFalse(popup().isShowing());
        // Thirty cells of three bytes each make 90 bytes, written even though only the first eight
        // cells hold actions.
        assertEquals(90, new File(FileUtils.getDataDir(), "loop.bin").length());

        DrawStore.clear();
        click(code.openButton);
        idle(100);
        ListView list = popup().getContentView().findViewById(R.id.list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("loop", ((TextView) row.findViewById(R.id.lbl_filename)).getText().toString());
        // The seven previews show the first seven actions, codes 0 to 5 and then 0 again, under
        // the resource names forward, backward, left, right, 180 and 360.
        String[] previews = {"forward", "backward", "left", "right", "180", "360", "forward"};
        int[] ids = {R.id.img_preview_1, R.id.img_preview_2, R.id.img_preview_3, R.id.img_preview_4,
                R.id.img_preview_5, R.id.img_preview_6, R.id.img_preview_7};
        for (int i = 0; i < 7; i++) {
            ImageView preview = row.findViewById(ids[i]);
            assertEquals("action_" + previews[i] + "_select_racing", RuntimeEnvironment.getApplication()
                    .getResources().getResourceEntryName(shadowOf(preview.getDrawable()).getCreatedFromResId()));
        }
        list.performItemClick(row, 0, 0);
        idle(10);
        assertFalse(popup().isShowing());
        // Opening reloads the board: column 0 gets back action 0 and light 6, and the last action
        // sits in column 7.
        assertArrayEquals(new int[]{0, -1, 6}, abc(0));
        assertEquals(7, DrawStore.lastIndexOfChannelA());

        click(code.openButton);
        idle(100);
        list = popup().getContentView().findViewById(R.id.list_view);
        View olderRow = list.getAdapter().getView(1, null, list);
        click(olderRow.findViewById(R.id.btn_delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this file?", message());
        assertTrue(older.exists());
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE)); // "OK"
        assertFalse(older.exists());
        // The adapter drops the deleted row, leaving only the saved program.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A programs folder not made yet, or not readable: open lists nothing, save suggests "-1". */
    @Test
    public void openAndSaveWithoutTheProgramsFolder() throws Exception {
        openCode(false);
        // File.delete removes a directory only when it is empty, so this also confirms that
        // nothing has been saved yet.
        assertTrue(new File(FileUtils.getDataDir()).delete());
        click(code.openButton);
        assertEquals(0, ((ListView) popup().getContentView().findViewById(R.id.list_view)).getCount());
        popup().dismiss();
        click(code.saveButton);
        idle(200);
        EditText name = popup().getContentView().findViewById(R.id.edt_filename);
        assertEquals(AppConfig.getDateString() + "-1", name.getText().toString());
    }

    @Test
    public void saveWarnsOnAnEmptyNameAndAsksBeforeOverwriting() throws Exception {
        openCode(false);
        File file = new File(FileUtils.getDataDir(), "p.bin");
        save("");
        assertEquals("Please enter a filename!", message());
        assertTrue(popup().isShowing());
        assertFalse(file.exists());

        DrawStore.get(0).channelA = 2;
        save("p");
        DrawStore.get(0).channelA = 3;
        save("p");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The file already exists, overwrite it?", message());
        // Declining the overwrite leaves the first save in place: its first byte, channel A of
        // column 0, is still 2.
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE)); // "Cancel"
        assertEquals(2, Files.readAllBytes(file.toPath())[0]);
        save("p");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // "OK"
        // Confirming the overwrite writes the new program, so the first byte becomes 3 and the
        // success notice follows.
        assertEquals(3, Files.readAllBytes(file.toPath())[0]);
        assertEquals("Saved successfully", message());
    }
}
