/*
 * Runs a drag-and-drop programming screen. The user fills a three-row grid of cells, stored in
 * DrawStore and drawn by CodeBoard, with direction, sound and light items from side menus, then
 * plays the sequence through PlaybackController. dispatchTouchEvent starts a drag on ACTION_DOWN,
 * moves a floating image on ACTION_MOVE, and writes, moves or deletes a cell value on ACTION_UP.
 * The drag fields carry state between those events and resetDragState clears it. A broadcast
 * receiver turns seven-byte voltage frames into a tank level and shows or hides the scan dialog as
 * the link changes, while runListener feeds playback progress back to the board and the scroll
 * view.
 */
package com.ellerio.truckcar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellerio.code.CodeBoard;
import com.ellerio.code.ColorCell;
import com.ellerio.code.DrawStore;
import com.ellerio.code.PlaybackController;
import com.ellerio.code.PlaybackListener;
import com.ellerio.code.ViewBoard;
import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.DeviceListPopup;
import com.ellerio.common.FileUtils;
import com.ellerio.common.SaveFileDialog;
import com.ellerio.common.SoundSettings;

import java.io.File;

/**
 * The activity is its own audio focus listener, so requestAudioFocus and abandonAudioFocus pass
 * this. onResume requests focus and onPause gives it up.
 */
public class CodeActivity extends BluetoothScanActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Registered at the end of onCreate with createReceiverFilter and unregistered in onDestroy,
     * so broadcasts are handled only while this screen exists. The filter also lists the connected
     * action, but no branch below matches it, so that broadcast does nothing here.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only data frames from the device that matches the current car type are used. An
            // empty AppConfig.deviceName skips the name check entirely.
            if ("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                //获取接收到的字节数组
                final byte[] frame = intent.getByteArrayExtra("com.jesstech.bluetooth.le.EXTRA_DATA");

                //检查设备名
                if (!TextUtils.isEmpty(AppConfig.deviceName)) {
                    // Each car type 0, 1 and 2 expects one device name, compared without regard to
                    // case, and a frame from any other name is dropped. A carType outside 0 to 2
                    // accepts any name, because no branch returns.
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

                //检查数据长度
                if (frame.length != 7)
                    return;
                //检查头码
                if (frame[0] != 106)
                    return;
                //检查尾码
                if (frame[6] != 29)
                    return;

                //取电压值
                int voltageValue = (frame[4] & 0xFF);
                // A negative minValue means no reading has been stored yet, so the first frame
                // always sets it. After that, the stored value only goes down. A reading that is
                // higher is handled once, while scanning is still true, and then ignored until
                // a value at or below it arrives. For example, with 90 stored, a reading of 91 is
                // dropped once scanning is false, and 90 and 88 are handled.
                if (AppConfig.minValue < 0 || voltageValue <= AppConfig.minValue) {
                    // The minimum is kept in AppConfig, so it survives this activity being closed
                    // and opened again. Only onCreate's scanning flag is reset per screen.
                    AppConfig.minValue = voltageValue;
                } else {
                    // 值未低于最小值时，只在扫描状态下处理一次
                    if (!scanning) {
                        return;
                    }
                    // Clearing scanning is what lets a reading above the stored minimum through
                    // only once. onCreate sets scanning back to true each time the screen is
                    // created, so each new screen gets one such pass.
                    scanning = false;
                }

                // Car types 0 and 2 share one scale. A byte of 93 or more gives level 4, 89 to 92
                // gives 3, 85 to 88 gives 2, and 81 to 84 gives 1. For example, a byte of 86 sets
                // level 2 and clears holdCount.
                if (AppConfig.carType == 0 || AppConfig.carType == 2) {
                    if (voltageValue < 93) {
                        //设置电量等级
                        if (voltageValue >= 89) {
                            AppConfig.holdCount = 0;
                            tankLevel = 3;
                        } else if (voltageValue >= 85) {
                            AppConfig.holdCount = 0;
                            tankLevel = 2;
                        } else if (voltageValue >= 81) {
                            AppConfig.holdCount = 0;
                            tankLevel = 1;
                        } else {
                            // Below the lowest band, the level only falls to 0 on the third such
                            // frame handled without a higher band in between. Any higher band
                            // resets holdCount to 0. Until the third frame, tankLevel keeps its
                            // previous value. For example, readings 80, 79 and 78 leave the level
                            // alone twice and set 0 on 78.
                            AppConfig.holdCount++;
                            if (AppConfig.holdCount >= 3) {
                                tankLevel = 0;
                            }
                        }
                    } else {
                        AppConfig.holdCount = 0;
                        tankLevel = 4;
                    }
                } else if (AppConfig.carType == 1) {
                    // Car type 1 uses a higher scale in steps of 6. A byte of 123 or more is level
                    // 4, 117 to 122 is 3, 111 to 116 is 2, and 105 to 110 is 1. Below 105 the same
                    // three-frame hold applies.
                    if (voltageValue < 123) {
                        //设置电量等级
                        if (voltageValue >= 117) {
                            AppConfig.holdCount = 0;
                            tankLevel = 3;
                        } else if (voltageValue >= 111) {
                            AppConfig.holdCount = 0;
                            tankLevel = 2;
                        } else if (voltageValue >= 105) {
                            AppConfig.holdCount = 0;
                            tankLevel = 1;
                        } else {
                            AppConfig.holdCount++;
                            if (AppConfig.holdCount >= 3) {
                                tankLevel = 0;
                            }
                        }
                    } else {
                        AppConfig.holdCount = 0;
                        tankLevel = 4;
                    }
                }

                // Runs for every frame that passes the filters, even when the level is unchanged.
                // With a carType outside 0 to 2, tankLevel is not touched before the icon is
                // refreshed.
                updateTankIcon();
            } else if ("BROADCAST_INIT_COMPLETED".equals(action)) {
                //刷新画图区
                int width = codeBoard.get_actual_window_width();
                // The board's layout width is set to the width the board reports for its content.
                // The scroll view is then asked to lay out again, so its scroll range follows the
                // new content width.
                ViewGroup.LayoutParams params = codeBoard.getLayoutParams();
                params.width = width;
                codeBoard.setLayoutParams(params);
                scrollView.requestLayout();
                scrollView.forceLayout();
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery hides the scan dialog and a disconnect shows it again, so the
                // dialog tracks the link while this screen is open.
                hideScanDialog();
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                showScanDialog();
            }
        }
    };
    /**
     * Posted with a 500 ms delay by an ACTION_DOWN on a filled board cell, and running it turns
     * the press into a drag out of that cell. ACTION_UP, ACTION_CANCEL, a move during a menu drag
     * and any scroll of the board remove it. A press that is released or scrolls the board first
     * therefore never sets dragOut.
     */
    public Runnable dragOutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("Kit", "ACTION_DOWN----------b_drag_out");
            dragOut = true;
        }
    };
    /**
     * A floating copy of the dragged item. It is filled and shown on the first move of a drag and
     * hidden by resetDragState.
     */
    public ImageView draggingImage;
    public RelativeLayout backgroundLayout;
    public LinearLayout mainMenuLayout;
    public ImageButton joystickButton;
    public ImageButton soundButton;
    public ImageButton lightButton;
    public ImageButton musicButton;
    public LinearLayout joystickMenu;
    public LinearLayout soundMenu;
    public LinearLayout lightMenu;
    public LinearLayout musicMenu;
    public ImageButton soundButton1;
    public ImageButton soundButton2;
    public ImageButton soundButton3;
    public ImageButton soundButton4;
    public ImageButton soundButton5;
    public ImageButton soundButton6;
    public ImageButton lightButton1;
    public ImageButton lightButton2;
    public ImageButton lightButton3;
    public ImageButton lightButton4;
    public ImageButton lightButton5;
    public ImageButton lightButton6;
    public ImageButton musicButton1;
    public ImageButton musicButton2;
    public ImageButton musicButton3;
    public ImageButton musicButton4;
    public ImageButton musicButton5;
    public ImageButton musicButton6;
    public ImageButton speedButton1;
    public ImageButton speedButton2;
    public ImageButton speedButton3;
    public ImageButton logoButton;
    public ImageButton backButton;
    public ImageButton startButton;
    public ImageButton pauseButton;
    public ImageButton stopButton;
    public ImageButton openButton;
    public ImageButton saveButton;
    public ImageButton homeButton;
    /**
     * CodeBoard draws the cells of DrawStore and supplies the hit tests, selection, pressed cell
     * and column positions that the touch and scroll code reads.
     */
    public CodeBoard codeBoard;
    public ViewBoard viewBoard;
    public HorizontalScrollView scrollView;
    public boolean draggingFromMenu; //从菜单拖拽素材
    public boolean dragOut; //拖出格子
    /**
     * dragSection is the menu row being dragged from: 0 for direction, 1 for sound, 2 for light,
     * or -1 when idle. dragSlot is the item index within that menu. For light on car types 1 and
     * 2, dragSlot has already been shifted, as dispatchTouchEvent does on ACTION_DOWN.
     */
    public int dragSection;
    public int dragSlot;
    /**
     * These start at 0, but the resetDragState call in onCreate sets them to -1. They are only set
     * from the board selection when an ACTION_DOWN lands on a cell that has an icon.
     */
    public int sourceColumn = 0; //拖曳来源的列
    public int sourceRow = 0; //拖曳来源的行
    /**
     * Holds the AppConfig.now() value taken at the last ACTION_DOWN. ACTION_UP compares against it
     * to tell a tap under 500 from a drag.
     */
    public long touchDownTime;
    /**
     * Created in onCreate after the scroll listener is installed. That is enough, because the
     * listener only uses the handler when a scroll actually happens, after onCreate returns.
     */
    public Handler handler;
    public CarSoundManager musicPlayer;
    public SaveFileDialog saveDialog;
    public DeviceListPopup openDialog;
    /**
     * The shared playback controller. Start, pause and stop all go through it, and
     * dispatchTouchEvent asks it whether a run is active.
     */
    public PlaybackController runController;

    /**
     * First gives all three speed buttons their unselected image, then swaps in the car-specific
     * selected image on the button matching AppConfig.speedLevel. A speedLevel outside 1 to 3, or
     * an unknown carType, leaves all three unselected.
     */
    public void updateSpeedButtons() {
        //不选中
        speedButton1.setImageResource(R.drawable.speed_1);
        speedButton2.setImageResource(R.drawable.speed_2);
        speedButton3.setImageResource(R.drawable.speed_3);

        if (AppConfig.speedLevel == 1) {
            if (AppConfig.carType == 0) {
                speedButton1.setImageResource(R.drawable.speed_1_select_racing);
            } else if (AppConfig.carType == 1) {
                speedButton1.setImageResource(R.drawable.speed_1_select_truck);
            } else if (AppConfig.carType == 2) {
                speedButton1.setImageResource(R.drawable.speed_1_select_gladiator);
            }
        } else if (AppConfig.speedLevel == 2) {
            if (AppConfig.carType == 0) {
                speedButton2.setImageResource(R.drawable.speed_2_select_racing);
            } else if (AppConfig.carType == 1) {
                speedButton2.setImageResource(R.drawable.speed_2_select_truck);
            } else if (AppConfig.carType == 2) {
                speedButton2.setImageResource(R.drawable.speed_2_select_gladiator);
            }
        } else if (AppConfig.speedLevel == 3) {
            if (AppConfig.carType == 0) {
                speedButton3.setImageResource(R.drawable.speed_3_select_racing);
            } else if (AppConfig.carType == 1) {
                speedButton3.setImageResource(R.drawable.speed_3_select_truck);
            } else if (AppConfig.carType == 2) {
                speedButton3.setImageResource(R.drawable.speed_3_select_gladiator);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void requestAudioFocus() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    public void abandonAudioFocus() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Only a permanent loss does anything, and it gives focus up. A transient loss and a regain
     * are accepted without changing playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.abandonAudioFocus(this);
                break;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, as with any activity.
        super.onCreate(savedInstanceState);

        // The layout is chosen by carType before any view lookup, and every findViewById below
        // depends on it. A carType outside 0 to 2 sets no content view.
        if (AppConfig.carType == 0) {
            setContentView(R.layout.activity_code_racing);
        } else if (AppConfig.carType == 1) {
            setContentView(R.layout.activity_code_truck);
        } else if (AppConfig.carType == 2) {
            setContentView(R.layout.activity_code_gladiator);
        }

        // bindViews comes from the base class and is called only after the layout has been set.
        bindViews();
        backgroundLayout = (RelativeLayout) this.findViewById(R.id.bg_main);
        mainMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_main);
        joystickButton = (ImageButton) findViewById(R.id.btn_joystick);
        soundButton = (ImageButton) findViewById(R.id.btn_sound);
        lightButton = (ImageButton) findViewById(R.id.btn_light);
        musicButton = (ImageButton) findViewById(R.id.btn_music);
        // All menu, song and navigation buttons share AppConfig.buttonTouchListener, alongside
        // their own click listeners.
        joystickButton.setOnTouchListener(AppConfig.buttonTouchListener);
        soundButton.setOnTouchListener(AppConfig.buttonTouchListener);
        lightButton.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton.setOnTouchListener(AppConfig.buttonTouchListener);
        openButton = (ImageButton) findViewById(R.id.btn_open);
        saveButton = (ImageButton) findViewById(R.id.btn_save);

        soundButton1 = (ImageButton) findViewById(R.id.btn_sound_1);
        soundButton2 = (ImageButton) findViewById(R.id.btn_sound_2);
        soundButton3 = (ImageButton) findViewById(R.id.btn_sound_3);
        soundButton4 = (ImageButton) findViewById(R.id.btn_sound_4);
        soundButton5 = (ImageButton) findViewById(R.id.btn_sound_5);
        soundButton6 = (ImageButton) findViewById(R.id.btn_sound_6);
        // Sets the car-specific images for the background, the four menu buttons, the six sound
        // items and the open and save buttons. Type 2 uses the type 1 open and save images.
        if (AppConfig.carType == 0) {
            backgroundLayout.setBackgroundResource(R.drawable.bg_main_racing);
            joystickButton.setImageResource(R.drawable.menu_direction_select_racing);
            soundButton.setImageResource(R.drawable.menu_sound_select_racing);
            lightButton.setImageResource(R.drawable.menu_light_select_racing);
            musicButton.setImageResource(R.drawable.menu_music_select_racing);
            soundButton1.setImageResource(R.drawable.sound_1_racing);
            soundButton2.setImageResource(R.drawable.sound_2_racing);
            soundButton3.setImageResource(R.drawable.sound_3_racing);
            soundButton4.setImageResource(R.drawable.sound_4_racing);
            soundButton5.setImageResource(R.drawable.sound_5_racing);
            soundButton6.setImageResource(R.drawable.sound_6_racing);
            saveButton.setImageResource(R.drawable.btn_save_path_racing);
            openButton.setImageResource(R.drawable.btn_load_path_racing);
        } else if (AppConfig.carType == 1) {
            backgroundLayout.setBackgroundResource(R.drawable.bg_main_truck);
            joystickButton.setImageResource(R.drawable.menu_direction_select_truck);
            soundButton.setImageResource(R.drawable.menu_sound_select_truck);
            lightButton.setImageResource(R.drawable.menu_light_select_truck);
            musicButton.setImageResource(R.drawable.menu_music_select_truck);
            soundButton1.setImageResource(R.drawable.sound_1_truck);
            soundButton2.setImageResource(R.drawable.sound_2_truck);
            soundButton3.setImageResource(R.drawable.sound_3_truck);
            soundButton4.setImageResource(R.drawable.sound_4_truck);
            soundButton5.setImageResource(R.drawable.sound_5_truck);
            soundButton6.setImageResource(R.drawable.sound_6_truck);
            saveButton.setImageResource(R.drawable.btn_save_path_truck);
            openButton.setImageResource(R.drawable.btn_load_path_truck);
        } else if (AppConfig.carType == 2) {
            backgroundLayout.setBackgroundResource(R.drawable.bg_main_gladiator);
            joystickButton.setImageResource(R.drawable.menu_direction_select_gladiator);
            soundButton.setImageResource(R.drawable.menu_sound_select_gladiator);
            lightButton.setImageResource(R.drawable.menu_light_select_gladiator);
            musicButton.setImageResource(R.drawable.menu_music_select_gladiator);
            soundButton1.setImageResource(R.drawable.sound_1_gladiator);
            soundButton2.setImageResource(R.drawable.sound_2_gladiator);
            soundButton3.setImageResource(R.drawable.sound_3_gladiator);
            soundButton4.setImageResource(R.drawable.sound_4_gladiator);
            soundButton5.setImageResource(R.drawable.sound_5_gladiator);
            soundButton6.setImageResource(R.drawable.sound_6_gladiator);
            saveButton.setImageResource(R.drawable.btn_save_path_truck);
            openButton.setImageResource(R.drawable.btn_load_path_truck);
        }

        joystickMenu = (LinearLayout) findViewById(R.id.layout_menu_joystick);
        // The four menu buttons act as exclusive toggles: each one hides the other three menus and
        // flips its own. isShown is used, so a menu also counts as hidden when an ancestor is not
        // visible.
        joystickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundMenu.setVisibility(LinearLayout.GONE);
                lightMenu.setVisibility(LinearLayout.GONE);
                musicMenu.setVisibility(LinearLayout.GONE);
                joystickMenu.setVisibility(joystickMenu.isShown() ? LinearLayout.GONE : LinearLayout.VISIBLE);
            }
        });
        // The listener above reads soundMenu, lightMenu and musicMenu, which are only assigned
        // further down. This works because click listeners run only after onCreate returns.
        soundMenu = (LinearLayout) findViewById(R.id.layout_menu_sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joystickMenu.setVisibility(LinearLayout.GONE);
                lightMenu.setVisibility(LinearLayout.GONE);
                musicMenu.setVisibility(LinearLayout.GONE);
                soundMenu.setVisibility(soundMenu.isShown() ? LinearLayout.GONE : LinearLayout.VISIBLE);
            }
        });

        lightMenu = (LinearLayout) findViewById(R.id.layout_menu_light);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joystickMenu.setVisibility(LinearLayout.GONE);
                soundMenu.setVisibility(LinearLayout.GONE);
                musicMenu.setVisibility(LinearLayout.GONE);
                lightMenu.setVisibility(lightMenu.isShown() ? LinearLayout.GONE : LinearLayout.VISIBLE);
            }
        });
        // The fifth and sixth light buttons are hidden later for car types 1 and 2.
        lightButton1 = (ImageButton) findViewById(R.id.btn_light_1);
        lightButton2 = (ImageButton) findViewById(R.id.btn_light_2);
        lightButton3 = (ImageButton) findViewById(R.id.btn_light_3);
        lightButton4 = (ImageButton) findViewById(R.id.btn_light_4);
        lightButton5 = (ImageButton) findViewById(R.id.btn_light_5);
        lightButton6 = (ImageButton) findViewById(R.id.btn_light_6);
        musicMenu = (LinearLayout) findViewById(R.id.layout_menu_music);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joystickMenu.setVisibility(LinearLayout.GONE);
                soundMenu.setVisibility(LinearLayout.GONE);
                lightMenu.setVisibility(LinearLayout.GONE);
                musicMenu.setVisibility(musicMenu.isShown() ? LinearLayout.GONE : LinearLayout.VISIBLE);
            }
        });
        musicButton1 = (ImageButton) findViewById(R.id.btn_music_1);
        musicButton2 = (ImageButton) findViewById(R.id.btn_music_2);
        musicButton3 = (ImageButton) findViewById(R.id.btn_music_3);
        musicButton4 = (ImageButton) findViewById(R.id.btn_music_4);
        musicButton5 = (ImageButton) findViewById(R.id.btn_music_5);
        musicButton6 = (ImageButton) findViewById(R.id.btn_music_6);

        // One listener serves all six song buttons, and every button image is reset first. Tapping
        // the button of the song already playing stops it and leaves all buttons unselected. Any
        // other tap selects the tapped button, stores its zero-based songIndex, stops all songs
        // and plays the chosen one. For example, with the second song playing, tapping button 2
        // stops it, and tapping button 3 stops it and starts the third.
        View.OnClickListener onAudioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMusicButtons();
                if (v == musicButton1) {
                    // The stop case needs both the stored index and isSongPlaying. A song that has
                    // already ended is therefore started again rather than stopped.
                    if (AppConfig.songIndex == 0 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton1.setImageResource(R.drawable.song_1_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton1.setImageResource(R.drawable.song_1_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton1.setImageResource(R.drawable.song_1_select_gladiator);
                    }
                    AppConfig.songIndex = 0;
                } else if (v == musicButton2) {
                    if (AppConfig.songIndex == 1 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton2.setImageResource(R.drawable.song_2_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton2.setImageResource(R.drawable.song_2_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton2.setImageResource(R.drawable.song_2_select_gladiator);
                    }
                    AppConfig.songIndex = 1;
                } else if (v == musicButton3) {
                    if (AppConfig.songIndex == 2 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton3.setImageResource(R.drawable.song_3_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton3.setImageResource(R.drawable.song_3_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton3.setImageResource(R.drawable.song_3_select_gladiator);
                    }
                    AppConfig.songIndex = 2;
                } else if (v == musicButton4) {
                    if (AppConfig.songIndex == 3 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton4.setImageResource(R.drawable.song_4_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton4.setImageResource(R.drawable.song_4_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton4.setImageResource(R.drawable.song_4_select_gladiator);
                    }
                    AppConfig.songIndex = 3;
                } else if (v == musicButton5) {
                    if (AppConfig.songIndex == 4 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton5.setImageResource(R.drawable.song_5_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton5.setImageResource(R.drawable.song_5_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton5.setImageResource(R.drawable.song_5_select_gladiator);
                    }
                    AppConfig.songIndex = 4;
                } else if (v == musicButton6) {
                    if (AppConfig.songIndex == 5 && musicPlayer.isSongPlaying(AppConfig.songIndex)) {
                        musicPlayer.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        musicButton6.setImageResource(R.drawable.song_6_select_racing);
                    } else if (AppConfig.carType == 1) {
                        musicButton6.setImageResource(R.drawable.song_6_select_truck);
                    } else if (AppConfig.carType == 2) {
                        musicButton6.setImageResource(R.drawable.song_6_select_gladiator);
                    }
                    AppConfig.songIndex = 5;
                }
                // Stopping every song before playing keeps only one song sounding at a time.
                musicPlayer.stopSongs();
                musicPlayer.playSong(AppConfig.songIndex);
            }
        };

        musicButton1.setOnClickListener(onAudioClickListener);
        musicButton2.setOnClickListener(onAudioClickListener);
        musicButton3.setOnClickListener(onAudioClickListener);
        musicButton4.setOnClickListener(onAudioClickListener);
        musicButton5.setOnClickListener(onAudioClickListener);
        musicButton6.setOnClickListener(onAudioClickListener);
        musicButton1.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton2.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton3.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton4.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton5.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton6.setOnTouchListener(AppConfig.buttonTouchListener);

        // Song buttons 3 to 6 are shown only when SoundSettings holds a non-empty music path at
        // that index. INVISIBLE keeps their space in the layout. Buttons 1 and 2 are not changed
        // here.
        SoundSettings soundSettings = SoundSettings.getInstance();
        if (!TextUtils.isEmpty(soundSettings.musicPaths[2])) {
            musicButton3.setVisibility(View.VISIBLE);
        } else {
            musicButton3.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(soundSettings.musicPaths[3])) {
            musicButton4.setVisibility(View.VISIBLE);
        } else {
            musicButton4.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(soundSettings.musicPaths[4])) {
            musicButton5.setVisibility(View.VISIBLE);
        } else {
            musicButton5.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(soundSettings.musicPaths[5])) {
            musicButton6.setVisibility(View.VISIBLE);
        } else {
            musicButton6.setVisibility(View.INVISIBLE);
        }

        speedButton1 = (ImageButton) findViewById(R.id.btn_speed_1);
        speedButton2 = (ImageButton) findViewById(R.id.btn_speed_2);
        speedButton3 = (ImageButton) findViewById(R.id.btn_speed_3);

        // All three speed buttons share this listener, so the button tapped does not matter. Each
        // tap advances the level and wraps 3 back to 1. For example, level 2 becomes 3, and the
        // next tap makes it 1.
        View.OnClickListener onSpeedClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.speedLevel++;
                if (AppConfig.speedLevel > 3) {
                    AppConfig.speedLevel = 1;
                }

                updateSpeedButtons();
            }
        };
        speedButton1.setOnClickListener(onSpeedClickListener);
        speedButton2.setOnClickListener(onSpeedClickListener);
        speedButton3.setOnClickListener(onSpeedClickListener);

        logoButton = (ImageButton) findViewById(R.id.btn_logo);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logo and back both set pendingMode 0 before closing. Home closes without touching
                // pendingMode.
                AppConfig.pendingMode = 0;
                finish();
                CodeActivity.this.overridePendingTransition(0, 0);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.pendingMode = 0;
                finish();
                CodeActivity.this.overridePendingTransition(0, 0);
            }
        });
        logoButton.setOnTouchListener(AppConfig.buttonTouchListener);
        backButton.setOnTouchListener(AppConfig.buttonTouchListener);

        homeButton = (ImageButton) findViewById(R.id.btn_home);
        homeButton.setOnTouchListener(AppConfig.buttonTouchListener);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home asks for no transition animation before finishing, while logo and back ask
                // after finishing.
                overridePendingTransition(0, 0);
                finish();
            }
        });
        startButton = (ImageButton) findViewById(R.id.btn_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start passes the view board and runListener to the shared controller, and
                // playback progress then reaches the board through runListener.
                runController.start(CodeActivity.this, viewBoard, runListener);
            }
        });
        pauseButton = (ImageButton) findViewById(R.id.btn_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause only calls requestStop. Unlike the stop button, it leaves DrawStore and
                // the board's selection and progress indices as they are.
                runController.requestStop();
            }
        });
        stopButton = (ImageButton) findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop goes through stopPlayback, which calls DrawStore.clear and resets every
                // board index before the controller stops.
                stopPlayback();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new popup listing the data directory and wires
                // openItemClickListener to it. openDialog keeps that popup so the item listener
                // can read its adapter and dismiss it.
                openDialog = new DeviceListPopup(CodeActivity.this, FileUtils.getDataDir());
                openDialog.setItemClickListener(openItemClickListener);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new save dialog. saveDialog keeps it, because
                // saveClickListener reads its name field and saveFile dismisses it.
                saveDialog = new SaveFileDialog(CodeActivity.this, false);
                saveDialog.setSaveClickListener(saveClickListener);
            }
        });

        scrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        // Any scroll of the board cancels a pending drag-out, clears all drag state and redraws,
        // so a drag never continues across a scroll.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //清除拖曳信息
                handler.removeCallbacks(dragOutRunnable);
                resetDragState();
                codeBoard.invalidate();
            }
        });

        if (AppConfig.carType == 1 || AppConfig.carType == 2) {
            // Car types 1 and 2 have four light items. The third and fourth buttons show the
            // hazard and strobe images, and the last two are hidden. dispatchTouchEvent maps those
            // two slots onto the indices hazards and strobe have on type 0.
            lightButton3.setImageResource(R.drawable.light_hazards);
            lightButton4.setImageResource(R.drawable.light_strobe);
            lightButton5.setVisibility(View.INVISIBLE);
            lightButton6.setVisibility(View.INVISIBLE);
        }

        // The board, view board and floating image are looked up here, after the listeners that
        // use them were installed. The view board starts invisible and is only passed to the
        // controller when Start is pressed.
        codeBoard = (CodeBoard) findViewById(R.id.code_board);
        viewBoard = (ViewBoard) findViewById(R.id.view_board);
        viewBoard.setVisibility(View.INVISIBLE);
        draggingImage = (ImageView) findViewById(R.id.img_dragging);
        draggingFromMenu = false;
        dragOut = false;
        // resetDragState reads codeBoard and draggingImage, so it must follow their lookups. It
        // sets every drag index to -1.
        resetDragState();
        handler = new Handler();
        musicPlayer = CarSoundManager.getInstance();
        runController = PlaybackController.getInstance();
        // The receiver is registered after the views it updates exist, so an early broadcast finds
        // codeBoard and the scroll view set.
        registerReceiver(bluetoothReceiver, createReceiverFilter());

        // Each creation of this screen sets screenMode to 3 and sets scanning true. That lets one
        // reading above the stored minimum through again, and the board is unmuted and the speed
        // buttons drawn.
        AppConfig.screenMode = 3;
        scanning = true;
        musicPlayer.unmute();
        updateSpeedButtons();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the receiver is removed. stopPlayback posts
        // runController.stop to a new Handler, so the controller stop runs after onDestroy
        // returns.
        stopPlayback();
        unregisterReceiver(bluetoothReceiver);
        overridePendingTransition(0, 0);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen gives up audio focus, stops every song, resets the song images and
        // asks the run to stop. The board contents are left as they are.
        abandonAudioFocus();
        musicPlayer.stopSongs();
        resetMusicButtons();
        runController.requestStop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is requested on every resume, paired with the abandon in onPause.
        requestAudioFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redraws the board whenever the window gains or loses focus.
        codeBoard.invalidate();
    }

    /**
     * Returns every drag field to its idle value: -1 for the drag indices and the board's
     * dragging_row, false for both flags, and the floating image hidden. It also clears the
     * board's pressed cell and selection. It runs on each ACTION_UP or ACTION_CANCEL, on scroll,
     * on a tap that finds no free column, and once in onCreate.
     */
    private void resetDragState() {
        codeBoard.clearPressed();
        codeBoard.clearSelection();
        dragSection = -1;
        dragSlot = -1;
        sourceColumn = -1;
        sourceRow = -1;
        codeBoard.dragging_row = -1;
        draggingFromMenu = false;
        dragOut = false;
        draggingImage.setVisibility(View.GONE);
    }

    private void stopPlayback() {
        // Clears the store and every board marker and redraws before the controller is stopped.
        // runController.stop goes through a new Handler with a 1 ms delay instead of a direct
        // call, so it runs after the current event or lifecycle call has finished.
        DrawStore.clear();
        codeBoard.set_dragging_row(-1);
        codeBoard.set_select_col(-1);
        codeBoard.set_select_row(-1);
        codeBoard.set_current_index(-1);
        codeBoard.set_current_animation_index(-1);
        codeBoard.requestRedraw();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runController.stop();
            }
        }, 1);
    }

    /**
     * Restores the plain song images, which are the same for every car type. Only the selected
     * images depend on carType.
     */
    private void resetMusicButtons() {
        musicButton1.setImageResource(R.drawable.song_1);
        musicButton2.setImageResource(R.drawable.song_2);
        musicButton3.setImageResource(R.drawable.song_3);
        musicButton4.setImageResource(R.drawable.song_4);
        musicButton5.setImageResource(R.drawable.song_5);
        musicButton6.setImageResource(R.drawable.song_6);
    }

    /**
     * Loading a file first runs stopPlayback, which also clears DrawStore, then loads.
     * DrawStore.load is given only the file's name, not its path. The popup is dismissed after the
     * board is invalidated.
     */
    private AdapterView.OnItemClickListener openItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            stopPlayback();
            File file = (File) openDialog.getAdapter().getItem(position);
            DrawStore.load(file.getName());
            codeBoard.invalidate();
            openDialog.dismiss();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty name shows a warning and leaves the save dialog open. An existing name
            // opens a confirmation that cannot be cancelled by tapping outside it. Its button
            // labelled OK saves and overwrites, and its button labelled Cancel closes only the
            // confirmation, so the save dialog stays open.
            final String fileName = saveDialog.fileNameInput.getText().toString();
            if (fileName != null) {
                if (fileName.length() == 0) {
                    AppConfig.showMessage("Warning", "Please enter a filename!", CodeActivity.this);
                    return;
                }
                if (FileUtils.fileExists(fileName)) {
                    new AlertDialog.Builder(CodeActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning").setMessage("The file already exists, overwrite it?").setCancelable(false).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // overwrite file
                            saveFile(fileName);
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    saveFile(fileName);
                }
            }
        }
    };

    private void saveFile(String fileName) {
        // Shows the boolean result of DrawStore.save as a message. The save dialog is dismissed
        // whether or not the save succeeded.
        AppConfig.showMessage("Save", DrawStore.save(fileName) ? "Saved successfully" : "Saved failed!", this);
        saveDialog.dismiss();
    }

    /**
     * Sees every touch before any view does. While a run is active, events pass straight through.
     * Otherwise ACTION_DOWN records which menu slot or filled board cell was pressed, ACTION_MOVE
     * moves the floating image, and ACTION_UP or ACTION_CANCEL writes, moves or deletes a cell
     * value and then resets the drag state. Events that are not part of a drag reach the views
     * through super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event coordinates here are relative to the activity window. Subtracting the board's
        // window position gives board-relative coordinates, which the cell hit tests use. The raw
        // values are kept for the global rect checks.
        int xTouch = (int) event.getX();
        int yTouch = (int) event.getY();

        Point posInWindow = AppConfig.getLocationInWindow(codeBoard);
        int xCodeBoard = xTouch - posInWindow.x;
        int yCodeBoard = yTouch - posInWindow.y;

        // While a run is active, dragging is off entirely: every event goes to super before any
        // drag state is read or changed.
        if (runController.isRunning()) {
            //运行中事件优先由系统处理
            return super.dispatchTouchEvent(event);
        }
        // A short tap on a menu item appends it after the channel's last item
        if (event.getAction() == MotionEvent.ACTION_UP && dragSection != -1 && dragSlot != -1) {
            long currentTimeStamp = AppConfig.now();
            // A press released within 500 ms of ACTION_DOWN on a menu slot counts as a tap. It
            // writes the slot into the first column after the channel's last used one. If that
            // column is past the end of DrawStore, nothing is written, the drag state is reset and
            // the event goes through normally.
            if (currentTimeStamp - touchDownTime < 500) {
                Log.e("KIt", "Click---->>>>>>");
                // Clearing both flags stops the ACTION_UP block below from writing the item a
                // second time. That block still runs and resets the drag state afterwards.
                draggingFromMenu = false;
                dragOut = false;
                int itemIndex = 0;
                if (dragSection == 0) {
                    // The index after the channel's last filled column is where the new item goes.
                    // For example, if column 4 is the last filled one in channel A, the item goes
                    // into column 5 and the board scrolls to it.
                    itemIndex = DrawStore.lastIndexOfChannelA() + 1;
                    if (itemIndex >= DrawStore.size()) {
                        resetDragState();
                        return super.dispatchTouchEvent(event);
                    }
                    DrawStore.get(itemIndex).channelA = dragSlot;
                    codeBoard.requestRedraw();
                    scrollToIndex(itemIndex);
                } else if (dragSection == 1) {
                    itemIndex = DrawStore.lastIndexOfChannelB() + 1;
                    if (itemIndex >= DrawStore.size()) {
                        resetDragState();
                        return super.dispatchTouchEvent(event);
                    }
                    DrawStore.get(itemIndex).channelB = dragSlot;
                    codeBoard.requestRedraw();
                    scrollToIndex(itemIndex);
                } else if (dragSection == 2) {
                    itemIndex = DrawStore.lastIndexOfChannelC() + 1;
                    if (itemIndex >= DrawStore.size()) {
                        resetDragState();
                        return super.dispatchTouchEvent(event);
                    }
                    // Channel C stores dragSlot plus 1, in both the tap path and the drop path,
                    // while A and B store dragSlot as it is. For example, light item 0 is stored
                    // as 1.
                    DrawStore.get(itemIndex).channelC = dragSlot + 1;
                    codeBoard.requestRedraw();
                    scrollToIndex(itemIndex);
                }
            }
        }

        // ACTION_CANCEL goes through the same commit path as ACTION_UP, so a cancelled drag can
        // still write a value before the state is reset.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(dragOutRunnable);
            if (draggingFromMenu) {
                //drag from slot to board
                Rect touchRect = codeBoard.hitTestCell(xCodeBoard, yCodeBoard, dragSection);
                // hitTestCell is called with dragSection as its row. The target column is then
                // read from codeBoard.pressedCol, not from the returned Rect, and nothing is
                // written when pressedCol is -1.
                if (touchRect != null) {
                    if (codeBoard.pressedCol != -1) {
                        ColorCell cell = DrawStore.get(codeBoard.pressedCol);
                        if (dragSection == 0) {
                            cell.channelA = dragSlot;
                        } else if (dragSection == 1) {
                            cell.channelB = dragSlot;
                        } else if (dragSection == 2) {
                            cell.channelC = dragSlot + 1;
                        }
                    }
                }
            }
            // A board drag released outside the board's visible rect clears the item. It uses the
            // select_col and select_row saved at press time. A drag released inside the rect moves
            // the item to the column hit in its source row.
            if (dragOut) {
                //把board外的素材删除
                Rect boardRect = new Rect();
                codeBoard.getGlobalVisibleRect(boardRect);
                if (!boardRect.contains(xTouch, yTouch)) {
                    int targetIndex = codeBoard.select_col;
                    int targetRow = codeBoard.select_row;
                    if (targetIndex != -1) {
                        ColorCell cell = DrawStore.get(targetIndex);
                        if (targetRow == 0) {
                            cell.channelA = -1;
                        } else if (targetRow == 1) {
                            cell.channelB = -1;
                        } else if (targetRow == 2) {
                            cell.channelC = -1;
                        }
                    }
                } else {
                    Rect touchRect = codeBoard.hitTestCell(xCodeBoard, yCodeBoard, sourceRow);
                    if (touchRect != null) {
                        int targetIndex = codeBoard.pressedCol;
                        int targetRow = codeBoard.pressedRow;
                        if (targetIndex != -1) {
                            ColorCell src = DrawStore.get(sourceColumn);
                            ColorCell dest = DrawStore.get(targetIndex);
                            // A drop onto the source column writes the value onto itself and keeps
                            // it. Any other column takes the value and the source is cleared to
                            // -1. The old value in the destination is overwritten, not swapped.
                            // For example, moving channel A from column 2 to column 5 sets A in
                            // column 5 and clears it in column 2.
                            if (targetRow == 0) {
                                dest.channelA = src.channelA;
                                if (targetIndex != sourceColumn) {
                                    src.channelA = -1;
                                }
                            } else if (targetRow == 1) {
                                dest.channelB = src.channelB;
                                if (targetIndex != sourceColumn) {
                                    src.channelB = -1;
                                }
                            } else if (targetRow == 2) {
                                dest.channelC = src.channelC;
                                if (targetIndex != sourceColumn) {
                                    src.channelC = -1;
                                }
                            }
                        }
                    }
                }
            }
            // Every ACTION_UP and ACTION_CANCEL ends here, so a new gesture starts from idle state
            // whatever happened above.
            resetDragState();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new press first records its time, then lets the one open menu decide
                // dragSection and its item count. The order checked is direction, sound, light. An
                // open music menu sends touches straight to super, because its items cannot be
                // dragged. With no menu open, menuRect stays empty, so no slot can match.
                touchDownTime = AppConfig.now();
                Rect menuRect = new Rect();
                Rect boardRect = new Rect();
                int slotCount = 0;
                if (joystickMenu.isShown()) {
                    //direction
                    joystickMenu.getGlobalVisibleRect(menuRect);
                    dragSection = 0;
                    slotCount = 6;
                } else if (soundMenu.isShown()) {
                    //audio
                    soundMenu.getGlobalVisibleRect(menuRect);
                    dragSection = 1;
                    slotCount = 6;
                } else if (lightMenu.isShown()) {
                    //light
                    lightMenu.getGlobalVisibleRect(menuRect);
                    dragSection = 2;
                    if (AppConfig.carType == 1 || AppConfig.carType == 2) {
                        slotCount = 4;
                    } else {
                        slotCount = 6;
                    }
                } else if (musicMenu.isShown()) {
                    //music
                    return super.dispatchTouchEvent(event);
                }


                codeBoard.getGlobalVisibleRect(boardRect);
                // The menu's hit area is widened by 50 px to the right. Slots are always one sixth
                // of the menu height, even when only four items are used. For example, with a 600
                // px menu, a touch 250 px below its top falls in slot 2, since 250 is between 200
                // and 300.
                menuRect.right = menuRect.right + 50;
                if (menuRect.contains(xTouch, yTouch)) {
                    float slotHeight = menuRect.height() / 6;
                    float touchY = yTouch - menuRect.top;
                    for (int i = 0; i < slotCount; i++) {
                        if (touchY >= slotHeight * i && touchY < slotHeight * i + slotHeight) {
                            dragSlot = i;
                            if (dragSection == 2) {
                                if (AppConfig.carType == 1 || AppConfig.carType == 2) {
                                    // On car types 1 and 2, the third and fourth light items
                                    // become slots 4 and 5. Those are the hazard and strobe
                                    // indices that the floating-image switch below and type 0 use.
                                    if (dragSlot == 2 || dragSlot == 3) {
                                        dragSlot += 2;
                                    }
                                }
                            }
                            codeBoard.dragging_row = dragSection;
                            draggingFromMenu = true;
                            break;
                        }
                    }
                }
                // A press on a board cell that has an icon schedules dragOutRunnable for 500 ms.
                // It also saves the board's select_col and select_row, read after findCellAt, as
                // the drag source, and marks that row as the dragging row.
                if (boardRect.contains(xTouch, yTouch)) {
                    Rect touchRect = codeBoard.findCellAt(xCodeBoard, yCodeBoard);
                    if (touchRect != null) {
                        Bitmap icon = codeBoard.getSelectIcon(codeBoard.select_col, codeBoard.select_row);
                        if (icon != null) {
                            handler.postDelayed(dragOutRunnable, 500); //500毫秒触发dragout
                            sourceColumn = codeBoard.select_col;
                            sourceRow = codeBoard.select_row;
                            codeBoard.dragging_row = sourceRow;
                        }
                    }
                }
                // dragOut is still false at this point even for a board press, since the runnable
                // has only been posted. Such a press therefore also reaches the views, and only a
                // menu press is kept from them here.
                if (!draggingFromMenu && !dragOut) {
                    return super.dispatchTouchEvent(event);
                }
            }
            // Only ACTION_MOVE does work in this block. A DOWN that started a menu drag falls
            // through to the final super call.
            if (draggingFromMenu || dragOut) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Any move during a drag cancels a pending dragOutRunnable. Once dragOut is
                    // already true, the removal changes nothing.
                    handler.removeCallbacks(dragOutRunnable);
                    // The floating image is filled and shown only once per drag, on the first
                    // move. A menu item gets the fixed image for its section and slot, and a board
                    // item gets that cell's own icon.
                    if (!draggingImage.isShown()) {
                        if (draggingFromMenu) {
                            if (dragSection == 0) {
                                //direction
                                switch (dragSlot) {
                                    case 0:
                                        draggingImage.setImageResource(R.drawable.action_forward);
                                        break;
                                    case 1:
                                        draggingImage.setImageResource(R.drawable.action_backward);
                                        break;
                                    case 2:
                                        draggingImage.setImageResource(R.drawable.action_left);
                                        break;
                                    case 3:
                                        draggingImage.setImageResource(R.drawable.action_right);
                                        break;
                                    case 4:
                                        draggingImage.setImageResource(R.drawable.action_180);
                                        break;
                                    case 5:
                                        draggingImage.setImageResource(R.drawable.action_360);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (dragSection == 1) {
                                //audio

                                switch (dragSlot) {
                                    case 0:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_1_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_1_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_1_gladiator);
                                        }
                                        break;
                                    case 1:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_2_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_2_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_2_gladiator);
                                        }
                                        break;
                                    case 2:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_3_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_3_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_3_gladiator);
                                        }
                                        break;
                                    case 3:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_4_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_4_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_4_gladiator);
                                        }
                                        break;
                                    case 4:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_5_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_5_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_5_gladiator);
                                        }
                                        break;
                                    case 5:
                                        if (AppConfig.carType == 0) {
                                            draggingImage.setImageResource(R.drawable.sound_6_racing);
                                        } else if (AppConfig.carType == 1) {
                                            draggingImage.setImageResource(R.drawable.sound_6_truck);
                                        } else if (AppConfig.carType == 2) {
                                            draggingImage.setImageResource(R.drawable.sound_6_gladiator);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (dragSection == 2) {
                                //light
                                switch (dragSlot) {
                                    case 0:
                                        draggingImage.setImageResource(R.drawable.light_high_beams);
                                        break;
                                    case 1:
                                        draggingImage.setImageResource(R.drawable.light_low_beams);
                                        break;
                                    case 2:
                                        draggingImage.setImageResource(R.drawable.light_left_turn);
                                        break;
                                    case 3:
                                        draggingImage.setImageResource(R.drawable.light_right_turn);
                                        break;
                                    case 4:
                                        draggingImage.setImageResource(R.drawable.light_hazards);
                                        break;
                                    case 5:
                                        draggingImage.setImageResource(R.drawable.light_strobe);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            draggingImage.setVisibility(View.VISIBLE);
                        } else if (dragOut) {
                            Bitmap icon = codeBoard.getSelectIcon(codeBoard.select_col, codeBoard.select_row);
                            draggingImage.setImageBitmap(icon);
                            draggingImage.setVisibility(View.VISIBLE);
                        }
                    }
                    // The image is placed so that its bottom-right corner sits at the touch point.
                    // For example, with a width of 80 and a touch at x 300, the left margin
                    // becomes 220.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggingImage.getLayoutParams();
                    params.leftMargin = xTouch - params.width;
                    params.topMargin = yTouch - params.height;
                    draggingImage.setLayoutParams(params);

                    if (draggingFromMenu) {
                        // The hit test's return value is not used here. ACTION_UP repeats the call
                        // before it reads pressedCol.
                        codeBoard.hitTestCell(xCodeBoard, yCodeBoard, dragSection);
                    } else if (dragOut) {
                        codeBoard.hitTestCell(xCodeBoard, yCodeBoard, sourceRow);
                        // Returning false without calling super keeps the move from reaching the
                        // scroll view. The board therefore does not scroll, which would reset the
                        // drag, while an item is carried.
                        return false;
                    }
                }
            } else {
                // Moves and presses that are not part of a drag go to the views normally, so the
                // board can still be scrolled.
                return super.dispatchTouchEvent(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The column last scrolled to during playback, so onProgress scrolls only when the column
     * changes.
     */
    private int lastScrolledColumn = -1;

    /**
     * Passed to runController.start by the Start button. Progress moves the board's current
     * column, animation step and count markers. Finishing clears them, while an interruption only
     * redraws.
     */
    public PlaybackListener runListener = new PlaybackListener() {
        @Override
        public void onStart() {
            // Each run starts from the left edge. lastScrolledColumn is reset so the first
            // progress call always scrolls.
            scrollView.setScrollX(0);
            lastScrolledColumn = -1;
        }

        @Override
        public void onProgress(int x, int index, int count) {
            // x is the column, and index is the step within it. For example, calls with x 3 and
            // index 0, 1 and 2 scroll once and redraw three times.
            codeBoard.set_current_index(x);
            codeBoard.set_current_animation_index(index);
            codeBoard.set_count(count);
            if (x != lastScrolledColumn) {
                lastScrolledColumn = x;
                scrollToIndex(x);
            }
            codeBoard.requestRedraw();
        }

        @Override
        public void onInterrupted() {
            // An interrupted run keeps its column and step markers, so the board still shows where
            // it stopped.
            codeBoard.requestRedraw();
        }

        @Override
        public void onFinished() {
            // Both markers go back to -1, the same idle value stopPlayback uses.
            codeBoard.set_current_index(-1);
            codeBoard.set_current_animation_index(-1);
            codeBoard.requestRedraw();
        }
    };

    private void scrollToIndex(int index) {
        // Scrolls only when the column's right edge, columnX plus the frame size, lies past the
        // right side of the visible area or before its left side. Otherwise the view stays put. An
        // index at or past the column count returns at once, so columnX is never read past the
        // board's column count.
        if(index >= codeBoard.get_col_count()) {
            return;
        }

        int currentXPos = codeBoard.columnX[index] + codeBoard.get_frame_size();
        if (currentXPos > (scrollView.getScrollX() + scrollView.getWidth())) {
            // The target leaves three frame widths plus the margin before the column. For example,
            // with frame 100, margin 10 and columnX 2000, currentXPos is 2100 and the scroll goes
            // to 1690. The same target is used when the column is off either edge.
            scrollView.smoothScrollTo((currentXPos) - codeBoard.get_frame_size() -
                    codeBoard.get_margin()- (codeBoard.get_frame_size() *3),
                    scrollView.getScrollY());
        }
        // The check uses the column's right edge against the left scroll edge. A column only
        // partly cut off on the left does not trigger a scroll.
        if(currentXPos < scrollView.getScrollX()) {
            scrollView.smoothScrollTo((currentXPos) - codeBoard.get_frame_size() -
                            codeBoard.get_margin()- (codeBoard.get_frame_size() *3),
                    scrollView.getScrollY());
        }

    }

    /**
     * Builds the filter for the five actions bluetoothReceiver is registered for in onCreate. It
     * is static, because it uses no activity state.
     */
    private static IntentFilter createReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("BROADCAST_INIT_COMPLETED");
        return intentFilter;
    }
}
