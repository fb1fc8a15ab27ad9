/*
 * Drives the menu and the three drive screens under Robolectric while a fake car set up through
 * Host connects, sends status frames and disconnects, then checks the images the screens show.
 * reset() clears static AppConfig fields and any scan left running, because these outlive a single
 * test. Each helper that lets time pass runs the main looper for a fixed span, so posted UI
 * updates land before the asserts.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.BluetoothScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** What the car reports shows on the drive screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CarStatusTest {
    /**
     * Tank images by battery level, 0 for empty up to 4 for full; batteryLevels indexes this array
     * with its expected levels.
     */
    private static final int[] TANKS = {R.drawable.tank0, R.drawable.tank1, R.drawable.tank2, R.drawable.tank3, R.drawable.tank4};
    private MenuActivity menu;
    private BluetoothGatt gatt;

    @Before
    public void reset() {
        AppConfig.bleConnected = false;
        AppConfig.deviceName = null;
        AppConfig.lightingOn = false;
        AppConfig.lowestVoltage = AppConfig.minLevel = AppConfig.minValue = -1;
        AppConfig.lowBatteryCount = AppConfig.lowLevelCount = AppConfig.holdCount = 0;
        BluetoothScanner.stopScan(); // a scan left running by an earlier test
    }

    private void startMenu() {
        Host.setUp(true, true);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Two seconds of looper time let the menu's startup work finish before the test goes on.
        idle(2000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void carSends(int flags, int battery) {
        // The seven bytes start with 0x6A and end with 0x1D; the second carries the flag bits and
        // the fifth carries the battery reading.
        Host.carSends(gatt, (byte) 0x6A, (byte) flags, (byte) 0, (byte) 0, (byte) battery, (byte) 0, (byte) 0x1D);
        idle(500);
    }

    private static int image(Activity screen, int id) {
        // Reads back the resource id the ImageView's drawable was created from, so the tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Activity[] driveScreens() {
        // All three screens are open at the same time, so a single car frame must update each of
        // them.
        Activity[] screens = {Robolectric.buildActivity(JoystickActivity.class).setup().get(),
                Robolectric.buildActivity(DrawActivity.class).setup().get(),
                Robolectric.buildActivity(CodeActivity.class).setup().get()};
        idle(500);
        return screens;
    }

    private static void assertScanning(Activity screen, boolean scanning) {
        int shown = scanning ? View.VISIBLE : View.INVISIBLE;
        assertEquals(shown, screen.findViewById(R.id.img_bluetooth).getVisibility());
        assertEquals(shown, screen.findViewById(R.id.img_progress).getVisibility());
        // The tank image takes the place of the scanning images: it is visible exactly when they
        // are hidden.
        assertEquals(scanning ? View.INVISIBLE : View.VISIBLE, screen.findViewById(R.id.img_tank_val).getVisibility());
    }

    @Test
    public void joystickFollowsTheCar() {
        startMenu();
        gatt = Host.connectCar("C8");
        idle(0);
        menu.findViewById(R.id.btn_joystick).performClick();
        // The click only records the intent; building the activity from getNextStartedActivity is
        // what actually opens the joystick screen with it.
        JoystickActivity joy = Robolectric.buildActivity(JoystickActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle(500);

        carSends(0x15, 100); // forward, left, lights
        assertEquals(R.drawable.shift_7_select_racing, image(joy, R.id.img_shift_7));
        assertEquals(R.drawable.number2, image(joy, R.id.img_speed_1));
        // Steering shows as wheel rotation: -90 for left, 90 for right, and 0 when neither bit is
        // set.
        assertEquals(-90f, joy.findViewById(R.id.img_wheel).getRotation(), 0);
        assertEquals(R.drawable.icon_lighting_racing_select, image(joy, R.id.btn_lighting));

        carSends(0x0A, 100); // back, right
        assertEquals(R.drawable.shift_r_select_racing, image(joy, R.id.img_shift_r));
        assertEquals(R.drawable.number5, image(joy, R.id.img_speed_2));
        assertEquals(90f, joy.findViewById(R.id.img_wheel).getRotation(), 0);
        assertEquals(R.drawable.icon_lighting, image(joy, R.id.btn_lighting));

        carSends(0x00, 100);
        assertEquals(R.drawable.shift_n_select_racing, image(joy, R.id.img_shift_n));
        assertEquals(View.GONE, joy.findViewById(R.id.img_speed_2).getVisibility());
        assertEquals(0f, joy.findViewById(R.id.img_wheel).getRotation(), 0);
    }

    /** Opened before the car is on: scanning, then connected with its battery, then scanning again. */
    @Test
    public void driveScreensShowConnectionAndBattery() {
        startMenu();
        Activity[] screens = driveScreens();
        for (Activity screen : screens) assertScanning(screen, true);

        gatt = Host.connectCar("C8");
        carSends(0, 88);
        for (Activity screen : screens) {
            assertScanning(screen, false);
            assertEquals(R.drawable.bluetooth_light, image(screen, R.id.img_bluetooth));
            assertEquals(R.drawable.tank2, image(screen, R.id.img_tank_val));
        }

        // A disconnect from the shadow gatt sends every screen back to scanning with the dark
        // Bluetooth icon.
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
        idle(500);
        for (Activity screen : screens) {
            assertScanning(screen, true);
            assertEquals(R.drawable.bluetooth_dark, image(screen, R.id.img_bluetooth));
        }
    }

    /** Falling readings step the battery down; empty shows only at the third low reading. */
    private void batteryLevels(int carButton, String car, int... readings) {
        startMenu();
        menu.findViewById(carButton).performClick();
        gatt = Host.connectCar(car);
        Activity[] screens = driveScreens();
        // Expected level after each reading in turn: 4, 3 and 2, then 1 held for three readings,
        // and 0 only at the seventh.
        int[] levels = {4, 3, 2, 1, 1, 1, 0};
        for (int i = 0; i < readings.length; i++) {
            carSends(0, readings[i]);
            for (Activity screen : screens) {
                // The message names the screen and the reading, so a failure shows which one fell
                // out of step.
                assertEquals(screen.getLocalClassName() + " at " + readings[i], TANKS[levels[i]], image(screen, R.id.img_tank_val));
            }
        }
    }

    @Test
    public void gladiatorBatteryLevels() {
        batteryLevels(R.id.btn_left, "Jeep", 93, 89, 85, 81, 80, 79, 78);
        // After the left button and the Jeep name, carType is 2; the truck test below ends at type
        // 1 and needs higher readings for the same level steps.
        assertEquals(2, AppConfig.carType);
    }

    @Test
    public void truckBatteryLevels() {
        batteryLevels(R.id.btn_right, "App_Driver", 123, 117, 111, 105, 104, 103, 102);
        assertEquals(1, AppConfig.carType);
    }
}
