/*
 * Runs the stretch countdown in a foreground service: onStartCommand reads the hold and rest
 * seconds, starts a worker thread and posts a persistent notification. The thread repeats a rest
 * phase and then a hold phase, broadcasting the mode and the seconds left once per second on a
 * single reused intent and playing sounds near each phase end. onDestroy stops the thread by
 * clearing mIsRunning and interrupting it, waits for it to finish, then sends a final hold 0
 * broadcast and releases the SoundPool loaded in onCreate.
 */
package cc.jalnelia.stretchtimer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

public class TimerService extends Service {

    private final static String TAG = "TimerService";

    public static final String STRETCH_TIMER_BROADCAST = "cc.jalnelia.stretchtimer.stretch_timer_broadcast";
    public static final int NOTIFICATION_ID = 1;

    /**
     * One intent is reused for every broadcast; its mode and counter extras are overwritten on
     * each tick.
     */
    private Intent mBi = new Intent(STRETCH_TIMER_BROADCAST);
    private Thread mTimerThread = null;

    private int mHoldSec = 1;
    private int mRestSec = 0;
    /**
     * Loop condition for the timer thread; it is set true before the thread starts and false in
     * onDestroy.
     */
    private boolean mIsRunning = false;

    private SoundPool mSoundPool;
    private int mSoundCounterId = -1;
    private int mSoundStartId = -1;
    private int mSoundFinishId = -1;
    // Stream ID of each sound's last play, by sound ID; stop() takes stream IDs.
    private SparseIntArray mStreamIds = new SparseIntArray();

    @Override
    public void onCreate() {
        super.onCreate();

        // SoundPool
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        mSoundCounterId = mSoundPool.load(this, R.raw.countdown_3_2_1, 1 );
        mSoundStartId = mSoundPool.load(this, R.raw.start, 1 );
        mSoundFinishId = mSoundPool.load(this, R.raw.finish, 1 );
    }

    @Override
    public void onDestroy() {
        // Terminate thread
        if ( mTimerThread != null && mTimerThread.isAlive()) {
            // Clearing the flag ends the loops at their next check, and the interrupt wakes a
            // sleeping thread so join need not wait out the rest of the second.
            mIsRunning = false;
            mTimerThread.interrupt();
            try {
                mTimerThread.join();
            } catch(InterruptedException e) {
                Log.i(TAG, "join failed");
            }
        }

        stopForeground(true);

        // Send final broadcast
        mBi.putExtra("mode", "hold");
        mBi.putExtra("counter", 0);
        sendBroadcast(mBi);

        // mStreamIds maps each sound ID to its last stream; get returns 0 for a sound that was
        // never played.
        mSoundPool.stop(mStreamIds.get(mSoundCounterId));
        mSoundPool.stop(mStreamIds.get(mSoundStartId));
        mSoundPool.stop(mStreamIds.get(mSoundFinishId));
        mSoundPool.release();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not used, so onBind returns null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mHoldSec = intent.getIntExtra("holdSec", 30);
        mRestSec = intent.getIntExtra("restSec", 10);

        // Start the timer thread here
        mIsRunning = true;
        mTimerThread = new Thread() {
            @Override
            public void run() {
                timerThread();
            }
        };
        mTimerThread.start();

        // Prepare the persistent notification to run in the background
        String configInfo = "Hold: " + Integer.toString(mHoldSec) + ", Rest: " + Integer.toString(mRestSec);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity, whose onResume sees the service running and
        // shows Stop.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle("Stretch Timer - Running")
                .setContentText(configInfo)
                .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentIntent(contentIntent)
                .getNotification();
        // FLAG_NO_CLEAR keeps the user from dismissing the notification while the timer runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(NOTIFICATION_ID, notification);

        // The system restarts the service if it is killed, delivering the same intent again.
        return START_REDELIVER_INTENT;
    }

    private void timerThread() {
        long now = System.currentTimeMillis();
        // nextWakeup is an absolute deadline advanced by 1000 ms per tick, so time spent
        // broadcasting or playing sound does not add up to drift; if the thread is already late,
        // the sleep is zero.
        long nextWakeup = now + 1000;
        int i;
        boolean isInterrupted = false;

        // Each pass of this loop is one rest phase followed by one hold phase, repeated until
        // stopped.
        while (mIsRunning && !isInterrupted) {
            // rest time
            if (!isInterrupted) {
                // With a rest of 0 this loop is skipped and each cycle is hold only.
                for (i = 0; i < mRestSec && mIsRunning; i++) {
                    // Send broadcast
                    mBi.putExtra("mode", "rest");
                    mBi.putExtra("counter", mRestSec - i);
                    sendBroadcast(mBi);

                    // For a rest of 10 this fires at i = 6, when the display shows 4; with a rest
                    // under 4 the index is negative and the countdown sound does not play.
                    if (i == (mRestSec - 4)) {
                        isInterrupted = !playSound(mSoundPool, mSoundCounterId);
                        if (isInterrupted) break;
                    }
                    // The last rest tick, which shows 1, plays the start sound.
                    if (i >= mRestSec - 1) {
                        isInterrupted = !playSound(mSoundPool, mSoundStartId);
                        if (isInterrupted) break;
                    }

                    try {
                        now = System.currentTimeMillis();
                        Thread.sleep(Math.max(0, nextWakeup - now));
                        nextWakeup += 1000;
                    } catch (InterruptedException e) {
                        isInterrupted = true;
                        break; // stop the timer when interrupted
                    }
                }
            }
            // hold time
            for (i = 0; i < mHoldSec && mIsRunning && !isInterrupted; i++) {
                // Send broadcast
                mBi.putExtra("mode", "hold");
                mBi.putExtra("counter", mHoldSec - i);
                sendBroadcast(mBi);

                // The last hold tick, which shows 1, plays the finish sound; for a hold of 30 that
                // is i = 29.
                if (i >= mHoldSec - 1) {
                    isInterrupted = !playSound(mSoundPool, mSoundFinishId);
                    if (isInterrupted) break;
                }

                try {
                    now = System.currentTimeMillis();
                    Thread.sleep(Math.max(0, nextWakeup - now));
                    nextWakeup += 1000;
                } catch (InterruptedException e) {
                    isInterrupted = true;
                    break; // stop the timer when interrupted
                }
            }
        }
    }

    private boolean playSound(SoundPool sp, int soundId) {
        // The stream ID returned by play is kept so onDestroy can stop that sound.
        mStreamIds.put(soundId, sp.play(soundId, 1, 1, 1, 0, 1F));
        return true;
    }
}
