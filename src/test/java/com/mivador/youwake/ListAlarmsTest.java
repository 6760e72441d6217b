/*
 * Drives the alarm list, the edit screen and the settings screen together against the real
 * database and the AlarmManager and NotificationManager shadows. Each test stores alarms through a
 * helper, starts the list and clicks rows. It then checks what the shadow AlarmManager holds for
 * each alarm id, which notifications are active, and what the database holds. Writes made through
 * persistData or the settings screen are polled with waitFor rather than read once.
 */
package com.mivador.youwake;

import static com.mivador.youwake.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ListAlarmsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private listAlarms startList() {
        return start(listAlarms.class, new Intent(app, listAlarms.class));
    }

    /** The trigger time of the alarm armed last for this id, or 0 when none is armed. */
    private long armed(long id) {
        // Scans every recorded alarm and keeps the last match that is not cancelled, so an alarm
        // re-armed after an edit reports its newest trigger time. The PendingIntent's request code
        // is compared with the alarm id.
        long at = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == id && !shadowOf(a.operation).isCanceled()) at = a.getTriggerAtMs();
        }
        return at;
    }

    @Test
    public void startListsNewestFirstArmsEnabledAndCancelsDisabled() {
        Alarm off = store("a", 6, 0, false);
        Alarm on = store("b", 7, 30, true, Calendar.WEDNESDAY);
        listAlarms list = startList();
        ListView rows = (ListView) list.findViewById(R.id.list_alarms);
        assertEquals(on._id, ((Alarm) rows.getItemAtPosition(0))._id);
        assertEquals("07:30", ((TextView) row(list, R.id.list_alarms, 0).findViewById(R.id.time)).getText().toString());
        assertEquals(" Wed", ((TextView) row(list, R.id.list_alarms, 0).findViewById(R.id.textdays)).getText().toString());
        // The expected days ahead are (WEDNESDAY - today + 7) % 7. With today Monday (2), that is
        // (4 - 2 + 7) % 7 = 2.
        assertEquals(at(7, 30, (Calendar.WEDNESDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7), armed(on._id));
        // The disabled alarm has no live PendingIntent.
        assertEquals(0, armed(off._id));
        // Only the enabled alarm gets a notification, and it is posted with the alarm id as its
        // id.
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(on._id, notifications.getActiveNotifications()[0].getId());
    }

    @Test
    public void addStoresTenPastTenWithTheBundledThumbnailAndOpensTheEditScreen() {
        listAlarms list = startList();
        list.findViewById(R.id.add).performClick();
        // The add button stores the new alarm before opening the edit screen, so the id in
        // NEW_ALARM already finds a row.
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EditAlarmActivity.class.getName(), edit.intent.getComponent().getClassName());
        Alarm added = edit.intent.getParcelableExtra("NEW_ALARM");
        Alarm stored = db().getAlarm(added._id);
        assertEquals("10:10", stored.getHeureMinute());
        assertTrue(stored.getThumbnail().length > 0);
        // Left without saving: the list reloads and shows the stored row.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals("10:10", ((TextView) row(list, R.id.list_alarms, 0).findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void editFromTheRowStoresTheAlarmAndRearmsItAtItsNewTime() {
        Alarm alarm = store("a", 6, 0, true);
        listAlarms list = startList();
        row(list, R.id.list_alarms, 0).findViewById(R.id.bEditAlarm).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // The edit screen is started with the exact intent the row sent.
        EditAlarmActivity edit = start(EditAlarmActivity.class, request.intent);
        TimePicker time = (TimePicker) edit.findViewById(R.id.timePicker);
        assertEquals(6, (int) time.getCurrentHour());
        time.setCurrentHour(7);
        time.setCurrentMinute(5);
        ((ToggleButton) edit.findViewById(R.id.friday)).setChecked(true);
        edit.findViewById(R.id.bSave).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Alarm stored = db().getAlarm(alarm._id);
        assertEquals("07:05", stored.getHeureMinute());
        assertTrue(stored.is_friday && !stored.is_monday && stored.is_enable);

        // The list re-arms on RESULT_OK, so the alarm is expected at Friday 07:05.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("07:05", ((TextView) row(list, R.id.list_alarms, 0).findViewById(R.id.time)).getText().toString());
        assertEquals(at(7, 5, (Calendar.FRIDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7), armed(alarm._id));
    }

    @Test
    public void switchArmsWithToastAndNotificationThenDisarms() throws Exception {
        Alarm alarm = store("a", 8, 15, false);
        listAlarms list = startList();
        assertEquals(0, armed(alarm._id));
        row(list, R.id.list_alarms, 0).findViewById(R.id.switchEnable).performClick();
        assertEquals(at(8, 15, 0), armed(alarm._id));
        // The toast text is matched by pattern, because its numbers depend on the current time.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm set in \\d+ days \\d+ hours \\d+ minutes"));
        Notification posted = notifications.getActiveNotifications()[0].getNotification();
        // The notification is posted as ongoing while the alarm is armed.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The stored flag is polled rather than read once.
        waitFor(() -> db().getAlarm(alarm._id).is_enable);

        row(list, R.id.list_alarms, 0).findViewById(R.id.switchEnable).performClick();
        assertEquals(0, armed(alarm._id));
        assertEquals(0, notifications.getActiveNotifications().length);
        waitFor(() -> !db().getAlarm(alarm._id).is_enable);
    }

    @Test
    public void switchLeavesAnAlarmThatCannotBeScheduledDisabled() {
        Alarm alarm = store("a", 8, 15, false);
        listAlarms list = startList();
        ((ShadowContextImpl) Shadow.extract(list.getBaseContext())).removeSystemService(Context.ALARM_SERVICE);
        row(list, R.id.list_alarms, 0).findViewById(R.id.switchEnable).performClick();
        assertFalse(((Switch) row(list, R.id.list_alarms, 0).findViewById(R.id.switchEnable)).isChecked());
        assertFalse(((Alarm) ((ListView) list.findViewById(R.id.list_alarms)).getItemAtPosition(0)).is_enable);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void quickUpdatesOfTwoAlarmsStoreBoth() throws Exception {
        Alarm first = store("a", 6, 0, false);
        Alarm second = store("b", 7, 0, false);
        // The two updates are issued back to back, and the poll requires both changes to be
        // stored, so the second must not overwrite the first.
        first.enable();
        second.setTitle("renamed");
        persistData persist = new persistData(db());
        persist.updateAlarm(first);
        persist.updateAlarm(second);
        waitFor(() -> db().getAlarm(first._id).is_enable && db().getAlarm(second._id).getTitle().equals("renamed"));
    }

    @Test
    public void notificationOpensTheEditScreenWhoseSaveOpensTheList() throws Exception {
        Alarm alarm = store("a", 8, 15, true);
        startList();
        // The notification's contentIntent holds the intent that opens the edit screen.
        Intent open = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        // The row is changed after the notification was posted, so the screen can show "renamed"
        // only by reading the stored row, not the notification's bytes.
        db().updateAlarm(alarm._id, "renamed", "a", null, THUMB, 9, 45, false, false, false, false, false, false, false, true, false);
        EditAlarmActivity edit = start(EditAlarmActivity.class, open);
        assertEquals("renamed", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.bSave).performClick();
        assertEquals("09:45", db().getAlarm(alarm._id).getHeureMinute());
        // Opened from a notification, the screen has no list beneath it, so save starts one.
        assertEquals(listAlarms.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteCancelsAndRemovesTheAlarm() {
        Alarm alarm = store("a", 9, 0, true);
        listAlarms list = startList();
        assertNotEquals(0, armed(alarm._id));
        row(list, R.id.list_alarms, 0).findViewById(R.id.bDeleteAlarm).performClick();
        // A single delete click must clear the row from the adapter, the database, the
        // AlarmManager and the notifications.
        assertEquals(0, ((ListView) list.findViewById(R.id.list_alarms)).getCount());
        assertTrue(db().getListAlarms().isEmpty());
        assertEquals(0, armed(alarm._id));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void settingsLoadAndStoreVolumeAndRepeat() throws Exception {
        listAlarms list = startList();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(list).getNextStartedActivity();
        settings screen = start(settings.class, open);
        SeekBar volume = (SeekBar) screen.findViewById(R.id.seekBar);
        // A fresh database is expected to load a volume of 70.
        assertEquals(70, volume.getProgress());
        volume.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it to make the
        // screen store the level.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitFor(() -> db().getSettings().m_sound_level == 40);
        screen.findViewById(R.id.checkBoxSetRepeat).performClick();
        waitFor(() -> db().getSettings().m_repeat_ring);
        EditText seconds = (EditText) screen.findViewById(R.id.txtRepeatSeconds);
        seconds.setText("30");
        // A click on the seconds field makes the screen store its text.
        seconds.performClick();
        waitFor(() -> db().getSettings().m_repeat_second == 30);

        // A second screen opened from the same intent must load the stored values back into its
        // widgets.
        settings again = start(settings.class, open);
        assertEquals(40, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxSetRepeat)).isChecked());
        assertEquals("30", ((EditText) again.findViewById(R.id.txtRepeatSeconds)).getText().toString());
    }
}
