/*
 * Runs the main menu, where the user picks a car and a driving mode, and owns the Bluetooth LE
 * link for the app. onCreate picks a layout by screen ratio, wires the buttons and an endless car
 * carousel, resets shared AppConfig state, binds BluetoothLeService, registers a GATT broadcast
 * receiver and starts a repeating Bluetooth check. The carousel sets AppConfig.carType;
 * updateTheme turns it into images and sound settings, and syncCarMode compares it with
 * lastCarType to reload music when a mode opens. onResume releases the click lock and honours
 * AppConfig.pendingMode; onDestroy tears the link down and ends the process.
 */
package com.ellerio.truckcar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerio.code.DrawStore;
import com.ellerio.common.AppConfig;
import com.ellerio.common.BluetoothLeService;
import com.ellerio.common.BluetoothScanner;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.CommandSender;
import com.ellerio.common.MainThreadPoster;
import com.ellerio.common.ResourceHelper;
import com.ellerio.common.SoundSettings;
import com.ellerio.common.StartPromptDialog;
import com.ellerio.draw.PathStore;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MenuActivity extends Activity implements ViewPager.OnPageChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * checkBluetooth does nothing until both permissions are held, and permissionTask requests
     * them together under request code 125.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by the three mode buttons before a screen is launched and cleared in onResume, so rapid
     * taps start at most one mode screen per return to the menu.
     */
    public boolean clickLocked = false;
    /**
     * Request code for the system location settings screen; its result brings the location check
     * back up.
     */
    private final int REQUEST_LOCATION_SETTINGS = 2;

    public RelativeLayout bgLayout;
    public ImageView bluetoothIcon;
    public ImageButton joystickButton;
    public ImageButton gestureButton;
    public ImageButton programmingButton;
    private ImageButton settingButton;
    public ImageView appDriverImage;
    public ImageView carNameImage;
    public TextView versionLabel;
    public Handler handler;

    private ViewPager viewPager;
    private ImageView dot0;
    private ImageView dot1;
    private ImageView dot2;
    private List<ImageView> pageViews;
    private CarPagerAdapter pagerAdapter;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageView searchImage;
    private AnimationDrawable searchAnimation;

    /**
     * Six images for three cars, each car appearing twice in order; onPageSelected folds any page
     * back to 0..2 so both copies mean the same car.
     */
    public final int[] carImages = {R.drawable.car_racing, R.drawable.car_truck, R.drawable.car_gladiator,
            R.drawable.car_racing, R.drawable.car_truck, R.drawable.car_gladiator,};
    /* 循环滚动 */
    private int pageCount = 60000;

    /**
     * Carries the same request code it asks with, so EasyPermissions runs it again once both
     * permissions are granted, and that second run reaches showLocationDialog.
     */
    @AfterPermissionGranted(125)
    public void permissionTask() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            //权限OK
            showLocationDialog();
        } else {
            //权限获取
            EasyPermissions.requestPermissions(this, getString(R.string.need_permission), 125, permissions);
        }
    }

    /**
     * initMusicList checks the storage permission itself, so a grant that covers only location
     * leaves the song list untouched.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        //授权返回
        MyApplication.getInstance().initMusicList();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //按照手机屏幕的比例来设置布局
        int ui = R.layout.activity_menu;
        // Layout by ratio: above 1.8 uses the wide layout (e.g. 2.0), 1.3 to 1.35 uses the 1.33
        // layout (e.g. 1.333), and any other ratio, such as 1.5 or 1.6, keeps activity_menu.
        float ratio = AppConfig.getScreenRatio(this);
        Log.e("Dana", "ratio===" + ratio);
        if (ratio > 1.8f) {
            ui = R.layout.activity_menu_wide;
        } else {
            if (ratio >= 1.3 && ratio <= 1.35) {
                ui = R.layout.activity_menu_133;
            }
            if (ratio >= 1.59) {
                if (ratio < 1.61) {
                    ui = R.layout.activity_menu;
                } else if (ratio == 1.61) {

                } else {
                    ui = R.layout.activity_menu;
                }
            }
        }

        setContentView(ui);
        bgLayout = (RelativeLayout) findViewById(R.id.bg_main);

        bluetoothIcon = (ImageView) findViewById(R.id.img_bluetooth);
        joystickButton = (ImageButton) findViewById(R.id.btn_joystick);
        gestureButton = (ImageButton) findViewById(R.id.btn_gesture);
        programmingButton = (ImageButton) findViewById(R.id.btn_programming);
        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        searchImage = (ImageView) findViewById(R.id.img_search);

        // One shared animation drawable; checkBluetooth and the receiver test isRunning before
        // starting or stopping it, so repeated scans do not restart it.
        searchAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_search);

        joystickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a mode launch is pending; onResume releases the lock when
                // the menu returns.
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                openJoystick();
            }
        });
        gestureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                openDraw();
            }
        });
        programmingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                openCode();
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen opens without touching clickLocked, so it can be opened
                // repeatedly and does not block the mode buttons.
                Intent intent = new Intent(MenuActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dot0 = (ImageView) findViewById(R.id.img_dot_0);
        dot1 = (ImageView) findViewById(R.id.img_dot_1);
        dot2 = (ImageView) findViewById(R.id.img_dot_2);
        pageViews = new ArrayList<>();
        // Each view carries its index as a tag; the adapter reuses these six views for all 60000
        // pages.
        for (int i = 0; i < carImages.length; i++) {
            ImageView image = new ImageView(this);
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setImageResource(carImages[i]);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setTag(i);
            pageViews.add(image);
        }
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new CarPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        leftButton = (ImageButton) findViewById(R.id.btn_left);
        rightButton = (ImageButton) findViewById(R.id.btn_right);

        leftButton.setOnTouchListener(AppConfig.buttonTouchListener);
        rightButton.setOnTouchListener(AppConfig.buttonTouchListener);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        appDriverImage = (ImageView) findViewById(R.id.img_app_driver);
        carNameImage = (ImageView) findViewById(R.id.img_car_name);

        versionLabel = (TextView) findViewById(R.id.lbl_version);
        versionLabel.setText(String.format("version: %s", AppConfig.getVersionName(this)));

        // Shared state is reset each time the menu is created: joystick at rest, return angles
        // zero, speed level 1, racing car, no music playing, ramp factor 3. lastCarType is made
        // equal to carType, so the first mode launch does not reload music.
        MainThreadPoster.createInstance();
        AppConfig.joystickX = 0;//摇杆X
        AppConfig.joystickY = 0;//摇杆Y
        AppConfig.joystickReturnAngle = 0;//摇杆最前回车角度
        AppConfig.sensorReturnAngle = 0;//加速度传感器回车角度

        AppConfig.speedLevel = 1;//HIGH SPEED MODE

        AppConfig.carType = 0;//当前车种 默认是赛车

        AppConfig.lastCarType = AppConfig.carType;

        AppConfig.noMusicPlaying = true;//进入程序时没音乐在播放
        AppConfig.speedRampFactor = 3;//升降速时间倍数

        // Starting at page 30000 leaves room to scroll either way; 30000 % 6 is 0, which matches
        // the racing car set above.
        viewPager.setCurrentItem((pageCount / 2));
        // Applies the racing theme and loads its sound settings before the first frame.
        updateTheme();

        //===BLUETOOTH
        BluetoothScanner.init(this);

        DrawStore.init(this);

        PathStore.initStore(this);

        //registerReceiver
        registerReceiver(gattReceiver, createGattFilter());

        // The connection object must exist in AppConfig before bindService reads it below.
        createServiceConnection();

        //bindService
        Intent bleServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(bleServiceIntent, AppConfig.serviceConnection, Context.BIND_AUTO_CREATE);

        //检查蓝牙是否启用，没启用则主动pop提示
        if (!AppConfig.isBluetoothEnabled(this)) {
            // Marks the enable prompt as open so checkBluetooth does not stack a second one; the
            // result for request code 1 clears the flag.
            AppConfig.enableDialogShowing = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        // Permissions are requested after the Bluetooth enable request has been launched; the
        // periodic check stays idle until both are granted.
        permissionTask();

        handler = new Handler();
        // First check after 1000 ms; bluetoothCheckTask then reposts itself every 2000 ms until
        // onDestroy removes it.
        handler.postDelayed(bluetoothCheckTask, 1000);

        CarSoundManager.getInstance().loadSounds(this);

        startMusicThread();

        // The start prompt appears 300 ms after creation and again whenever a result with request
        // code 8899 comes back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new StartPromptDialog(MenuActivity.this);
            }
        }, 300);
    }

    /* 定时检查蓝牙 */
    public Runnable bluetoothCheckTask = new Runnable() {
        @Override
        public void run() {
            checkBluetooth();
            // Reposts on the shared handler field, so removing bluetoothCheckTask from that
            // handler ends the loop.
            handler.postDelayed(bluetoothCheckTask, 2000);
        }
    };

    public void prepareSounds() {
        //播放系统音
        CarSoundManager.getInstance().prepareAll();
    }

    /**
     * Loads music for the current car: the worker thread only logs the sound slots, then hands all
     * loading to the main thread.
     */
    public class MusicLoadThread extends Thread {
        @Override
        public void run() {
            super.run();
            //获取三车types和paths
            SoundSettings ss = SoundSettings.getInstance();
            // Reads slots 0 to 5 of musicTypes and musicPaths for the log.
            for (int i = 0; i < 6; i++) {
                Log.e("Dana", "music_" + i + "==" + ss.musicTypes[i] + "=" + ss.musicPaths[i]);
            }
            // Songs are loaded on the main thread. All sounds are prepared 200 ms later, as the
            // comment on the load notes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //预加载音乐文件(主线程播放因为要有延迟)
                    CarSoundManager.getInstance().loadSongs(MenuActivity.this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareSounds();
                        }
                    }, 200);
                }
            });
        }
    }

    private void startMusicThread() {
        new MusicLoadThread().start();
    }

    /**
     * Runs after each mode launch and reloads music only when carType differs from lastCarType,
     * e.g. racing (0) to truck (1); recording the new type makes the next launch with the same car
     * skip the reload.
     */
    private void syncCarMode() {
        if (AppConfig.lastCarType != AppConfig.carType) {
            //车种切换后需要重新加载音乐
            AppConfig.lastCarType = AppConfig.carType;
            startMusicThread();
        }
    }

    /**
     * GATT actions handled by gattReceiver; the filter is registered in onCreate and removed in
     * onDestroy.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted for any request; 8899 reshows the start prompt and the rest
        // go to the switch.
        if (requestCode == 8899) {
            new StartPromptDialog(this);
        } else {
            switch (requestCode) {
                case 1: {
                    // The enable prompt has closed whatever the answer; stamping the time makes
                    // checkBluetooth wait 3000 on AppConfig.now() before prompting again.
                    AppConfig.enableDialogShowing = false;
                    AppConfig.enableDialogTime = AppConfig.now();
                    break;
                }
                // Returning from location settings reruns the check, so the non-cancelable dialog
                // reappears until a location provider is on.
                case REQUEST_LOCATION_SETTINGS: {
                    //从设置页面打开位置布局
                    showLocationDialog();      //再判断服务
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The periodic check and the receiver are stopped first, so neither reaches the service
        // while it is being closed and released.
        Log.e("Dana", "++++++++++onDestroy");
        //取消定时检查蓝牙
        handler.removeCallbacks(bluetoothCheckTask);
        //unregister
        unregisterReceiver(gattReceiver);
        BluetoothScanner.stopScan();

        // Link 0 is disconnected if open, then every link is closed before the service is unbound.
        if (AppConfig.bleService != null) {
            if (AppConfig.bleService.isConnected(0)) {
                AppConfig.bleService.disconnect2(0);
            }
            AppConfig.bleService.closeAll();
        }

        // Clearing the shared references after unbinding leaves other code seeing no service.
        unbindService(AppConfig.serviceConnection);
        AppConfig.serviceConnection = null;
        AppConfig.bleService = null;
        ResourceHelper.getInstance(MenuActivity.this).release();
        super.onDestroy();
        // Ends the whole process after the menu is destroyed, so static AppConfig state does not
        // carry into a later launch.
        System.exit(0);
    }

    @Override
    protected void onPause() {
        Log.e("Dana", "++++++++++onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied and reruns the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConfig.appContext = getApplicationContext();
        AppConfig.joystickY = 0;
        // Whenever the menu comes back to the front, a frame with every flag false and a zero
        // value is sent, alongside the joystickY reset just above.
        CommandSender.sendFrame(false, false, false, false, false, 0);

        // The icon follows AppConfig.bleConnected, which gattReceiver keeps updating while the
        // menu is in the background.
        if (AppConfig.bleConnected) {
            bluetoothIcon.setImageResource(R.drawable.bluetooth_light);
        } else {
            bluetoothIcon.setImageResource(R.drawable.bluetooth_dark);
        }

        CarSoundManager sm = CarSoundManager.getInstance();
        // Any sound or song left playing by a mode screen is stopped on return.
        if (sm != null) {
            sm.stopAll();
            sm.stopSongs();
        }

        // A mode screen can set pendingMode to 1 (joystick), 2 (draw) or 3 (code) before
        // returning; it is reset to 0 first so the mode reopens only once, and clickLocked is
        // cleared only after the launch.
        if (AppConfig.pendingMode == 1) {
            AppConfig.pendingMode = 0;
            openJoystick();
        } else if (AppConfig.pendingMode == 2) {
            AppConfig.pendingMode = 0;
            openDraw();
        } else if (AppConfig.pendingMode == 3) {
            AppConfig.pendingMode = 0;
            openCode();
        }
        clickLocked = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps any of the 60000 pages to a car 0..2: position mod 6, then minus 3 if 3 or more.
        // Example: 30004 % 6 = 4, minus 3 gives 1, the truck.
        int i = position % pageViews.size();
        if (i >= 3) {
            i = i - 3;
        }
        dot0.setImageResource(R.drawable.dot_gray);
        dot1.setImageResource(R.drawable.dot_gray);
        dot2.setImageResource(R.drawable.dot_gray);

        switch (i) {
            case 0:
                dot0.setImageResource(R.drawable.dot_green);
                break;
            case 1:
                dot1.setImageResource(R.drawable.dot_green);
                break;
            case 2:
                dot2.setImageResource(R.drawable.dot_green);
                break;
        }
        // Only the shared car type and theme change here; music is reloaded later, when
        // syncCarMode runs on a mode launch.
        AppConfig.carType = i;
        updateTheme();
    }

    private void openLocationSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
    }

    private void showLocationDialog() {
        // Shows nothing when a location provider is on; otherwise a non-cancelable dialog whose OK
        // opens location settings, and the result of that screen calls this method again.
        if (!isLocationEnabled()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.need_location_service))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings();
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Moves one page left, clamped at page 0; with 30000 pages left of the start, the clamp is
     * reached only after that many steps.
     */
    public void showPrevious() {
        int j = viewPager.getCurrentItem() - 1;
        j = j <= 0 ? 0 : j;
        viewPager.setCurrentItem(j);
        updateTheme();
    }

    /**
     * Moves one page right, clamped at the last page, 59999.
     */
    public void showNext() {
        int j = viewPager.getCurrentItem() + 1;
        j = (j >= pagerAdapter.getCount()) ? pagerAdapter.getCount() - 1
                : j;
        viewPager.setCurrentItem(j);
        updateTheme();
    }

    /* 进入车模式 */
    public void openJoystick() {
        // Each mode opener follows the same steps: start the screen with no transition animation,
        // then sync music to the current car.
        Intent intent = new Intent(this, JoystickActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        syncCarMode();
    }

    public void openDraw() {
        Intent intent = new Intent(this, DrawActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        syncCarMode();
    }

    public void openCode() {
        Intent intent = new Intent(this, CodeActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        syncCarMode();
    }

    /**
     * True when either the network or the GPS provider is enabled.
     */
    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProviderEnabled || gpsProviderEnabled;
    }

    /**
     * Applies images for car types 0, 1 and 2; any other value leaves the images as they are but
     * still loads sound settings for that type.
     */
    public void updateTheme() {
        if (AppConfig.carType == 0) {
            /* 赛车 */
            bgLayout.setBackgroundResource(R.drawable.bg_main_racing);
            joystickButton.setImageResource(R.drawable.menu_joystick_mode_racing);
            gestureButton.setImageResource(R.drawable.menu_draw_mode_racing);
            programmingButton.setImageResource(R.drawable.menu_code_mode_racing);
            settingButton.setImageResource(R.drawable.btn_setting_racing);
            appDriverImage.setImageResource(R.drawable.app_driver_racing);
            carNameImage.setImageResource(R.drawable.car_name_racing);
        } else if (AppConfig.carType == 1) {
            /* 卡车 */
            bgLayout.setBackgroundResource(R.drawable.bg_main_truck);
            joystickButton.setImageResource(R.drawable.menu_joystick_mode_truck);
            gestureButton.setImageResource(R.drawable.menu_draw_mode_truck);
            programmingButton.setImageResource(R.drawable.menu_code_mode_truck);
            settingButton.setImageResource(R.drawable.btn_setting_truck);
            appDriverImage.setImageResource(R.drawable.app_driver_truck);
            carNameImage.setImageResource(R.drawable.car_name_truck);
        } else if (AppConfig.carType == 2) {
            /* 巡逻 */
            bgLayout.setBackgroundResource(R.drawable.bg_main_gladiator);
            joystickButton.setImageResource(R.drawable.menu_joystick_mode_gladiator);
            gestureButton.setImageResource(R.drawable.menu_draw_mode_gladiator);
            programmingButton.setImageResource(R.drawable.menu_code_mode_gladiator);
            settingButton.setImageResource(R.drawable.btn_setting_gladiator);
            appDriverImage.setImageResource(R.drawable.app_driver_gladiator);
            carNameImage.setImageResource(R.drawable.car_name_gladiator);
        }
        //加载当前车种的声音设置
        SoundSettings.getInstance().load(this, AppConfig.carType);
    }

    //检查蓝牙状态
    public void checkBluetooth() {
        // Nothing happens until both permissions are held, including the Bluetooth enable prompt.
        if (!EasyPermissions.hasPermissions(MenuActivity.this, permissions)) {
            return;
        }
        if (!AppConfig.isBluetoothEnabled(this)) {
            //正在弹启用框里
            if (AppConfig.enableDialogShowing) {
                return;
            }
            // Re-prompts only when no prompt is open and at least 3000 has passed on
            // AppConfig.now() since the last prompt closed.
            if ((AppConfig.now() - AppConfig.enableDialogTime) < 3000) {
                //3秒内不再弹窗
                return;
            }
            AppConfig.enableDialogShowing = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return;
        }

        // While the service is bound but link 0 is down, scanning is restarted on every periodic
        // check; the animation starts only if it is not already running.
        if (AppConfig.bleService != null) {
            if (!AppConfig.bleService.isConnected(0)) {
                BluetoothScanner.startScan();
                //开始搜索动画(没有播放时)
                if ((searchAnimation != null) && (!searchAnimation.isRunning())) {
                    searchImage.setImageDrawable(searchAnimation);
                    searchAnimation.start();
                }
            }
        }
    }

    /* ================================================================== */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Dispatches GATT broadcasts by action; bleConnected becomes true only when services are
        // discovered, not on the CONNECTED action.
        @Override
        public void onReceive(Context context, Intent intent) {
            int index;
            final String action = intent.getAction();

            if ("com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                /* 处理蓝牙连接 */
                //connected
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                /* 处理蓝牙服务 */
                index = intent.getIntExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
                Log.e("MainActivity", "BroadcastReceiver-----SERVICES_DISCOVERED, ble_index=" + index);
                /* 更新蓝牙连接状态 */
                AppConfig.bleConnected = true;
                bluetoothIcon.setImageResource(R.drawable.bluetooth_light);
                //停止搜索动画
                if ((searchAnimation != null) && searchAnimation.isRunning()) {
                    searchAnimation.stop();
                }
                searchImage.setImageResource(R.drawable.loading);
                /* 停止蓝牙搜索 */
                BluetoothScanner.stopScan();

                // After discovery the command counters are reset (index -1, count 0) and the timer
                // flag is set, so each new link begins with cleared counters.
                AppConfig.commandIndex = -1;
                AppConfig.commandCount = 0;
                //开启定时器
                AppConfig.timerEnabled = true;
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                /* 处理蓝牙断开 */
                index = intent.getIntExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
                // The link index from the broadcast, default 0, selects which connection the
                // service closes; then state goes to disconnected and scanning resumes.
                Log.e("MainActivity", "BroadcastReceiver-----DISCONNECTED, ble_index=" + index);
                /* 释放BLE资源 */
                AppConfig.bleService.close2(index);
                /* 更新蓝牙连接状态 */
                AppConfig.bleConnected = false;
                bluetoothIcon.setImageResource(R.drawable.bluetooth_dark);
                //重新开始搜索动画
                if ((searchAnimation != null) && (!searchAnimation.isRunning())) {
                    searchImage.setImageDrawable(searchAnimation);
                    searchAnimation.start();
                }
                /* 搜索新蓝牙 */
                BluetoothScanner.startScan();
            } else if ("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                /* 处理蓝牙接收 */
                index = intent.getIntExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
                byte[] bytes = intent.getByteArrayExtra("com.jesstech.bluetooth.le.EXTRA_DATA");
                // Only seven-byte payloads are examined further; others are dropped.
                if (bytes.length != 7) {
                    return;
                }
                if ((bytes[0] == (byte) 0x6A) && (bytes[6] != (byte) 0x1D)) {
                }
            }
        }
    };

    /**
     * Builds the callback that bindService uses; on connect it stores the service in AppConfig
     * and, if initialize succeeds, runs checkBluetooth right away instead of waiting for the next
     * periodic check.
     */
    public void createServiceConnection() {
        AppConfig.serviceConnection = new ServiceConnection() {
            //when Bound, call back here
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                AppConfig.bleService = ((BluetoothLeService.LocalBinder) service).getService();
                if (AppConfig.bleService.initialize()) {
                    //启动搜索动画及车连接
                    checkBluetooth();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                /* 解绑 */
                AppConfig.bleService = null;
            }
        };
    }

    /**
     * Reports 60000 pages but backs them with the six views in pageViews, chosen by position
     * modulo 6, so the carousel appears endless.
     */
    class CarPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One view object serves every page with the same remainder, e.g. 30000 and 30006 both
            // use view 0.
            View v = pageViews.get(position % pageViews.size());
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the shared view by the same modulo rule that added it.
            container.removeView(pageViews.get(position % pageViews.size()));
        }
    }
}
