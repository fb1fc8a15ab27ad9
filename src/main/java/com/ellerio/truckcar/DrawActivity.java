/*
 * Runs a screen where the user drags a finger over a grid to draw a path, then drives a Bluetooth
 * car along it while the board animates the trip. Touches go through addTouchPoint into the shared
 * PathStore.points list, which stores cell centres one cell apart in straight runs. Start launches
 * a PlaybackThread that walks the points and calls drawSegment for each pair; drawSegment sends
 * drive commands and posts MSG_DRAW messages that drawHandler applies to drawBoard on the UI
 * thread. pathIndex, playing and stopRequested are shared between the UI thread and that worker,
 * so a pause keeps pathIndex and the next start resumes from it. Side menus change engine sound,
 * lights, songs and speed in AppConfig, and a broadcast receiver turns level readings from the car
 * into tankLevel.
 */
package com.ellerio.truckcar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.CommandSender;
import com.ellerio.common.FileUtils;
import com.ellerio.common.SaveFileDialog;
import com.ellerio.common.SoundListPopup;
import com.ellerio.common.SoundSettings;
import com.ellerio.draw.DrawBoard;
import com.ellerio.draw.PathStore;

import java.io.File;

/**
 * Members used here but not declared here, such as scanning, tankLevel, bindViews, updateTankIcon,
 * showScanDialog and hideScanDialog, are inherited. The focus listener lets the screen hold music
 * audio focus from onResume until onPause.
 */
public class DrawActivity extends BluetoothScanActivity implements OnAudioFocusChangeListener {

    public RelativeLayout bgMainLayout;

    /**
     * Four top buttons. Each one toggles its own sub-menu and hides the other three, so at most
     * one sub-menu is open after any click.
     */
    public LinearLayout menuMainLayout;
    public ImageButton btnJoystick;
    public ImageButton btnSound;
    public ImageButton btnLight;
    public ImageButton btnMusic;

    /**
     * Stays closed on this screen because btnJoystick is disabled in onCreate.
     */
    public LinearLayout menuJoystickLayout;

    /**
     * Six engine sound choices. The chosen index goes to AppConfig.soundIndex.
     */
    public LinearLayout menuSoundLayout;
    public ImageButton btnSound1;
    public ImageButton btnSound2;
    public ImageButton btnSound3;
    public ImageButton btnSound4;
    public ImageButton btnSound5;
    public ImageButton btnSound6;

    /**
     * Light buttons. Car types 1 and 2 use only the first four, and buttons 3 and 4 are relabelled
     * for them in refreshLightIcons.
     */
    public LinearLayout menuLightLayout;
    public ImageButton btnLight1;
    public ImageButton btnLight2;
    public ImageButton btnLight3;
    public ImageButton btnLight4;
    public ImageButton btnLight5;
    public ImageButton btnLight6;

    /**
     * Song buttons. Buttons 3 to 6 are visible only when SoundSettings has a path for that slot.
     */
    public LinearLayout menuMusicLayout;
    public ImageButton btnMusic1;
    public ImageButton btnMusic2;
    public ImageButton btnMusic3;
    public ImageButton btnMusic4;
    public ImageButton btnMusic5;
    public ImageButton btnMusic6;

    /**
     * All three speed buttons share one listener, so a tap on any of them moves to the next speed
     * level.
     */
    public ImageButton btnSpeed1;
    public ImageButton btnSpeed2;
    public ImageButton btnSpeed3;
    public ImageButton btnLogo;
    public ImageButton btnBack;
    /**
     * Optional turn duration in milliseconds. onCreate hides it, and the duration checks in
     * startPlayback and drawSegment run only while it is shown.
     */
    public EditText timeEdit;
    public ImageButton btnHome;
    public ImageButton btnStart;
    public ImageButton btnPause;
    public ImageButton btnStop;
    public ImageButton btnOpen;
    public ImageButton btnSave;

    /**
     * Created on the UI thread in onCreate. Here it only removes pending clearPathRunnable
     * callbacks when a new stroke begins.
     */
    public Handler uiHandler;
    /**
     * The worker from the most recent start. startPlayback drops the old reference and makes a new
     * one on each start.
     */
    public PlaybackThread playbackThread;

    /**
     * Message code handled by drawHandler. The KEY_ strings below name the Bundle entries that
     * carry one animation frame: segment index, frame number, direction, frame count and turning
     * flag.
     */
    public final int MSG_DRAW = 2001;
    public final String KEY_INDEX_NAME = "KEY_INDEX";
    public final String KEY_ANIMATION_INDEX_NAME = "KEY_ANIMATION_INDEX";
    public final String KEY_DIR_NAME = "KEY_DIR";
    public final String KEY_COUNT_NAME = "KEY_COUNT";
    public final String KEY_TURN_NAME = "KEY_TURN";
    /**
     * Board view that renders PathStore.points. Its currentIndex, stepProgress, stepCount,
     * direction and isTurning fields choose which frame is painted.
     */
    public DrawBoard drawBoard;

    /**
     * Index of the point that the next playback starts from. The worker advances it after each
     * finished segment. A new stroke, a file load, stopPlayback or a run that reaches the last
     * point sets it back to 0.
     */
    public int pathIndex;

    /**
     * Created again on each tap of btnSave, so this field holds the dialog that is currently open.
     */
    public SaveFileDialog saveDialog;

    /**
     * Created again on each tap of btnOpen. fileItemClickListener reads the picked File from its
     * adapter.
     */
    public SoundListPopup openDialog;

    /**
     * Handles the save dialog's confirm button. An empty name only shows a warning and leaves the
     * dialog open. A name that FileUtils already knows needs a confirmation first. Any other name
     * is saved at once.
     */
    private OnClickListener saveClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String fn = saveDialog.fileNameInput.getText().toString();
            if (null == fn) return;
            if (fn.length() == 0) {
                AppConfig.showMessage("Warning", "Please enter a filename!", DrawActivity.this);
                return;
            }
            // In the confirmation dialog, the button labelled OK is the one that calls saveFile.
            // The button labelled Cancel only closes the confirmation and leaves the save dialog
            // open.
            if (FileUtils.exists(fn)) {
                new AlertDialog.Builder(DrawActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Warning")
                        .setMessage("The file already exists, overwrite it?")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                saveFile(fn);
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                saveFile(fn);
            }
        }
    };

    /**
     * Saves the current path under the given name, reports success or failure, and closes the save
     * dialog in both cases.
     */
    private void saveFile(String name) {
        boolean ok = PathStore.savePath(name);
        AppConfig.showMessage("Save", ok ? "Saved successfully" : "Saved failed!", this);
        saveDialog.dismiss();
    }

    /**
     * Loads a saved path picked in the open popup. The worker reads PathStore.points while
     * playing, so the points are not replaced during a run. Instead the name is parked in
     * pendingFileName and the run is stopped, and PlaybackThread loads the file once its loop has
     * ended.
     */
    private AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = (File) openDialog.getAdapter().getItem(position);
            String fn = file.getName();
            openDialog.dismiss();
            if (playing) {
                pendingFileName = fn;
                stopPlayback();
            } else {
                // Clears any name parked earlier, so a later playback does not load an old file
                // when it ends.
                pendingFileName = "";
                // Resets the board to the start of the new path, facing direction 2, which is the
                // code PlaybackThread uses for a rightward step.
                PathStore.loadPath(fn);
                pathIndex = 0;
                drawBoard.currentIndex = 0;
                drawBoard.stepProgress = 0;
                drawBoard.direction = 2;
                drawBoard.lastDirection = 2;
                drawBoard.isTurning = false;
                drawBoard.invalidate();
            }
        }
    };

    /**
     * Shared sound player. It is assigned near the end of onCreate, which is safe because the
     * listeners that use it only run after onCreate returns.
     */
    public CarSoundManager player;

    /**
     * An empty string means no file is waiting. A file name is stored here only while a playback
     * is running.
     */
    public String pendingFileName;
    /**
     * True from an ACTION_DOWN on the board while idle until the matching ACTION_UP or
     * ACTION_CANCEL. Only then do ACTION_MOVE events add points.
     */
    public boolean drawing;
    /**
     * The worker sets it at the start of its run and clears it as its last step. Touch, light and
     * file handlers check it to avoid changing the path during a run.
     */
    public boolean playing;
    /**
     * Checked by the worker after each whole segment. A pause or stop therefore takes effect at
     * the next point, not in the middle of a segment.
     */
    public boolean stopRequested;

    /**
     * Shows all six song buttons unselected. The music listener calls this first and then
     * highlights only the button it keeps.
     */
    private void refreshSongIcons() {
        btnMusic1.setImageResource(R.drawable.song_1);
        btnMusic2.setImageResource(R.drawable.song_2);
        btnMusic3.setImageResource(R.drawable.song_3);
        btnMusic4.setImageResource(R.drawable.song_4);
        btnMusic5.setImageResource(R.drawable.song_5);
        btnMusic6.setImageResource(R.drawable.song_6);
    }

    /**
     * Highlights the button for AppConfig.lightMode. A mode of 0 means lights off, which gives
     * state -1, matches no case, and leaves every button plain.
     */
    private void refreshLightIcons() {
        btnLight1.setImageResource(R.drawable.light_high_beams);
        btnLight2.setImageResource(R.drawable.light_low_beams);
        btnLight3.setImageResource(R.drawable.light_left_turn);
        btnLight4.setImageResource(R.drawable.light_right_turn);
        btnLight5.setImageResource(R.drawable.light_hazards);
        btnLight6.setImageResource(R.drawable.light_strobe);
        // state is the zero-based index of the button to highlight. For example, lightMode 2 gives
        // state 1, which highlights btnLight2.
        int state = AppConfig.lightMode - 1;

        // Car types 1 and 2 show only four light buttons. Buttons 3 and 4 stand for modes 5 and 6,
        // so states 4 and 5 move down to 2 and 3. For example, car type 1 with lightMode 6 gives
        // state 5, then 3, and btnLight4 gets the selected strobe image.
        if (AppConfig.carType == 1
                || AppConfig.carType == 2) {
            btnLight3.setImageResource(R.drawable.light_hazards);
            btnLight4.setImageResource(R.drawable.light_strobe);
            btnLight5.setVisibility(View.INVISIBLE);
            btnLight6.setVisibility(View.INVISIBLE);
            if (state == 4 || state == 5) state -= 2;
        }
        // After the remapping above, states 4 and 5 are reached only with car type 0.
        switch (state) {
            case 0: {
                if (AppConfig.carType == 0) {
                    btnLight1.setImageResource(R.drawable.light_high_beams_select_racing);
                } else if (AppConfig.carType == 1) {
                    btnLight1.setImageResource(R.drawable.light_high_beams_select_truck);
                } else if (AppConfig.carType == 2) {
                    btnLight1.setImageResource(R.drawable.light_high_beams_select_gladiator);
                }
                break;
            }
            case 1: {
                if (AppConfig.carType == 0) {
                    btnLight2.setImageResource(R.drawable.light_low_beams_select_racing);
                } else if (AppConfig.carType == 1) {
                    btnLight2.setImageResource(R.drawable.light_low_beams_select_truck);
                } else if (AppConfig.carType == 2) {
                    btnLight2.setImageResource(R.drawable.light_low_beams_select_gladiator);
                }
                break;
            }
            case 2: {
                if (AppConfig.carType == 0) {
                    btnLight3.setImageResource(R.drawable.light_left_turn_select_racing);
                } else if (AppConfig.carType == 1) {
                    btnLight3.setImageResource(R.drawable.light_hazards_select_truck);
                } else if (AppConfig.carType == 2) {
                    btnLight3.setImageResource(R.drawable.light_hazards_select_gladiator);
                }
                break;
            }
            case 3: {
                if (AppConfig.carType == 0) {
                    btnLight4.setImageResource(R.drawable.light_right_turn_select_racing);
                } else if (AppConfig.carType == 1) {
                    btnLight4.setImageResource(R.drawable.light_strobe_select_truck);
                } else if (AppConfig.carType == 2) {
                    btnLight4.setImageResource(R.drawable.light_strobe_select_gladiator);
                }
                break;
            }
            case 4: {
                if (AppConfig.carType == 0) {
                    btnLight5.setImageResource(R.drawable.light_hazards_select_racing);
                } else if (AppConfig.carType == 1) {
                } else if (AppConfig.carType == 2) {
                }
                break;
            }
            case 5: {
                if (AppConfig.carType == 0) {
                    btnLight6.setImageResource(R.drawable.light_strobe_select_racing);
                } else if (AppConfig.carType == 1) {
                } else if (AppConfig.carType == 2) {
                }
                break;
            }
        }
    }


    /**
     * Acts only on a permanent loss of focus, by dropping this listener's focus request. Transient
     * losses and regains change nothing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                break;
        }
    }

    /**
     * Asks for full, lasting focus on the music stream. onResume calls it each time the screen
     * comes to the front.
     */
    public void requestAudioFocus() {
        ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Called from onPause, so focus is held only while the screen is in the foreground.
     */
    public void abandonAudioFocus() {
        ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    /**
     * Binds every view, picks images for the current car type, wires all listeners, and prepares
     * the path store, board, receiver and player. Several listeners use fields that are assigned
     * further down, such as menuSoundLayout and player. This works because clicks and touches only
     * arrive after onCreate returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        bindViews();
        bgMainLayout = (RelativeLayout) findViewById(R.id.bg_main);
        menuMainLayout = (LinearLayout) findViewById(R.id.layout_menu_main);
        btnJoystick = (ImageButton) findViewById(R.id.btn_joystick);
        btnSound = (ImageButton) findViewById(R.id.btn_sound);
        btnLight = (ImageButton) findViewById(R.id.btn_light);
        btnMusic = (ImageButton) findViewById(R.id.btn_music);

        btnSound.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic.setOnTouchListener(AppConfig.buttonTouchListener);

        // A disabled button fires no clicks, so the joystick menu stays closed on this screen.
        btnJoystick.setImageResource(R.drawable.menu_joystick);
        btnJoystick.setEnabled(false);

        btnOpen = (ImageButton) findViewById(R.id.btn_open);
        btnSave = (ImageButton) findViewById(R.id.btn_save);

        btnSound1 = (ImageButton) findViewById(R.id.btn_sound_1);
        btnSound2 = (ImageButton) findViewById(R.id.btn_sound_2);
        btnSound3 = (ImageButton) findViewById(R.id.btn_sound_3);
        btnSound4 = (ImageButton) findViewById(R.id.btn_sound_4);
        btnSound5 = (ImageButton) findViewById(R.id.btn_sound_5);
        btnSound6 = (ImageButton) findViewById(R.id.btn_sound_6);

        // A car type other than 0, 1 or 2 matches no branch and keeps the images from the layout.
        if (AppConfig.carType == 0) {
            bgMainLayout.setBackgroundResource(R.drawable.bg_main_racing);
            btnSound.setImageResource(R.drawable.menu_sound_select_racing);
            btnLight.setImageResource(R.drawable.menu_light_select_racing);
            btnMusic.setImageResource(R.drawable.menu_music_select_racing);

            btnSound1.setImageResource(R.drawable.sound_1_racing);
            btnSound2.setImageResource(R.drawable.sound_2_racing);
            btnSound3.setImageResource(R.drawable.sound_3_racing);
            btnSound4.setImageResource(R.drawable.sound_4_racing);
            btnSound5.setImageResource(R.drawable.sound_5_racing);
            btnSound6.setImageResource(R.drawable.sound_6_racing);

            btnSave.setImageResource(R.drawable.btn_save_path_racing);
            btnOpen.setImageResource(R.drawable.btn_load_path_racing);
        } else if (AppConfig.carType == 1) {
            bgMainLayout.setBackgroundResource(R.drawable.bg_main_truck);
            btnSound.setImageResource(R.drawable.menu_sound_select_truck);
            btnLight.setImageResource(R.drawable.menu_light_select_truck);
            btnMusic.setImageResource(R.drawable.menu_music_select_truck);

            btnSound1.setImageResource(R.drawable.sound_1_truck);
            btnSound2.setImageResource(R.drawable.sound_2_truck);
            btnSound3.setImageResource(R.drawable.sound_3_truck);
            btnSound4.setImageResource(R.drawable.sound_4_truck);
            btnSound5.setImageResource(R.drawable.sound_5_truck);
            btnSound6.setImageResource(R.drawable.sound_6_truck);

            btnSave.setImageResource(R.drawable.btn_save_path_truck);
            btnOpen.setImageResource(R.drawable.btn_load_path_truck);
        } else if (AppConfig.carType == 2) {
            bgMainLayout.setBackgroundResource(R.drawable.bg_main_gladiator);
            btnSound.setImageResource(R.drawable.menu_sound_select_gladiator);
            btnLight.setImageResource(R.drawable.menu_light_select_gladiator);
            btnMusic.setImageResource(R.drawable.menu_music_select_gladiator);

            btnSound1.setImageResource(R.drawable.sound_1_gladiator);
            btnSound2.setImageResource(R.drawable.sound_2_gladiator);
            btnSound3.setImageResource(R.drawable.sound_3_gladiator);
            btnSound4.setImageResource(R.drawable.sound_4_gladiator);
            btnSound5.setImageResource(R.drawable.sound_5_gladiator);
            btnSound6.setImageResource(R.drawable.sound_6_gladiator);

            btnSave.setImageResource(R.drawable.btn_save_path_gladiator);
            btnOpen.setImageResource(R.drawable.btn_load_path_gladiator);
        }

        menuJoystickLayout = (LinearLayout) findViewById(R.id.layout_menu_joystick);
        // isShown also needs every parent to be visible, so the toggle opens the menu whenever it
        // cannot currently be seen.
        btnJoystick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuSoundLayout.setVisibility(View.GONE);
                menuLightLayout.setVisibility(View.GONE);
                menuMusicLayout.setVisibility(View.GONE);
                if (menuJoystickLayout.isShown()) {
                    menuJoystickLayout.setVisibility(View.GONE);
                } else {
                    menuJoystickLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        menuSoundLayout = (LinearLayout) findViewById(R.id.layout_menu_sound);
        btnSound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuJoystickLayout.setVisibility(View.GONE);
                menuLightLayout.setVisibility(View.GONE);
                menuMusicLayout.setVisibility(View.GONE);
                if (menuSoundLayout.isShown()) {
                    menuSoundLayout.setVisibility(View.GONE);
                } else {
                    menuSoundLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Maps the pressed button to soundIndex 0 to 5 and plays that engine sound at once. The
        // chosen index stays in AppConfig for other code.
        OnClickListener onSoundModeClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnSound1) {
                    AppConfig.soundIndex = 0;
                } else if (v == btnSound2) {
                    AppConfig.soundIndex = 1;
                } else if (v == btnSound3) {
                    AppConfig.soundIndex = 2;
                } else if (v == btnSound4) {
                    AppConfig.soundIndex = 3;
                } else if (v == btnSound5) {
                    AppConfig.soundIndex = 4;
                } else if (v == btnSound6) {
                    AppConfig.soundIndex = 5;
                }
                player.playEngineSound(AppConfig.soundIndex);
            }
        };

        btnSound1.setOnClickListener(onSoundModeClickListener);
        btnSound2.setOnClickListener(onSoundModeClickListener);
        btnSound3.setOnClickListener(onSoundModeClickListener);
        btnSound4.setOnClickListener(onSoundModeClickListener);
        btnSound5.setOnClickListener(onSoundModeClickListener);
        btnSound6.setOnClickListener(onSoundModeClickListener);

        btnSound1.setOnTouchListener(AppConfig.buttonTouchListener);
        btnSound2.setOnTouchListener(AppConfig.buttonTouchListener);
        btnSound3.setOnTouchListener(AppConfig.buttonTouchListener);
        btnSound4.setOnTouchListener(AppConfig.buttonTouchListener);
        btnSound5.setOnTouchListener(AppConfig.buttonTouchListener);
        btnSound6.setOnTouchListener(AppConfig.buttonTouchListener);

        menuLightLayout = (LinearLayout) findViewById(R.id.layout_menu_light);
        btnLight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuJoystickLayout.setVisibility(View.GONE);
                menuSoundLayout.setVisibility(View.GONE);
                menuMusicLayout.setVisibility(View.GONE);
                if (menuLightLayout.isShown()) {
                    menuLightLayout.setVisibility(View.GONE);
                } else {
                    menuLightLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        btnLight1 = (ImageButton) findViewById(R.id.btn_light_1);
        btnLight2 = (ImageButton) findViewById(R.id.btn_light_2);
        btnLight3 = (ImageButton) findViewById(R.id.btn_light_3);
        btnLight4 = (ImageButton) findViewById(R.id.btn_light_4);
        btnLight5 = (ImageButton) findViewById(R.id.btn_light_5);
        btnLight6 = (ImageButton) findViewById(R.id.btn_light_6);

        // Buttons 3 and 4 mean modes 3 and 4 for car type 0, and modes 5 and 6 for other car
        // types, to match the icons set in refreshLightIcons. For example, with car type 2 and
        // lightMode 0, pressing btnLight3 sets mode 5, and pressing it again sets mode 0.
        OnClickListener onLightClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // pressing the active light again turns it off
                if (v == btnLight1) {
                    if (AppConfig.lightMode == 1) {
                        AppConfig.lightMode = 0;
                    } else
                        AppConfig.lightMode = 1;
                } else if (v == btnLight2) {
                    if (AppConfig.lightMode == 2)
                        AppConfig.lightMode = 0;
                    else
                        AppConfig.lightMode = 2;
                } else if (v == btnLight3) {
                    int lt = AppConfig.carType == 0 ? 3 : 5;
                    if (AppConfig.lightMode == lt)
                        AppConfig.lightMode = 0;
                    else
                        AppConfig.lightMode = lt;
                } else if (v == btnLight4) {
                    int rt = AppConfig.carType == 0 ? 4 : 6;
                    if (AppConfig.lightMode == rt)
                        AppConfig.lightMode = 0;
                    else
                        AppConfig.lightMode = rt;
                } else if (v == btnLight5) {
                    if (AppConfig.lightMode == 5)
                        AppConfig.lightMode = 0;
                    else
                        AppConfig.lightMode = 5;
                } else if (v == btnLight6) {
                    if (AppConfig.lightMode == 6)
                        AppConfig.lightMode = 0;
                    else
                        AppConfig.lightMode = 6;
                }
                // The icons always follow the new mode. A frame is sent to the car only while no
                // playback is running.
                refreshLightIcons();

                if (!playing) {
                    CommandSender.sendFrame(false, false, false, false, true, AppConfig.speedLevel);
                }
            }
        };

        btnLight1.setOnClickListener(onLightClickListener);
        btnLight2.setOnClickListener(onLightClickListener);
        btnLight3.setOnClickListener(onLightClickListener);
        btnLight4.setOnClickListener(onLightClickListener);
        btnLight5.setOnClickListener(onLightClickListener);
        btnLight6.setOnClickListener(onLightClickListener);

        btnLight1.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight2.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight3.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight4.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight5.setOnTouchListener(AppConfig.buttonTouchListener);
        btnLight6.setOnTouchListener(AppConfig.buttonTouchListener);

        menuMusicLayout = (LinearLayout) findViewById(R.id.layout_menu_music);
        btnMusic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuJoystickLayout.setVisibility(View.GONE);
                menuSoundLayout.setVisibility(View.GONE);
                menuLightLayout.setVisibility(View.GONE);
                if (menuMusicLayout.isShown()) {
                    menuMusicLayout.setVisibility(View.GONE);
                } else {
                    menuMusicLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        btnMusic1 = (ImageButton) findViewById(R.id.btn_music_1);
        btnMusic2 = (ImageButton) findViewById(R.id.btn_music_2);
        btnMusic3 = (ImageButton) findViewById(R.id.btn_music_3);
        btnMusic4 = (ImageButton) findViewById(R.id.btn_music_4);
        btnMusic5 = (ImageButton) findViewById(R.id.btn_music_5);
        btnMusic6 = (ImageButton) findViewById(R.id.btn_music_6);

        // All icons are reset first. If the pressed song is the current one and still playing, it
        // is stopped and the method returns, so no icon stays highlighted. Otherwise the pressed
        // button is highlighted, songIndex is set, every song is stopped, and the chosen song
        // plays. For example, pressing btnMusic3 while song index 2 is playing stops it, and
        // pressing btnMusic1 then starts song 0.
        OnClickListener onMusicClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSongIcons();
                if (v == btnMusic1) {
                    if (AppConfig.songIndex == 0 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        btnMusic1.setImageResource(R.drawable.song_1_select_racing);
                    } else if (AppConfig.carType == 1) {
                        btnMusic1.setImageResource(R.drawable.song_1_select_truck);
                    } else if (AppConfig.carType == 2) {
                        btnMusic1.setImageResource(R.drawable.song_1_select_gladiator);
                    }
                    AppConfig.songIndex = 0;
                } else if (v == btnMusic2) {
                    if (AppConfig.songIndex == 1 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        btnMusic2.setImageResource(R.drawable.song_2_select_racing);
                    } else if (AppConfig.carType == 1) {
                        btnMusic2.setImageResource(R.drawable.song_2_select_truck);
                    } else if (AppConfig.carType == 2) {
                        btnMusic2.setImageResource(R.drawable.song_2_select_gladiator);
                    }
                    AppConfig.songIndex = 1;
                } else if (v == btnMusic3) {
                    if (AppConfig.songIndex == 2 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        btnMusic3.setImageResource(R.drawable.song_3_select_racing);
                    } else if (AppConfig.carType == 1) {
                        btnMusic3.setImageResource(R.drawable.song_3_select_truck);
                    } else if (AppConfig.carType == 2) {
                        btnMusic3.setImageResource(R.drawable.song_3_select_gladiator);
                    }
                    AppConfig.songIndex = 2;
                } else if (v == btnMusic4) {
                    if (AppConfig.songIndex == 3 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        btnMusic4.setImageResource(R.drawable.song_4_select_racing);
                    } else if (AppConfig.carType == 1) {
                        btnMusic4.setImageResource(R.drawable.song_4_select_truck);
                    } else if (AppConfig.carType == 2) {
                        btnMusic4.setImageResource(R.drawable.song_4_select_gladiator);
                    }
                    AppConfig.songIndex = 3;
                } else if (v == btnMusic5) {
                    if (AppConfig.songIndex == 4 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    // songIndex is set in every branch, including the last else, so an unknown car
                    // type still plays the song with no highlighted icon.
                    if (AppConfig.carType == 0) {
                        btnMusic5.setImageResource(R.drawable.song_5_select_racing);
                        AppConfig.songIndex = 4;
                    } else if (AppConfig.carType == 1) {
                        btnMusic5.setImageResource(R.drawable.song_5_select_truck);
                        AppConfig.songIndex = 4;
                    } else if (AppConfig.carType == 2) {
                        btnMusic5.setImageResource(R.drawable.song_5_select_gladiator);
                        AppConfig.songIndex = 4;
                    } else {
                        AppConfig.songIndex = 4;
                    }
                } else if (v == btnMusic6) {
                    if (AppConfig.songIndex == 5 && player.isSongPlaying(AppConfig.songIndex)) {
                        player.stopSong(AppConfig.songIndex);
                        return;
                    }
                    if (AppConfig.carType == 0) {
                        btnMusic6.setImageResource(R.drawable.song_6_select_racing);
                        AppConfig.songIndex = 5;
                    } else if (AppConfig.carType == 1) {
                        btnMusic6.setImageResource(R.drawable.song_6_select_truck);
                        AppConfig.songIndex = 5;
                    } else if (AppConfig.carType == 2) {
                        btnMusic6.setImageResource(R.drawable.song_6_select_gladiator);
                        AppConfig.songIndex = 5;
                    } else {
                        AppConfig.songIndex = 5;
                    }
                }
                player.stopSongs();
                player.playSong(AppConfig.songIndex);
            }
        };

        btnMusic1.setOnClickListener(onMusicClickListener);
        btnMusic2.setOnClickListener(onMusicClickListener);
        btnMusic3.setOnClickListener(onMusicClickListener);
        btnMusic4.setOnClickListener(onMusicClickListener);
        btnMusic5.setOnClickListener(onMusicClickListener);
        btnMusic6.setOnClickListener(onMusicClickListener);
        btnMusic1.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic2.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic3.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic4.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic5.setOnTouchListener(AppConfig.buttonTouchListener);
        btnMusic6.setOnTouchListener(AppConfig.buttonTouchListener);

        // INVISIBLE keeps each hidden button's space in the layout, so the visible song buttons do
        // not shift.
        SoundSettings ss = SoundSettings.getInstance();
        // songs 3 to 6 are only shown when a music file is set for them
        if (!TextUtils.isEmpty(ss.musicPaths[2])) {
            btnMusic3.setVisibility(View.VISIBLE);
        } else {
            btnMusic3.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(ss.musicPaths[3])) {
            btnMusic4.setVisibility(View.VISIBLE);
        } else {
            btnMusic4.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(ss.musicPaths[4])) {
            btnMusic5.setVisibility(View.VISIBLE);
        } else {
            btnMusic5.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(ss.musicPaths[5])) {
            btnMusic6.setVisibility(View.VISIBLE);
        } else {
            btnMusic6.setVisibility(View.INVISIBLE);
        }

        btnSpeed1 = (ImageButton) findViewById(R.id.btn_speed_1);
        btnSpeed2 = (ImageButton) findViewById(R.id.btn_speed_2);
        btnSpeed3 = (ImageButton) findViewById(R.id.btn_speed_3);

        // Cycles the level 1, 2, 3, 1. For example, level 3 goes to 4, which is over the limit, so
        // it wraps to 1.
        OnClickListener onSpeedClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.speedLevel++;
                if (AppConfig.speedLevel > 3) {
                    AppConfig.speedLevel = 1;
                }
                refreshSpeedIcons();
            }
        };

        btnSpeed1.setOnClickListener(onSpeedClickListener);
        btnSpeed2.setOnClickListener(onSpeedClickListener);
        btnSpeed3.setOnClickListener(onSpeedClickListener);

        btnLogo = (ImageButton) findViewById(R.id.btn_logo);
        btnBack = (ImageButton) findViewById(R.id.btn_back);

        btnLogo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // pendingMode is reset before finishing. The screen then closes with no transition
                // animation.
                AppConfig.pendingMode = 0;
                DrawActivity.this.finish();
                DrawActivity.this.overridePendingTransition(0, 0);
            }
        });

        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppConfig.pendingMode = 0;
                DrawActivity.this.finish();
                DrawActivity.this.overridePendingTransition(0, 0);
            }
        });

        btnLogo.setOnTouchListener(AppConfig.buttonTouchListener);
        btnBack.setOnTouchListener(AppConfig.buttonTouchListener);

        // Hidden here, which turns off the custom turn duration checks unless the field is shown
        // again.
        timeEdit = (EditText) findViewById(R.id.edt_time);
        timeEdit.setVisibility(View.GONE);

        btnHome = (ImageButton) findViewById(R.id.btn_home);
        btnHome.setOnTouchListener(AppConfig.buttonTouchListener);
        // Unlike the logo and back buttons, this one finishes the screen without resetting
        // AppConfig.pendingMode.
        btnHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawActivity.this.overridePendingTransition(0, 0);
                DrawActivity.this.finish();
            }
        });
        // startPlayback returns early while a run is active, so repeated taps do not start a
        // second worker.
        btnStart = (ImageButton) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });

        btnPause = (ImageButton) findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });

        btnStop = (ImageButton) findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });

        // Lists the files in FileUtils.getDirectory(). A pick is handled by fileItemClickListener.
        btnOpen.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialog = new SoundListPopup(DrawActivity.this, FileUtils.getDirectory());
                openDialog.setItemClickListener(fileItemClickListener);
            }
        });

        // The save dialog's confirm button calls saveClickListener.
        btnSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveDialog = new SaveFileDialog(DrawActivity.this, true);
                saveDialog.setSaveClickListener(saveClickListener);
            }
        });

        // Built on the UI thread, so callbacks it removes or runs belong to that thread.
        uiHandler = new Handler();

        // Sets up the static PathStore before the board is initialized and before any touch can
        // add points.
        PathStore.initStore(this);

        drawBoard = (DrawBoard) findViewById(R.id.draw_board);
        drawBoard.initialize(this);
        // Returns true for every event, so the board consumes the whole gesture and gets the MOVE
        // and UP events after DOWN.
        drawBoard.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (event.getAction()) {
                    // A touch during playback is ignored, so the path that the worker is reading
                    // stays as it is. Otherwise a new stroke replaces the old path completely,
                    // restarts playback at point 0, and cancels any pending clearPathRunnable so
                    // it cannot wipe the new stroke.
                    case MotionEvent.ACTION_DOWN: {
                        if (playing) return true;

                        drawing = true;
                        drawBoard.currentIndex = 0;
                        drawBoard.stepProgress = 0;
                        drawBoard.direction = 2;
                        uiHandler.removeCallbacks(clearPathRunnable);
                        PathStore.points.clear();
                        PathStore.extras.clear();
                        pathIndex = 0;
                        addTouchPoint(x, y);
                        break;
                    }
                    // Moves count only for a stroke that started on the board while idle.
                    case MotionEvent.ACTION_MOVE: {
                        if (drawing) {
                            addTouchPoint(x, y);
                        } else {
                            return true;
                        }
                        break;
                    }
                    // The lift point is added as well, then the stroke ends. Later MOVE events are
                    // ignored until the next DOWN.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (drawing) {
                            addTouchPoint(x, y);
                        }
                        drawing = false;
                        return true;
                    }
                    default:
                        return true;
                }
                return true;
            }
        });

        player = CarSoundManager.getInstance();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(gattReceiver, createGattFilter());

        playing = false;
        pendingFileName = "";
        // Lets the first reading above the recorded minimum through once. See the level logic in
        // gattReceiver.
        scanning = true;
        AppConfig.currentPage = 2;
        player.unmute();

        // Both refreshes need the buttons found above and the saved speed and light state.
        refreshSpeedIcons();
        refreshLightIcons();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(gattReceiver);
        DrawActivity.this.overridePendingTransition(0, 0);
        super.onDestroy();
    }

    /**
     * Leaving the screen releases focus, stops songs, resets the song icons and pauses playback.
     * The worker stops after its current segment, and pathIndex is kept, so Start resumes from
     * there.
     */
    @Override
    protected void onPause() {
        abandonAudioFocus();
        player.stopSongs();

        refreshSongIcons();
        pausePlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
    }

    /**
     * Adds one touched cell to PathStore.points, keeping the path made of straight, one-cell
     * steps. Touches outside the board or off any cell are dropped, and a hit is snapped to its
     * cell centre. A cell equal to the last point is skipped. A diagonal move first inserts a
     * corner point. The cells skipped between the last point and the new one are then filled in.
     * For example, with 40 px cells, a last point of (20,20) and a touch in the cell centred at
     * (140,20), dist is 120 and segCount is 120/40 - 1 = 2. That adds (60,20) and (100,20) before
     * (140,20).
     */
    public void addTouchPoint(int x, int y) {
        if (!drawBoard.get_rect().contains(x, y)) return;
        Rect rect = drawBoard.getCellRect(x, y);
        if (null == rect) return;
        // Integer division makes each centre a whole number, which is what allows the int and
        // float equality checks below.
        PointF point = new PointF(rect.left + rect.width() / 2, rect.top + rect.height() / 2);

        if (PathStore.points.size() > 0) {
            PointF lastPoint = PathStore.points.get(PathStore.points.size() - 1);
            if ((int) lastPoint.x == point.x && (int) lastPoint.y == point.y) return;
        }
        // a diagonal step gets a corner point so the path only moves straight
        if (PathStore.points.size() > 0) {
            PointF lastPoint = PathStore.points.get(PathStore.points.size() - 1);
            if ((int) lastPoint.x != point.x && (int) lastPoint.y != point.y) {
                // The corner is in the last point's column and the touch's row. The recursive call
                // adds it, together with any vertical fill. The code below then re-reads the last
                // point, which is now the corner, and fills the horizontal run from there.
                addTouchPoint((int) lastPoint.x, y);
            }
        }

        // fill the skipped cells between the last point and the new one
        if (PathStore.points.size() > 0) {
            PointF lastPoint = PathStore.points.get(PathStore.points.size() - 1);
            double dist = AppConfig.distance(point, lastPoint);
            double colWidth = rect.width();
            int segCount = (int) (dist / colWidth) - 1;

            // After the corner step, the last point and the new point share a column or a row.
            // Only the matching loop runs, adding segCount cells, each one step from the one
            // before.
            if (point.x == lastPoint.x) {
                float tempY = lastPoint.y;
                float stepY = point.y > lastPoint.y ? rect.height() : -rect.height();
                for (int k = 0; k < segCount; k++) {
                    PointF nextPoint = new PointF(point.x, tempY + stepY);
                    PathStore.points.add(nextPoint);
                    tempY = nextPoint.y;
                }
            }

            if (point.y == lastPoint.y) {
                float tempX = lastPoint.x;
                float stepX = point.x > lastPoint.x ? rect.width() : -rect.width();
                for (int k = 0; k < segCount; k++) {
                    PointF nextPoint = new PointF(tempX + stepX, point.y);
                    PathStore.points.add(nextPoint);
                    tempX = nextPoint.x;
                }
            }
        }

        // The new centre is always appended last, after any corner and fill points.
        PathStore.points.add(point);

        // A fresh stroke is drawn without a turn animation.
        drawBoard.isTurning = false;
        drawBoard.invalidate();
    }

    /**
     * Clears the path unless a stroke is in progress. It posts a MSG_DRAW with no data, so each
     * getInt in drawHandler returns 0 and the board resets to index 0, frame 0, direction 0, with
     * no turn.
     */
    public Runnable clearPathRunnable = new Runnable() {

        @Override
        public void run() {
            if (drawing) return;
            PathStore.points.clear();
            drawHandler.sendMessage(drawHandler.obtainMessage(MSG_DRAW));
        }
    };

    /**
     * Builds a filter for the four Bluetooth LE broadcast actions that gattReceiver tells apart.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Turns data broadcasts into a tank level and shows or hides the scan dialog on service
     * discovery and disconnect. Other actions in the filter change nothing here.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // When a device name is known, data is used only from the name expected for the
                // current car type. An empty name accepts data from any device.
                if (!TextUtils.isEmpty(AppConfig.deviceName)) {
                    if (AppConfig.carType == 0 && !AppConfig.deviceName.equalsIgnoreCase("C8"))
                        return;
                    if (AppConfig.carType == 1 && !AppConfig.deviceName.equalsIgnoreCase("App_Driver"))
                        return;
                    if (AppConfig.carType == 2 && !AppConfig.deviceName.equalsIgnoreCase("Jeep"))
                        return;
                }
                // Only a 7-byte frame with the expected first and last bytes is used. The level is
                // byte 4, read as unsigned, so it lies between 0 and 255.
                byte[] buff = intent.getByteArrayExtra("com.jesstech.bluetooth.le.EXTRA_DATA");
                if (buff.length != 7)
                    return;

                if ((buff[0] != 0x6A) || (buff[6] != 0x1D))
                    return;
                int level = (0xFF & buff[4]);

                // A negative minLevel counts as unset. A reading above the recorded minimum is
                // used only once, while scanning is true, and then ignored. A reading at or below
                // it becomes the new minimum and is always used, so the shown level only falls. For
                // example, with minLevel 90 and scanning false, a reading of 92 is dropped. A
                // reading of 88 sets minLevel to 88 and, for car type 0, tankLevel to 2.
                if (AppConfig.minLevel >= 0 && level > AppConfig.minLevel) {
                    if (!scanning) return;
                    scanning = false;
                } else
                    AppConfig.minLevel = level;

                // thresholds depend on the car type; empty is only reported after three low readings
                if (AppConfig.carType == 0 || (AppConfig.carType == 2)) {
                    // For example, with car type 0 a level of 90 sets tankLevel 3 and resets the
                    // low count. Car type 2 uses the same thresholds.
                    if (level >= 93) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 4;
                    } else if (level >= 89) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 3;
                    } else if (level >= 85) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 2;
                    } else if (level >= 81) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 1;
                    } else {
                        // Each reading below the lowest threshold raises the count, and tankLevel
                        // becomes 0 only from the third low reading in a row. The first two low
                        // readings leave the previous tankLevel shown. Any reading at or above the
                        // threshold resets the count.
                        AppConfig.lowLevelCount++;
                        if (AppConfig.lowLevelCount >= 3) {
                            tankLevel = 0;
                        }
                    }
                } else if (AppConfig.carType == 1) {
                    // Car type 1 uses higher thresholds. For example, a level of 118 gives
                    // tankLevel 3, and 104 counts as low. Other car types skip both blocks, but
                    // the icon is still refreshed.
                    if (level >= 123) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 4;
                    } else if (level >= 117) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 3;
                    } else if (level >= 111) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 2;
                    } else if (level >= 105) {
                        AppConfig.lowLevelCount = 0;
                        tankLevel = 1;
                    } else {
                        AppConfig.lowLevelCount++;
                        if (AppConfig.lowLevelCount >= 3) {
                            tankLevel = 0;
                        }
                    }
                }
                updateTankIcon();
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                hideScanDialog();
            } else if ("com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                showScanDialog();
            }
        }
    };

    /**
     * Plays the path on its own thread, from pathIndex to the last point. Each loop pass drives
     * the segment from point step to point step+1, so a path of n points gives n-1 segments.
     * Direction codes are 0 down, 1 up, 2 right and 3 left. The first segment of the path never
     * steers. Later segments take their steer from the sign of AppConfig.turnAngle over the
     * previous, current and next points.
     */
    public class PlaybackThread extends Thread {
        public void run() {
            playing = true;
            PathStore.extras.clear();
            int step = pathIndex;

            // lastDirection is reset only when starting from the first point, so a resumed run
            // keeps the heading it had.
            if (step == 0) {
                drawBoard.lastDirection = 2;
            }

            while (step < PathStore.points.size() - 1) {
                if (step == 0) {
                    if (PathStore.points.size() == 1) {
                        drawSegment(0.0, step, -1);
                    } else {
                        PointF point1 = PathStore.points.get(step);
                        PointF point2 = PathStore.points.get(step + 1);
                        int nextDir = 0;
                        if (point1.x == point2.x) {
                            if (point2.y > point1.y) {
                                // down->
                            } else if (point2.y < point1.y) {
                                // up->
                                nextDir = 1;
                            }
                        }

                        if (point1.y == point2.y) {
                            if (point2.x > point1.x) {
                                // right->
                                nextDir = 2;
                            } else if (point2.x < point1.x) {
                                // left->
                                nextDir = 3;
                            }
                        }

                        drawSegment(0.0, step, nextDir);
                    }
                } else {
                    PointF point0 = PathStore.points.get(step - 1);
                    PointF point1 = PathStore.points.get(step);
                    PointF point2 = PathStore.points.get(step + 1);
                    // In drawSegment, a positive steer sends a left command, a negative steer a
                    // right command, and zero a forward command.
                    double steer = AppConfig.turnAngle(point0, point1, point2);
                    int nextDir = 0;
                    if (point1.x == point2.x) {
                        if (point2.y > point1.y) {
                            // down->
                        } else if (point2.y < point1.y) {
                            // up->
                            nextDir = 1;
                        }
                    }

                    if (point1.y == point2.y) {
                        if (point2.x > point1.x) {
                            // right->
                            nextDir = 2;
                        } else if (point2.x < point1.x) {
                            // left->
                            nextDir = 3;
                        }
                    }
                    drawSegment(steer, step, nextDir);
                }

                step++;
                pathIndex = step;

                // The flag is checked only between segments, after pathIndex has moved past the
                // finished one. A resume therefore starts at the next unplayed segment.
                if (stopRequested) {
                    break;
                }
            }

            // A run that reached the last point starts over at 0 next time. A stopped or paused
            // run keeps its position.
            if (pathIndex == PathStore.points.size() - 1) pathIndex = 0;
            if (AppConfig.carType == 0) {
                player.stopRacingCarGear();
            } else {
                player.stopTruckGear();
            }

            // A file picked while playing was held in pendingFileName. Once the loop has finished
            // reading the old points, it is loaded on the UI thread, which draws the board.
            if (!TextUtils.isEmpty(pendingFileName)) {
                // The load runs on the UI thread because it replaces the points and redraws the
                // board.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PathStore.loadPath(pendingFileName);
                        pendingFileName = "";
                        pathIndex = 0;
                        drawBoard.currentIndex = 0;
                        drawBoard.stepProgress = 0;
                        drawBoard.direction = 2;
                        drawBoard.lastDirection = 2;
                        drawBoard.isTurning = false;
                        drawBoard.invalidate();
                    }
                });
            }

            // playing stays true until after the short wait and the final send, so startPlayback
            // ignores Start until the car has had its last command.
            AppConfig.sleep(100);
            CommandSender.sendBurstNow(false);
            playing = false;
        }
    }

    /**
     * The field is built while the activity is constructed on the UI thread, so messages that the
     * worker posts are handled on that thread. Each MSG_DRAW copies one frame's values from its
     * Bundle into drawBoard and repaints.
     */
    @SuppressLint("HandlerLeak")
    private final Handler drawHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DRAW: {
                    int index = msg.getData().getInt(KEY_INDEX_NAME);
                    int t = msg.getData().getInt(KEY_ANIMATION_INDEX_NAME);
                    int dir = msg.getData().getInt(KEY_DIR_NAME);
                    int frames = msg.getData().getInt(KEY_COUNT_NAME);
                    boolean turning = msg.getData().getBoolean(KEY_TURN_NAME);

                    drawBoard.stepCount = frames;
                    drawBoard.currentIndex = index;
                    drawBoard.stepProgress = t;
                    drawBoard.direction = dir;
                    drawBoard.isTurning = turning;
                    drawBoard.invalidate();
                    break;
                }
            }
        }
    };

    /**
     * Drives one segment and blocks the calling thread for its whole length. A first command is
     * sent by the sign of steer. A turn then animates for about turnTime minus 500 ms in 30 ms
     * frames, and every segment ends with 25 straight frames of 20 ms. For example, car type 0
     * gives turnTime 800, which is (800-500)/30 = 10 turn frames, about 300 ms, plus 500 ms
     * straight. Turn commands are sent again whenever more than 400 ms have passed since the last
     * send. Straight segments send forward only once.
     */
    public void drawSegment(double steer, int index, int dir) {
        long lastSendTime = AppConfig.now();
        if (steer > 0.0) {// Turn left
            Log.e("Tony", "\u5de6<<<<<<<<<");
            CommandSender.sendForwardLeft();
        } else if (steer < 0.0) {// Turn right
            Log.e("Tony", "\u53f3>>>>>>>>>>>>>>>>>>>>>>>>>>");
            CommandSender.sendForwardRight();
        } else {
            Log.e("Tony", "\u524d\u8fdb---------------");
            CommandSender.sendForward();
        }

        if (steer != 0.0) {
            int turnTime;
            if (AppConfig.carType == 0) {
                turnTime = 800;
            } else if (AppConfig.carType == 1) {
                turnTime = 1333;
            } else {
                turnTime = 1250;
            }

            // With the duration field shown, an empty value or one under 500 sets stopRequested,
            // so the worker ends after this call. It also shows a toast on the UI thread and skips
            // this segment's animation. A valid value replaces the car type default.
            if (timeEdit.isShown()) {
                String timeText = timeEdit.getText().toString();
                if (TextUtils.isEmpty(timeText)) {
                    stopRequested = true;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(DrawActivity.this,
                                    "\u8bf7\u8f93\u5165\u65f6\u95f4\uff01",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    int time = Integer.parseInt(timeText);
                    if (time < 500) {
                        stopRequested = true;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(DrawActivity.this,
                                        "\u65f6\u95f4\u5fc5\u987b\u5728500ms-9999ms\u4e4b\u95f4\uff01",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    turnTime = time;
                }
            }

            // For example, 1333 gives 27 frames and 1250 gives 25. A turnTime below 530 gives no
            // turn frames.
            int animationSteps = (turnTime - 500) / 30;
            for (int ti = 0; ti < animationSteps; ti++) {
                Message msg = drawHandler.obtainMessage(MSG_DRAW);
                Bundle data = new Bundle();
                data.putInt(KEY_INDEX_NAME, index);
                data.putInt(KEY_ANIMATION_INDEX_NAME, ti);
                data.putInt(KEY_COUNT_NAME, animationSteps);
                data.putInt(KEY_DIR_NAME, dir);
                data.putBoolean(KEY_TURN_NAME, true);
                msg.setData(data);
                drawHandler.sendMessage(msg);


                AppConfig.sleep(30);
                // Keeps the turn command fresh during long turns. With 30 ms frames, one is resent
                // about every 14th frame.
                if (AppConfig.now() - lastSendTime > 400) {
                    lastSendTime = AppConfig.now();
                    if (steer > 0.0) {
                        CommandSender.sendForwardLeft();
                    } else if (steer < 0.0) {
                        CommandSender.sendForwardRight();
                    }
                }
            }
        }

        // Runs for every segment, turning or not. The turn command keeps being resent here, so a
        // turning segment steers until it ends.
        for (int tj = 0; tj < 25; tj++) {
            Message msg = drawHandler.obtainMessage(MSG_DRAW);
            Bundle data = new Bundle();
            data.putInt(KEY_INDEX_NAME, index);
            data.putInt(KEY_ANIMATION_INDEX_NAME, tj);
            data.putInt(KEY_COUNT_NAME, 25);
            data.putInt(KEY_DIR_NAME, dir);
            data.putBoolean(KEY_TURN_NAME, false);
            msg.setData(data);
            drawHandler.sendMessage(msg);

            AppConfig.sleep(20);
            if (AppConfig.now() - lastSendTime > 400) {
                lastSendTime = AppConfig.now();
                if (steer > 0.0) {
                    CommandSender.sendForwardLeft();
                } else if (steer < 0.0) {
                    CommandSender.sendForwardRight();
                }
            }
        }
    }

    /**
     * Starts or resumes playback from pathIndex on a new worker. It does nothing while a run is
     * active, or when the shown duration field is empty or under 500.
     */
    public void startPlayback() {
        if (playing) return;

        if (timeEdit.isShown()) {
            String timeText = timeEdit.getText().toString();
            if (TextUtils.isEmpty(timeText)) {
                Toast.makeText(DrawActivity.this, "\u8bf7\u8f93\u5165\u65f6\u95f4\uff01", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            int time = Integer.parseInt(timeText);
            if (time < 500) {
                Toast.makeText(DrawActivity.this,
                        "\u65f6\u95f4\u5fc5\u987b\u5728500ms-9999ms\u4e4b\u95f4\uff01",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The flag is raised for a short wait, then cleared just before the new worker starts, so
        // the new run begins with stopRequested false.
        stopRequested = true;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (null != playbackThread) {
            playbackThread.interrupt();
            playbackThread = null;
        }
        // The gear sound starts here and is stopped by the worker when its loop ends, or by
        // stopPlayback.
        if (AppConfig.carType == 0) {
            player.startRacingCarGear();
        } else {
            player.startTruckGear();
        }
        stopRequested = false;
        playbackThread = new PlaybackThread();
        playbackThread.start();
    }

    /**
     * Only raises the stop flag and silences the horn. pathIndex is kept, so the next start
     * resumes at the following segment.
     */
    public void pausePlayback() {
        stopRequested = true;
        player.stopHorn();
    }

    /**
     * Ends playback and clears the drawn path, so there is nothing left to resume. The worker
     * still finishes its current segment before it sees the flag. If a file was picked during the
     * run, the worker then loads that file.
     */
    public void stopPlayback() {
        if (AppConfig.carType == 0) {
            player.stopRacingCarGear();
        } else {
            player.stopTruckGear();
        }
        stopRequested = true;
        pathIndex = 0;
        PathStore.points.clear();
        drawBoard.invalidate();
    }

    /**
     * Resets all three icons, then highlights the one for speedLevel 1, 2 or 3. Any other level,
     * or an unknown car type, leaves all three plain.
     */
    public void refreshSpeedIcons() {
        btnSpeed1.setImageResource(R.drawable.speed_1);
        btnSpeed2.setImageResource(R.drawable.speed_2);
        btnSpeed3.setImageResource(R.drawable.speed_3);

        if (AppConfig.speedLevel == 1) {
            if (AppConfig.carType == 0) {
                btnSpeed1.setImageResource(R.drawable.speed_1_select_racing);
            } else if (AppConfig.carType == 1) {
                btnSpeed1.setImageResource(R.drawable.speed_1_select_truck);
            } else if (AppConfig.carType == 2) {
                btnSpeed1.setImageResource(R.drawable.speed_1_select_gladiator);
            }
        } else if (AppConfig.speedLevel == 2) {
            if (AppConfig.carType == 0) {
                btnSpeed2.setImageResource(R.drawable.speed_2_select_racing);
            } else if (AppConfig.carType == 1) {
                btnSpeed2.setImageResource(R.drawable.speed_2_select_truck);
            } else if (AppConfig.carType == 2) {
                btnSpeed2.setImageResource(R.drawable.speed_2_select_gladiator);
            }
        } else if (AppConfig.speedLevel == 3) {
            if (AppConfig.carType == 0) {
                btnSpeed3.setImageResource(R.drawable.speed_3_select_racing);
            } else if (AppConfig.carType == 1) {
                btnSpeed3.setImageResource(R.drawable.speed_3_select_truck);
            } else if (AppConfig.carType == 2) {
                btnSpeed3.setImageResource(R.drawable.speed_3_select_gladiator);
            }
        }
    }
}
