package com.ellerio.common;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.ellerio.adapter.PreviewFileAdapter;

/**
 * The open popup for saved paths: DeviceListPopup with path previews instead of program previews.
 */
public class SoundListPopup extends DeviceListPopup {

    public SoundListPopup(Activity activity, String dir) {
        super(activity, dir);
    }

    @Override
    protected BaseAdapter createAdapter(Activity activity, String dir) {
        return new PreviewFileAdapter(activity, dir);
    }
}
