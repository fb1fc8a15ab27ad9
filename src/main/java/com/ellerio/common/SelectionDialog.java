/*
 * Builds and shows a full-screen song picker styled like DeviceListPopup, backed by a
 * SoundListAdapter for the given setting mode. The two source buttons set the shared
 * AppConfig.musicSource and redraw the list. The scan button opens a ScanMusicDialog whose
 * completion redraws the list again. The close button stops any preview through release before it
 * dismisses the popup.
 */
package com.ellerio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ellerio.adapter.SoundListAdapter;
import com.ellerio.callback.Listener;
import com.ellerio.truckcar.R;
import com.ellerio.truckcar.SettingActivity;

/**
 * Full-screen song picker for a setting slot. Lists the built-in songs (AppConfig.musicSource 0)
 * or the library (1), with preview play and stop on each row. Shows itself in the constructor.
 */
public class SelectionDialog extends PopupWindow {

    private View view;
    private ListView listView;
    private SoundListAdapter adapter;

    public SelectionDialog(final Activity activity, SettingActivity.SettingMode mode) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.selection_dialog, null);

        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
        listView = (ListView) view.findViewById(R.id.list_view);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        Button builtinButton = (Button) view.findViewById(R.id.btn_builtin);
        Button libraryButton = (Button) view.findViewById(R.id.btn_library);
        Button scanButton = (Button) view.findViewById(R.id.btn_scan);

        contentLayout.setBackgroundResource(R.drawable.music_bg);
        // A carType other than 0, 1 or 2 keeps whatever image the layout gives the close button.
        if (AppConfig.carType == 0) {
            closeButton.setImageResource(R.drawable.close_racing);
        } else if (AppConfig.carType == 1) {
            closeButton.setImageResource(R.drawable.close_truck);
        } else if (AppConfig.carType == 2) {
            closeButton.setImageResource(R.drawable.close_gladiator);
        }

        // musicSource is not reset here, so the list opens on whichever source was picked last,
        // even in an earlier dialog.
        adapter = new SoundListAdapter(activity, mode);
        listView.setAdapter(adapter);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Black at alpha 176 of 255 dims the screen behind the picker.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // All four buttons dim while held.
        closeButton.setOnTouchListener(AppConfig.buttonTouchListener);
        builtinButton.setOnTouchListener(AppConfig.buttonTouchListener);
        libraryButton.setOnTouchListener(AppConfig.buttonTouchListener);
        scanButton.setOnTouchListener(AppConfig.buttonTouchListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // release comes first so a playing preview stops together with the popup.
                release();
                dismiss();
            }
        });
        // The list's row count and labels follow musicSource, so a redraw is all a switch needs.
        builtinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // musicSource is a static field, so this choice also applies to later dialogs and
                // to any other code that reads it.
                AppConfig.musicSource = 0;
                adapter.notifyDataSetChanged();
            }
        });
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.musicSource = 1;
                adapter.notifyDataSetChanged();
            }
        });
        // ScanMusicDialog refreshes MusicListRefresher before onDone, so only the redraw is left.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan dialog is opened on the activity; the listener keeps a reference to
                // this popup's adapter so the rows can be redrawn when the scan ends.
                new ScanMusicDialog(activity, new Listener() {
                    @Override
                    public void onDone() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The list keeps only one listener, so a later call replaces the earlier one.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Stops a preview that is playing.
     */
    public void release() {
        // Delegates to the adapter, which owns the preview player.
        adapter.stopPlayback();
    }
}
