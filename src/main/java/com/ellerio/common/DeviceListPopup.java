/*
 * Builds a full-screen popup over a dimmed background, picks the close-button image from
 * AppConfig.carType, fills the list from createAdapter and shows the popup from inside the
 * constructor. Callers then attach a row listener with setItemClickListener and find the picked
 * row through getAdapter. A subclass changes what the list shows by overriding createAdapter
 * alone.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ellerio.adapter.FileListAdapter;
import com.ellerio.truckcar.R;

/**
 * Full-screen popup listing the saved programs of a folder. It shows itself in the constructor;
 * the caller sets the item listener and reads the picked file from getAdapter().
 */
public class DeviceListPopup extends PopupWindow {

    private View view;
    private ListView listView;
    private BaseAdapter adapter;

    public DeviceListPopup(Activity activity, String dir) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.file_list_popup, null);

        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
        listView = (ListView) view.findViewById(R.id.list_view);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);

        contentLayout.setBackgroundResource(R.drawable.save_dialog);
        // A carType other than 0, 1 or 2 keeps whatever image the layout gives the close button.
        if (AppConfig.carType == 0) {
            closeButton.setImageResource(R.drawable.close_racing);
        } else if (AppConfig.carType == 1) {
            closeButton.setImageResource(R.drawable.close_truck);
        } else if (AppConfig.carType == 2) {
            closeButton.setImageResource(R.drawable.close_gladiator);
        }

        // The adapter is in place before the popup is shown, so the list is filled the first time
        // it appears.
        adapter = createAdapter(activity, dir);
        listView.setAdapter(adapter);

        setContentView(view);
        // Full width and height with Gravity.BOTTOM cover the whole screen, and focusable lets the
        // popup receive the back key.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // The ARGB value 0xb0000000 is black at alpha 176 of 255, which dims the screen behind the
        // list.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        closeButton.setOnTouchListener(AppConfig.buttonTouchListener);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Called from the constructor, so an override may use only its arguments.
     */
    protected BaseAdapter createAdapter(Activity activity, String dir) {
        return new FileListAdapter(activity, dir);
    }

    /**
     * The list keeps only one listener, so a later call replaces the earlier one.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * This is the same object set on the list, so a position passed to the item listener indexes
     * straight into it.
     */
    public BaseAdapter getAdapter() {
        return adapter;
    }
}
