/*
 * Lists playable songs for music mode and shows no rows in sound mode. The row count comes from
 * AppConfig.musicSource: two built-in songs for source 0, the MusicListRefresher song list for
 * source 1, and zero otherwise. A row's play button releases the player in the single player field
 * before creating a new one. Stop buttons and stopPlayback release that player. The player lives
 * only in this adapter, so the owner releases it through stopPlayback.
 */
package com.ellerio.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.MainThreadPoster;
import com.ellerio.common.MusicListRefresher;
import com.ellerio.common.SoundSettings;
import com.ellerio.model.SongInfo;
import com.ellerio.truckcar.R;
import com.ellerio.truckcar.SettingActivity;

import java.io.IOException;

public class SoundListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The one player this adapter owns; null before the first play and after stopPlayback.
     */
    private MediaPlayer player;
    /**
     * Read only for its volume ratio when play is pressed.
     */
    private CarSoundManager volumeManager;
    private LayoutInflater inflater;

    private SoundSettings soundData;

    private SettingActivity.SettingMode mode;

    public SoundListAdapter(Context context, SettingActivity.SettingMode mode) {
        this.context = context;
        volumeManager = CarSoundManager.getInstance();
        inflater = LayoutInflater.from(context);
        soundData = SoundSettings.getInstance();
        setMode(mode);
    }

    /**
     * Stops a player that is playing, and releases any player, including one that has finished, is
     * still preparing asynchronously, or never got its data source.
     */
    public void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            // Clearing the field makes a second stopPlayback call, such as stop pressed twice, do
            // nothing.
            player = null;
        }
    }

    public void setMode(SettingActivity.SettingMode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Source 1 reads the refresher's list size on each call, so the count follows refreshes
        // once the adapter is notified. Source 2, any other source, and any other mode all fall
        // through to zero.
        if(mode == SettingActivity.SettingMode.sound)
            return 0;
        else if(mode == SettingActivity.SettingMode.music)
            if(AppConfig.musicSource == 0)
                return 2;
            else if(AppConfig.musicSource == 1)
                return MusicListRefresher.getSongList().size();
            else
                if(AppConfig.musicSource == 2);
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return "";
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row view is inflated only when no recycled view is given; otherwise the holder stored
        // as the view's tag is reused.
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_song, null);
            holder.icon = (ImageView) view.findViewById(R.id.img_icon);
            holder.label = (TextView) view.findViewById(R.id.lbl_filename);
            holder.selectButton = (ImageButton) view.findViewById(R.id.btn_select);
            holder.playButton = (ImageButton) view.findViewById(R.id.btn_play);
            holder.stopButton = (ImageButton) view.findViewById(R.id.btn_stop);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if(mode != SettingActivity.SettingMode.sound) {
            SongInfo songInfo;
            if(AppConfig.musicSource == 0)
                holder.label.setText(soundData.defaultMusicNames[position]);
            else if(AppConfig.musicSource == 1) {
                // Row position maps to a title, the title to an id string, and the id to a
                // SongInfo whose title is shown. The id string must parse as an integer.
                String songTitle = MusicListRefresher.songTitles.get(position);
                int songID = Integer.parseInt(MusicListRefresher.songIdsByTitle.get(songTitle));
                songInfo = MusicListRefresher.getSong(songID);
                holder.label.setText(songInfo.title);
            }
            else if(AppConfig.musicSource == 2);

            // Any car type other than 0, 1 or 2 leaves the images a recycled view already had.
            if(AppConfig.carType == 0) {// Racing car
                holder.icon.setImageResource(R.drawable.icon_music_racing);
                holder.playButton.setImageResource(R.drawable.music_play_racing);
                holder.stopButton.setImageResource(R.drawable.music_stop_racing);
            } else if(AppConfig.carType == 1) {//Truck car
                holder.icon.setImageResource(R.drawable.icon_music_truck);
                holder.playButton.setImageResource(R.drawable.music_play_truck);
                holder.stopButton.setImageResource(R.drawable.music_stop_truck);
            } else if(AppConfig.carType == 2) {//Gladiator car
                holder.icon.setImageResource(R.drawable.icon_music_gladiator);
                holder.playButton.setImageResource(R.drawable.music_play_gladiator);
                holder.stopButton.setImageResource(R.drawable.music_stop_gladiator);
            }

            holder.playButton.setOnTouchListener(AppConfig.buttonTouchListener);
            holder.stopButton.setOnTouchListener(AppConfig.buttonTouchListener);

            // A new listener is created on each bind and captures position, so a recycled play
            // button plays the row it now shows.
            holder.playButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Stop previous playback first
                    stopPlayback();
                    // A volume ratio of zero or less only posts a toast through MainThreadPoster.
                    // Playback still goes ahead.
                    if(volumeManager.getVolumeRatio() <= 0)
                        MainThreadPoster.getInstance().post(new Runnable(){
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(context, "Multimedia sound is muted", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                            }
                        });

                    // For built-in songs MediaPlayer.create returns an already prepared player, so
                    // start is called right away.
                    if(AppConfig.musicSource == 0) {
                        if(position == 0)
                            player = MediaPlayer.create(context, R.raw.song_1);
                        else if(position == 1)
                            player = MediaPlayer.create(context, R.raw.song_2);
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.start();
                    }
                    else if(AppConfig.musicSource == 1) {
                        // The position-to-song lookup from binding is repeated at click time, so
                        // it uses the refresher's lists as they are then.
                        String songTitle = MusicListRefresher.songTitles.get(position);
                        int songID = Integer.parseInt(MusicListRefresher.songIdsByTitle.get(songTitle));
                        SongInfo songInfo = MusicListRefresher.getSong(songID);
                        try {
                            // The player is stored before setDataSource. If that throws, the field
                            // still holds the player and the next stopPlayback releases it.
                            player = new MediaPlayer();
                            player.setDataSource(songInfo.path);
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    mediaPlayer.start();
                                }
                            });
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Preparation runs in the background and the prepared listener starts
                            // playback when it ends, so the click returns before sound begins.
                            player.prepareAsync();
                        } catch (IOException e) {
                            // A failed data source only prints a stack trace; the user sees no
                            // message.
                            e.printStackTrace();
                        }
                    }
                    else if(AppConfig.musicSource == 2);
                }
            });
            // Stop releases whichever player is current, not only one started from this row.
            holder.stopButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    stopPlayback();
                }
            });
        }

        // The holder is stored even on reused views, so the next recycle finds it.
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
        public ImageButton playButton = null;
        public ImageButton stopButton = null;
    }
}
