/*
 * Runs the car control screen: touch pads or phone tilt set the forward/reverse, gear and steering
 * flags, the wheel, speed digits and gear images show those flags, and sendControlState passes
 * them to CommandSender. A background SendThread resends the state while the car moves or steers.
 * bleReceiver reads 7-byte status packets that arrive as broadcast intents and applies them to the
 * same display, plus lighting, horn and battery level. Engine sounds come from the shared
 * CarSoundManager: idle restarts on every stop, rev-up plays once per drive, and the end of rev-up
 * leads into a gear or reverse loop. onCreate must run first, because it binds the views, handlers
 * and player that every other method uses.
 */
package com.ellerio.truckcar;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.CommandSender;
import com.ellerio.common.SoundSettings;
import com.ellerio.common.TiltPromptDialog;

/**
 * The activity also listens to the accelerometer and to audio focus. It uses members inherited
 * from BluetoothScanActivity, such as scanning, tankLevel, bindViews and the scan dialog helpers.
 */
public class JoystickActivity extends BluetoothScanActivity implements SensorEventListener, AudioManager.OnAudioFocusChangeListener {
    public RelativeLayout bgLayout;
    public ImageButton homeButton, switchTouchButton;


    /**
     * These are static, so they are shared across instances. onCreate assigns them, and
     * applySwitchState and onDestroy use them to register and unregister this activity as the
     * listener.
     */
    public static SensorManager sensorManager;
    public static Sensor accelerometer;
    /**
     * Holds the values array of the latest accelerometer event. onSensorChanged reads indices 0 to
     * 2 from it as X, Y and Z.
     */
    public static float[] accelerometerValues;


    public ImageView wheelImage;
    public LinearLayout speedLayout;
    public ImageView speedDigit1, speedDigit2, speedDigit3;
    /**
     * There is one image per forward gear 1 to 7, plus R and N. selectGearImage and
     * updateGearImages first reset all nine and then highlight at most one.
     */
    public ImageView shift1Image, shift2Image, shift3Image, shift4Image, shift5Image, shift6Image, shift7Image, shiftRImage, shiftNImage;

    public LinearLayout buttonLayout;
    public ImageButton switchButton, btnLighting, btnSound, btnMusic;

    /**
     * direLayout is the horizontal steering pad and acceLayout the vertical throttle pad.
     * direButton and acceButton are their thumbs, and the code moves the thumbs by rewriting their
     * margins.
     */
    public RelativeLayout direLayout, acceLayout;
    public ImageView direButton, acceButton;
    public ImageView direImage, upImage, downImage;


    /**
     * When this is true the accelerometer drives the car, and both touch pads consume their events
     * without acting on them.
     */
    public boolean tiltMode;
    /**
     * setForward and setReverse set stopSoundPending, so the next stop plays the stop sound once
     * and then clears the flag.
     */
    public boolean initialized, stopSoundPending;
    /**
     * setForward and setReverse keep forward and reverse exclusive, and the steer setters do the
     * same for left and right. These four flags decide whether SendThread resends and what
     * sendControlState sends.
     */
    public boolean forward, reverse, steerLeft, steerRight, speedHold, switchOn;
    /**
     * speedLevel is the number shown on the speed digits: 0 to 200 forward, 0 to 50 reverse.
     * gearLevel runs 0 to 7 forward and 0 to 2 reverse.
     */
    public int speedLevel, gearLevel;


    // marks that the tilt center has not been calibrated yet
    public final float unsetValue = 999999.0F;
    /**
     * Holds the X reading taken at calibration. applySwitchState resets it to unsetValue each time
     * tilt mode is switched on, so the first sensor event after that becomes the new center.
     */
    public float tiltCenter;

    /**
     * Ensures the rev-up sound starts only once per drive. stopDriving and centerAcce clear it.
     */
    public boolean revUpStarted;


    /**
     * This is true at start and again after a connect or disconnect. While true, the next packet
     * is processed even if it equals the last one, and its state bit is stored without sounding
     * the horn.
     */
    private boolean firstConnect;


    public byte[] sendData = new byte[6];
    /**
     * A copy of the last packet that was processed, compared byte by byte to skip repeated
     * packets.
     */
    public byte[] receivedData = new byte[7];
    /**
     * These flags are decoded from byte 1 of the last new packet. startRevUpIfMoving reads the
     * forward and backward flags.
     */
    boolean forwardFlag = false;
    boolean backwardFlag = false;
    boolean leftFlag = false;
    boolean rightFlag = false;
    /**
     * dirState is checked against dirLeft and dirRight before a packet turns the wheel. The
     * centered-steering path sets it back to dirCenter.
     */
    private final int dirCenter = 0, dirLeft = 1, dirRight = 2;
    private int dirState = dirCenter;

    /**
     * The CarSoundManager singleton, assigned in onCreate.
     */
    public CarSoundManager musicPlayer;
    /**
     * The SoundSettings singleton. Its musicPaths slots 2 to 5 hold the optional extra songs that
     * the music button walks through.
     */
    private SoundSettings playlist;
    /**
     * All the handlers are created in onCreate with no argument, so they post to the main thread's
     * looper.
     */
    public Handler speedHandler;
    public Handler uiHandler;
    public Handler acceHandler;
    public Handler direHandler;
    /**
     * These are true while a finger is down on the throttle pad or the steering pad.
     */
    public boolean acceTouching;
    public boolean direTouching;
    public TiltPromptDialog popup;

    /**
     * stopRequested is volatile, so SendThread's loop sees the write made by onDestroy and exits.
     */
    public SendThread sendThread;
    public volatile boolean stopRequested;
    /**
     * lastSendTime and the last* fields are a snapshot of what was sent most recently.
     * sendControlState compares against them to skip duplicate sends.
     */
    public long lastSendTime;
    public boolean lastForward, lastReverse, lastSteerLeft, lastSteerRight, lastLighting;
    public int lastGear;


    // broadcasts an empty data packet, then repeats it once after two seconds
    Runnable simulateDataRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
            intent.putExtra("com.jesstech.bluetooth.le.EXTRA_DATA", new byte[]{});
            sendBroadcast(intent);
            new Handler().postDelayed(simulateDataRepeatRunnable, 2000L);
        }
    };

    /**
     * This second simulated broadcast posts nothing further, so the pair ends with it.
     */
    Runnable simulateDataRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
            intent.putExtra("com.jesstech.bluetooth.le.EXTRA_DATA", new byte[]{});
            sendBroadcast(intent);
        }
    };


    /**
     * Builds the filter for the four GATT actions. The connected action is registered, but
     * bleReceiver has no branch for it, so those broadcasts do nothing.
     */
    private static IntentFilter buildGattFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Picks the sound-on icon for car types 0 to 2; any other type keeps the current icon but
     * still unmutes. The sound-off icon is the same for every type. onResume calls this method, so
     * the player follows AppConfig.soundOn again after the screen comes back.
     */
    public void updateSoundButton() {
        if (AppConfig.soundOn) {
            if (AppConfig.carType == 0) {
                btnSound.setImageResource(R.drawable.icon_sound_on_racing);
            } else if (AppConfig.carType == 1) {
                btnSound.setImageResource(R.drawable.icon_sound_on_truck);
            } else if (AppConfig.carType == 2) {
                btnSound.setImageResource(R.drawable.icon_sound_on_gladiator);
            }
            musicPlayer.unmute();
        } else {
            btnSound.setImageResource(R.drawable.icon_sound_off_racing);
            musicPlayer.mute();
        }
    }

    /**
     * Plays the horn. The switch button calls this, and so does a change in the packet's state
     * bit.
     */
    public void playHorn() {
        musicPlayer.playHorn();
    }

    /**
     * Posted 300 ms after a finger leaves the steering pad, to center it a second time. A new
     * touch within that window removes it.
     */
    private Runnable stopDireRunnable = new Runnable() {
        @Override
        public void run() {
            centerDire();
        }
    };

    /**
     * This is the throttle-pad counterpart: it is posted 300 ms after release and removed by a new
     * touch.
     */
    private Runnable stopAcceRunnable = new Runnable() {
        @Override
        public void run() {
            centerAcce();
        }
    };


    public final float maxTiltFactor = 2.0f;
    public final float minTiltFactor = 1.0f;
    public final float neutralFactor = 1.0f;

    // resends the control state while driving or steering, at most every 200 ms
    public class SendThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Starts the timer at thread start, so the first resend comes at least 200 ms later.
            lastSendTime = AppConfig.now();
            while (!stopRequested) {
                // While no movement or steering flag is set, the thread sends nothing. Idle
                // lighting changes go out through the lighting button path instead.
                if (forward || reverse || steerLeft || steerRight) {
                    if ((AppConfig.now() - lastSendTime) >= 200) {
                        // The elapsed time is already 200 or more here, so sendControlState's skip
                        // test fails and it always sends. For example, with the last send at 1000,
                        // a check at 1100 waits and a check at 1200 sends.
                        sendControlState();
                    }
                }
                // The loop polls every 100 ms, so while moving the resends come roughly every 200
                // to 300 ms.
                AppConfig.sleep(100);
            }
        }
    }


    /**
     * Requests lasting music-stream focus. onResume calls this, and onPause releases it.
     */
    public void requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    public void abandonAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }


    /**
     * Registered in onCreate without a handler, so it runs on the main thread. Data packets update
     * the display, sounds and battery; the discovered and disconnected actions reset the
     * first-connect state.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // When a device name is set, a packet is dropped unless the name matches the one
                // tied to the current AppConfig.carType, ignoring case. With an empty name or
                // another car type, every packet passes.
                if (!TextUtils.isEmpty(AppConfig.deviceName)) {
                    if (AppConfig.carType == 0) {
                        if (!AppConfig.deviceName.equalsIgnoreCase("C8"))
                            return;
                    } else if (AppConfig.carType == 1) {
                        if (!AppConfig.deviceName.equalsIgnoreCase("App_Driver"))
                            return;
                    } else if (AppConfig.carType == 2) {
                        if (!AppConfig.deviceName.equalsIgnoreCase("Jeep"))
                            return;
                    }
                }
                intent.getIntExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", 0);
                byte[] data = intent.getByteArrayExtra("com.jesstech.bluetooth.le.EXTRA_DATA");
                // a status packet is 7 bytes framed by 0x6A ... 0x1D
                if (data == null || data.length != 7) return;
                if (data[0] != (byte) 0x6A || data[6] != (byte) 0x1D) return;
                Log.e("Quill", String.format("RECE--%02X, %02X, %02X, %02X, %02X, %02X, %02X", data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF));

                // A packet equal to the last one is ignored unless firstConnect is set, so the
                // display and sounds react only to changes. For example, two identical packets in
                // a row are handled once.
                if (!firstConnect && (data[0] == receivedData[0] && data[1] == receivedData[1] && data[2] == receivedData[2] && data[3] == receivedData[3] && data[4] == receivedData[4] && data[5] == receivedData[5] && data[6] == receivedData[6])) {
                } else {
                    // Stores this packet for the next comparison. The length check above
                    // guarantees seven bytes, matching receivedData.
                    for (int i = 0; i < data.length; i++) {
                        receivedData[i] = data[i];
                    }

                    Log.e("Quill", String.format("RECE==%02X, %02X, %02X, %02X, %02X, %02X, %02X", data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF));
                    // bits 0-3 of byte 1: forward, backward, left, right
                    forwardFlag = (((data[1] & 0xFF) >> 0 & 0x01) == 1);
                    backwardFlag = (((data[1] & 0xFF) >> 1 & 0x01) == 1);
                    leftFlag = (((data[1] & 0xFF) >> 2 & 0x01) == 1);
                    rightFlag = (((data[1] & 0xFF) >> 3 & 0x01) == 1);

                    // Packet-driven movement applies only while the user is not driving, so local
                    // touch or tilt input wins. A forward packet highlights gear 7, shows 200 and
                    // puts the thumb 10 px from the top.
                    if (forwardFlag) {
                        if (!forward && !reverse) {
                            selectGearImage(forwardFlag, backwardFlag, 7);
                            showSpeed(200);
                            setAcceMargin(10);
                            stopSoundPending = true;
                        }
                    } else if (backwardFlag) {
                        // selectGearImage ignores the gear number when isForward is false, so this
                        // highlights R. It shows 50 and puts the thumb 10 px above the bottom of
                        // its travel.
                        if (!forward && !reverse) {
                            selectGearImage(forwardFlag, backwardFlag, 2);
                            showSpeed(50);
                            setAcceMargin(acceLayout.getHeight() - acceButton.getHeight() - 10);
                            stopSoundPending = true;
                        }
                    } else {
                        // With no movement bit set, this repeats centerAcce's rest position and
                        // idle sounds but leaves forward and reverse alone. For a 400 px pad and a
                        // 100 px thumb, the rest margin is 300 × 0.7 = 210.
                        if (!forward && !reverse) {
                            int acceMargin = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(acceButton.getWidth(), acceButton.getHeight());
                            layoutParams.topMargin = acceMargin;
                            layoutParams.leftMargin = acceButton.getLeft();
                            layoutParams.width = acceButton.getWidth();
                            layoutParams.height = acceButton.getHeight();
                            // Before layout the widths are 0, so the move is skipped rather than
                            // shrinking the thumb to nothing.
                            if (layoutParams.width > 0 && layoutParams.height > 0)
                                acceButton.setLayoutParams(layoutParams);

                            selectGearImage(false, false, 0);
                            showSpeed(0);
                            if (AppConfig.carType == 0) {
                                musicPlayer.stopRacingCarRevUp();
                                musicPlayer.stopRacingCarGear();
                                musicPlayer.stopRacingCarReverse();
                                musicPlayer.startRacingCarIdle();
                            } else {
                                musicPlayer.stopTruckRevUp();
                                musicPlayer.stopTruckGear();
                                musicPlayer.stopTruckReverse();
                                musicPlayer.startTruckIdle();
                            }
                            // Plays the stop sound once per packet-driven drive, and not while it
                            // is already playing.
                            if (stopSoundPending) {
                                stopSoundPending = false;
                                if (!musicPlayer.isStopPlaying()) {
                                    musicPlayer.playStop();
                                }
                            }
                        }
                    }

                    // Starts rev-up once when the packet reports forward or backward, guarded by
                    // revUpStarted.
                    startRevUpIfMoving();

                    // Packet-driven steering also yields to local steering. Left turns the wheel
                    // to -90° and puts the thumb 40 px from the left edge.
                    if (leftFlag) {
                        if (!steerLeft && !steerRight && dirState != dirLeft) {
                            wheelImage.animate().rotation(-90);
                            setDireMargin(40);
                        }
                    } else if (rightFlag) {
                        if (!steerLeft && !steerRight && dirState != dirRight) {
                            wheelImage.animate().rotation(90);
                            setDireMargin(direLayout.getWidth() - direButton.getWidth() - 40);
                        }
                    } else {
                        // Centers the thumb at half its travel. For a 500 px pad and a 100 px
                        // thumb, that is (500 - 100) / 2 = 200.
                        if (!steerLeft && !steerRight) {
                            int direMargin = (direLayout.getWidth() - direButton.getWidth()) / 2;
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(direButton.getWidth(), direButton.getHeight());
                            layoutParams.topMargin = direButton.getTop();
                            layoutParams.leftMargin = direMargin;
                            layoutParams.width = direButton.getWidth();
                            layoutParams.height = direButton.getHeight();
                            if (layoutParams.width > 0 && layoutParams.height > 0)
                                direButton.setLayoutParams(layoutParams);

                            wheelImage.animate().rotation(0);
                            dirState = dirCenter;
                        }
                    }

                    // Bit 4 of byte 1 sets the lighting state, and the button icon follows it.
                    AppConfig.lightingOn = (((data[1] & 0xFF) >> 4 & 0x01) == 1);
                    updateLightingButton();

                    // Bit 5 is 0 or 1. The first packet after a connect stores it silently; after
                    // that, any change in the bit sounds the horn.
                    int stateFlag = (((data[1] & 0xFF) >> 5 & 0x01));
                    if (firstConnect) {
                        AppConfig.stateFlag = stateFlag;
                        Log.e("", "b_first_connect____" + AppConfig.stateFlag);
                    } else {
                        if (AppConfig.stateFlag != stateFlag) {
                            Log.e("", "b_NOT_first_connect____" + AppConfig.stateFlag + ", " + stateFlag);

                            playHorn();
                        }
                        AppConfig.stateFlag = stateFlag;
                    }

                    // byte 4 carries the battery voltage
                    int voltage = data[4] & 0xFF;
                    Log.e("Quill", "last==" + AppConfig.lowestVoltage + ", voltage==" + voltage);
                    // lowestVoltage tracks the minimum seen, with a negative value meaning unset.
                    // The first higher reading while scanning is true clears scanning and goes on.
                    // Later higher readings return here, so the battery level is recomputed only
                    // when the voltage holds or falls.
                    if (AppConfig.lowestVoltage < 0 || voltage <= AppConfig.lowestVoltage) {
                        AppConfig.lowestVoltage = voltage;
                    } else {
                        if (!scanning)
                            return;
                        scanning = false;
                    }

                    // Car types 0 and 2 use these thresholds: 93 or more gives level 4, 89–92
                    // gives 3, 85–88 gives 2, and 81–84 gives 1. For example, 90 fails 90 < 93 but
                    // meets 90 ≥ 89, so the level is 3.
                    if ((AppConfig.carType == 0) || (AppConfig.carType == 2)) {
                        if (voltage < 161 - 68) {
                            if (voltage >= 161 - 72) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 3;
                            } else if (voltage >= 161 - 76) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 2;
                            } else if (voltage >= 161 - 80) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 1;
                            } else {
                                // Any reading in a higher band resets the counter, so level 0
                                // needs three low packets in a row. Until then tankLevel keeps its
                                // previous value.
                                AppConfig.lowBatteryCount++;
                                if (AppConfig.lowBatteryCount >= 3)
                                    tankLevel = 0;
                            }
                        } else {
                            AppConfig.lowBatteryCount = 0;
                            tankLevel = 4;
                        }
                    } else if (AppConfig.carType == 1) {
                        // Car type 1 uses these thresholds: 123 or more gives level 4, 117–122
                        // gives 3, 111–116 gives 2, 105–110 gives 1, and below 105 counts toward
                        // 0. Other car types leave tankLevel unchanged.
                        if (voltage < 123) {
                            if (voltage >= 117) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 3;
                            } else if (voltage >= 111) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 2;
                            } else if (voltage >= 105) {
                                AppConfig.lowBatteryCount = 0;
                                tankLevel = 1;
                            } else {
                                AppConfig.lowBatteryCount++;
                                if (AppConfig.lowBatteryCount >= 3)
                                    tankLevel = 0;
                            }
                        } else {
                            AppConfig.lowBatteryCount = 0;
                            tankLevel = 4;
                        }
                    }
                    Log.e("Quill", "battery==" + tankLevel);
                    updateTankIcon();

                    // This is cleared only on paths that reach this point; the early return in the
                    // voltage check skips it.
                    firstConnect = false;
                }
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // After services are found, this hides the scan dialog and re-arms first-connect
                // handling. A stateFlag of 3 can never equal a single bit.
                hideScanDialog();

                firstConnect = true;
                AppConfig.stateFlag = 3;
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect, this shows the scan dialog again and resets the same state, so
                // the first packet after a reconnect is always processed.
                showScanDialog();

                firstConnect = true;
                AppConfig.stateFlag = 3;
            }
        }
    };


    /**
     * Converts gearLevel to the displayed speed: 30 per forward gear up to 180, then 200 at gear
     * 7, and 25 per reverse gear. It does not repost itself; startSpeedUpdates posts it 10 ms
     * after each input.
     */
    public Runnable speedRunnable = new Runnable() {
        @Override
        public void run() {
            // When nothing is moving and speed is not held, the gear and speed are zeroed and N is
            // highlighted. A gear outside a table's cases leaves speedLevel unchanged.
            if (!forward && !reverse && !speedHold) {
                speedLevel = 0;
                gearLevel = 0;
                updateGearImages();
            } else if (forward) {
                switch (gearLevel) {
                    case 0:
                        speedLevel = 0;
                        break;
                    case 1:
                        speedLevel = 30;
                        break;
                    case 2:
                        speedLevel = 60;
                        break;
                    case 3:
                        speedLevel = 90;
                        break;
                    case 4:
                        speedLevel = 120;
                        break;
                    case 5:
                        speedLevel = 150;
                        break;
                    case 6:
                        speedLevel = 180;
                        break;
                    case 7:
                        speedLevel = 200;
                        break;
                }
            } else {
                switch (gearLevel) {
                    case 0:
                        speedLevel = 0;
                        break;
                    case 1:
                        speedLevel = 25;
                        break;
                    case 2:
                        speedLevel = 50;
                        break;
                }
            }
            showSpeed(speedLevel);
        }
    };


    /**
     * Zero-pads the speed to three characters and maps each one to a digit image. For 120, all
     * three digits show 1, 2, 0. For 50 ("050"), the hundreds digit is hidden. For 0, only the
     * units digit shows.
     */
    public void showSpeed(int speed) {
        String strSpeed = String.format("%03d", speed);
        String h = strSpeed.substring(0, 1);
        String t = strSpeed.substring(1, 2);
        String u = strSpeed.substring(2, 3);
        if (h.compareToIgnoreCase("0") == 0) {
            speedDigit1.setVisibility(View.GONE);
        } else {
            speedDigit1.setVisibility(View.VISIBLE);
            if (h.compareToIgnoreCase("1") == 0)
                speedDigit1.setImageResource(R.drawable.number1);
            else if (h.compareToIgnoreCase("2") == 0)
                speedDigit1.setImageResource(R.drawable.number2);
            else if (h.compareToIgnoreCase("3") == 0)
                speedDigit1.setImageResource(R.drawable.number3);
            else if (h.compareToIgnoreCase("4") == 0)
                speedDigit1.setImageResource(R.drawable.number4);
            else if (h.compareToIgnoreCase("5") == 0)
                speedDigit1.setImageResource(R.drawable.number5);
            else if (h.compareToIgnoreCase("6") == 0)
                speedDigit1.setImageResource(R.drawable.number6);
            else if (h.compareToIgnoreCase("7") == 0)
                speedDigit1.setImageResource(R.drawable.number7);
            else if (h.compareToIgnoreCase("8") == 0)
                speedDigit1.setImageResource(R.drawable.number8);
            else if (h.compareToIgnoreCase("9") == 0)
                speedDigit1.setImageResource(R.drawable.number9);
            else if (h.compareToIgnoreCase("0") == 0)
                speedDigit1.setImageResource(R.drawable.number0);
        }

        // The tens digit is hidden only when the hundreds digit is also 0, so 105 still shows its
        // middle 0.
        if ((h.compareToIgnoreCase("0") == 0) && (t.compareToIgnoreCase("0") == 0)) {
            speedDigit2.setVisibility(View.GONE);
        } else {
            speedDigit2.setVisibility(View.VISIBLE);
            if (t.compareToIgnoreCase("1") == 0)
                speedDigit2.setImageResource(R.drawable.number1);
            else if (t.compareToIgnoreCase("2") == 0)
                speedDigit2.setImageResource(R.drawable.number2);
            else if (t.compareToIgnoreCase("3") == 0)
                speedDigit2.setImageResource(R.drawable.number3);
            else if (t.compareToIgnoreCase("4") == 0)
                speedDigit2.setImageResource(R.drawable.number4);
            else if (t.compareToIgnoreCase("5") == 0)
                speedDigit2.setImageResource(R.drawable.number5);
            else if (t.compareToIgnoreCase("6") == 0)
                speedDigit2.setImageResource(R.drawable.number6);
            else if (t.compareToIgnoreCase("7") == 0)
                speedDigit2.setImageResource(R.drawable.number7);
            else if (t.compareToIgnoreCase("8") == 0)
                speedDigit2.setImageResource(R.drawable.number8);
            else if (t.compareToIgnoreCase("9") == 0)
                speedDigit2.setImageResource(R.drawable.number9);
            else if (t.compareToIgnoreCase("0") == 0)
                speedDigit2.setImageResource(R.drawable.number0);
        }

        // The units digit has only two images: 5 or 0. Every value in speedRunnable's tables ends
        // in 0 or 5.
        if (u.compareToIgnoreCase("5") == 0) {
            speedDigit3.setImageResource(R.drawable.number5);
        } else {
            speedDigit3.setImageResource(R.drawable.number0);
        }
    }


    /**
     * Moves the steering thumb horizontally and keeps its current top. A fresh
     * RelativeLayout.LayoutParams has no layout rules, so the margins alone place the thumb.
     */
    public void setDireMargin(int directionMargin) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(direButton.getWidth(), direButton.getHeight());
        layoutParams.topMargin = direButton.getTop();
        layoutParams.leftMargin = directionMargin;
        layoutParams.width = direButton.getWidth();
        layoutParams.height = direButton.getHeight();
        direButton.setLayoutParams(layoutParams);
    }

    /**
     * Moves the throttle thumb vertically and keeps its current left. Unlike centerAcce, it has no
     * zero-size check.
     */
    public void setAcceMargin(int acceTopMargin) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(acceButton.getWidth(), acceButton.getHeight());
        layoutParams.topMargin = acceTopMargin;
        layoutParams.leftMargin = acceButton.getLeft();
        layoutParams.width = acceButton.getWidth();
        layoutParams.height = acceButton.getHeight();
        acceButton.setLayoutParams(layoutParams);
    }

    /**
     * Resets all nine images to the unselected set for the car type, then highlights gear 1–7 when
     * forward, otherwise R or N. The packet path uses it with explicit values instead of the
     * activity's fields.
     */
    public void selectGearImage(boolean isForward, boolean isReverse, int gear) {
        if (AppConfig.carType == 0) {
            shift1Image.setImageResource(R.drawable.shift_1_racing);
            shift2Image.setImageResource(R.drawable.shift_2_racing);
            shift3Image.setImageResource(R.drawable.shift_3_racing);
            shift4Image.setImageResource(R.drawable.shift_4_racing);
            shift5Image.setImageResource(R.drawable.shift_5_racing);
            shift6Image.setImageResource(R.drawable.shift_6_racing);
            shift7Image.setImageResource(R.drawable.shift_7_racing);
            shiftRImage.setImageResource(R.drawable.shift_r_racing);
            shiftNImage.setImageResource(R.drawable.shift_n_racing);
        } else if (AppConfig.carType == 1) {
            shift1Image.setImageResource(R.drawable.shift_1_truck);
            shift2Image.setImageResource(R.drawable.shift_2_truck);
            shift3Image.setImageResource(R.drawable.shift_3_truck);
            shift4Image.setImageResource(R.drawable.shift_4_truck);
            shift5Image.setImageResource(R.drawable.shift_5_truck);
            shift6Image.setImageResource(R.drawable.shift_6_truck);
            shift7Image.setImageResource(R.drawable.shift_7_truck);
            shiftRImage.setImageResource(R.drawable.shift_r_truck);
            shiftNImage.setImageResource(R.drawable.shift_n_truck);
        } else if (AppConfig.carType == 2) {
            shift1Image.setImageResource(R.drawable.shift_1_gladiator);
            shift2Image.setImageResource(R.drawable.shift_2_gladiator);
            shift3Image.setImageResource(R.drawable.shift_3_gladiator);
            shift4Image.setImageResource(R.drawable.shift_4_gladiator);
            shift5Image.setImageResource(R.drawable.shift_5_gladiator);
            shift6Image.setImageResource(R.drawable.shift_6_gladiator);
            shift7Image.setImageResource(R.drawable.shift_7_gladiator);
            shiftRImage.setImageResource(R.drawable.shift_r_gladiator);
            shiftNImage.setImageResource(R.drawable.shift_n_gladiator);
        }

        // A forward gear outside 1 to 7 matches no case, so nothing is highlighted.
        if (isForward) {
            switch (gear) {
                case 1:
                    if (AppConfig.carType == 0)
                        shift1Image.setImageResource(R.drawable.shift_1_select_racing);
                    else if (AppConfig.carType == 1)
                        shift1Image.setImageResource(R.drawable.shift_1_select_truck);
                    else if (AppConfig.carType == 2)
                        shift1Image.setImageResource(R.drawable.shift_1_select_gladiator);
                    break;
                case 2:
                    if (AppConfig.carType == 0)
                        shift2Image.setImageResource(R.drawable.shift_2_select_racing);
                    else if (AppConfig.carType == 1)
                        shift2Image.setImageResource(R.drawable.shift_2_select_truck);
                    else if (AppConfig.carType == 2)
                        shift2Image.setImageResource(R.drawable.shift_2_select_gladiator);
                    break;
                case 3:
                    if (AppConfig.carType == 0)
                        shift3Image.setImageResource(R.drawable.shift_3_select_racing);
                    else if (AppConfig.carType == 1)
                        shift3Image.setImageResource(R.drawable.shift_3_select_truck);
                    else if (AppConfig.carType == 2)
                        shift3Image.setImageResource(R.drawable.shift_3_select_gladiator);
                    break;
                case 4:
                    if (AppConfig.carType == 0)
                        shift4Image.setImageResource(R.drawable.shift_4_select_racing);
                    else if (AppConfig.carType == 1)
                        shift4Image.setImageResource(R.drawable.shift_4_select_truck);
                    else if (AppConfig.carType == 2)
                        shift4Image.setImageResource(R.drawable.shift_4_select_gladiator);
                    break;
                case 5:
                    if (AppConfig.carType == 0)
                        shift5Image.setImageResource(R.drawable.shift_5_select_racing);
                    else if (AppConfig.carType == 1)
                        shift5Image.setImageResource(R.drawable.shift_5_select_truck);
                    else if (AppConfig.carType == 2)
                        shift5Image.setImageResource(R.drawable.shift_5_select_gladiator);
                    break;
                case 6:
                    if (AppConfig.carType == 0)
                        shift6Image.setImageResource(R.drawable.shift_6_select_racing);
                    else if (AppConfig.carType == 1)
                        shift6Image.setImageResource(R.drawable.shift_6_select_truck);
                    else if (AppConfig.carType == 2)
                        shift6Image.setImageResource(R.drawable.shift_6_select_gladiator);
                    break;
                case 7:
                    if (AppConfig.carType == 0)
                        shift7Image.setImageResource(R.drawable.shift_7_select_racing);
                    else if (AppConfig.carType == 1)
                        shift7Image.setImageResource(R.drawable.shift_7_select_truck);
                    else if (AppConfig.carType == 2)
                        shift7Image.setImageResource(R.drawable.shift_7_select_gladiator);
                    break;
            }
        } else {
            if (isReverse) {
                if (AppConfig.carType == 0)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_racing);
                else if (AppConfig.carType == 1)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_truck);
                else if (AppConfig.carType == 2)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_gladiator);
            } else {
                if (AppConfig.carType == 0)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_racing);
                else if (AppConfig.carType == 1)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_truck);
                else if (AppConfig.carType == 2)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_gladiator);
            }
        }
    }


    /**
     * Does the same as selectGearImage but reads forward, reverse and gearLevel from the fields.
     * Callers set gearLevel first so the right gear lights up.
     */
    public void updateGearImages() {
        if (AppConfig.carType == 0) {
            shift1Image.setImageResource(R.drawable.shift_1_racing);
            shift2Image.setImageResource(R.drawable.shift_2_racing);
            shift3Image.setImageResource(R.drawable.shift_3_racing);
            shift4Image.setImageResource(R.drawable.shift_4_racing);
            shift5Image.setImageResource(R.drawable.shift_5_racing);
            shift6Image.setImageResource(R.drawable.shift_6_racing);
            shift7Image.setImageResource(R.drawable.shift_7_racing);
            shiftRImage.setImageResource(R.drawable.shift_r_racing);
            shiftNImage.setImageResource(R.drawable.shift_n_racing);
        } else if (AppConfig.carType == 1) {
            shift1Image.setImageResource(R.drawable.shift_1_truck);
            shift2Image.setImageResource(R.drawable.shift_2_truck);
            shift3Image.setImageResource(R.drawable.shift_3_truck);
            shift4Image.setImageResource(R.drawable.shift_4_truck);
            shift5Image.setImageResource(R.drawable.shift_5_truck);
            shift6Image.setImageResource(R.drawable.shift_6_truck);
            shift7Image.setImageResource(R.drawable.shift_7_truck);
            shiftRImage.setImageResource(R.drawable.shift_r_truck);
            shiftNImage.setImageResource(R.drawable.shift_n_truck);
        } else if (AppConfig.carType == 2) {
            shift1Image.setImageResource(R.drawable.shift_1_gladiator);
            shift2Image.setImageResource(R.drawable.shift_2_gladiator);
            shift3Image.setImageResource(R.drawable.shift_3_gladiator);
            shift4Image.setImageResource(R.drawable.shift_4_gladiator);
            shift5Image.setImageResource(R.drawable.shift_5_gladiator);
            shift6Image.setImageResource(R.drawable.shift_6_gladiator);
            shift7Image.setImageResource(R.drawable.shift_7_gladiator);
            shiftRImage.setImageResource(R.drawable.shift_r_gladiator);
            shiftNImage.setImageResource(R.drawable.shift_n_gladiator);
        }
        // When forward is true and gearLevel is 0, no image is highlighted, because only cases 1
        // to 7 select one.
        if (forward) {
            switch (gearLevel) {
                case 1:
                    if (AppConfig.carType == 0)
                        shift1Image.setImageResource(R.drawable.shift_1_select_racing);
                    else if (AppConfig.carType == 1)
                        shift1Image.setImageResource(R.drawable.shift_1_select_truck);
                    else if (AppConfig.carType == 2)
                        shift1Image.setImageResource(R.drawable.shift_1_select_gladiator);
                    break;
                case 2:
                    if (AppConfig.carType == 0)
                        shift2Image.setImageResource(R.drawable.shift_2_select_racing);
                    else if (AppConfig.carType == 1)
                        shift2Image.setImageResource(R.drawable.shift_2_select_truck);
                    else if (AppConfig.carType == 2)
                        shift2Image.setImageResource(R.drawable.shift_2_select_gladiator);
                    break;
                case 3:
                    if (AppConfig.carType == 0)
                        shift3Image.setImageResource(R.drawable.shift_3_select_racing);
                    else if (AppConfig.carType == 1)
                        shift3Image.setImageResource(R.drawable.shift_3_select_truck);
                    else if (AppConfig.carType == 2)
                        shift3Image.setImageResource(R.drawable.shift_3_select_gladiator);
                    break;
                case 4:
                    if (AppConfig.carType == 0)
                        shift4Image.setImageResource(R.drawable.shift_4_select_racing);
                    else if (AppConfig.carType == 1)
                        shift4Image.setImageResource(R.drawable.shift_4_select_truck);
                    else if (AppConfig.carType == 2)
                        shift4Image.setImageResource(R.drawable.shift_4_select_gladiator);
                    break;
                case 5:
                    if (AppConfig.carType == 0)
                        shift5Image.setImageResource(R.drawable.shift_5_select_racing);
                    else if (AppConfig.carType == 1)
                        shift5Image.setImageResource(R.drawable.shift_5_select_truck);
                    else if (AppConfig.carType == 2)
                        shift5Image.setImageResource(R.drawable.shift_5_select_gladiator);
                    break;
                case 6:
                    if (AppConfig.carType == 0)
                        shift6Image.setImageResource(R.drawable.shift_6_select_racing);
                    else if (AppConfig.carType == 1)
                        shift6Image.setImageResource(R.drawable.shift_6_select_truck);
                    else if (AppConfig.carType == 2)
                        shift6Image.setImageResource(R.drawable.shift_6_select_gladiator);
                    break;
                case 7:
                    if (AppConfig.carType == 0)
                        shift7Image.setImageResource(R.drawable.shift_7_select_racing);
                    else if (AppConfig.carType == 1)
                        shift7Image.setImageResource(R.drawable.shift_7_select_truck);
                    else if (AppConfig.carType == 2)
                        shift7Image.setImageResource(R.drawable.shift_7_select_gladiator);
                    break;
            }
        } else {
            if (reverse) {
                if (AppConfig.carType == 0)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_racing);
                else if (AppConfig.carType == 1)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_truck);
                else if (AppConfig.carType == 2)
                    shiftRImage.setImageResource(R.drawable.shift_r_select_gladiator);
            } else {
                if (AppConfig.carType == 0)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_racing);
                else if (AppConfig.carType == 1)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_truck);
                else if (AppConfig.carType == 2)
                    shiftNImage.setImageResource(R.drawable.shift_n_select_gladiator);
            }
        }
    }

    /**
     * Turning tilt on clears calibration, swaps the switch icon and starts accelerometer events.
     * Turning it off stops those events, centers both pads, stops driving and sends the neutral
     * state. It uses sensorManager, speedHandler and musicPlayer, so onCreate must set them before
     * applyTheme calls it.
     */
    public void applySwitchState() {
        if (tiltMode) {
            tiltCenter = unsetValue;
            if (AppConfig.carType == 0)
                switchTouchButton.setImageResource(R.drawable.switch_bottom_racing);
            else if (AppConfig.carType == 1)
                switchTouchButton.setImageResource(R.drawable.switch_bottom_truck);
            else if (AppConfig.carType == 2)
                switchTouchButton.setImageResource(R.drawable.switch_bottom_gladiator);

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            if (AppConfig.carType == 0)
                switchTouchButton.setImageResource(R.drawable.switch_top_racing);
            else if (AppConfig.carType == 1)
                switchTouchButton.setImageResource(R.drawable.switch_top_truck);
            else if (AppConfig.carType == 2)
                switchTouchButton.setImageResource(R.drawable.switch_top_gladiator);

            // Both stopDriving and centerAcce run here: stopDriving resets the flags and sounds,
            // and centerAcce also moves the thumb and cancels any pending speedRunnable.
            sensorManager.unregisterListener(this, accelerometer);
            centerSteering();
            centerDire();
            stopDriving();
            centerAcce();
            sendControlState();
        }
    }


    /**
     * Uses the selected icon for the current car type when lighting is on, and a single shared
     * icon when it is off.
     */
    public void updateLightingButton() {
        if (AppConfig.lightingOn) {
            if (AppConfig.carType == 0)
                btnLighting.setImageResource(R.drawable.icon_lighting_racing_select);
            else if (AppConfig.carType == 1)
                btnLighting.setImageResource(R.drawable.icon_lighting_truck_select);
            else if (AppConfig.carType == 2)
                btnLighting.setImageResource(R.drawable.icon_lighting_gladiator_select);
        } else {
            btnLighting.setImageResource(R.drawable.icon_lighting);
        }
    }


    /**
     * Animates only on a change, so repeated sensor events or touch moves do not restart the
     * rotation.
     */
    public void setSteerLeft() {
        if (!steerLeft) {
            wheelImage.animate().rotation(-90);
        }
        steerLeft = true;
        steerRight = false;
    }

    public void setSteerRight() {
        if (!steerRight) {
            wheelImage.animate().rotation(90);
        }
        steerRight = true;
        steerLeft = false;
    }


    /**
     * Animates back to 0° only if the wheel was turned, then clears both steering flags.
     */
    public void centerSteering() {
        if (steerLeft || steerRight) {
            wheelImage.animate().rotation(0);
        }
        steerLeft = false;
        steerRight = false;
    }


    /**
     * Marks the next stop as needing the stop sound and refreshes the gear images with the current
     * gearLevel.
     */
    public void setForward() {
        forward = true;
        reverse = false;
        stopSoundPending = true;
        updateGearImages();
    }


    public void setReverse() {
        reverse = true;
        forward = false;
        stopSoundPending = true;
        updateGearImages();
    }


    /**
     * Posts speedRunnable 10 ms later, and only while moving. Each call adds another pending run,
     * and centerAcce removes them all. Rev-up starts once, and only when sound is on: car type 0
     * uses the racing sounds and every other type uses the truck sounds.
     */
    public void startSpeedUpdates() {
        if (!forward && !reverse) return;
        speedHandler.postDelayed(speedRunnable, 10);
        if (!revUpStarted) {
            revUpStarted = true;
            if (AppConfig.soundOn) {
                if (AppConfig.carType == 0) {
                    musicPlayer.stopRacingCarIdle();
                    musicPlayer.startRacingCarRevUp();
                } else {
                    musicPlayer.stopTruckIdle();
                    musicPlayer.startTruckRevUp();
                }
            }
        }
    }


    /**
     * Does the same rev-up start as startSpeedUpdates, but triggered by the packet flags and
     * without posting speedRunnable.
     */
    public void startRevUpIfMoving() {
        if (forwardFlag || backwardFlag) {
            if (!revUpStarted) {
                revUpStarted = true;
                if (AppConfig.soundOn) {
                    if (AppConfig.carType == 0) {
                        musicPlayer.stopRacingCarIdle();
                        musicPlayer.startRacingCarRevUp();
                    } else {
                        musicPlayer.stopTruckIdle();
                        musicPlayer.startTruckRevUp();
                    }
                }
            }
        }
    }

    /**
     * Zeroes the movement state, display and sounds like centerAcce, but leaves the throttle thumb
     * where it is and does not cancel speedRunnable.
     */
    public void stopDriving() {
        forward = false;
        reverse = false;
        revUpStarted = false;
        speedLevel = 0;
        gearLevel = 0;
        updateGearImages();
        showSpeed(speedLevel);
        if (AppConfig.carType == 0) {
            musicPlayer.stopRacingCarRevUp();
            musicPlayer.stopRacingCarGear();
            musicPlayer.stopRacingCarReverse();
            musicPlayer.startRacingCarIdle();
        } else {
            musicPlayer.stopTruckRevUp();
            musicPlayer.stopTruckGear();
            musicPlayer.stopTruckReverse();
            musicPlayer.startTruckIdle();
        }
        if (stopSoundPending) {
            stopSoundPending = false;
            if (!musicPlayer.isStopPlaying()) {
                musicPlayer.playStop();
            }
        }
    }

    /**
     * Centers the steering thumb, clears both steer flags and turns the wheel back. Before layout
     * the sizes are 0, so the move is skipped but the flags still clear.
     */
    public void centerDire() {
        int direMargin = (direLayout.getWidth() - direButton.getWidth()) / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(direButton.getWidth(), direButton.getHeight());
        layoutParams.topMargin = direButton.getTop();
        layoutParams.leftMargin = direMargin;
        layoutParams.width = direButton.getWidth();
        layoutParams.height = direButton.getHeight();
        if (layoutParams.width > 0 && layoutParams.height > 0)
            direButton.setLayoutParams(layoutParams);
        steerRight = false;
        steerLeft = false;
        wheelImage.animate().rotation(0);
    }

    /**
     * Returns the throttle thumb to 70% of its travel, the dead zone that the touch handler treats
     * as stopped. It also cancels pending speed updates and restores idle sound.
     */
    public void centerAcce() {
        int acceMargin = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(acceButton.getWidth(), acceButton.getHeight());
        layoutParams.topMargin = acceMargin;
        layoutParams.leftMargin = acceButton.getLeft();
        layoutParams.width = acceButton.getWidth();
        layoutParams.height = acceButton.getHeight();
        if (layoutParams.width > 0 && layoutParams.height > 0)
            acceButton.setLayoutParams(layoutParams);
        forward = false;
        reverse = false;
        speedHandler.removeCallbacks(speedRunnable);
        revUpStarted = false;
        speedLevel = 0;
        gearLevel = 0;
        updateGearImages();
        showSpeed(speedLevel);
        if (AppConfig.carType == 0) {
            musicPlayer.stopRacingCarRevUp();
            musicPlayer.stopRacingCarGear();
            musicPlayer.stopRacingCarReverse();
            musicPlayer.startRacingCarIdle();
        } else {
            musicPlayer.stopTruckRevUp();
            musicPlayer.stopTruckGear();
            musicPlayer.stopTruckReverse();
            musicPlayer.startTruckIdle();
        }
        if (stopSoundPending) {
            stopSoundPending = false;
            if (!musicPlayer.isStopPlaying()) {
                musicPlayer.playStop();
            }
        }
    }

    // sends only when the state changed or 200 ms have passed since the last send
    public synchronized void sendControlState() {
        // Skips the send only when every field matches the last send and less than 200 ms have
        // passed. For example, a lighting toggle changes lastLighting, so it is sent at once.
        if (forward == lastForward && reverse == lastReverse && steerLeft == lastSteerLeft && steerRight == lastSteerRight
                && AppConfig.lightingOn == lastLighting && gearLevel == lastGear && AppConfig.now() - lastSendTime < 200) {
            return;
        }
        lastForward = forward;
        lastReverse = reverse;
        lastSteerLeft = steerLeft;
        lastSteerRight = steerRight;
        lastLighting = AppConfig.lightingOn;
        lastGear = gearLevel;
        // When nothing is moving or steering, only the lighting command goes out. The snapshot is
        // updated first, so a return to neutral still counts as sent.
        if (!forward && !reverse && !steerLeft && !steerRight) {
            lastSendTime = AppConfig.now();
            CommandSender.sendLighting(AppConfig.lightingOn);
            return;
        }
        // Sends a full frame with direction, steering, lighting and gear.
        CommandSender.sendFrame(forward, reverse, steerLeft, steerRight, AppConfig.lightingOn, gearLevel);
        lastSendTime = AppConfig.now();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (accelerometerValues != null) {
            float accelX = accelerometerValues[0];
            float accelY = accelerometerValues[1];
            float accelZ = accelerometerValues[2];
            // The first event after tilt mode is enabled sets the neutral X position.
            if (tiltCenter == unsetValue) {
                tiltCenter = accelX;
            }
            Log.e("", "center==" + tiltCenter + "" + accelX + "" + accelY);


            // Steering moves the thumb 40 px in from the matching edge, as packet-driven steering
            // does.
            if (accelY > -2 && accelY < 2) {
                centerSteering();
                centerDire();
            } else if (accelY < -2) {
                setSteerLeft();
                setDireMargin(40);
            } else if (accelY > 2) {
                setSteerRight();
                setDireMargin(direLayout.getWidth() - direButton.getWidth() - 40);
            }


            // A ±1 dead zone around the center stops the car and returns the throttle to rest.
            if (accelX > tiltCenter - 1 && accelX < tiltCenter + 1) {
                stopDriving();
                centerAcce();
            } else if (accelX <= tiltCenter - 1 && accelX >= tiltCenter - 2) {
                gearLevel = 1;
                updateGearImages();
                setForward();
                // The rest margin is split into 7 steps, and the thumb rises one step per gear,
                // never above 10 px. For a 210 rest, each step is 30, so gear 3 gives 120.
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 2 && accelX >= tiltCenter - 3) {
                gearLevel = 2;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 3 && accelX >= tiltCenter - 4) {
                gearLevel = 3;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 4 && accelX >= tiltCenter - 5) {
                gearLevel = 4;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 5 && accelX >= tiltCenter - 6) {
                gearLevel = 5;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 6 && accelX >= tiltCenter - 7) {
                gearLevel = 6;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 7 && accelX >= tiltCenter - 8) {
                gearLevel = 7;
                updateGearImages();
                setForward();
                float acceHalf = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                float partial = acceHalf / 7;
                int acceMargin = (int) (acceHalf - gearLevel * partial);
                if (acceMargin < 10)
                    acceMargin = 10;
                setAcceMargin(acceMargin);
            } else if (accelX < tiltCenter - 8) {
                // tilted beyond the last gear: ignore this reading
                return;
            } else if (accelX >= tiltCenter + 1 && accelX < tiltCenter + 1 + 1.5f) {
                gearLevel = 1;
                updateGearImages();
                setReverse();

                // Reverse places the thumb from a base 50 px above rest, in half-heights of the
                // space below that base, clamped 10 px above the bottom. For a 400 px pad and a
                // 100 px thumb: base 160, half 120, gear 1 gives 280, gear 2 is clamped to 290.
                int acceHalfPartial = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f) - 50;
                float acceHalf = (acceLayout.getHeight() - acceHalfPartial) / (float) 2;
                int acceMargin = (int) (acceHalfPartial + gearLevel * acceHalf);
                if (acceMargin > acceLayout.getHeight() - acceButton.getHeight() - 10)
                    acceMargin = acceLayout.getHeight() - acceButton.getHeight() - 10;
                setAcceMargin(acceMargin);
            } else if (accelX >= tiltCenter + 1 + 1.5f) {
                gearLevel = 2;
                updateGearImages();
                setReverse();

                int acceHalfPartial = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f) - 50;
                float acceHalf = (acceLayout.getHeight() - acceHalfPartial) / (float) 2;
                int acceMargin = (int) (acceHalfPartial + gearLevel * acceHalf);
                if (acceMargin > acceLayout.getHeight() - acceButton.getHeight() - 10)
                    acceMargin = acceLayout.getHeight() - acceButton.getHeight() - 10;
                setAcceMargin(acceMargin);
            }

            // This runs after every branch except the return above. In the dead zone,
            // startSpeedUpdates returns at once.
            startSpeedUpdates();
            sendControlState();
        }
    }

    /**
     * Closes the tilt prompt and leaves touch mode on.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup.dismiss();
        }
    };

    /**
     * Turns tilt mode on. stopSoundPending is cleared first, so the stop performed by
     * applySwitchState does not play the stop sound.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup.dismiss();
            tiltMode = true;
            stopSoundPending = false;
            applySwitchState();
        }
    };


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float ratio = AppConfig.getScreenRatio(this);
        int layoutRes;
        // A screen ratio above 1.8 picks the wide layout and 1.3 to 1.35 picks the 133 layout.
        // Every other ratio falls through to the default layout.
        if (ratio > 1.8f) {
            layoutRes = R.layout.activity_joystick_wide;
        } else if (ratio >= 1.3 && ratio <= 1.35) {
            layoutRes = R.layout.activity_joystick_133;
        } else if (ratio < 1.59) {
            layoutRes = R.layout.activity_joystick;
        } else if (ratio < 1.61) {
            layoutRes = R.layout.activity_joystick;
        } else if (ratio == 1.61) {
            layoutRes = R.layout.activity_joystick;
        } else {
            layoutRes = R.layout.activity_joystick;
        }

        setContentView(layoutRes);

        bgLayout = findViewById(R.id.bg_main);
        if (AppConfig.carType == 0)
            bgLayout.setBackgroundResource(R.drawable.bg_joystick_racing);
        else if (AppConfig.carType == 1)
            bgLayout.setBackgroundResource(R.drawable.bg_joystick_truck);
        else if (AppConfig.carType == 2)
            bgLayout.setBackgroundResource(R.drawable.bg_joystick_gladiator);

        bindViews();

        homeButton = findViewById(R.id.btn_home);
        switchTouchButton = findViewById(R.id.btn_switch_touch);

        wheelImage = findViewById(R.id.img_wheel);
        speedLayout = findViewById(R.id.layout_speed);
        speedDigit1 = findViewById(R.id.img_speed_1);
        speedDigit2 = findViewById(R.id.img_speed_2);
        speedDigit3 = findViewById(R.id.img_speed_3);
        shift1Image = findViewById(R.id.img_shift_1);
        shift2Image = findViewById(R.id.img_shift_2);
        shift3Image = findViewById(R.id.img_shift_3);
        shift4Image = findViewById(R.id.img_shift_4);
        shift5Image = findViewById(R.id.img_shift_5);
        shift6Image = findViewById(R.id.img_shift_6);
        shift7Image = findViewById(R.id.img_shift_7);
        shiftRImage = findViewById(R.id.img_shift_r);
        shiftNImage = findViewById(R.id.img_shift_n);

        buttonLayout = findViewById(R.id.layout_button);
        switchButton = findViewById(R.id.btn_switch);
        btnLighting = findViewById(R.id.btn_lighting);
        btnSound = findViewById(R.id.btn_sound);
        btnMusic = findViewById(R.id.btn_music);

        direLayout = findViewById(R.id.layout_dire);
        acceLayout = findViewById(R.id.layout_acce);
        direButton = findViewById(R.id.btn_dire);
        acceButton = findViewById(R.id.btn_acce);
        direImage = findViewById(R.id.img_dire);
        upImage = findViewById(R.id.img_up);
        downImage = findViewById(R.id.img_down);

        switchButton.setOnTouchListener(AppConfig.buttonTouchListener);
        homeButton.setOnTouchListener(AppConfig.buttonTouchListener);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // In touch mode this prepares the tilt prompt, and tilt mode turns on only through
        // confirmListener. In tilt mode a click switches straight back to touch.
        switchTouchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tiltMode) {
                    popup = new TiltPromptDialog(JoystickActivity.this);
                    popup.setCloseListener(dismissListener);
                    popup.setOkListener(confirmListener);
                } else {
                    tiltMode = false;
                    stopSoundPending = false;
                    applySwitchState();
                }
            }
        });
        // Toggles switchOn and sounds the horn.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchOn = !switchOn;
                playHorn();
            }
        });
        // The toggle is sent at once, because lastLighting now differs from AppConfig.lightingOn.
        btnLighting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.lightingOn = !AppConfig.lightingOn;
                sendControlState();
                updateLightingButton();
            }
        });
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.soundOn = !AppConfig.soundOn;
                updateSoundButton();
            }
        });
        // cycles: off -> song 1 -> song 2 -> custom songs 3..6 (skipping empty slots) -> off
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In states 1 to 6, the song played is playSong(state - 1), and the button image
                // shows that song's number.
                if (AppConfig.musicState == 0) {
                    AppConfig.musicState = 1;
                    musicPlayer.stopSongs();

                    if (AppConfig.carType == 0) {
                        musicPlayer.playSong(0);
                        btnMusic.setImageResource(R.drawable.song_1_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicPlayer.playSong(0);
                        btnMusic.setImageResource(R.drawable.song_1_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicPlayer.playSong(0);
                        btnMusic.setImageResource(R.drawable.song_1_select_gladiator);
                    }
                } else if (AppConfig.musicState == 1) {
                    AppConfig.musicState = 2;
                    musicPlayer.stopSongs();

                    if (AppConfig.carType == 0) {
                        musicPlayer.playSong(1);
                        btnMusic.setImageResource(R.drawable.song_2_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicPlayer.playSong(1);
                        btnMusic.setImageResource(R.drawable.song_2_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicPlayer.playSong(1);
                        btnMusic.setImageResource(R.drawable.song_2_select_gladiator);
                    }
                } else if (AppConfig.musicState == 2) {
                    // If every extra slot is empty, music goes off. Otherwise the state moves to
                    // 3, and an empty slot 2 makes performClick run this handler again in state 3,
                    // so the next filled slot plays. For example, with slots 2 and 3 empty, two
                    // re-entries end by playing slot 4 in state 5.
                    if ((TextUtils.isEmpty(playlist.musicPaths[2])) && (TextUtils.isEmpty(playlist.musicPaths[3])) && (TextUtils.isEmpty(playlist.musicPaths[4])) && (TextUtils.isEmpty(playlist.musicPaths[5]))) {
                        AppConfig.musicState = 0;
                        musicPlayer.stopSongs();
                        btnMusic.setImageResource(R.drawable.music);
                    } else {
                        AppConfig.musicState = 3;
                        if (TextUtils.isEmpty(playlist.musicPaths[2])) {
                            btnMusic.performClick();
                            return;
                        }
                        musicPlayer.stopSongs();
                        musicPlayer.playSong(2);

                        if (AppConfig.carType == 0) {
                            btnMusic.setImageResource(R.drawable.song_3_select_racing);
                        } else if (AppConfig.carType == 1) {
                            btnMusic.setImageResource(R.drawable.song_3_select_truck);
                        } else if (AppConfig.carType == 2) {
                            btnMusic.setImageResource(R.drawable.song_3_select_gladiator);
                        }
                    }
                } else if (AppConfig.musicState == 3) {
                    // This works like state 2, checking slots 3 to 5 and skipping ahead through
                    // performClick when slot 3 is empty.
                    if ((TextUtils.isEmpty(playlist.musicPaths[3])) && (TextUtils.isEmpty(playlist.musicPaths[4])) && (TextUtils.isEmpty(playlist.musicPaths[5]))) {
                        AppConfig.musicState = 0;
                        musicPlayer.stopSongs();
                        btnMusic.setImageResource(R.drawable.music);
                    } else {
                        AppConfig.musicState = 4;
                        if (TextUtils.isEmpty(playlist.musicPaths[3])) {
                            btnMusic.performClick();
                            return;
                        }
                        musicPlayer.stopSongs();
                        musicPlayer.playSong(3);

                        if (AppConfig.carType == 0) {
                            btnMusic.setImageResource(R.drawable.song_4_select_racing);
                        } else if (AppConfig.carType == 1) {
                            btnMusic.setImageResource(R.drawable.song_4_select_truck);
                        } else if (AppConfig.carType == 2) {
                            btnMusic.setImageResource(R.drawable.song_4_select_gladiator);
                        }
                    }
                } else if (AppConfig.musicState == 4) {
                    // Only slots 4 and 5 remain to check from here.
                    if ((TextUtils.isEmpty(playlist.musicPaths[4])) && (TextUtils.isEmpty(playlist.musicPaths[5]))) {
                        AppConfig.musicState = 0;
                        musicPlayer.stopSongs();
                        btnMusic.setImageResource(R.drawable.music);
                    } else {
                        AppConfig.musicState = 5;
                        if (TextUtils.isEmpty(playlist.musicPaths[4])) {
                            btnMusic.performClick();
                            return;
                        }
                        musicPlayer.stopSongs();
                        musicPlayer.playSong(4);

                        if (AppConfig.carType == 0) {
                            btnMusic.setImageResource(R.drawable.song_5_select_racing);
                        } else if (AppConfig.carType == 1) {
                            btnMusic.setImageResource(R.drawable.song_5_select_truck);
                        } else if (AppConfig.carType == 2) {
                            btnMusic.setImageResource(R.drawable.song_5_select_gladiator);
                        }
                    }
                } else if (AppConfig.musicState == 5) {
                    // This is the last extra slot: an empty slot 5 turns music off, otherwise it
                    // plays.
                    if ((TextUtils.isEmpty(playlist.musicPaths[5]))) {
                        AppConfig.musicState = 0;
                        musicPlayer.stopSongs();
                        btnMusic.setImageResource(R.drawable.music);
                    } else {
                        AppConfig.musicState = 6;
                        musicPlayer.stopSongs();
                        musicPlayer.playSong(5);

                        if (AppConfig.carType == 0) {
                            btnMusic.setImageResource(R.drawable.song_6_select_racing);
                        } else if (AppConfig.carType == 1) {
                            btnMusic.setImageResource(R.drawable.song_6_select_truck);
                        } else if (AppConfig.carType == 2) {
                            btnMusic.setImageResource(R.drawable.song_6_select_gladiator);
                        }
                    }
                } else if (AppConfig.musicState == 6) {
                    AppConfig.musicState = 0;
                    musicPlayer.stopSongs();
                    btnMusic.setImageResource(R.drawable.music);
                }
            }
        });

        // In tilt mode the steering pad consumes touches without acting on them. Down or move
        // events inside the 40 px end limits move the thumb to the touch X and cancel the pending
        // recenter. For a 500 px pad and a 100 px thumb, the center is 200, X below 150 steers
        // left, X above 250 steers right, and touches outside 40–360 are ignored.
        direLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (tiltMode)
                    return true;
                int left = (int) event.getX();
                int halfLayout = (direLayout.getWidth() - direButton.getWidth()) / 2;
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (left >= 40 && left <= direLayout.getWidth() - direButton.getWidth() - 40) {
                        direHandler.removeCallbacks(stopDireRunnable);
                        setDireMargin(left);
                        if (left < halfLayout - 50) {
                            setSteerLeft();
                        } else if (left > halfLayout + 50) {
                            setSteerRight();
                        } else {
                            centerSteering();
                        }
                        direTouching = true;
                        sendControlState();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    direTouching = false;
                    centerDire();
                    sendControlState();
                    direHandler.postDelayed(stopDireRunnable, 300);
                }
                return true;
            }
        });


        // The throttle accepts Y from 10 to height - 10 and clamps it 10 px above the thumb's
        // lowest position. Above rest - 50 the forward gear is chosen from 7 equal bands; below
        // rest + 50 it is reverse; in between the car stops. For a 400 px pad and a 100 px thumb,
        // rest is 210, so Y = 100 gives floor(60 / 22.86) + 1 = gear 3.
        acceLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (tiltMode)
                    return true;
                int top = (int) event.getY();
                int acceHalfPartial = (int) ((acceLayout.getHeight() - acceButton.getHeight()) * 0.7f);
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (top >= 10 && top <= acceLayout.getHeight() - 10) {
                        if (top > acceLayout.getHeight() - acceButton.getHeight() - 10) {
                            top = acceLayout.getHeight() - acceButton.getHeight() - 10;
                        }

                        acceHandler.removeCallbacks(stopAcceRunnable);
                        setAcceMargin(top);
                        if (top < acceHalfPartial - 50) {
                            float partial = (acceHalfPartial - 50) / (float) 7;
                            gearLevel = (int) ((acceHalfPartial - 50 - top) / partial) + 1;
                            updateGearImages();
                            setForward();
                        } else if (top > acceHalfPartial + 50) {
                            // Reverse space below the base is halved: with base 160 on a 400 px
                            // pad, the half is 120. So Y = 270 is 110 past the base, giving gear
                            // 1, and a clamped Y of 290 gives gear 2.
                            float acceHalf = (acceLayout.getHeight() - (acceHalfPartial - 50)) / (float) 2;
                            if (top - (acceHalfPartial - 50) < acceHalf) {
                                gearLevel = 1;
                            } else {
                                gearLevel = 2;
                            }
                            updateGearImages();
                            setReverse();
                        } else {
                            stopDriving();
                        }
                        acceTouching = true;
                        startSpeedUpdates();
                        sendControlState();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    acceTouching = false;
                    centerAcce();
                    sendControlState();
                    acceHandler.postDelayed(stopAcceRunnable, 300);
                }
                return true;
            }
        });


        // musicPlayer is assigned before applyTheme and the delayed idle start, since both use it.
        musicPlayer = CarSoundManager.getInstance();

        speedHandler = new Handler();
        uiHandler = new Handler();
        // Each creation resets app mode and the music state. Music state 0 matches the music
        // button's off image.
        AppConfig.appMode = 1;
        AppConfig.musicState = 0;
        forward = false;
        reverse = false;
        steerLeft = false;
        steerRight = false;
        speedHold = false;
        switchOn = true;
        revUpStarted = false;
        initialized = true;
        // scanning starts true, so one voltage reading above the stored minimum can still update
        // the battery level.
        scanning = true;
        firstConnect = true;

        // The snapshot starts with the current state, so a sendControlState call less than 200 ms
        // later with nothing changed sends nothing.
        lastForward = forward;
        lastReverse = reverse;
        lastSteerLeft = steerLeft;
        lastSteerRight = steerRight;
        lastLighting = AppConfig.lightingOn;
        lastGear = gearLevel;
        lastSendTime = AppConfig.now();

        // On API 33 and later, the receiver must declare whether it is exported. Here it is not,
        // so it receives only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, buildGattFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, buildGattFilter());
        }


        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // When the rev-up sound finishes, it continues as the gear loop if still moving forward,
        // otherwise as the reverse loop.
        musicPlayer.setRacingCarRevUpListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (forward)
                    musicPlayer.startRacingCarGear();
                else
                    musicPlayer.startRacingCarReverse();
            }
        });

        musicPlayer.setTruckRevUpListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (forward)
                    musicPlayer.startTruckGear();
                else
                    musicPlayer.startTruckReverse();
            }
        });

        applyTheme();

        // Starts the idle sound 200 ms after creation, choosing racing or truck sounds by car
        // type.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.carType == 0) {
                    musicPlayer.startRacingCarIdle();
                } else {
                    musicPlayer.startTruckIdle();
                }
            }
        }, 200);

        playlist = SoundSettings.getInstance();

        acceHandler = new Handler();
        direHandler = new Handler();

        // The thread starts last, after every field it reads has been set, and runs until
        // onDestroy sets stopRequested.
        stopRequested = false;
        sendThread = new SendThread();
        sendThread.start();
    }


    @Override
    protected void onStop() {
        musicPlayer.mute();
        musicPlayer.stopAll();
        musicPlayer.stopSongs();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        stopRequested = true;
        musicPlayer.mute();
        musicPlayer.stopAll();
        musicPlayer.stopSongs();
        if (tiltMode)
            sensorManager.unregisterListener(this, accelerometer);
        unregisterReceiver(bleReceiver);
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        centerAcce();
    }


    @Override
    protected void onPause() {
        abandonAudioFocus();
        musicPlayer.mute();
        musicPlayer.stopAll();
        musicPlayer.stopSongs();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        updateSoundButton();
        requestAudioFocus();
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sets the wheel and pad images for the car type; other types keep the layout's images. It
     * then applies the switch state and the lighting icon.
     */
    private void applyTheme() {
        if (AppConfig.carType == 0) {
            wheelImage.setImageResource(R.drawable.wheel_racing);
            direImage.setImageResource(R.drawable.left_right_racing);
            upImage.setImageResource(R.drawable.up01_racing);
            downImage.setImageResource(R.drawable.down01_racing);
        } else if (AppConfig.carType == 1) {
            wheelImage.setImageResource(R.drawable.wheel_truck);
            direImage.setImageResource(R.drawable.left_right_truck);
            upImage.setImageResource(R.drawable.up01_truck);
            downImage.setImageResource(R.drawable.down01_truck);
        } else if (AppConfig.carType == 2) {
            wheelImage.setImageResource(R.drawable.wheel_gladiator);
            direImage.setImageResource(R.drawable.left_right_gladiator);
            upImage.setImageResource(R.drawable.up01_gladiator);
            downImage.setImageResource(R.drawable.down01_gladiator);
        }
        applySwitchState();
        updateLightingButton();
    }

}
