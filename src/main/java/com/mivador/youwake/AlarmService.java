package com.mivador.youwake;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Started by alarmReceiver under its wake lock, which it keeps until the ringing screen closes.
 * With repeat ring on, it opens the ringing screen once more after the set seconds and waits for
 * it to close again. Runs on IntentService's own worker thread.
 */
public class AlarmService extends IntentService {
    public static final String EXTRA_BCALARM = "ALARM_WAKE_UP";

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DBAlarmAssistant db = new DBAlarmAssistant(getApplicationContext());
        settings_values settings = db.getSettings();
        db.close();
        waitRingingClosed();
        if (settings.m_repeat_ring) {
            SystemClock.sleep(settings.m_repeat_second * 1000L);
            Intent ring = new Intent("com.mivador.youwake.RING");
            ring.putExtra(EXTRA_BCALARM, intent.getByteArrayExtra(EXTRA_BCALARM));
            ring.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(ring);
            waitRingingClosed();
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * RingingActivity.onDestroy notifies global.g_sharedLock.
     */
    private void waitRingingClosed() {
        synchronized (global.g_sharedLock) {
            try {
                global.g_sharedLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
