/*
 * Edits the sound and music assigned to each slot for the current car type. A mode, sound or
 * music, chooses the background, what the adapter is given and which arrays of the SoundSettings
 * object are written. Tapping a row or its edit button records selectedIndex and opens a
 * SelectionDialog; picking an item there writes that slot, saves and closes the dialog. Delete
 * asks for confirmation and then resets the slot's type, path and title. When the screen stops,
 * CarSoundManager reloads songs and prepares them.
 */
package com.ellerio.truckcar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerio.adapter.SettingListAdapter;
import com.ellerio.model.SongInfo;
import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.MusicListRefresher;
import com.ellerio.common.SelectionDialog;
import com.ellerio.common.SoundSettings;

public class SettingActivity extends Activity {

    public enum SettingMode {
        sound,
        music
    }

    private SoundSettings slotData;
    public CarSoundManager player;
    /**
     * Slot row chosen before the dialog opens; itemClickListener writes into this slot, so it has
     * to be set first.
     */
    private int selectedIndex;

    public RelativeLayout mainLayout;
    public RelativeLayout settingLayout;
    public ImageButton homeButton;
    public ImageButton soundButton;
    public ImageButton musicButton;
    public TextView nameLabel;
    public ListView listView;
    public SettingListAdapter adapter;
    public SettingMode mode;
    /**
     * The open SelectionDialog; itemClickListener releases, dismisses and drops it, so the next
     * tap builds a new one.
     */
    private SelectionDialog dialog;

    public View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row index travels in the view's tag, which must hold an Integer or this cast
            // throws.
            selectedIndex = (int) view.getTag();
            dialog = new SelectionDialog(SettingActivity.this, mode);
            dialog.setItemClickListener(itemClickListener);
        }
    };

    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Final so the confirmation callback can still use the index after this onClick has
            // returned.
            final int index = (int) view.getTag();

            new AlertDialog.Builder(SettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning")
                    .setMessage("Are you sure you want to delete?")
                    .setCancelable(false)
                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                        }
                    })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        // Only the button labelled OK clears the slot; the one labelled Cancel
                        // just closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Mode decides which set of arrays is reset; the result is saved under
                            // the current AppConfig.carType and the mode is passed to the adapter
                            // again.
                            if (mode == SettingMode.sound) {
                                slotData.soundTypes[index] = 0;
                                slotData.soundPaths[index] = "";
                                slotData.soundTitles[index] = "";
                            } else {
                                slotData.musicTypes[index] = 0;
                                slotData.musicPaths[index] = "";
                                slotData.musicTitles[index] = "";
                            }
                            slotData.save(SettingActivity.this, AppConfig.carType);
                            adapter.setMode(mode);
                            dialog.cancel();
                        }
                    }).show();
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // In sound mode nothing is written here, yet the settings are still saved and the
            // dialog closed. For music, the type is always set from AppConfig.musicSource; sources
            // other than 0 and 1 leave path and title as they were.
            if (mode != SettingMode.sound) {
                slotData.musicTypes[selectedIndex] = AppConfig.musicSource;
                if (AppConfig.musicSource == 0) {
                    // For source 0 the list position itself becomes the path: picking position 3
                    // stores "3".
                    slotData.musicPaths[selectedIndex] = i + "";
                    slotData.musicTitles[selectedIndex] = "";
                } else if (AppConfig.musicSource == 1) {
                    // For source 1 the position indexes songTitles, the title maps to an id
                    // string, and the parsed id fetches the SongInfo whose path and title are
                    // copied.
                    String title = MusicListRefresher.songTitles.get(i);
                    SongInfo info = MusicListRefresher.getSong(Integer.parseInt(MusicListRefresher.songIdsByTitle.get(title)));
                    slotData.musicPaths[selectedIndex] = info.path;
                    slotData.musicTitles[selectedIndex] = info.title;

                } else {

                }
            }
            slotData.save(SettingActivity.this, AppConfig.carType);
            adapter.setMode(mode);

            // Releasing and dismissing come before the reference is cleared.
            dialog.release();
            dialog.dismiss();
            dialog = null;
        }
    };

    /**
     * Runs on every mode change and once at the end of onCreate, keeping background and adapter in
     * step with mode.
     */
    private void updateBackground() {
        if (mode == SettingMode.sound) {
            settingLayout.setBackgroundResource(R.drawable.sound_bg);
        } else {
            settingLayout.setBackgroundResource(R.drawable.music_bg);
        }
        adapter.setMode(mode);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ratio above 1.8 picks the wide layout: 2.0 gives the wide one, 1.78 the normal one.
        if (AppConfig.getScreenRatio(SettingActivity.this) > 1.8f) {
            setContentView(R.layout.activity_setting_wide);
        } else {
            setContentView(R.layout.activity_setting);
        }


        mainLayout = (RelativeLayout) findViewById(R.id.bg_main);
        // Car types 0, 1 and 2 each set their own background; any other value keeps the layout's
        // default.
        if (AppConfig.carType == 0) {
            mainLayout.setBackgroundResource(R.drawable.bg_main_racing);
        } else if (AppConfig.carType == 1) {
            mainLayout.setBackgroundResource(R.drawable.bg_main_truck);
        } else if (AppConfig.carType == 2) {
            mainLayout.setBackgroundResource(R.drawable.bg_main_gladiator);
        }

        settingLayout = (RelativeLayout)findViewById(R.id.layout_setting);

        homeButton = (ImageButton)findViewById(R.id.btn_home);
        homeButton.setOnTouchListener(AppConfig.buttonTouchListener);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        soundButton = (ImageButton)findViewById(R.id.btn_type_sound);
        soundButton.setOnTouchListener(AppConfig.buttonTouchListener);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = SettingMode.sound;

                updateBackground();
            }
        });

        musicButton = (ImageButton)findViewById(R.id.btn_type_music);
        musicButton.setOnTouchListener(AppConfig.buttonTouchListener);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = SettingMode.music;

                updateBackground();
            }
        });

        nameLabel = (TextView) findViewById(R.id.lbl_name);
        if (AppConfig.carType == 0) {
            nameLabel.setText("2020 CORVETTE C8 MUSIC");
        } else if (AppConfig.carType == 1) {
            nameLabel.setText("2020 FORD F-150 MUSIC");
        } else if (AppConfig.carType == 2) {
            nameLabel.setText("2020 JEEP GLADIATOR MUSIC");
        }

        listView = (ListView)findViewById(R.id.list_view);

        // mode has not been assigned yet here; the adapter receives its real mode from
        // updateBackground at the end of onCreate.
        adapter = new SettingListAdapter(this, mode, editClickListener, deleteClickListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
                dialog = new SelectionDialog(SettingActivity.this, mode);
                dialog.setItemClickListener(itemClickListener);
            }
        });

        // Obtained through getInstance; every listener above writes through slotData, so it must
        // be set before the user can tap anything.
        slotData = SoundSettings.getInstance();

        player = CarSoundManager.getInstance();

        // The screen opens in music mode.
        mode = SettingMode.music;
        updateBackground();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Songs are reloaded and prepared before super.onStop, after any edits made on this
        // screen.
        player.loadSongs(this);
        player.prepareAll();
        super.onStop();
    }

}
