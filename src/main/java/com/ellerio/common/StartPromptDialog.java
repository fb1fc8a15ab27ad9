/*
 * Shows a full-screen, dimmed popup over an Activity as soon as it is constructed, with close and
 * OK button images chosen by AppConfig.carType. Both buttons only dismiss the popup, and a timer
 * also dismisses it, so the caller needs nothing more than the constructor.
 */
package com.ellerio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ellerio.truckcar.R;

public class StartPromptDialog extends PopupWindow {

    private Activity activity;
    private View view;
    private RelativeLayout contentLayout;
    private ImageButton okButton;
    private ImageButton closeButton;

    public StartPromptDialog(Activity context) {
        super(context);
        activity = context;

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.start_prompt_dialog, null);

        contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
        okButton = (ImageButton) view.findViewById(R.id.btn_ok);
        closeButton = (ImageButton) view.findViewById(R.id.btn_close);

        // carType values other than 0, 1 and 2 keep the images set in the layout.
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
        // 0xb0000000 is ARGB: alpha 0xb0 (176 of 255) over black, which dims the screen behind the
        // content.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // The popup is shown from inside the constructor, before the listeners below are attached.
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPromptDialog.this.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPromptDialog.this.dismiss();
            }
        });

        // Closes the overlay 10 seconds (10,000 ms) after construction, whether or not the close or
        // OK button was pressed first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StartPromptDialog.this.dismiss();
            }
        }, 10 * 1000);
    }
}
