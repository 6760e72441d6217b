/*
 * Robolectric tests follow an alarm from firing to ringing to closing. An Alarm stored through
 * TestSupport is marshalled into the "ALARM_WAKE_UP" byte extra and given to alarmReceiver,
 * RingingActivity or AlarmService. Results are read back from the shadow application's queues of
 * started activities and services, from the AlarmManager shadow and from the notifications. Video
 * cases drive the screen's WebViewClient by hand and move the main looper's clock to see the
 * player retries start and stop. The service case waits on the service's worker thread by its
 * state, closing each ringing screen only once that thread is waiting.
 */
package com.mivador.youwake;

import static com.mivador.youwake.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.legacy.content.WakefulBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    /**
     * Action of the ringing screen's intent; the manifest maps it to RingingActivity.
     */
    private static final String RING = "com.mivador.youwake.RING";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Taken once per test, so an alarm stored at this hour and minute is the one firing now.
     */
    private final Calendar now = Calendar.getInstance();

    /**
     * Calls the receiver directly on the test thread, with the alarm as marshalled bytes, not as a
     * Parcelable.
     */
    private void fire(Alarm alarm) {
        new alarmReceiver().onReceive(app, new Intent(app, alarmReceiver.class).putExtra("ALARM_WAKE_UP", marshall(alarm)));
    }

    /**
     * Both getNext calls take from the shadow's queues, so this checks the first activity and the
     * first service started since the queues were last read.
     */
    private void assertRingsAndWakes(Alarm alarm) {
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RING, ring.getAction());
        assertEquals(alarm._id, unmarshall(ring.getByteArrayExtra("ALARM_WAKE_UP"))._id);
        assertEquals(AlarmService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private RingingActivity ring(Alarm alarm) {
        return ringing(alarm).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can destroy the screen; setup()
     * runs create, start and resume.
     */
    private ActivityController<RingingActivity> ringing(Alarm alarm) {
        Intent intent = new Intent(RING).putExtra("ALARM_WAKE_UP", marshall(alarm));
        // resolveActivity returns null when nothing handles the action, so a missing manifest
        // entry fails here with a NullPointerException.
        assertEquals(RingingActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // A device has a default ringtone to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An alarm rings on a locked device (Robolectric's unlocked one refuses a null callback).
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        return Robolectric.buildActivity(RingingActivity.class, intent).setup();
    }

    /**
     * Reads the private field by name, so renaming it in RingingActivity breaks these tests.
     */
    private Ringtone ringtone(RingingActivity screen) {
        return ReflectionHelpers.getField(screen, "m_ringtone");
    }

    @Test
    public void weekdayAlarmFiringIsRescheduledToItsNextDayAndRings() {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so (d + 1) % 7 + 1 is two days on: Friday 6 gives 7 %
        // 7 + 1 = 1, Sunday; Saturday 7 gives 1 + 1 = 2, Monday.
        int inTwoDays = (now.get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
        // Firing uses today's occurrence, so the next one due is the other weekday, two days away
        // at the same time.
        Alarm alarm = store("vid", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true, now.get(Calendar.DAY_OF_WEEK), inTwoDays);
        fire(alarm);
        long armed = 0;
        // Finds this alarm's PendingIntent by its request code, which equals the alarm id; with
        // several matches the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == alarm._id) armed = a.getTriggerAtMs();
        }
        assertEquals(at(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 2), armed);
        // Throws if no notification is active; a repeating alarm that was rescheduled shows one,
        // with the alarm id as its id.
        assertEquals(alarm._id, notifications.getActiveNotifications()[0].getId());
        assertRingsAndWakes(alarm);
    }

    @Test
    public void oneShotAlarmFiringIsStoredDisabledWithoutNotification() throws Exception {
        Alarm alarm = store("vid", 7, 0, true);
        fire(alarm);
        assertRingsAndWakes(alarm);
        assertEquals(0, notifications.getActiveNotifications().length);
        // Polled rather than asserted at once, as the disabled state can be stored after fire
        // returns.
        waitFor(() -> !db().getAlarm(alarm._id).is_enable);
    }

    @Test
    public void weekdayAlarmThatCannotBeRescheduledIsStoredDisabledWithoutNotificationAndRings() throws Exception {
        Alarm alarm = store("vid", 7, 0, true, Calendar.MONDAY);
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.ALARM_SERVICE);
        fire(alarm);
        assertRingsAndWakes(alarm);
        assertEquals(0, notifications.getActiveNotifications().length);
        waitFor(() -> !db().getAlarm(alarm._id).is_enable);
    }

    @Test
    public void onlineVideoLoadsWithVolumeAndClicksThePlayerUntilMusicPlays() {
        RingingActivity screen = ring(store("abc", 7, 0, true));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        // The page opened carries the stored video id and asks for autoplay.
        assertEquals("https://www.youtube.com/watch?v=abc&autoplay=1", page.getLastLoadedUrl());
        assertEquals("http://www.appmaker.example", page.getLastAdditionalHttpHeaders().get("Referer"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 70% of the maximum, truncated; a maximum of 15 would give 10.5,
        // stored as 10.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        WebViewClient client = page.getWebViewClient();
        // Each finished page makes the screen load a script URL: the first names 'dismiss-button',
        // the second 'movie_player'.
        client.onPageFinished(web, page.getLastLoadedUrl());
        assertTrue(page.getLastLoadedUrl().contains("'dismiss-button'"));
        client.onPageFinished(web, page.getLastLoadedUrl());
        assertTrue(page.getLastLoadedUrl().contains("'movie_player'"));
        // Marks the last loaded URL, so a later retry shows up by replacing it.
        web.loadUrl("about:blank");
        // With no music active after 3 s, the player is clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(page.getLastLoadedUrl().contains("'movie_player'"));
        // Once music plays the retries stop, so after a further 60 s the marker is still the last
        // URL.
        shadowOf(audio).setIsMusicActive(true);
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("about:blank", page.getLastLoadedUrl());
    }

    @Test
    public void backStopsThePlayerRetries() {
        RingingActivity screen = ring(store("abc", 7, 0, true));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        // Closing the screen must cancel the pending retries as well as finish it.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutVideoOrOfflineTheRingtonePlaysUntilBack() {
        // An alarm without a video falls back to the ringtone.
        RingingActivity screen = ring(store(null, 7, 0, true));
        Ringtone ringtone = ringtone(screen);
        assertTrue(ringtone.isPlaying());
        screen.onBackPressed();
        assertFalse(ringtone.isPlaying());

        // A null active network means offline: even with a video the ringtone plays and the
        // WebView never loads anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = ring(store("abc", 7, 0, true));
        assertTrue(ringtone(screen).isPlaying());
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void serviceKeepsTheDeviceAwakeUntilRingingClosesAndRingsOnceMoreWithRepeat() throws Exception {
        db().updateSettings(70, true, 5);
        Alarm alarm = store(null, 7, 0, true);
        // startWakefulService acquires a wake lock and records the start; Robolectric does not run
        // the service, so it is built from the recorded intent and started by hand.
        WakefulBroadcastReceiver.startWakefulService(app, new Intent(app, AlarmService.class).putExtra("ALARM_WAKE_UP", marshall(alarm)));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        Robolectric.buildService(AlarmService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The service's thread waits while a screen rings; destroying the screen is what lets it
        // go on.
        waitUntilServiceWaits();
        ringing(alarm).destroy();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RING, again.getAction());
        // The repeat rings with the very same marshalled alarm, byte for byte.
        assertTrue(Arrays.equals(marshall(alarm), again.getByteArrayExtra("ALARM_WAKE_UP")));
        // The device stays awake between the two rings.
        assertTrue(lock.isHeld());

        waitUntilServiceWaits();
        Robolectric.buildActivity(RingingActivity.class, again).setup().destroy();
        // After the second close the service ends its wakeful work and the lock is released.
        waitFor(() -> !lock.isHeld());
    }

    /**
     * Matches any live thread whose name contains "AlarmService" and that is in WAITING state, so
     * it depends on the service naming its thread that way.
     */
    private static void waitUntilServiceWaits() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().contains("AlarmService") && t.getState() == Thread.State.WAITING));
    }
}
