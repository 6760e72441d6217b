/*
 * Checks Alarm's next-ring arithmetic against the real clock, along with its weekday naming and
 * its Parcel round trip. Each alarm is built relative to now, which is captured once per test
 * instance. Expected distances are whole minutes or days counted from the start of the current
 * minute. The round-trip test attaches a PendingIntent and checks that the copy comes back without
 * one while every other field survives.
 */
package com.mivador.youwake;

import static com.mivador.youwake.TestSupport.*;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final Context app = RuntimeEnvironment.getApplication();
    private final Calendar now = Calendar.getInstance();
    /**
     * Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
     */
    private final int today = now.get(Calendar.DAY_OF_WEEK);

    /** An alarm ringing minutesFromNow after the current minute, on the given weekdays. */
    private Alarm alarm(int minutesFromNow, int... days) {
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.MINUTE, minutesFromNow);
        // The array is indexed by the Calendar day constants, which run from 1 to 7, so slot 0
        // stays unused.
        boolean[] d = new boolean[8];
        for (int day : days) d[day] = true;
        return new Alarm(1, "t", "v", "u", THUMB, null, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), d[Calendar.MONDAY],
                d[Calendar.TUESDAY], d[Calendar.WEDNESDAY], d[Calendar.THURSDAY], d[Calendar.FRIDAY], d[Calendar.SATURDAY],
                d[Calendar.SUNDAY], true, false);
    }

    /** Checks that the next ring is this long after the start of the current minute. */
    private static void assertNextRing(long afterThisMinute, Alarm alarm) {
        long delta = alarm.getNextInMillis();
        // The expected ring is the start of current_ms's minute plus afterThisMinute. For example,
        // with current_ms at 12:00:20 and 90 minutes, the ring is 13:30:00 and the delta is 89
        // minutes 40 seconds.
        assertEquals(alarm.current_ms - alarm.current_ms % MINUTE + afterThisMinute - alarm.current_ms, delta);
        // The distance_* fields drop the seconds, so their total in minutes equals delta truncated
        // to minutes. For example, 89 min 40 s splits into 0 days, 1 hour and 29 minutes.
        assertEquals(delta / MINUTE, alarm.distance_day * 1440 + alarm.distance_hours * 60 + alarm.distance_minutes);
    }

    private static int day(int daysFromToday, int today) {
        // Wraps around the week on the 1 to 7 scale. With today Saturday (7), one day ahead gives
        // (6 + 1 + 7) % 7 + 1 = 1, which is Sunday. The +7 keeps -1 from going negative.
        return (today - 1 + daysFromToday + 7) % 7 + 1;
    }

    @Test
    public void oneShotRingsAtTheNextTimeStrictlyAfterNow() {
        assertNextRing(90 * MINUTE, alarm(90));
        // An alarm 90 minutes back has already passed today, so it rings tomorrow, 24 hours minus
        // 90 minutes from now.
        assertNextRing(DAY - 90 * MINUTE, alarm(-90));
        // At the ring itself the next ring is the following day's, not this minute.
        assertNextRing(DAY, alarm(0));
    }

    @Test
    public void weekdayAlarmRingsOnTheNextSetDayAcrossTheWeeksEnd() {
        assertNextRing(DAY, alarm(0, day(1, today)));
        // With only yesterday's weekday set, the next ring is six days away. With only today set
        // at this minute, today's time is not after now, so the ring waits a full week.
        assertNextRing(6 * DAY, alarm(0, day(-1, today)));
        assertNextRing(7 * DAY, alarm(0, today));
        // With days 3 and 5 ahead both set, the nearer one wins.
        assertNextRing(3 * DAY, alarm(0, day(3, today), day(5, today)));
        Alarm yesterday = alarm(0, day(-1, today));
        // With a single day set, the first listed name must equal the next ring's day.
        assertEquals(alarm(0, day(-1, today)).getLisNextdays(app).get(0), yesterday.getNextDay(app));
    }

    @Test
    public void setWeekdaysAreNamedMondayFirst() {
        Alarm alarm = new Alarm(7, 5);
        assertTrue(alarm.getLisNextdays(app).isEmpty());
        alarm.is_sunday = alarm.is_monday = alarm.is_thursday = true;
        // Sunday is set but comes last, because the list starts from Monday. The short names come
        // from the app's string resources.
        assertEquals(Arrays.asList("Mon", "Thu", "Sun"), alarm.getLisNextdays(app));
        assertEquals("07:05", alarm.getHeureMinute());
    }

    @Test
    public void marshalledBytesCarryEveryFieldButThePendingIntent() {
        Alarm alarm = new Alarm(42, "title", "video", "thumb", THUMB, null, 6, 45, false, true, false, false, true, false, true, true, false);
        alarm.setAlarm_intent(PendingIntent.getBroadcast(app, 42, new Intent(app, alarmReceiver.class), 0));
        // This call fills current_ms and the distance_* fields, so the round trip carries the
        // values it just computed.
        alarm.getNextInMillis();
        Alarm copy = unmarshall(marshall(alarm));
        assertEquals(42, copy._id);
        assertEquals(Arrays.asList("title", "video", "thumb", "06:45"),
                Arrays.asList(copy.getTitle(), copy.getvideoURL(), copy.getThumbURL(), copy.getHeureMinute()));
        assertArrayEquals(THUMB, copy.getThumbnail());
        assertEquals(Arrays.asList(false, true, false, false, true, false, true, true, false), Arrays.asList(copy.is_monday,
                copy.is_tuesday, copy.is_wednesday, copy.is_thursday, copy.is_friday, copy.is_saturday, copy.is_sunday, copy.is_enable, copy.is_repeat));
        assertEquals(Arrays.asList(alarm.current_ms, alarm.distance_day, alarm.distance_hours, alarm.distance_minutes),
                Arrays.asList(copy.current_ms, copy.distance_day, copy.distance_hours, copy.distance_minutes));
        assertNull(copy.getAlarm_intent());
    }
}
