package com.mivador.youwake;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: stored alarms, waits for the app's worker threads, rows of a list.
 */
final class TestSupport {
    static final byte[] THUMB = { 1, 2, 3 };

    private TestSupport() {
    }

    static DBAlarmAssistant db() {
        return new DBAlarmAssistant(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores an alarm with the given weekdays (Calendar.DAY_OF_WEEK values) and returns it as read back.
     */
    static Alarm store(String video, int hour, int minute, boolean enable, int... days) {
        boolean[] d = new boolean[8];
        for (int day : days) d[day] = true;
        DBAlarmAssistant db = db();
        long id = db.insertAlarm("Title " + hour, video, null, THUMB, hour, minute, d[Calendar.MONDAY], d[Calendar.TUESDAY],
                d[Calendar.WEDNESDAY], d[Calendar.THURSDAY], d[Calendar.FRIDAY], d[Calendar.SATURDAY], d[Calendar.SUNDAY], enable, false);
        return db.getAlarm(id);
    }

    static byte[] marshall(Alarm alarm) {
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    static Alarm unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Alarm alarm = Alarm.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return alarm;
    }

    /**
     * The next hour:minute after now on the given weekday offset from today (0: today or tomorrow).
     */
    static long at(int hour, int minute, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, daysFromToday == 0 ? 1 : 7);
        return c.getTimeInMillis();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 20 s for the app's worker threads, running the main looper and moving the clock
     * of every looper on meanwhile (Picasso's dispatcher delays its batches).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
