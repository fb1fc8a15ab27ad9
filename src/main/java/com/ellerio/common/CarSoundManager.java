/*
 * Holds one process-wide set of Android MediaPlayer objects for a vehicle app: looping and
 * one-shot engine players for a racing car and a truck, a horn, a stop sound, two six-slot arrays
 * of short engine effects and six background song slots. loadSounds must run first, because it
 * stores the Context and creates every fixed player and, through loadCarSounds, both effect
 * arrays. loadSongs rebuilds the song slots from SoundSettings, and prepareAll follows the
 * loaders. Effects and songs are addressed by channel index, and AppConfig.carType 0 selects the
 * car array while any other value selects the truck array. playStop silences the main engine
 * players while the stop sound plays, and its completion listener restores them when
 * AppConfig.soundOn is set.
 */
package com.ellerio.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.ellerio.truckcar.R;

import java.io.IOException;

public class CarSoundManager {

    /**
     * Length of carSounds and truckSounds and the bound of every loop over them, so valid effect
     * channels are 0 to 5; a larger channel makes the array access throw.
     */
    public final int channelCount = 6;
    /**
     * Length of the songs array; any channel passed to playSong, stopSong or isSongPlaying must be
     * below it.
     */
    public final int maxChannels = 6;
    /**
     * Shared settings whose per-slot musicTypes and musicPaths drive loadSongs.
     */
    public SoundSettings config;
    /**
     * Set by loadSounds and loadSongs; getVolumeRatio and the muted-volume toasts read it, so one
     * of those loaders has to run before any playback call.
     */
    private Context context;

    private MediaPlayer horn = null;
    private MediaPlayer racingCarIdle;
    private MediaPlayer racingCarGear;
    private MediaPlayer racingCarReverse;
    private MediaPlayer racingCarRevUp;
    private MediaPlayer truckIdle;
    private MediaPlayer truckGear;
    private MediaPlayer truckReverse;
    private MediaPlayer truckRevUp;
    private MediaPlayer stopSound;
    /**
     * Slot i holds the effect that loadCarSounds creates for channel i, from sound_car_rev at 0 to
     * sound_car_horn at 5.
     */
    private MediaPlayer[] carSounds = new MediaPlayer[channelCount];
    private MediaPlayer[] truckSounds = new MediaPlayer[channelCount];
    /**
     * One player per song slot; null when loadSongs left the slot empty, which every song method
     * checks before use.
     */
    private MediaPlayer[] songs = new MediaPlayer[maxChannels];

    //singleton object
    private static volatile CarSoundManager instance = null;
    /**
     * Double-checked locking: the unlocked first test skips the lock once the instance exists, and
     * the volatile field makes the finished object visible to other threads. If two threads race
     * on first use, the second one inside the lock sees the non-null field and reuses it.
     */
    public static CarSoundManager getInstance() {
        if (instance == null) {
            synchronized (CarSoundManager.class) {
                if (instance == null) {
                    instance = new CarSoundManager();
                }
            }
        }
        return instance;
    }
    //define private constructor
    private CarSoundManager() {
        // Only the settings reference is taken here; every player field stays null until
        // loadSounds runs.
        config = SoundSettings.getInstance();
    }

    /**
     * Pausing and then rewinding to 0 makes the next start play from the beginning; nothing
     * happens when the player is absent or already stopped. The other stop methods follow the same
     * pattern.
     */
    public void stopTruckRevUp() {
        if (truckRevUp != null) {
            if (truckRevUp.isPlaying()) {
                truckRevUp.pause();
                truckRevUp.seekTo(0);
            }
        }
    }

    /**
     * Sets left and right gain to 0 on every player held here, including effects and songs,
     * without pausing any of them; unmute restores gain 1. The null checks let it run before
     * loading or with empty song slots.
     */
    public void mute() {
        if (horn != null) {
            horn.setVolume(0, 0);
        }

        if (racingCarIdle != null) {
            racingCarIdle.setVolume(0, 0);
        }
        if (racingCarGear != null) {
            racingCarGear.setVolume(0, 0);
        }
        if (racingCarReverse != null) {
            racingCarReverse.setVolume(0, 0);
        }
        if (racingCarRevUp != null) {
            racingCarRevUp.setVolume(0, 0);
        }

        if (truckIdle != null) {
            truckIdle.setVolume(0, 0);
        }
        if (truckGear != null) {
            truckGear.setVolume(0, 0);
        }
        if (truckReverse != null) {
            truckReverse.setVolume(0, 0);
        }
        if (truckRevUp != null) {
            truckRevUp.setVolume(0, 0);
        }

        if (stopSound != null) {
            stopSound.setVolume(0, 0);
        }

        for (int i = 0; i < channelCount; i ++) {
            if (carSounds[i] != null) {
                carSounds[i].setVolume(0, 0);
            }

            if (truckSounds[i] != null) {
                truckSounds[i].setVolume(0, 0);
            }
        }

        for (int i = 0; i < maxChannels; i ++) {
            if (songs[i] != null) {
                songs[i].setVolume(0, 0);
            }
        }
    }

    /**
     * Only restores gain; players that were paused while muted stay paused.
     */
    public void unmute() {
        if (horn != null) {
            horn.setVolume(1, 1);
        }

        if (racingCarIdle != null) {
            racingCarIdle.setVolume(1, 1);
        }
        if (racingCarGear != null) {
            racingCarGear.setVolume(1, 1);
        }
        if (racingCarReverse != null) {
            racingCarReverse.setVolume(1, 1);
        }
        if (racingCarRevUp != null) {
            racingCarRevUp.setVolume(1, 1);
        }

        if (truckIdle != null) {
            truckIdle.setVolume(1, 1);
        }
        if (truckGear != null) {
            truckGear.setVolume(1, 1);
        }
        if (truckReverse != null) {
            truckReverse.setVolume(1, 1);
        }
        if (truckRevUp != null) {
            truckRevUp.setVolume(1, 1);
        }

        if (stopSound != null) {
            stopSound.setVolume(1, 1);
        }

        for (int i = 0; i < channelCount; i ++) {
            if (carSounds[i] != null) {
                carSounds[i].setVolume(1, 1);
            }

            if (truckSounds[i] != null) {
                truckSounds[i].setVolume(1, 1);
            }
        }

        for (int i = 0; i < maxChannels; i ++) {
            if (songs[i] != null) {
                songs[i].setVolume(1, 1);
            }
        }
    }

    /**
     * Music stream volume as a fraction of its maximum: a volume of 7 out of 15 gives 1.0f * 7 /
     * 15 ≈ 0.467. The 1.0f factor forces float division, because int division would give 0 for
     * every volume below the maximum.
     */
    public float getVolumeRatio() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("service", "系统音量值：" + (streamMaxVolume + "-" + streamVolume));
        return 1.0f * streamVolume / streamMaxVolume;
    }

    /**
     * At a ratio of 0 or less, a toast is posted through MainThreadPoster, but playback still goes
     * ahead. Stopping the same channel first rewinds it, so a repeated call restarts the effect
     * from 0 instead of doing nothing while it plays.
     */
    public void playEngineSound(final int channel) {
        if (getVolumeRatio() <= 0) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, "Multimedia sound is muted", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    toast.show();
                }
            });
        }
        stopEngineSound(channel);
        // carType 0 plays from carSounds; any other value, including 2, plays from truckSounds.
        if (AppConfig.carType == 0) {
            if (carSounds[channel] == null) return;
            carSounds[channel].start();
        } else {
            if (truckSounds[channel] == null) return;
            truckSounds[channel].start();
        }
    }

    /**
     * Creates the nine named players and stopSound from raw resources, then routes each one to the
     * music stream at full gain. Idle, gear and reverse loop; horn and both rev-up sounds play
     * once per start.
     */
    public void loadSounds(Context context) {
        this.context = context;

        horn = MediaPlayer.create(context, R.raw.horn);

        racingCarIdle = MediaPlayer.create(context, R.raw.racingcar_idle);
        racingCarGear = MediaPlayer.create(context, R.raw.racingcar_gear);
        racingCarReverse = MediaPlayer.create(context, R.raw.racingcar_reverse);
        racingCarRevUp = MediaPlayer.create(context, R.raw.racingcar_rev_up);

        truckIdle = MediaPlayer.create(context, R.raw.truck_idle);
        truckGear = MediaPlayer.create(context, R.raw.truck_gear);
        truckReverse = MediaPlayer.create(context, R.raw.truck_reverse);
        truckRevUp = MediaPlayer.create(context, R.raw.truck_rev_up);

        stopSound = MediaPlayer.create(context, R.raw.stop);

        // 响鸣的车辆音效的加载
        // Horn part
        horn.setAudioStreamType(AudioManager.STREAM_MUSIC);
        horn.setLooping(false);
        horn.setVolume(1, 1);
        // RacingCar part
        racingCarIdle.setAudioStreamType(AudioManager.STREAM_MUSIC);
        racingCarIdle.setLooping(true);
        racingCarIdle.setVolume(1, 1);

        racingCarGear.setAudioStreamType(AudioManager.STREAM_MUSIC);
        racingCarGear.setLooping(true);
        racingCarGear.setVolume(1, 1);

        racingCarReverse.setAudioStreamType(AudioManager.STREAM_MUSIC);
        racingCarReverse.setLooping(true);
        racingCarReverse.setVolume(1, 1);

        racingCarRevUp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        racingCarRevUp.setLooping(false);
        racingCarRevUp.setVolume(1, 1);
        // Truck part
        truckIdle.setAudioStreamType(AudioManager.STREAM_MUSIC);
        truckIdle.setLooping(true);
        truckIdle.setVolume(1, 1);

        truckGear.setAudioStreamType(AudioManager.STREAM_MUSIC);
        truckGear.setLooping(true);
        truckGear.setVolume(1, 1);

        truckReverse.setAudioStreamType(AudioManager.STREAM_MUSIC);
        truckReverse.setLooping(true);
        truckReverse.setVolume(1, 1);

        truckRevUp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        truckRevUp.setLooping(false);
        truckRevUp.setVolume(1, 1);
        // Stop
        stopSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // unmute main sounds
                if (AppConfig.soundOn) unmuteMainSounds();
            }
        });

        // The effect arrays are built last, from the same context.
        loadCarSounds(context);
    }

    /**
     * Replaces any earlier completion listener. Because racingCarRevUp does not loop, the listener
     * fires each time a rev-up ends. Call this after loadSounds, which creates the player.
     */
    public void setRacingCarRevUpListener(MediaPlayer.OnCompletionListener listener) {
        racingCarRevUp.setOnCompletionListener(listener);
    }

    /**
     * Chooses its array with the same carType test as playEngineSound, so if carType changes
     * between play and stop, the channel in the other array keeps playing.
     */
    public void stopEngineSound(int channel) {
        if (AppConfig.carType == 0) {
            if (carSounds[channel] == null) return;
            if (carSounds[channel].isPlaying()) {
                carSounds[channel].pause();
                carSounds[channel].seekTo(0);
            }
        } else {
            if (truckSounds[channel] == null) return;
            if (truckSounds[channel].isPlaying()) {
                truckSounds[channel].pause();
                truckSounds[channel].seekTo(0);
            }
        }
    }

    // Background Song Re-load
    public void loadSongs(Context context) {
        // Replaces the context that loadSounds stored, and later toasts use this one.
        this.context = context;

        // Type 0 picks a bundled song. Types 1 and 2 load musicPaths[i] as a file path. The slot's
        // earlier player is released first, so any other type, or a vehicle type outside 0 to 2 in
        // the bundled branch, leaves the slot empty.
        for (int i = 0; i < maxChannels; i ++) {
            // Clearing the slot after release means that a slot no branch fills ends up null, not
            // holding a released player.
            if (songs[i] != null) songs[i].release();
            songs[i] = null;
            if (config.musicTypes[i] == 0) {
                // A compareToIgnoreCase result of 0 means the texts match. Paths "0" and "1"
                // choose opposite songs depending on carType: path "0" gives song_2 for carType 0
                // and song_1 for carTypes 1 and 2.
                if (config.musicPaths[i].compareToIgnoreCase("0") == 0) {
                    if      (AppConfig.carType == 0) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                    else if (AppConfig.carType == 1) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                    else if (AppConfig.carType == 2) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                } else if (config.musicPaths[i].compareToIgnoreCase("1") == 0) {
                    if      (AppConfig.carType == 0) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                    else if (AppConfig.carType == 1) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                    else if (AppConfig.carType == 2) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                } else {
                    // Any other text under type 0 falls back by slot: slot 0 gets what path "0"
                    // would give, slot 1 gets what path "1" would give, and slots 2 to 5 stay
                    // empty.
                    if      (i == 0) {
                        if      (AppConfig.carType == 0) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                        else if (AppConfig.carType == 1) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                        else if (AppConfig.carType == 2) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                    }
                    else if (i == 1) {
                        if      (AppConfig.carType == 0) songs[i] = MediaPlayer.create(context, R.raw.song_1);
                        else if (AppConfig.carType == 1) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                        else if (AppConfig.carType == 2) songs[i] = MediaPlayer.create(context, R.raw.song_2);
                    }
                    else songs[i] = null;
                }
            } else if (config.musicTypes[i] == 1) {
                try {
                    songs[i] = new MediaPlayer();
                    // setDataSource only names the source, and the player is not prepared as one
                    // from create is, so prepareAll has to run before playSong can start it. If
                    // setDataSource throws IOException, the error is logged and the new player
                    // stays in the slot.
                    songs[i].setDataSource(config.musicPaths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (config.musicTypes[i] == 2) {
                // Type 2 takes the same path as type 1, loading musicPaths[i] as a file path.
                try {
                    songs[i] = new MediaPlayer();
                    songs[i].setDataSource(config.musicPaths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every non-null slot gets the music stream, looping and full gain, whichever branch
        // filled it.
        for (int i = 0; i < maxChannels; i ++) {
            if (songs[i] != null) {
                songs[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
                songs[i].setLooping(true);
                songs[i].setVolume(1, 1);
            }
        }
    }

    /**
     * Replaces any earlier listener on the non-looping truck rev-up; call this after loadSounds.
     */
    public void setTruckRevUpListener(MediaPlayer.OnCompletionListener listener) {
        truckRevUp.setOnCompletionListener(listener);
    }

    /**
     * Each group has its own try block, so an IllegalStateException in one group is logged without
     * stopping the later groups. Within the first block, though, a throw skips the named players
     * that come after it.
     */
    public void prepareAll() {
        try {
            horn.prepareAsync();

            racingCarIdle.prepareAsync();
            racingCarGear.prepareAsync();
            racingCarReverse.prepareAsync();
            racingCarRevUp.prepareAsync();

            truckIdle.prepareAsync();
            truckGear.prepareAsync();
            truckReverse.prepareAsync();
            truckRevUp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < channelCount; i ++) {
            try {
                // A throw from carSounds[i] also skips truckSounds[i] for the same index, and the
                // loop then goes on with i + 1.
                carSounds[i].prepareAsync();
                truckSounds[i].prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < maxChannels; i ++) {
            try {
                // Empty song slots are skipped.
                if (songs[i] != null) {
                    songs[i].prepareAsync();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the same muted-volume toast as playEngineSound and still starts the song at ratio 0;
     * an empty slot does nothing. Songs loop, so one plays until stopSong or stopSongs.
     */
    public void playSong(final int channel) {
        if (getVolumeRatio() <= 0) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, "Multimedia sound is muted", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    toast.show();
                }
            });
        }
        if (songs[channel] != null) {
            songs[channel].start();
        }
    }

    /**
     * Fills all six slots of both arrays. The truck array reuses the car brake, burnout and horn
     * resources at slots 2, 4 and 5, and every effect plays once per start.
     */
    public void loadCarSounds(Context context) {
        // Car Engine part
        carSounds[0] = MediaPlayer.create(context, R.raw.sound_car_rev);
        carSounds[1] = MediaPlayer.create(context, R.raw.sound_car_accell);
        carSounds[2] = MediaPlayer.create(context, R.raw.sound_car_brake);
        carSounds[3] = MediaPlayer.create(context, R.raw.sound_car_shifting);
        carSounds[4] = MediaPlayer.create(context, R.raw.sound_car_burnout);
        carSounds[5] = MediaPlayer.create(context, R.raw.sound_car_horn);

        truckSounds[0] = MediaPlayer.create(context, R.raw.sound_truck_rev);
        truckSounds[1] = MediaPlayer.create(context, R.raw.sound_truck_accell);
        truckSounds[2] = MediaPlayer.create(context, R.raw.sound_car_brake);
        truckSounds[3] = MediaPlayer.create(context, R.raw.sound_truck_shift);
        truckSounds[4] = MediaPlayer.create(context, R.raw.sound_car_burnout);
        truckSounds[5] = MediaPlayer.create(context, R.raw.sound_car_horn);
        for (int i = 0; i < channelCount; i ++) {
            carSounds[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            carSounds[i].setLooping(false);
            carSounds[i].setVolume(1, 1);

            truckSounds[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            truckSounds[i].setLooping(false);
            truckSounds[i].setVolume(1, 1);
        }
    }

    /**
     * Sets gain to 0 on the horn and the eight named engine players but leaves them running, then
     * starts the stop sound; the completion listener set in loadSounds raises their gain again.
     * Effects and songs are not muted.
     */
    public void playStop() {
        muteMainSounds();
        if (stopSound != null) {
            stopSound.start();
        }
    }

    /**
     * Returns false for an empty slot; index must be below maxChannels.
     */
    public boolean isSongPlaying(int index) {
        if (songs[index] != null) {
            return songs[index].isPlaying();
        }
        return false;
    }

    public void stopSong(int channel) {
        if (songs[channel] != null) {
            if (songs[channel].isPlaying()) {
                songs[channel].pause();
                songs[channel].seekTo(0);
            }
        }
    }

    public boolean isStopPlaying() {
        if (stopSound != null) {
            return stopSound.isPlaying();
        }
        return false;
    }

    /**
     * Covers only the horn and the eight named engine players, so stopSound, the effect arrays and
     * the songs keep their gain.
     */
    public void muteMainSounds() {
        if (horn != null) {
            horn.setVolume(0, 0);
        }

        if (racingCarIdle != null) {
            racingCarIdle.setVolume(0, 0);
        }
        if (racingCarGear != null) {
            racingCarGear.setVolume(0, 0);
        }
        if (racingCarReverse != null) {
            racingCarReverse.setVolume(0, 0);
        }
        if (racingCarRevUp != null) {
            racingCarRevUp.setVolume(0, 0);
        }

        if (truckIdle != null) {
            truckIdle.setVolume(0, 0);
        }
        if (truckGear != null) {
            truckGear.setVolume(0, 0);
        }
        if (truckReverse != null) {
            truckReverse.setVolume(0, 0);
        }
        if (truckRevUp != null) {
            truckRevUp.setVolume(0, 0);
        }
    }

    public void unmuteMainSounds() {
        if (horn != null) {
            horn.setVolume(1, 1);
        }

        if (racingCarIdle != null) {
            racingCarIdle.setVolume(1, 1);
        }
        if (racingCarGear != null) {
            racingCarGear.setVolume(1, 1);
        }
        if (racingCarReverse != null) {
            racingCarReverse.setVolume(1, 1);
        }
        if (racingCarRevUp != null) {
            racingCarRevUp.setVolume(1, 1);
        }

        if (truckIdle != null) {
            truckIdle.setVolume(1, 1);
        }
        if (truckGear != null) {
            truckGear.setVolume(1, 1);
        }
        if (truckReverse != null) {
            truckReverse.setVolume(1, 1);
        }
        if (truckRevUp != null) {
            truckRevUp.setVolume(1, 1);
        }
    }

    /**
     * Pauses and rewinds the horn, the eight named players and both effect arrays; songs and
     * stopSound are not touched, and stopSongs handles the songs.
     */
    public void stopAll() {
        stopHorn();

        stopRacingCarIdle();
        stopRacingCarGear();
        stopRacingCarReverse();
        stopRacingCarRevUp();

        stopTruckIdle();
        stopTruckGear();
        stopTruckReverse();
        stopTruckRevUp();

        for (int i = 0; i < channelCount; i ++) {
            if (carSounds[i] != null) {
                if (carSounds[i].isPlaying()) {
                    carSounds[i].pause();
                    carSounds[i].seekTo(0);
                }
            }
            if (truckSounds[i] != null) {
                if (truckSounds[i].isPlaying()) {
                    truckSounds[i].pause();
                    truckSounds[i].seekTo(0);
                }
            }
        }
    }

    public void stopSongs() {
        for (int i = 0; i < maxChannels; i ++) {
            if (songs[i] != null) {
                if (songs[i].isPlaying()) {
                    songs[i].pause();
                    songs[i].seekTo(0);
                }
            }
        }
    }

    /**
     * Calling start on a horn that is still playing has no effect; once the clip has ended, start
     * plays it again from the beginning.
     */
    public void playHorn() {
        Log.e("Alex", "play_HORN");
        if (horn != null) {
            horn.start();
        }
    }

    public void stopHorn() {
        if (horn != null) {
            if (horn.isPlaying()) {
                horn.pause();
                horn.seekTo(0);
            }
        }
    }

    /**
     * Idle loops, so it runs until stopRacingCarIdle or stopAll; the gear, reverse and truck start
     * methods work the same way.
     */
    public void startRacingCarIdle() {
        if (racingCarIdle != null) {
            racingCarIdle.start();
        }
    }

    public void stopRacingCarIdle() {
        if (racingCarIdle != null) {
            if (racingCarIdle.isPlaying()) {
                racingCarIdle.pause();
                racingCarIdle.seekTo(0);
            }
        }
    }

    public void startRacingCarGear() {
        if (racingCarGear != null) {
            racingCarGear.start();
        }
    }

    public void stopRacingCarGear() {
        if (racingCarGear != null) {
            if (racingCarGear.isPlaying()) {
                racingCarGear.pause();
                racingCarGear.seekTo(0);
            }
        }
    }

    public void startRacingCarReverse() {
        if (racingCarReverse != null) {
            racingCarReverse.start();
        }
    }

    public void stopRacingCarReverse() {
        if (racingCarReverse != null) {
            if (racingCarReverse.isPlaying()) {
                racingCarReverse.pause();
                racingCarReverse.seekTo(0);
            }
        }
    }

    /**
     * The isPlaying test lets a rev-up already in progress run to its end, so a new one starts
     * only after the previous one completes or is stopped.
     */
    public void startRacingCarRevUp() {
        if (racingCarRevUp != null) {
            if (!racingCarRevUp.isPlaying()) {
                racingCarRevUp.start();
            }
        }
    }

    public void stopRacingCarRevUp() {
        if (racingCarRevUp != null) {
            if (racingCarRevUp.isPlaying()) {
                racingCarRevUp.pause();
                racingCarRevUp.seekTo(0);
            }
        }
    }

    public void startTruckIdle() {
        if (truckIdle != null) {
            truckIdle.start();
        }
    }

    public void stopTruckIdle() {
        if (truckIdle != null) {
            if (truckIdle.isPlaying()) {
                truckIdle.pause();
                truckIdle.seekTo(0);
            }
        }
    }

    public void startTruckGear() {
        if (truckGear != null) {
            truckGear.start();
        }
    }

    public void stopTruckGear() {
        if (truckGear != null) {
            if (truckGear.isPlaying()) {
                truckGear.pause();
                truckGear.seekTo(0);
            }
        }
    }

    public void startTruckReverse() {
        if (truckReverse != null) {
            truckReverse.start();
        }
    }

    public void stopTruckReverse() {
        if (truckReverse != null) {
            if (truckReverse.isPlaying()) {
                truckReverse.pause();
                truckReverse.seekTo(0);
            }
        }
    }

    /**
     * Same guard as startRacingCarRevUp, on the truck player.
     */
    public void startTruckRevUp() {
        if (truckRevUp != null) {
            if (!truckRevUp.isPlaying()) {
                truckRevUp.start();
            }
        }
    }

}
