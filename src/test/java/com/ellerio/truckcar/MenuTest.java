/*
 * Launches the menu under Robolectric after Host's setup and checks how it starts. Covered are the
 * launcher activity, the racing theme, the start prompt and its timed close, switching cars by
 * buttons and by pager, and the permission and location flow. Tests inspect the resource ids
 * behind views, the shadow activity's requests and results, AlertDialog shadows, and MediaPlayer
 * shadows collected through a create listener. Permission results are delivered by calling
 * onRequestPermissionsResult directly with request code 125, and the menu's follow-up work is
 * checked after it.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.FileUtils;
import com.ellerio.common.SoundSettings;
import com.ellerio.common.StartPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The menu's launch, the car choice and the permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MenuTest {
    /**
     * Order matters: assertArrayEquals compares these with the menu's request element by element,
     * and the same array is granted and reported back.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int res(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets the menu's music thread hand its work to the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of 20 ms real sleep, about 5 s, letting the background thread work
        // and then running what it posted. It returns quietly on timeout, so callers assert
        // afterwards where the outcome matters.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MenuActivity launch(Application app) {
        // Built from the package's launch intent, so the menu starts as a launcher would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
    }

    private static void locationOff(Application app) {
        // Both providers are turned off, so the menu finds location off.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void launchShowsRacingMenuAndStartPrompt() {
        Application app = Host.setUp(true, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        MenuActivity menu = launch(app);
        idle(300);

        // Car type 0 at start: the first page dot is green and every image uses its racing
        // resource.
        assertEquals(0, AppConfig.carType);
        assertEquals(R.drawable.dot_green, res(menu.findViewById(R.id.img_dot_0)));
        assertEquals(R.drawable.dot_gray, res(menu.findViewById(R.id.img_dot_1)));
        assertEquals(R.drawable.menu_joystick_mode_racing, res(menu.findViewById(R.id.btn_joystick)));
        assertEquals(R.drawable.btn_setting_racing, res(menu.findViewById(R.id.btn_setting)));
        assertEquals(R.drawable.car_name_racing, res(menu.findViewById(R.id.img_car_name)));
        assertEquals(R.drawable.bg_main_racing,
                shadowOf(menu.findViewById(R.id.bg_main).getBackground()).getCreatedFromResId());
        assertEquals("version: 1.0", ((TextView) menu.findViewById(R.id.lbl_version)).getText().toString());
        // permissions held and location on: no warning
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The start prompt is the application's latest popup, and its close button hides it.
        PopupWindow prompt = shadowOf(app).getLatestPopupWindow();
        assertTrue(prompt instanceof StartPromptDialog);
        assertTrue(prompt.isShowing());
        prompt.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void startPromptClosesItselfAfterTenSeconds() {
        Application app = Host.setUp(true, true);
        launch(app);
        idle(300);
        PopupWindow prompt = shadowOf(app).getLatestPopupWindow();
        // Counting the 300 ms before it, the prompt is still up 10.2 s of looper time after launch
        // and gone by 10.4 s.
        idle(9_900);
        assertTrue(prompt.isShowing());
        idle(200);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void choosingACarLoadsItsThemeSettingsAndSongs() throws Exception {
        Application app = Host.setUp(true, true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the test can tell which songs
        // were loaded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // a library song set beforehand in the truck's music slot 3
        String truckSong = "/sdcard/Music/truck.mp3";
        // Before the menu starts, car 1's slot index 2 is seeded with type 1, a path and a title,
        // then saved.
        SoundSettings ss = SoundSettings.getInstance();
        ss.load(app, 1);
        ss.musicTypes[2] = 1;
        ss.musicPaths[2] = truckSong;
        ss.musicTitles[2] = "Truck song";
        ss.save(app, 1);

        MenuActivity menu = launch(app);
        // the racing songs are loaded in the background first
        waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.song_2));
        // Once racing song 2 has a player, the shared settings hold car 0's, whose slot index 2 is
        // empty.
        assertEquals("", SoundSettings.getInstance().musicPaths[2]);

        // The right button moves to car 1 and reloads the shared SoundSettings, which now show the
        // seeded truck song.
        menu.findViewById(R.id.btn_right).performClick();
        assertEquals(1, AppConfig.carType);
        assertEquals(R.drawable.dot_green, res(menu.findViewById(R.id.img_dot_1)));
        assertEquals(R.drawable.btn_setting_truck, res(menu.findViewById(R.id.btn_setting)));
        assertEquals(truckSong, SoundSettings.getInstance().musicPaths[2]);
        assertEquals("Truck song", SoundSettings.getInstance().musicTitles[2]);

        ViewPager pager = menu.findViewById(R.id.view_pager);
        // Paging the ViewPager also changes the car, to 2, whose slot index 2 is empty again.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(2, AppConfig.carType);
        assertEquals(R.drawable.menu_joystick_mode_gladiator, res(menu.findViewById(R.id.btn_joystick)));
        assertEquals("", SoundSettings.getInstance().musicPaths[2]);

        menu.findViewById(R.id.btn_left).performClick();
        assertEquals(1, AppConfig.carType);
        assertEquals(R.drawable.app_driver_truck, res(menu.findViewById(R.id.img_app_driver)));
        // After a second back on car 1, no player has the truck song yet: choosing a car loads its
        // settings but not its songs.
        idle(1000);
        DataSource song = DataSource.toDataSource(truckSong);
        assertFalse(players.stream().anyMatch(p -> song.equals(p.getDataSource())));

        // the truck's songs are loaded once a mode screen opens
        menu.findViewById(R.id.btn_joystick).performClick();
        assertEquals(JoystickActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Loading happens off the main thread, so the test waits for a player with the song's data
        // source.
        waitFor(() -> players.stream().anyMatch(p -> song.equals(p.getDataSource())));
        assertTrue(players.stream().anyMatch(p -> song.equals(p.getDataSource())));
    }

    @Test
    public void grantedPermissionsSetUpMusicAndLeadToLocationSettings() {
        Application app = Host.setUp(false, false);
        locationOff(app);
        MenuActivity menu = launch(app);
        idle(300);

        ShadowActivity shadow = shadowOf(menu);
        // With permissions not held at start, the menu asks for PERMS with code 125. It also
        // requests Bluetooth enabling with code 1.
        assertEquals(125, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMS, shadow.getLastRequestedPermission().requestedPermissions);
        boolean enableAsked = false;
        // Drains every started-for-result intent, since the enable request need not be the latest
        // one.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            enableAsked |= r.requestCode == 1 && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(r.intent.getAction());
        }
        assertTrue(enableAsked);
        // Before the grant, the app's directory has not been made.
        assertFalse(new File(FileUtils.getDirectory()).exists());

        // The grant goes into the shadow first, so checks made inside the callback see the
        // permissions held; then the result is delivered as the system would deliver it.
        shadowOf(app).grantPermissions(PERMS);
        menu.onRequestPermissionsResult(125, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertTrue(new File(FileUtils.getDirectory()).isDirectory());
        assertTrue(new File(FileUtils.getDataDir()).isDirectory());

        // Location is off, so the grant leads to the location-service dialog. Its negative button
        // opens location settings with request code 2.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.need_location_service), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(2, settings.requestCode);

        // back from the settings with location still off: asked again
        shadow.receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deniedPermissionsShowNothingAndAskNoMore() {
        Application app = Host.setUp(true, false);
        locationOff(app);
        MenuActivity menu = launch(app);
        idle(300);
        // The request made at launch is kept, to compare by identity after the denial.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();

        menu.onRequestPermissionsResult(125, PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(100);
        // The request object is unchanged, so there was no second permission request after the
        // denial, and no dialog or directories either.
        assertSame(request, shadowOf(menu).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(FileUtils.getDirectory()).exists());
        assertFalse(new File(FileUtils.getDataDir()).exists());
    }
}
