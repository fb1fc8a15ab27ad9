/*
 * Shows the same full-screen, dimmed popup as soon as it is constructed, with button images picked
 * by AppConfig.carType. Nothing in this class handles clicks or dismisses the popup; the buttons
 * respond only after setOkListener and setCloseListener hand them listeners, so closing the popup
 * is left to those listeners.
 */
package com.ellerio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ellerio.truckcar.R;

public class TiltPromptDialog extends PopupWindow {

    private Activity activity;
    private View view;
    private RelativeLayout contentLayout;
    private ImageButton okButton;
    private ImageButton closeButton;

    private View.OnClickListener okListener;
    private View.OnClickListener closeListener;

    public TiltPromptDialog(Activity context) {
        super(context);
        activity = context;

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.tilt_prompt_dialog, null);

        contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
        okButton = (ImageButton) view.findViewById(R.id.btn_ok);
        closeButton = (ImageButton) view.findViewById(R.id.btn_close);

        // Any carType other than 0, 1 or 2 keeps the layout's own images.
        if      (AppConfig.carType == 0) {
            closeButton.setImageResource(R.drawable.close_racing);
            okButton.setImageResource(R.drawable.btn_tilt_ok_racing);
        }
        else if (AppConfig.carType == 1) {
            closeButton.setImageResource(R.drawable.close_truck);
            okButton.setImageResource(R.drawable.btn_tilt_ok_truck);
        }
        else if (AppConfig.carType == 2) {
            closeButton.setImageResource(R.drawable.close_gladiator);
            okButton.setImageResource(R.drawable.btn_tilt_ok_gladiator);
        }

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // 0xb0000000 is ARGB: black at alpha 176 of 255, which dims what is behind.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Stores the listener and attaches it to the OK button right away, replacing any earlier one.
     */
    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
        okButton.setOnClickListener(this.okListener);
    }

    /**
     * Same as setOkListener, for the close button.
     */
    public void setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        closeButton.setOnClickListener(this.closeListener);
    }
}
