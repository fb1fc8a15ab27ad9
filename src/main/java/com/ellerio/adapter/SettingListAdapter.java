/*
 * Feeds a settings list with six rows in sound or music mode and no rows otherwise. Row labels
 * come from the shared SoundSettings instance and icons from AppConfig.carType. Each row's select
 * and delete buttons carry their row position as a tag and share the two listeners passed in, so
 * those listeners call getTag() to learn which row was tapped. setMode switches modes and
 * re-renders the list. Drawing music rows for the truck and gladiator car types also writes
 * AppConfig.truckSelected, so rendering changes shared state.
 */
package com.ellerio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.SoundSettings;
import com.ellerio.truckcar.R;
import com.ellerio.truckcar.SettingActivity;

public class SettingListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shared settings whose arrays getView indexes by row position on every bind, so label changes
     * show up after the next refresh.
     */
    private SoundSettings soundData;
    private LayoutInflater inflater;
    /**
     * Each listener is shared by every row; which row was tapped is known only from the Integer
     * tag set on the button in getView.
     */
    private View.OnClickListener selectListener;
    private View.OnClickListener deleteListener;
    private SettingActivity.SettingMode mode;

    /**
     * The mode goes through setMode so that the first mode gets the same data-set notification as
     * later switches.
     */
    public SettingListAdapter(Context context, SettingActivity.SettingMode mode, View.OnClickListener selectListener, View.OnClickListener deleteListener) {
        this.context = context;
        soundData = SoundSettings.getInstance();
        inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.deleteListener = deleteListener;
        setMode(mode);
    }

    /**
     * The mode decides both getCount and how each row is drawn, so notifyDataSetChanged makes the
     * list rebuild every visible row.
     */
    public void setMode(SettingActivity.SettingMode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Both modes show a fixed six rows, matching the six positions handled by the icon
        // switches below. Any other mode, including null, gives an empty list.
        if(mode == SettingActivity.SettingMode.sound)
            return 6;
        else if(mode == SettingActivity.SettingMode.music)
            return 6;

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects and no stable ids, so rows are told apart only by position.
        return "";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row view is inflated only when no recycled view is given. A recycled view already
        // holds its ViewHolder as its tag, which the end of this method sets.
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_setting, null);
            holder.icon = (ImageView) view.findViewById(R.id.img_icon);
            holder.label = (TextView) view.findViewById(R.id.lbl_filename);
            holder.selectButton = (ImageButton) view.findViewById(R.id.btn_select);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Any mode other than sound takes the music branch. For modes other than sound and music,
        // getCount gives zero rows, so getView is not reached.
        if(mode == SettingActivity.SettingMode.sound) {
            // Type 0 is a built-in sound. A non-empty path holds the index of the default name to
            // show; otherwise the row's own position is used. For example, position 3 with path
            // "1" shows defaultSoundNames[1], and with no path it shows defaultSoundNames[3]. The
            // path must parse as an integer within that array, or parseInt throws, or the lookup
            // goes out of bounds.
            if (soundData.soundTypes[position] == 0) {
                int index = position;
                if (!TextUtils.isEmpty(soundData.soundPaths[position]))
                    index = Integer.parseInt(soundData.soundPaths[position]);

                holder.label.setText(soundData.defaultSoundNames[index]);
            }
            else if(soundData.soundTypes[position] == 1)
                holder.label.setText(soundData.soundTitles[position]);
            else if(soundData.soundTypes[position] == 2)
                holder.label.setText(soundData.soundTitles[position]);

            // In sound mode every row's delete button gets the default image, whatever its
            // position.
            holder.deleteButton.setImageResource(R.drawable.default_racing);

            // Icons are picked by car type 0, 1 or 2 and by position 0 to 5. Any other car type
            // leaves the icon as the recycled view had it.
            if(AppConfig.carType == 0) {// Racing car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.sound_1_select_racing);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.sound_2_select_racing);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.sound_3_select_racing);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.sound_4_select_racing);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.sound_5_select_racing);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.sound_6_select_racing);
                        break;
                }
            } else if(AppConfig.carType == 1) {//Truck car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.sound_1_select_truck);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.sound_2_select_truck);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.sound_3_select_truck);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.sound_4_select_truck);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.sound_5_select_truck);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.sound_6_select_truck);
                        break;
                }
            } else if(AppConfig.carType == 2) {//Gladiator car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.sound_1_select_gladiator);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.sound_2_select_gladiator);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.sound_3_select_gladiator);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.sound_4_select_gladiator);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.sound_5_select_gladiator);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.sound_6_select_gladiator);
                        break;
                }
            }
        } else {
            // Music labels follow the same rule as sounds, using musicPaths and defaultMusicNames.
            // A non-empty path on a type 0 row is parsed as the index of the default name.
            if(soundData.musicTypes[position] == 0) {
                int index = position;
                if (!TextUtils.isEmpty(soundData.musicPaths[position]))
                    index = Integer.parseInt(soundData.musicPaths[position]);

                holder.label.setText(soundData.defaultMusicNames[index]);
            }
            else if(soundData.musicTypes[position] == 1)
                holder.label.setText(soundData.musicTitles[position]);
            else if(soundData.musicTypes[position] == 2)
                holder.label.setText(soundData.musicTitles[position]);

            // Rows 0 and 1 get the default image and rows from 2 up get the delete image. The same
            // deleteListener is still attached to every row, so it receives clicks from rows 0 and
            // 1 as well.
            if(position < 2)
                holder.deleteButton.setImageResource(R.drawable.default_racing);
            else
                holder.deleteButton.setImageResource(R.drawable.delete_racing);

            if(AppConfig.carType == 0) {// Racing car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.song_1_select_racing);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.song_2_select_racing);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.song_3_select_racing);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.song_4_select_racing);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.song_5_select_racing);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.song_6_select_racing);
                        break;
                }
            } else if(AppConfig.carType == 1) {//Truck car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.song_1_select_truck);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.song_2_select_truck);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.song_3_select_truck);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.song_4_select_truck);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.song_5_select_truck);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.song_6_select_truck);
                        break;
                }

                // Drawing a truck music row sets the shared truckSelected to 1, and a gladiator
                // row sets it to 0. The racing branch and sound mode leave it unchanged. The value
                // is written for every row bound, so it changes whenever the list renders, not
                // when a row is chosen.
                AppConfig.truckSelected = 1;
            } else if(AppConfig.carType == 2) {//Gladiator car
                switch (position) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.song_1_select_gladiator);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.song_2_select_gladiator);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.song_3_select_gladiator);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.song_4_select_gladiator);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.song_5_select_gladiator);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.song_6_select_gladiator);
                        break;
                }

                AppConfig.truckSelected = 0;
            }
        }

        // The tag is reset to the current position as an Integer on each bind, so a recycled
        // button reports its new row.
        holder.selectButton.setTag(position);
        // Touch and click listeners are reassigned on every bind, replacing whatever a recycled
        // view had.
        holder.selectButton.setOnTouchListener(AppConfig.buttonTouchListener);
        holder.selectButton.setOnClickListener(selectListener);

        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnTouchListener(AppConfig.buttonTouchListener);
        holder.deleteButton.setOnClickListener(deleteListener);

        // The holder is stored even on reused views, so the next recycle skips the findViewById
        // lookups.
        view.setTag(holder);
        return view;
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    public final class ViewHolder {
        public ImageView icon = null;
        public TextView label = null;
        public ImageButton selectButton = null;
        public ImageButton deleteButton = null;
    }
}
