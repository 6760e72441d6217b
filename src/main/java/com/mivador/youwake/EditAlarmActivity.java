/*
 * Loads one alarm from whichever extra started the screen, shows its time, weekdays, title and
 * thumbnail, and writes the edited alarm back to the database on save. Three of the extras carry a
 * Parcelable Alarm; the notification extra carries marshalled bytes, and only the id from those
 * bytes is used to look up the stored row. Before both the video search and the save, readAlarm
 * rebuilds m_alarm from the widgets, so edits made so far survive the trip to searchactivity. The
 * alarm that the search returns then replaces m_alarm and is shown again. Save inserts a new row
 * when the sharing extra is present and updates the existing row otherwise.
 */
package com.mivador.youwake;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the time, the weekdays and the video of one alarm. Saving stores the alarm before the
 * screen returns RESULT_OK, so the list's reload sees it.
 */
public class EditAlarmActivity extends AppCompatActivity {
    /**
     * These are the extra keys checked in onCreate: the first three hold a Parcelable Alarm, and
     * EXTRA_NOTIF_ALARM holds marshalled bytes.
     */
    final String EXTRA_ALARMLIST ="Alarms_List";
    final String EXTRA_NOTIF_ALARM ="EDIT_FROM_NOTIF";
    final String EXTRA_NEW_ALARM="NEW_ALARM";
    final String EXTRA_ALARM ="Alarm";
    private static final String EXTRA_F_NEW_ALARM_FROM_SHARING="EXTRA_F_NEW_ALARM_FROM_SHARING";
    /**
     * onActivityResult matches this request code to know that the video search has returned.
     */
    private static final int K_RETID_VIDEO=1;
    private Alarm m_alarm;
    private DBAlarmAssistant m_DBAlarmAssistant;
    private TimePicker m_time;
    /**
     * The seven toggles run from Monday at index 0 to Sunday at index 6, and both showAlarm and
     * readAlarm rely on this order.
     */
    private ToggleButton[] m_days;
    private TextView m_title;
    private ImageView m_thumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);
        m_time = findViewById(R.id.timePicker);
        m_time.setIs24HourView(true);
        m_days = new ToggleButton[] { findViewById(R.id.monday), findViewById(R.id.tuesday),
                findViewById(R.id.wednesday), findViewById(R.id.thursday),
                findViewById(R.id.friday), findViewById(R.id.saturday),
                findViewById(R.id.sunday) };
        m_title = findViewById(R.id.title);
        m_thumbnail = findViewById(R.id.thumbnail);
        findViewById(R.id.bChooseVideo).setOnClickListener(onChooseVideo);
        findViewById(R.id.bSave).setOnClickListener(onSave);

        m_DBAlarmAssistant = new DBAlarmAssistant(getApplicationContext());
        Intent intent = getIntent();
        // When more than one of these extras is present, the later key in this array wins, because
        // each match overwrites m_alarm.
        for (String key : new String[] { EXTRA_NEW_ALARM, EXTRA_ALARMLIST, EXTRA_F_NEW_ALARM_FROM_SHARING }) {
            if (intent.hasExtra(key)) m_alarm = intent.getParcelableExtra(key);
        }
        if (intent.hasExtra(EXTRA_NOTIF_ALARM)) {
            // The notification carries the alarm marshalled when it was posted: its id finds the
            // stored row.
            byte[] bytes = intent.getByteArrayExtra(EXTRA_NOTIF_ALARM);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position after the data, so without this reset
            // createFromParcel would start reading past it.
            parcel.setDataPosition(0);
            // The stored row replaces the decoded copy, so changes saved after the notification
            // was posted, such as a new title, are shown.
            m_alarm = m_DBAlarmAssistant.getAlarm(Alarm.CREATOR.createFromParcel(parcel)._id);
            parcel.recycle();
        }
        showAlarm();
    }

    private void showAlarm() {
        m_time.setCurrentHour(m_alarm.getHour());
        m_time.setCurrentMinute(m_alarm.getMinute());
        boolean[] days = { m_alarm.is_monday, m_alarm.is_tuesday, m_alarm.is_wednesday, m_alarm.is_thursday,
                m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday };
        for (int i = 0; i < 7; i++) m_days[i].setChecked(days[i]);
        m_title.setText(m_alarm.getTitle());
        byte[] thumb = m_alarm.getThumbnail();
        m_thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
    }

    /**
     * Takes the time and the weekdays shown into m_alarm.
     */
    private void readAlarm() {
        // Alarm has no setters for hour and minute, so a new Alarm is built. Its id, title, video,
        // thumbnail, enable and repeat flags come from the old m_alarm. The PendingIntent is not
        // carried over.
        m_alarm = new Alarm((int) m_alarm._id, m_alarm.getTitle(), m_alarm.getvideoURL(), m_alarm.getThumbURL(),
                m_alarm.getThumbnail(), null, m_time.getCurrentHour(), m_time.getCurrentMinute(),
                m_days[0].isChecked(), m_days[1].isChecked(), m_days[2].isChecked(), m_days[3].isChecked(),
                m_days[4].isChecked(), m_days[5].isChecked(), m_days[6].isChecked(), m_alarm.is_enable, m_alarm.is_repeat);
    }

    private View.OnClickListener onChooseVideo = new View.OnClickListener() {
        public void onClick(View v) {
            // The widgets are read first, so the time and days picked so far travel to the search
            // screen and come back with the chosen video.
            readAlarm();
            Intent intent = new Intent(EditAlarmActivity.this, searchactivity.class);
            intent.putExtra(EXTRA_ALARM, m_alarm);
            startActivityForResult(intent, K_RETID_VIDEO);
        }
    };

    private View.OnClickListener onSave = new View.OnClickListener() {
        public void onClick(View v) {
            readAlarm();
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_F_NEW_ALARM_FROM_SHARING)) {
                // An alarm from sharing has no row yet, so it is inserted and takes the new row
                // id. Every other alarm already has a row and is updated by its id.
                m_alarm._id = m_DBAlarmAssistant.insertAlarm(m_alarm.getTitle(), m_alarm.getvideoURL(), m_alarm.getThumbURL(),
                        m_alarm.getThumbnail(), m_alarm.getHour(), m_alarm.getMinute(), m_alarm.is_monday, m_alarm.is_tuesday,
                        m_alarm.is_wednesday, m_alarm.is_thursday, m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday,
                        m_alarm.is_enable, m_alarm.is_repeat);
            } else {
                m_DBAlarmAssistant.updateAlarm(m_alarm._id, m_alarm.getTitle(), m_alarm.getvideoURL(), m_alarm.getThumbURL(),
                        m_alarm.getThumbnail(), m_alarm.getHour(), m_alarm.getMinute(), m_alarm.is_monday, m_alarm.is_tuesday,
                        m_alarm.is_wednesday, m_alarm.is_thursday, m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday,
                        m_alarm.is_enable, m_alarm.is_repeat);
            }
            setResult(RESULT_OK);
            // The list re-arms the stored alarms when it is created or when this screen returns
            // to it.
            if (!intent.hasExtra(EXTRA_NEW_ALARM) && !intent.hasExtra(EXTRA_ALARMLIST)) {
                // A new list is started only when neither list extra is present, which is the case
                // when the screen was opened from the notification or from sharing.
                startActivity(new Intent(EditAlarmActivity.this, listAlarms.class));
            }
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves m_alarm and the shown values as they were, because data is
        // read only on RESULT_OK.
        if (requestCode == K_RETID_VIDEO && resultCode == RESULT_OK) {
            m_alarm = data.getParcelableExtra(EXTRA_ALARM);
            showAlarm();
        }
    }
}
