/*
 * Plays the stored cells on a background thread, one cell at a time, driving commands, sound,
 * light mode and the drawn path on a ViewBoard while reporting to a listener. A single shared
 * instance holds the state. start marks it running and, after a short delay on its handler,
 * launches PlayThread. requestStop and stop set volatile flags that PlayThread polls, and
 * PlayThread clears running when it ends. position carries over between runs, so a run halted with
 * requestStop resumes at that cell on the next start, while stop and a completed run set it back
 * to 0.
 */
package com.ellerio.code;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellerio.common.AppConfig;
import com.ellerio.common.CarSoundManager;
import com.ellerio.common.CommandSender;

public class PlaybackController {
    public Context      context;
    public Handler      handler;
    public ViewBoard    board;
    private PlaybackListener  listener;
    public PlayThread   playThread;
    public volatile boolean stopRequested;
    public volatile boolean cancelled;
    public volatile boolean running;
    public int          position;
    public CarSoundManager soundManager;

    /**
     * Created lazily with double-checked locking. The volatile field lets other threads see a
     * fully built instance.
     */
    private static volatile PlaybackController instance;
    public static PlaybackController getInstance() {
        if (instance == null) {
            synchronized (PlaybackController.class) {
                if (instance == null) {
                    instance = new PlaybackController();
                }
            }
        }
        return instance;
    }

    /**
     * The Handler binds to the looper of whichever thread first calls getInstance, so that thread
     * must have one; start's delayed work runs there.
     */
    private PlaybackController() {
        Log.e("Dev", "Run---");
        stopRequested = false;
        cancelled = false;
        running = false;
        position = 0;
        handler = new Handler();
        soundManager = CarSoundManager.getInstance();
    }

    /**
     * Does nothing while a run is in progress. running is set before the delay, so a second call
     * during it is ignored. board.reset clears the drawn path even when the run resumes from a
     * nonzero position.
     */
    public void start(Context context, ViewBoard vb, PlaybackListener pb_listener) {
        if (running)
            return;
        this.context = context;
        this.listener = pb_listener;
        this.board = vb;
        board.reset();
        running = true;
        cancelled = false;
        playThread = null;
        // The board is reset and cancelled cleared at once, but stopRequested is cleared and the
        // thread is started 100 ms later on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRequested = false;
                listener.onStart();
                playThread = new PlayThread();
                playThread.start();
            }
        }, 100);
    }
    /**
     * Lets the current cell finish its full hold before the thread stops, because the hold loop
     * only checks cancelled. position then points at the next cell.
     */
    public void requestStop() {
        stopRequested = true;
    }
    /**
     * Blocks the caller until PlayThread clears running, then reports finished and rewinds to the
     * first cell. A start still waiting for its delay is dropped, as no thread will clear running.
     */
    public void stop() {
        // Set before waiting so that PlayThread breaks out within one 25 ms hold step.
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        if (playThread == null)
            running = false;
        while (running)
            AppConfig.sleep(10);
        // Called even after PlayThread has reported onInterrupted, so a listener may see both
        // calls for one cancelled run.
        if (listener != null)
            listener.onFinished();
        position = 0;
    }
    public boolean isRunning() {
        return running;
    }

    /**
     * A run starts at position and ends after the last cell that holds any set channel.
     */
    public class PlayThread extends Thread {
        @Override
        public void run() {
            super.run();
            int n, timeMS, totalSteps;
            int startPosition = position;
            int endPosition;
            ColorCell cell;

            // endPosition becomes one past the last nonempty cell from position on. With cells 0
            // to 9 and cell 6 the last set one, it is 7. If no cell is set it stays 0, the cell
            // loop is skipped and the run reports finished.
            for (endPosition=0, n=position; n < DrawStore.size(); n++) {
                cell = DrawStore.get(n);
                if (cell.channelA != -1 || cell.channelB != -1 || cell.channelC != -1)
                    endPosition = n+1;
            }

            //通道A是动作
            //通道B是声音
            //通道C是灯光模式
            for(n=startPosition; n<endPosition; n++) {
                cell = DrawStore.get(n);
                timeMS = 0;

                //运行通道C的灯光模式
                if (cell.channelC != -1)
                    AppConfig.lightMode = cell.channelC;
                if (cell.channelB != -1) {
                    soundManager.playEngineSound(cell.channelB);
                }

                //运行通道A的动作
                switch(cell.channelA) {
                    case 0:
                        CommandSender.sendForward();
                        board.plotStep(0);
                        timeMS = 1000;
                        break;
                    case 1:
                        CommandSender.sendBackward();
                        board.plotStep(1);
                        timeMS = 1000;
                        break;
                    case 2:
                        CommandSender.sendForwardLeft();
                        board.plotStep(2);
                        if (AppConfig.carType == 0)
                            timeMS = 1348;
                        else if (AppConfig.carType == 1)
                            timeMS = 2150;
                        else
                            timeMS = 1300;
                        break;
                    case 3:
                        CommandSender.sendForwardRight();
                        board.plotStep(3);
                        if (AppConfig.carType == 0)
                            timeMS = 1348;
                        else if (AppConfig.carType == 1)
                            timeMS = 2150;
                        else
                            timeMS = 1300;
                        break;
                    case 4:
                        CommandSender.sendForwardRight();
                        board.plotStep(4);
                        if (AppConfig.carType == 0)
                            timeMS = 2136;
                        else if (AppConfig.carType == 1)
                            timeMS = 2724;
                        else
                            timeMS = 1924;
                        break;
                    case 5:
                        CommandSender.sendForwardLeft();
                        board.plotStep(5);
                        if (AppConfig.carType == 0)
                            timeMS = 4117;
                        else if (AppConfig.carType == 1)
                            timeMS = 5640;
                        else
                            timeMS = 5140;
                        break;
                    case -1:
                        CommandSender.sendBurstNow(false);
                        timeMS = 1000;
                        break;
                }

                // Checked before the hold, so a stopped cell has already sent its action but
                // position is not advanced, and a later start replays that cell.
                if (stopRequested || cancelled)
                    break;

                // The hold is split into 25 ms steps: 1000 ms gives 40 steps, and 1348 ms gives
                // 53, dropping the 23 ms remainder.
                totalSteps = timeMS/ 25;
                int step;
                for (step = 0; step < totalSteps; step++) {
                    if (listener != null) {
                        listener.onProgress(n, step, totalSteps);
                    }
                    AppConfig.sleep(25);
                    // Step 0 is skipped because the command was just sent, so a 1000 ms hold
                    // resends once, at step 20. An unset action has no case here and is never
                    // resent.
                    if (step > 0 && step % 20 == 0) { //每500毫秒发一次指令
                        switch (cell.channelA) {
                            case 0:
                                CommandSender.sendForward();
                                break;
                            case 1:
                                CommandSender.sendBackward();
                                break;
                            case 2:
                            case 5:
                                CommandSender.sendForwardLeft();
                                break;
                            case 3:
                            case 4:
                                CommandSender.sendForwardRight();
                                break;
                        }
                    }
                    if (cancelled) //如果手动取消了，就停止等待
                        break;
                }
                // Advanced even when cancelled cut the hold short; stop sets position to 0
                // afterwards.
                position = n+1;
                if (stopRequested || cancelled)
                    break;
            }
            // Resets light mode and sends sendBurstNow(false) after every run, whether it
            // completed or was interrupted.
            AppConfig.lightMode = 0;
            AppConfig.sleep(100);
            CommandSender.sendBurstNow(false);
            // Reaching endPosition wraps position to 0, and that is what selects onFinished over
            // onInterrupted.
            if (position >= endPosition)  {
                position = 0;
            }
            if (position == 0) {
                AppConfig.sleep(200);
                if (listener != null)
                    listener.onFinished();
            }
            else {
                if (listener != null)
                    listener.onInterrupted();
            }
            // Cleared last, so stop's wait loop returns only after these listener calls are done.
            running = false;
        }
    }
}
