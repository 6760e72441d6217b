/*
 * Main screen that lists the stored alarms and lets the user add, edit, toggle and delete them. It
 * keeps each alarm's system schedule and ongoing notification in line with its enabled flag.
 * Alarms are read from DBAlarmAssistant and shown in reverse through AlarmsAdapter. Each row view
 * is mapped to its Alarm in m_alarm_by_row, so the shared click listeners can find the alarm
 * behind a clicked control. enableAlarm and disableAlarm flatten the alarm into Parcel bytes for
 * the broadcast and notification intents, and hand it to persistData for an asynchronous database
 * write.
 */
package com.mivador.youwake;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class listAlarms extends AppCompatActivity {
    private NotificationManager m_notificationManager;
    private static final String CHANNEL_ID = "com.mivador.youwake.notification";
    /**
     * This offset is added to the alarm id to form the notification PendingIntent's request code.
     * For example, alarm 5 uses 100005 for the notification and 5 for the broadcast.
     */
    private static final int K_NOTIF_REQUEST_CODE_START=100000;
    private InterstitialAd m_InterstitialAd;
    final String EXTRA_ALARMLIST ="Alarms_List";
    final String EXTRA_ALARMID ="Alarms_id";
    final String EXTRA_NOTIF_ALARM ="EDIT_FROM_NOTIF";
    final String EXTRA_NEW_ALARM="NEW_ALARM";
    public static final String EXTRA_BCALARM="ALARM_WAKE_UP";
    /**
     * Request code for the editor. onActivityResult reloads the list only for this code.
     */
    private static final int K_RETID_ALARM=8;
    static final int defaultHour = 10;
    static final int defaultMinute = 10;
    Button b_new_alarm;
    ListView m_alarmsList;
    /**
     * Holds the alarm last created or clicked. Each click listener overwrites it before use.
     */
    private Alarm m_alarm = null;
    private DBAlarmAssistant m_DBAlarmAssistant;
    ArrayList<Alarm> m_alarms_list;
    /**
     * Maps each inflated row view to the Alarm last bound to it. A recycled view's entry is
     * overwritten on rebind, so there is one entry per row view.
     */
    private HashMap<View,Alarm> m_alarm_by_row;
    AlarmsAdapter m_alarmsAdapter;
    private persistData m_persist;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_alarms);
        m_alarmsList = findViewById(R.id.list_alarms);
        b_new_alarm = findViewById(R.id.add);
        b_new_alarm.setOnClickListener(onAddAlarm);


        m_alarm_by_row = new HashMap<View,Alarm>();
        m_alarms_list = new ArrayList<Alarm>();

        m_DBAlarmAssistant = new DBAlarmAssistant(getApplicationContext());
        m_persist = new persistData(m_DBAlarmAssistant);
        // The list is reversed, so rows appear in the opposite order to the one getListAlarms
        // returns.
        m_alarms_list =m_DBAlarmAssistant.getListAlarms();
        Collections.reverse(m_alarms_list);
        m_alarmsAdapter = new AlarmsAdapter(this, m_alarms_list);
        // From API 26 on, the channel must exist before notifications can be posted to CHANNEL_ID.
        // Below API 21, m_notificationManager stays null, and addNotificationAlarm and
        // disableAlarm then skip all notification work.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            m_notificationManager = getSystemService(NotificationManager.class);
            m_notificationManager.createNotificationChannel(channel);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        // This loop runs after the adapter and m_persist exist, because enableAlarm and
        // disableAlarm use both. Every enabled alarm is rescheduled and shows its toast on each
        // create. The second test is not an else: it reads is_enable again after enableAlarm has
        // run.
        ListIterator<Alarm> li = m_alarms_list.listIterator();
        while (li.hasNext()) {
            Alarm al = li.next();
            if (al.is_enable) enableAlarm(al);
            if (!al.is_enable) disableAlarm(al);
        }
        m_alarmsList.setAdapter(m_alarmsAdapter);

        InitAd();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    //Menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Opening settings returns false after starting that screen; any other item returns true.
        switch (item.getItemId())
        {
            case R.id.action_settings:
                Intent intent = new Intent(this, settings.class);
                startActivity(intent);
                return false;
            default:
                return true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit screen writes to the database itself, so the list is re-read, a fresh adapter
        // replaces the old one and the alarms are re-armed at their stored times.
        if (requestCode == K_RETID_ALARM) {
            m_alarms_list =m_DBAlarmAssistant.getListAlarms();
            Collections.reverse(m_alarms_list);
            m_alarmsAdapter = new AlarmsAdapter(this, m_alarms_list);
            m_alarmsList.setAdapter(m_alarmsAdapter);
            for (Alarm al : m_alarms_list) {
                if (al.is_enable) enableAlarm(al);
                else disableAlarm(al);
            }
        }

        // This runs for every request and result code, once the current interstitial has finished
        // loading.
        if (m_InterstitialAd.isLoaded() ) {
            m_InterstitialAd.show();
        }
    }

    //
    // Declare all onclick buttons behavior
    //
    private View.OnClickListener onAddAlarm = new View.OnClickListener() {
        public void onClick(View v) {
            // The default thumbnail is this drawable compressed to JPEG at quality 100. The cast
            // requires the resource to decode to a BitmapDrawable.
            Drawable myDrawable = getResources().getDrawable(R.drawable.youtubebutton);
            Bitmap myBitmap = ((BitmapDrawable) myDrawable).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] thumb = stream.toByteArray();
            m_alarm = new Alarm(defaultHour, defaultMinute);
            m_alarm.setThumbnail(thumb);
            // The row is inserted before the editor opens, and the returned id becomes _id. The
            // editor receives the alarm under EXTRA_NEW_ALARM rather than the edit key.
            m_alarm._id = m_DBAlarmAssistant.insertAlarm(m_alarm.getTitle(), null, null, m_alarm.getThumbnail(),
                    m_alarm.getHour(), m_alarm.getMinute(), m_alarm.is_monday, m_alarm.is_tuesday, m_alarm.is_wednesday,
                    m_alarm.is_thursday, m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday,m_alarm.is_enable,m_alarm.is_repeat);
            Intent intent = new Intent(listAlarms.this, EditAlarmActivity.class);
            intent.putExtra(EXTRA_NEW_ALARM, m_alarm);
            startActivityForResult(intent, K_RETID_ALARM);
        }
    };

    private View.OnClickListener onEditAlarm = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked control's grandparent is the row root used as key in m_alarm_by_row. If
            // the nesting in alarmitem changes, the lookup returns null and the click does
            // nothing.
            m_alarm = m_alarm_by_row.get(v.getParent().getParent());
            if (m_alarm != null) {
                Intent intent = new Intent(listAlarms.this, EditAlarmActivity.class);
                intent.putExtra(EXTRA_ALARMLIST, m_alarm);
                startActivityForResult(intent, K_RETID_ALARM);
            }
        }
    };
    private View.OnClickListener onEnableAlarm = new View.OnClickListener() {
        public void onClick(View v) {
            m_alarm = m_alarm_by_row.get(v.getParent().getParent());
            if (m_alarm != null) {
                // The switch is wired with a click listener, so the toggle follows the stored
                // is_enable, not the switch's checked state.
                if (m_alarm.is_enable) disableAlarm(m_alarm);
                else enableAlarm(m_alarm);
            }
        }
    };
    private View.OnClickListener onDeleteAlarm = new View.OnClickListener() {
        public void onClick(View v) {
            m_alarm = m_alarm_by_row.get(v.getParent().getParent());
            if (m_alarm != null) {
                // disableAlarm runs first, so the notification with this id is cancelled and the
                // pending broadcast is replaced before the row is deleted. The alarm then leaves
                // the list and the adapter redraws. Its row view stays in m_alarm_by_row until
                // that view is rebound.
                if (m_alarm.is_enable) disableAlarm(m_alarm);
                m_DBAlarmAssistant.deleteAlarm(m_alarm._id);
                m_persist.updateAlarm(m_alarm);
                m_alarms_list.remove(m_alarm);
                m_alarmsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onStart(){
        super.onStart();
        // This check runs on every start, so the dialog keeps appearing until its flag is stored.
        checkAuthoBackground auto_back = new checkAuthoBackground(this);
        auto_back.checkProtectedApp();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume builds and loads a new interstitial, so the first launch loads twice
        // (onCreate also calls InitAd).
        InitAd();
    }


    private void enableAlarm(Alarm alarm) {
        alarm.enable();

        // The alarm is flattened into Parcel bytes, and the same bytes go into both the
        // notification intent and the broadcast intent.
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel,0);
        byte[] b_alarm = parcel.marshall();
        parcel.recycle();

        // The notification is posted before scheduling, so it exists even if scheduling throws. In
        // that case the catch path cancels it through disableAlarm.
        addNotificationAlarm(b_alarm,alarm,m_notificationManager);

        Intent myintent = new Intent(this, alarmReceiver.class);
        myintent.putExtra(EXTRA_BCALARM, b_alarm);
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the alarm id cast to int. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with that code, so each alarm keeps at most one live broadcast.
        alarm.setAlarm_intent(PendingIntent.getBroadcast(getApplicationContext(),(int)alarm._id,myintent,PendingIntent.FLAG_CANCEL_CURRENT));
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            int delayms = alarm.getNextInMillis();
            // This is an exact RTC wakeup that may also fire while the device is idle.
            // getNextInMillis runs before current_ms is read. The trigger time is current_ms plus
            // that delay; for example, a delay of 3,600,000 ms fires one hour after current_ms.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP,
                    alarm.current_ms + delayms,alarm.getAlarm_intent());

            Toast.makeText(this,getString(R.string.alarmSet)+" "+alarm.distance_day+" "+getString(R.string.sday)+" "+alarm.distance_hours+" "+
                    getString(R.string.shour)+" "+alarm.distance_minutes+" "+getString(R.string.sminute) ,Toast.LENGTH_LONG).show();

            // Posting again with the same id replaces the earlier notification.
            addNotificationAlarm(b_alarm,alarm,m_notificationManager);

            // The database write runs on a persistData thread, while the adapter refresh updates
            // the switch at once.
            m_persist.updateAlarm(alarm);
            m_alarmsAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            // Not scheduled: cancelled, stored and shown disabled.
            disableAlarm(alarm);
            m_alarmsAdapter.notifyDataSetChanged();
        }


    }

    private void disableAlarm(Alarm alarm) {
        alarm.disable();

        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel,0);
        byte[] b_alarm = parcel.marshall();
        parcel.recycle();

        Intent myintent = new Intent(this, alarmReceiver.class);
        myintent.putExtra(EXTRA_BCALARM, b_alarm);
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Re-creating the broadcast PendingIntent with the same request code and
        // FLAG_CANCEL_CURRENT cancels the one that enableAlarm scheduled, so that broadcast can no
        // longer be delivered. The new intent is stored on the alarm but not scheduled.
        alarm.setAlarm_intent(PendingIntent.getBroadcast(getApplicationContext(), (int)alarm._id, myintent, PendingIntent.FLAG_CANCEL_CURRENT));

        if (m_notificationManager != null) {
            // Notification ids are the alarm id, the same as in addNotificationAlarm.
            m_notificationManager.cancel((int) alarm._id);
        }
        m_persist.updateAlarm(alarm);
    }




    /**
     * Resource id 0 is passed because getView inflates alarmitem itself.
     */
    public class AlarmsAdapter extends ArrayAdapter<Alarm> {

        public AlarmsAdapter(Context context, List<Alarm> alarms) {
            super(context, 0, alarms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarmitem, parent, false);
            // The tag holds the child views already looked up, so findViewById runs only once per
            // inflated row.
            AlarmViewHolder viewHolder = (AlarmViewHolder) convertView.getTag();
            if (viewHolder == null) {
                // ViewHolder pattern
                viewHolder = new AlarmViewHolder();
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.time = convertView.findViewById(R.id.time);
                viewHolder.thumb = convertView.findViewById(R.id.thumbnail);
                viewHolder.t_days = convertView.findViewById(R.id.textdays);
                viewHolder.b_editAlarm = convertView.findViewById(R.id.bEditAlarm);
                viewHolder.s_enableAlarm = convertView.findViewById(R.id.switchEnable);
                viewHolder.b_deleteAlarm = convertView.findViewById(R.id.bDeleteAlarm);
                convertView.setTag(viewHolder);
            }

            Alarm item = getItem(position);

            viewHolder.time.setText(item.getHeureMinute());
            viewHolder.title.setText(item.getTitle());

            viewHolder.t_days.setText(getStringNextDays(item));

            // Binding the video alarms to the listener
            viewHolder.b_editAlarm.setOnClickListener(onEditAlarm);
            viewHolder.s_enableAlarm.setOnClickListener(onEnableAlarm);
            viewHolder.b_deleteAlarm.setOnClickListener(onDeleteAlarm);
            // The mapping is recorded on every bind, so a recycled row maps to the alarm it now
            // shows.
            m_alarm_by_row.put(convertView, item);
            // setChecked fires no click, so restoring the switch state here does not toggle the
            // alarm.
            if (item.isEnable()) {
                viewHolder.s_enableAlarm.setChecked(true);
            } else {
                viewHolder.s_enableAlarm.setChecked(false);
            }


            // decodeStream returns null when the bytes are not a decodable image, and the default
            // drawable is shown instead.
            ByteArrayInputStream imageStream = new ByteArrayInputStream(item.getThumbnail());
            Bitmap bMap = BitmapFactory.decodeStream(imageStream);
            if (bMap != null)
                viewHolder.thumb.setImageBitmap(Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), false));
            else
                viewHolder.thumb.setImageResource(R.drawable.youtubebutton);

            return convertView;
        }
    }


    private void addNotificationAlarm(byte [] barray, Alarm item, NotificationManager notificationManager) {
        if (notificationManager!=null) {
            Intent intent = new Intent(this, EditAlarmActivity.class);
            intent.putExtra(EXTRA_NOTIF_ALARM, barray);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Offsetting the activity request code by K_NOTIF_REQUEST_CODE_START keeps it apart
            // from the broadcast's code while ids stay below 100000.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), ((int)item._id)+ K_NOTIF_REQUEST_CODE_START, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String text = getString(R.string.notification_content);
            // The next-day phrase is added only when at least one weekday is set. The hour, a
            // colon and the minute follow in every case.
            if ((item.is_monday)||(item.is_tuesday)|| (item.is_wednesday)|| (item.is_thursday)||(item.is_friday) ||
                    (item.is_saturday)|| (item.is_sunday))
            {
                text+= " "+getString(R.string.theday);
                text+= " "+item.getNextDay(this);
            }
            text+= " "+item.getHour();
            text+=":"+item.getMinute();

            // The notification is ongoing and not auto-cancelled, so it stays until disableAlarm
            // cancels it by id. The system uses CHANNEL_ID only from API 26 on.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notif)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

            // the alarm id is used as the notification id
            notificationManagerCompat.notify((int)item._id, builder.build());
        }
    }




    private String getStringNextDays(Alarm item) {
        ArrayList<String> days = item.getLisNextdays(this);
        // Each day is prefixed with one space, so Mon and Tue give " Mon Tue". An empty list gives
        // an empty string.
        String sdays = new String();
        if (days.isEmpty())
            sdays="";
        else {
            ListIterator<String> li = days.listIterator();
            while (li.hasNext()) {
                String s = li.next();
                sdays += " " + s;
            }
        }
        return sdays;
    }

    //
    // Interstitial ad, shown when coming back from an edited alarm
    //
    private  void InitAd(){
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Each call replaces the ad object, so onActivityResult only sees the latest one. The
        // listener callbacks below do nothing.
        m_InterstitialAd = new InterstitialAd(this);
        m_InterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();

        m_InterstitialAd.loadAd(adRequest);

        m_InterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

}
