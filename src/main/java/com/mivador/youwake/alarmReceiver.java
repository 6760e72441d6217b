/*
 * Handles the broadcast fired for a due alarm, whose extra carries the Alarm marshalled into
 * bytes. It clears the alarm's ongoing notification. If the alarm is enabled with at least one
 * weekday set, it schedules the next occurrence and posts a new notification; otherwise it
 * disables the alarm. The new state is saved through persistData. The received bytes then go to
 * the ringing screen and to AlarmService, which starts under a wake lock. enableAlarm,
 * addNotificationAlarm and removeNotification share the context and notification manager kept in
 * fields for the current broadcast.
 */
package com.mivador.youwake;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.widget.Toast;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class alarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Extra key for the alarm bytes in the intent opened by tapping the notification.
     */
    final String EXTRA_NOTIF_ALARM              = "EDIT_FROM_NOTIF";
    private final static String CHANNEL_ID      = "com.mivador.youwake.notification";
    /**
     * Same key as RingingActivity.EXTRA_BCALARM, so the bytes pass through unchanged.
     */
    public static final String EXTRA_BCALARM    = "ALARM_WAKE_UP";
    /**
     * These fields are set afresh on each onReceive call.
     */
    private Context m_context;
    private Alarm m_alarm;
    private DBAlarmAssistant m_DBAlarmAssistant;
    private persistData m_persist;
    private NotificationManager m_notificationManager;

    @Override
    public void onReceive(Context _context, Intent _intent){

        m_context = _context;
        // Broadcasts without the extra, or with a null value, are ignored.
        if (_intent.hasExtra(EXTRA_BCALARM)) {
            byte[] bytes = _intent.getByteArrayExtra(EXTRA_BCALARM);
            if (bytes != null) {
                Parcel parcel = Parcel.obtain();

                // Build object from bytes
                parcel.unmarshall(bytes, 0, bytes.length);

                // Needs reset before it can be passed to createFromParcel()
                parcel.setDataPosition(0);

                // Reconstruct object from parcel and asign to a new object
                m_alarm = Alarm.CREATOR.createFromParcel(parcel);
                parcel.recycle();

                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = m_context.getString(R.string.notification_channel);
                    String description = m_context.getString(R.string.notification_channel_description);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    m_notificationManager = m_context.getSystemService(NotificationManager.class);
                    m_notificationManager.createNotificationChannel(channel);
                }
                else {
                    // Below API 26 the manager is fetched only on API 21 and up; older devices
                    // keep it null, so removeNotification and addNotificationAlarm do nothing
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        m_notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                }

                m_DBAlarmAssistant = new DBAlarmAssistant(m_context);
                m_persist = new persistData(m_DBAlarmAssistant);
                // The ongoing notification is cleared before the decision below, so an alarm that
                // ends up disabled is left without one.
                removeNotification(m_alarm, m_notificationManager);

                // The | operators OR the seven day flags, so any repeat day counts; a one-time
                // alarm with no day set is disabled after it fires.
                if (m_alarm.is_enable && (m_alarm.is_monday | m_alarm.is_tuesday | m_alarm.is_wednesday | m_alarm.is_thursday | m_alarm.is_friday | m_alarm.is_saturday | m_alarm.is_sunday)) {
                    enableAlarm(m_alarm);
                    // is_enable is checked again because enableAlarm disables the alarm when
                    // scheduling throws.
                    if (m_alarm.is_enable) addNotificationAlarm(bytes, m_alarm, m_notificationManager);
                }
                else{
                    m_alarm.disable();
                }

                try{
                    // On IllegalStateException the database helper and persistence object are
                    // rebuilt and the save runs once more, this time with no catch around it.
                    m_persist.lastupdateAlarm(m_alarm);
                }
                catch (IllegalStateException isx)
                {
                    m_DBAlarmAssistant = new DBAlarmAssistant(m_context);
                    m_persist = new persistData(m_DBAlarmAssistant);
                    removeNotification(m_alarm, m_notificationManager);
                    m_persist.lastupdateAlarm(m_alarm);
                }

                // The ringing screen and AlarmService get the bytes as received, not the state
                // changed above.
                Intent intent = new Intent("com.mivador.youwake.RING");
                intent.putExtra(EXTRA_BCALARM, bytes);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                m_context.startActivity(intent);

                Intent startServiceIntent = new Intent(m_context, AlarmService.class);
                startServiceIntent.putExtra(EXTRA_BCALARM, bytes);
                // startWakefulService holds a wake lock until the service reports the intent
                // completed.
                startWakefulService(m_context, startServiceIntent);
            }
        }
    }

    /**
     * Start a alarm.
     * @param _alarm alarm to schedule
     */
    private void enableAlarm(Alarm _alarm) {
        Intent i = new Intent(m_context, alarmReceiver.class);
        Parcel parcel = Parcel.obtain();
        // Marshalled before setAlarm_intent and enable run, so the next broadcast carries the
        // alarm as it is at this point.
        _alarm.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        i.putExtra(EXTRA_BCALARM, bytes);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is the alarm id, so FLAG_UPDATE_CURRENT updates the extras of an
        // earlier pending intent for the same id instead of adding a second one.
        PendingIntent alarm_int = PendingIntent.getBroadcast(m_context, (int) _alarm._id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        _alarm.setAlarm_intent(alarm_int);
        try {
            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
            int delta = _alarm.getNextInMillis();
            // Absolute trigger time is current_ms plus the delay from getNextInMillis, used as RTC
            // wall-clock time.
            long timeMilli = _alarm.current_ms + delta;
            // Exact and allowed while idle, so the alarm also fires in Doze.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, timeMilli, _alarm.getAlarm_intent());
            Toast.makeText(m_context, m_context.getString(R.string.alarmSet) + " "
                    + _alarm.distance_day + " " + m_context.getString(R.string.sday) + " "
                    + _alarm.distance_hours + " " + m_context.getString(R.string.shour) + " "
                    + _alarm.distance_minutes + " " + m_context.getString(R.string.sminute),
                    Toast.LENGTH_LONG).show();
            // enable() runs only after scheduling succeeded. Any exception skips the toast and
            // disables the alarm, so it is stored disabled and gets no notification.
            _alarm.enable();
        }
        catch (Exception ex) {
            _alarm.disable();
        }
    }

    /**
     * Offset for tap-intent request codes: alarm id 7 gives 100007, apart from the broadcast
     * request code 7 used in enableAlarm.
     */
    private static final int K_NOTIF_REQUEST_CODE_START = 100000;
    /**
     * Add alarm to Notification status bar.
     */
    private void addNotificationAlarm(byte[] _bytes, Alarm _alarm, NotificationManager _notificationManager) {
        // A null manager, as below API 21, means no notification is posted.
        if (_notificationManager != null){
            Intent intent = new Intent(m_context, EditAlarmActivity.class);
            intent.putExtra(EXTRA_NOTIF_ALARM, _bytes);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT drops any earlier tap intent with this code, so the new bytes
            // are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(m_context.getApplicationContext(), K_NOTIF_REQUEST_CODE_START + (int) _alarm._id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Ongoing and not auto-cancelled, the notification stays until removeNotification
            // cancels it when the alarm next fires.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notif)
                    .setContentTitle(m_context.getString(R.string.notification_title))
                    .setContentText(m_context.getString(R.string.notification_content) + " " + m_context.getString(R.string.theday) + " " + _alarm.getNextDay(m_context) + " " + _alarm.getHour() + ":" + _alarm.getMinute())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false);

            Notification notification = builder.build();
            // The notification id is the alarm id, the same id that removeNotification cancels.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);
            notificationManager.notify((int) _alarm._id, notification);

        }
    }

    /**
     * Function to remove a notification from notification status bar.
     */
    private void removeNotification(Alarm _alarm, NotificationManager _notificationManager) {
        if (_notificationManager != null){
            // Cancelling an id that has no notification showing has no effect.
            _notificationManager.cancel((int) _alarm._id);
        }
    }
}
