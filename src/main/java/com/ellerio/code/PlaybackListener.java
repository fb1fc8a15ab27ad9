/*
 * Receives playback start, per-step progress by cell index, interruption and finish.
 */
package com.ellerio.code;

public interface PlaybackListener {
    void onStart();
    void onProgress(int group, int step, int totalSteps);
    void onInterrupted();
    void onFinished();
}
