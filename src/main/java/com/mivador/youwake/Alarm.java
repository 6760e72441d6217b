package com.mivador.youwake;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One alarm: its time, weekdays, state and video. Every field but the PendingIntent travels in a
 * Parcel, since alarms are also sent as bytes made by Parcel.marshall(), which refuses binders.
 */
public class Alarm implements Parcelable {

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    public long _id;
    private String m_title;
    // The video id, stored in the "artist" column.
    private String m_videoURL;
    private String m_thumbURL;
    private byte[] m_thumbnail;
    private PendingIntent m_alarm_intent;
    private int m_hour;
    private int m_minute;
    public boolean is_monday, is_tuesday, is_wednesday, is_thursday, is_friday, is_saturday, is_sunday;
    public boolean is_enable;
    public boolean is_repeat;
    /**
     * Set by getNextInMillis to the time it counted from, with the distance to the next ring.
     */
    public long current_ms;
    public long distance_day, distance_hours, distance_minutes;

    /**
     * A new alarm: no day set, not enabled.
     */
    public Alarm(int hour, int minute) {
        m_hour = hour;
        m_minute = minute;
    }

    public Alarm(int id, String title, String videoURL, String thumbURL, byte[] thumbnail, byte[] alarmIntent, int hour, int minute,
                 boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday,
                 boolean enable, boolean repeat) {
        _id = id;
        m_title = title;
        m_videoURL = videoURL;
        m_thumbURL = thumbURL;
        m_thumbnail = thumbnail;
        m_hour = hour;
        m_minute = minute;
        is_monday = monday;
        is_tuesday = tuesday;
        is_wednesday = wednesday;
        is_thursday = thursday;
        is_friday = friday;
        is_saturday = saturday;
        is_sunday = sunday;
        is_enable = enable;
        is_repeat = repeat;
    }

    private Alarm(Parcel in) {
        _id = in.readLong();
        m_title = in.readString();
        m_videoURL = in.readString();
        m_thumbURL = in.readString();
        m_thumbnail = in.createByteArray();
        m_hour = in.readInt();
        m_minute = in.readInt();
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        is_monday = flags[0];
        is_tuesday = flags[1];
        is_wednesday = flags[2];
        is_thursday = flags[3];
        is_friday = flags[4];
        is_saturday = flags[5];
        is_sunday = flags[6];
        is_enable = flags[7];
        is_repeat = flags[8];
        current_ms = in.readLong();
        distance_day = in.readLong();
        distance_hours = in.readLong();
        distance_minutes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Alarm(Parcel).
        dest.writeLong(_id);
        dest.writeString(m_title);
        dest.writeString(m_videoURL);
        dest.writeString(m_thumbURL);
        dest.writeByteArray(m_thumbnail);
        dest.writeInt(m_hour);
        dest.writeInt(m_minute);
        dest.writeBooleanArray(new boolean[] { is_monday, is_tuesday, is_wednesday, is_thursday, is_friday, is_saturday, is_sunday,
                is_enable, is_repeat });
        dest.writeLong(current_ms);
        dest.writeLong(distance_day);
        dest.writeLong(distance_hours);
        dest.writeLong(distance_minutes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() { return m_title; }
    public void setTitle(String title) { m_title = title; }
    public String getvideoURL() { return m_videoURL; }
    public void setvideoURL(String videoURL) { m_videoURL = videoURL; }
    public String getThumbURL() { return m_thumbURL; }
    public void setThumbURL(String thumbURL) { m_thumbURL = thumbURL; }
    public byte[] getThumbnail() { return m_thumbnail; }
    public void setThumbnail(byte[] thumbnail) { m_thumbnail = thumbnail; }
    public int getHour() { return m_hour; }
    public int getMinute() { return m_minute; }
    public PendingIntent getAlarm_intent() { return m_alarm_intent; }
    public void setAlarm_intent(PendingIntent alarm_intent) { m_alarm_intent = alarm_intent; }
    public void enable() { is_enable = true; }
    public void disable() { is_enable = false; }
    public boolean isEnable() { return is_enable; }

    /**
     * The time as the list shows it, e.g. "07:05".
     */
    public String getHeureMinute() {
        return String.format("%02d:%02d", m_hour, m_minute);
    }

    /**
     * Sets current_ms to now and distance_* to the time left, and returns the milliseconds from
     * current_ms to the next ring.
     */
    public int getNextInMillis() {
        current_ms = System.currentTimeMillis();
        long delta = nextRing(current_ms).getTimeInMillis() - current_ms;
        distance_day = delta / 86400000;
        distance_hours = delta % 86400000 / 3600000;
        distance_minutes = delta % 3600000 / 60000;
        return (int) delta;
    }

    /**
     * The name of the next ring's weekday.
     */
    public String getNextDay(Context context) {
        return context.getString(DAY_NAMES[nextRing(System.currentTimeMillis()).get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /**
     * The names of the set weekdays, Monday first.
     */
    public ArrayList<String> getLisNextdays(Context context) {
        ArrayList<String> days = new ArrayList<String>();
        boolean[] week = getWeek();
        for (int i = 1; i <= 7; i++) {
            if (week[i % 7]) days.add(context.getString(DAY_NAMES[i % 7]));
        }
        return days;
    }

    // Indexed by Calendar.DAY_OF_WEEK - 1, Sunday first.
    private static final int[] DAY_NAMES = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday };

    private boolean[] getWeek() {
        return new boolean[] { is_sunday, is_monday, is_tuesday, is_wednesday, is_thursday, is_friday, is_saturday };
    }

    /**
     * The next hour:minute strictly after now, on a set weekday, or on any day when none is set.
     */
    private Calendar nextRing(long now) {
        boolean[] week = getWeek();
        boolean anyDay = !(is_monday || is_tuesday || is_wednesday || is_thursday || is_friday || is_saturday || is_sunday);
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(now);
        ring.set(Calendar.HOUR_OF_DAY, m_hour);
        ring.set(Calendar.MINUTE, m_minute);
        ring.set(Calendar.SECOND, 0);
        ring.set(Calendar.MILLISECOND, 0);
        while (ring.getTimeInMillis() <= now || !(anyDay || week[ring.get(Calendar.DAY_OF_WEEK) - 1])) {
            ring.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ring;
    }
}
