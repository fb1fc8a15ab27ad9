/*
 * Drives the joystick screen under Robolectric and checks what it sends, shows and plays. Each
 * test calls open(), which starts the menu, connects a car through Host and opens the joystick
 * screen from the menu's button. Touches, sensor readings and clicks are then fed in, and the main
 * looper is idled so posted work runs. Results are read from three places: the last bytes written
 * to the car's GATT connection, the resource ids behind ImageViews, and CarSoundManager's private
 * players. AppConfig's static sound and light fields are reset before each test, and the activity
 * is torn down after it.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

/** Touch driving, tilt driving and the joystick's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class JoystickTest {
    /**
     * Set by open(). assertFrame reads the latest write on this connection, so it must be the
     * connection of the car the screen drives.
     */
    private BluetoothGatt gatt;
    private ActivityController<JoystickActivity> controller;
    private JoystickActivity joy;

    /**
     * AppConfig fields are static, so a value left by an earlier test would change the icons and
     * volumes checked here.
     */
    @Before
    public void reset() {
        AppConfig.soundOn = true;
        AppConfig.lightingOn = false;
        AppConfig.lightMode = 0;
    }

    @After
    public void close() {
        // ends the screen's send thread
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The car is connected from the menu, then the menu's joystick button opens the screen. */
    private void open() {
        Host.setUp(true, true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Runs two seconds of the menu's posted work before the car is connected.
        idle(2000);
        gatt = Host.connectCar("C8");
        idle(0);
        menu.findViewById(R.id.btn_joystick).performClick();
        // The screen is built from the intent the menu's button started, so whatever the menu put
        // in that intent reaches the joystick activity.
        controller = Robolectric.buildActivity(JoystickActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        joy = controller.get();
        // Gives the screen half a second for its posted start work before a test touches it.
        idle(500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int id, int action, float x, float y) {
        // The event goes straight to the pad view, so x and y are in that view's own pixels. Down
        // time, event time and meta state are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        joy.findViewById(id).dispatchTouchEvent(event);
        event.recycle();
        // Each touch is followed by 100 ms of looper time, so work the touch posted has run before
        // the next check.
        idle(100);
    }

    private void click(int id) {
        joy.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from; icons and gear lamps are
     * compared this way.
     */
    private int image(int id) {
        return shadowOf(((ImageView) joy.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The frame is seven bytes with fixed first and last bytes. Index 1 holds flags that combine
     * by OR, and index 2 holds the gear. For example, reverse 0x02 plus the steering pad touched
     * at x 50 (0x04) gives 0x06 in touchDriving.
     */
    private void assertFrame(int flags, int speed) {
        assertArrayEquals(new byte[]{0x6A, (byte) flags, (byte) speed, 0, 0, 0, 0x1D}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Reads a private MediaPlayer field of the CarSoundManager singleton by its name, so renaming
     * that field breaks these tests.
     */
    private static MediaPlayer player(String name) throws Exception {
        Field field = CarSoundManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(CarSoundManager.getInstance());
    }

    @Test
    public void touchDriving() throws Exception {
        open();
        // A press near the accelerator's top (y 10) gives forward gear 7: flags 0x01, speed 7, the
        // gear-7 lamp and the rev-up clip playing.
        touch(R.id.layout_acce, MotionEvent.ACTION_DOWN, 50, 10);
        assertFrame(0x01, 7);
        assertEquals(R.drawable.shift_7_select_racing, image(R.id.img_shift_7));
        assertEquals(R.drawable.number2, image(R.id.img_speed_1));
        assertTrue(player("racingCarRevUp").isPlaying());

        // below the bottom limit of the reverse zone: held at it, reverse gear 2
        touch(R.id.layout_acce, MotionEvent.ACTION_MOVE, 50, 300);
        assertFrame(0x02, 2);
        assertEquals(R.drawable.shift_r_select_racing, image(R.id.img_shift_r));
        // In reverse the first speed image is hidden and only the second one shows.
        assertEquals(View.GONE, joy.findViewById(R.id.img_speed_1).getVisibility());
        assertEquals(R.drawable.number5, image(R.id.img_speed_2));

        // Steering is a separate pad. Touching it at x 50 adds 0x04 to the reverse flag while the
        // gear stays at 2.
        touch(R.id.layout_dire, MotionEvent.ACTION_DOWN, 50, 40);
        assertFrame(0x06, 2);
        // Letting go of the accelerator sends speed 0. The steering bit stays, since the steering
        // pad is still held.
        touch(R.id.layout_acce, MotionEvent.ACTION_UP, 50, 300);
        assertFrame(0x04, 0);
        assertEquals(R.drawable.shift_n_select_racing, image(R.id.img_shift_n));
        assertEquals(View.GONE, joy.findViewById(R.id.img_speed_2).getVisibility());
        assertTrue(CarSoundManager.getInstance().isStopPlaying());
        // released within the rev-up clip: after its end only the idle sound plays
        idle(1000);
        assertFalse(player("racingCarRevUp").isPlaying());
        assertFalse(player("racingCarReverse").isPlaying());
        assertTrue(player("racingCarIdle").isPlaying());
        // The wheel image has turned to -90 degrees for the steering touch at x 50.
        assertEquals(-90f, joy.wheelImage.getRotation(), 0);

        // Sliding the same steering touch to x 350 swaps 0x04 for 0x08, and after 500 ms the wheel
        // shows +90 degrees.
        touch(R.id.layout_dire, MotionEvent.ACTION_MOVE, 350, 40);
        assertFrame(0x08, 0);
        idle(500);
        assertEquals(90f, joy.wheelImage.getRotation(), 0);
        // Releasing the steering pad clears every flag, and the wheel returns to 0 degrees within
        // 500 ms.
        touch(R.id.layout_dire, MotionEvent.ACTION_UP, 350, 40);
        assertFrame(0x00, 0);
        idle(500);
        assertEquals(0f, joy.wheelImage.getRotation(), 0);
    }

    /** The accelerator's zones, on a denser screen where both reverse gears fit. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void acceleratorZonesChooseGear() {
        open();
        // Going down the pad in pixels: y 340 gives forward gear 1, 400 gives neutral, 480 gives
        // reverse 1 and 560 gives reverse 2.
        touch(R.id.layout_acce, MotionEvent.ACTION_DOWN, 100, 340);
        assertFrame(0x01, 1);
        touch(R.id.layout_acce, MotionEvent.ACTION_MOVE, 100, 400);
        assertFrame(0x00, 0);
        touch(R.id.layout_acce, MotionEvent.ACTION_MOVE, 100, 480);
        assertFrame(0x02, 1);
        touch(R.id.layout_acce, MotionEvent.ACTION_MOVE, 100, 560);
        assertFrame(0x02, 2);
        // off the pad: ignored
        touch(R.id.layout_acce, MotionEvent.ACTION_MOVE, 100, 5);
        assertFrame(0x02, 2);
    }

    private void tilt(float x, float y) {
        // Sends one accelerometer reading with the given x and y and a fixed z of 9.8 to the
        // registered listeners. It then idles 500 ms so the screen's response runs.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 9.8f}).build());
        idle(500);
    }

    private static PopupWindow popup() {
        // Returns the latest popup shown in the application; tests use it for the tilt
        // confirmation.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void tiltDriving() {
        // Added before open(), so the screen and tilt() both find a default accelerometer.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open();
        click(R.id.btn_switch_touch);
        // Switching to tilt asks for confirmation in a popup. Pressing OK closes it and flips the
        // switch icon.
        popup().getContentView().findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertFalse(popup().isShowing());
        assertEquals(R.drawable.switch_bottom_racing, image(R.id.btn_switch_touch));

        tilt(0, 0); // the first reading is the centre
        // Relative to that centre, x -7.5 is forward gear 7 and y -3 steers with 0x04. The flags
        // are 0x01 | 0x04 = 0x05 and the wheel shows -90.
        tilt(-7.5f, -3);
        assertFrame(0x05, 7);
        assertEquals(R.drawable.shift_7_select_racing, image(R.id.img_shift_7));
        assertEquals(-90f, joy.wheelImage.getRotation(), 0);
        // x 1.5 back from centre is reverse 1, and y 3 steers the other way with 0x08: 0x02 | 0x08
        // = 0x0A.
        tilt(1.5f, 3);
        assertFrame(0x0A, 1);
        assertEquals(R.drawable.shift_r_select_racing, image(R.id.img_shift_r));

        // Switching back to touch sends an all-clear frame, centres the wheel and unregisters the
        // screen as a sensor listener.
        click(R.id.btn_switch_touch);
        assertFrame(0x00, 0);
        assertEquals(R.drawable.switch_top_racing, image(R.id.btn_switch_touch));
        assertEquals(0f, joy.wheelImage.getRotation(), 0);
        assertFalse(shadowOf(sensors()).hasListener(joy));
    }

    /** Each band of forward tilt is its own gear; back is reverse 1 then 2; beyond gear 7 is ignored. */
    @Test
    public void tiltBandsChooseGear() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open();
        click(R.id.btn_switch_touch);
        popup().getContentView().findViewById(R.id.btn_ok).performClick();
        tilt(0, 0);
        // Each reading sits half a unit into its band: x -1.5 gives gear 1, up to x -7.5 giving
        // gear 7, all measured from the zero centre reading.
        for (int gear = 1; gear <= 7; gear++) {
            tilt(-gear - 0.5f, 0);
            assertFrame(0x01, gear);
        }
        // x -9 lies past gear 7's band, and the frame still reads gear 7.
        tilt(-9, 0);
        assertFrame(0x01, 7);
        // Backward tilt: x 1.5 is reverse 1 and x 3 is reverse 2.
        tilt(1.5f, 0);
        assertFrame(0x02, 1);
        tilt(3, 0);
        assertFrame(0x02, 2);
    }

    @Test
    public void buttons() throws Exception {
        // a song of the user's in slot 4 (slots 3, 5 and 6 are not set)
        RuntimeEnvironment.getApplication().getSharedPreferences("sound_settings_0", Context.MODE_PRIVATE)
                .edit().putString("musicPath3", "0").commit();
        // The preference is written before open(), so the screen's sound settings already include
        // it.
        open();
        // The lighting button sets bit 0x10 in the frame and shows the selected icon; a second
        // click clears both.
        click(R.id.btn_lighting);
        assertFrame(0x10, 0);
        assertEquals(R.drawable.icon_lighting_racing_select, image(R.id.btn_lighting));
        click(R.id.btn_lighting);
        assertFrame(0x00, 0);
        assertEquals(R.drawable.icon_lighting, image(R.id.btn_lighting));

        click(R.id.btn_switch);
        assertTrue(player("horn").isPlaying());

        // Sound off clears AppConfig.soundOn and sets the horn player's left volume to 0; turning
        // it on again restores volume 1.
        click(R.id.btn_sound);
        assertFalse(AppConfig.soundOn);
        assertEquals(R.drawable.icon_sound_off_racing, image(R.id.btn_sound));
        assertEquals(0f, shadowOf(player("horn")).getLeftVolume(), 0);
        click(R.id.btn_sound);
        assertEquals(R.drawable.icon_sound_on_racing, image(R.id.btn_sound));
        assertEquals(1f, shadowOf(player("horn")).getLeftVolume(), 0);

        CarSoundManager sounds = CarSoundManager.getInstance();
        // Each music click moves to the next set slot: index 0, then index 1, then index 2 is
        // skipped because it is not set, so index 3 plays.
        click(R.id.btn_music);
        assertTrue(sounds.isSongPlaying(0));
        assertEquals(R.drawable.song_1_select_racing, image(R.id.btn_music));
        click(R.id.btn_music);
        assertFalse(sounds.isSongPlaying(0));
        assertTrue(sounds.isSongPlaying(1));
        assertEquals(R.drawable.song_2_select_racing, image(R.id.btn_music));
        click(R.id.btn_music);
        assertFalse(sounds.isSongPlaying(1));
        assertTrue(sounds.isSongPlaying(3));
        assertEquals(R.drawable.song_4_select_racing, image(R.id.btn_music));
        // No set slot follows index 3, so the next click stops music, sets AppConfig.musicState to
        // 0 and shows the plain music icon.
        click(R.id.btn_music);
        assertFalse(sounds.isSongPlaying(3));
        assertEquals(0, AppConfig.musicState);
        assertEquals(R.drawable.music, image(R.id.btn_music));
    }
}
