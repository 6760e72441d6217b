/*
 * Full-screen activity shown when an alarm goes off: it turns the screen on, gets past the lock
 * screen and rebuilds the Alarm from the marshalled bytes in its intent. It loads the settings to
 * set the volume. Without a network, or when the alarm has no video, it plays the default
 * ringtone. Otherwise it loads the video page in a WebView and injects script clicks once loads
 * finish. A handler chain then re-clicks the player while no music is active. Leaving by back or
 * destroy stops the sound and cancels pending checks or restores the keyguard, and onDestroy wakes
 * a thread waiting on global.g_sharedLock.
 */
package com.mivador.youwake;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class RingingActivity extends Activity {

    /**
     * Delay before the next playing check; checkisPlaying posts with the current value and then
     * adds 1000, so checks come 3000, 3000, 4000, 5000 ms apart for as long as no music plays.
     */
    private int checkifplayingaftermillis = 3000;
    
    /**
     * The alarm's video value is placed between this prefix and the autoplay postfix to form the
     * page address.
     */
    private final static String YoutubeURLPrefix = "https://www.youtube.com/watch?v=";
    private final static String YoutubeURLPostfix = "&autoplay=1";

    private TextView t_error;
    private Handler m_handler;
    /**
     * Set only when the device was locked at start, so onDestroy re-enables the keyguard only in
     * that case.
     */
    private KeyguardManager.KeyguardLock m_keyguardLock;
    /**
     * Set only by PlaySound and null on the video path, which is why each stop call checks it.
     */
    private Ringtone m_ringtone;
    private DBAlarmAssistant m_DBAlarmAssistant;

    private Alarm m_alarm;

    private persistData m_persist;

    private settings_values m_settings;

    private AudioManager m_audio;

    /**
     * DOM element ids that the injected click scripts look up.
     */
    private String div_player = "movie_player";
    private String dismissbutton = "dismiss-button";

    private WebView m_Webview                               = null;
    /**
     * Stream volume last computed by SetVolum.
     */
    private int volum                                       = 0;
    /**
     * With the dismiss flag, these let each injected click from onPageFinished run at most once
     * per activity.
     */
    private boolean f_clicked_on_player                     = false;
    private boolean f_clicked_on_dimiss                     = false;

    private CookieManager m_CookieManager;

    /**
     * Must match the key alarmReceiver uses for the marshalled alarm bytes.
     */
    public static final String EXTRA_BCALARM                = "ALARM_WAKE_UP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringing);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // Show the screen even if it's in standby
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // Dismiss the keyguard
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);  // Turn on the screen
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Show the screen in fullscreen mode
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen turned on
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON); // Allow to go to a locked-screen
        // On a locked device the keyguard is disabled for the life of the activity, under a lock
        // tagged with the class name.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            m_keyguardLock = keyguardManager.newKeyguardLock(this.getLocalClassName());
            m_keyguardLock.disableKeyguard();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the system is also asked to dismiss the keyguard; the null callback
            // means the outcome is not observed.
            keyguardManager.requestDismissKeyguard(this, null); // Ask the system to dismiss the keyguard
        }

        /* Retrieving values */
        Intent intent = this.getIntent();
        if (intent.hasExtra(EXTRA_BCALARM)) {
            byte[] bytes = intent.getByteArrayExtra(EXTRA_BCALARM);
            if (bytes != null) {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // The bytes hold an Alarm written with writeToParcel, and the position must go
                // back to 0 after unmarshall so createFromParcel reads from the start.
                parcel.setDataPosition(0);
                // Reconstruct object from parcel and asign to a new object
                m_alarm = Alarm.CREATOR.createFromParcel(parcel);
                // Returns the parcel to the pool once the Alarm is rebuilt.
                parcel.recycle();
            }
        }

        m_handler = new Handler();
        // Opened here and closed in onDestroy.
        m_DBAlarmAssistant = new DBAlarmAssistant(getApplicationContext());
        m_persist = new persistData(m_DBAlarmAssistant);
        // Must be read before SetVolum runs, since the volume is derived from its sound level.
        m_settings = m_DBAlarmAssistant.getSettings();

        // Without a connection the default ringtone plays, whatever video the alarm has.
        if (!isNetworkAvailable()) {
            this.PlaySound();
        }
        else
        {
            if (m_alarm != null) {
                // An alarm without a video falls back to the ringtone as well.
                if (m_alarm.getvideoURL() == null) {
                    this.PlaySound();
                }
                else {
                    m_Webview = findViewById(R.id.webview);
                    WebSettings settings = m_Webview.getSettings();
                    // JavaScript must be on for the injected click scripts, and the next line lets
                    // media start without a touch.
                    settings.setJavaScriptEnabled(true);
                    settings.setMediaPlaybackRequiresUserGesture(false);
                    Map<String,String> extraHeaders = new HashMap<String, String>();
                    // Extra headers passed to loadUrl go with that first page request.
                    extraHeaders.put("Referer", "http://www.appmaker.example");
                    // Set before loading so the video starts at the configured level.
                    this.SetVolum();
                    m_Webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Order matters here. On the first finished load, only the dismiss
                            // click runs, since f_clicked_on_dimiss is still false at this check.
                            // The player click waits for the next finished load, and each click is
                            // sent here at most once; the retry chain then clicks the player again
                            // while no music plays.
                            if (!f_clicked_on_player && f_clicked_on_dimiss) {
                                f_clicked_on_player = true;
                                clickonPlayer();
                                inSecondesCLick();
                            }
                            if (!f_clicked_on_dimiss) {
                                f_clicked_on_dimiss = true;
                                clickDismiss();
                            }
                        }
                    });
                    m_Webview.setFocusable(true);
                    // When this page finishes loading, the client above sends the dismiss and
                    // player clicks.
                    m_Webview.loadUrl(YoutubeURLPrefix + m_alarm.getvideoURL() + YoutubeURLPostfix, extraHeaders);
                }
            }
        }
    }

    private void SetVolum() {
        // Any failure, such as missing settings, is swallowed and the stream volumes stay as they
        // were.
        try {
            m_audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = m_audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // With a maximum of 15 and a sound level of 70, 15 * 0.70 = 10.5, truncated to 10; the
            // float cast keeps 70 / 100 from becoming 0.
            volum = (int)(maxVolume * ((float)m_settings.m_sound_level / 100));
            m_audio.setStreamVolume(AudioManager.STREAM_MUSIC, volum, 0);
            // Music and ring streams get the same level, covering both the video and the ringtone.
            m_audio.setStreamVolume(AudioManager.STREAM_RING, volum, 0);
        }
        catch (Exception e){}
    }

    @Override
    public void onStart() {
        super.onStart();
        if (m_Webview != null) {
            // Focus goes to the WebView each time the activity becomes visible.
            m_Webview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (m_ringtone != null) {
            m_ringtone.stop();
        }
        if (m_handler != null) {
            // Cancels the pending playing checks so the retry chain stops with the activity.
            m_handler.removeCallbacksAndMessages(null);
        }

        this.finish();
    }

    @Override
    public void onDestroy() {
        if (m_ringtone != null) {
            m_ringtone.stop();
        }
        if (m_keyguardLock != null) {
            // Restores the lock screen disabled in onCreate.
            m_keyguardLock.reenableKeyguard();
        }
        m_DBAlarmAssistant.close();
        // Wakes one thread waiting on the shared lock, after the database has been closed.
        synchronized (global.g_sharedLock) {
            global.g_sharedLock.notify();
        }
        super.onDestroy();
    }

    private void PlaySound() {
        this.SetVolum();
        // Uses the device's default ringtone.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        m_ringtone = RingtoneManager.getRingtone(this, notification);
        m_ringtone.play();
    }

    /**
     * Determine if we can access the network.
     * @return true if connected
     *         false if disconnected
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * Handler to click on play again if paused.
     * The delays are 3s, 4s, 5s, etc ... in seconds
     */
    private void inSecondesCLick() {
        // Each call schedules one check, and a failed check schedules the next, so the chain runs
        // until music is active or the handler's callbacks are removed.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkisPlaying();
            }
        }, checkifplayingaftermillis);
    }

    /**
     * To check if it plays.
     * If it isn't playing, click on the player and check again later.
     */
    private void checkisPlaying() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // isMusicActive reports any music playback on the device, so audio from elsewhere also
        // ends the chain.
        if (!manager.isMusicActive()) {
            this.clickonPlayer();
            this.inSecondesCLick();
            // Raised after posting, so the delay just posted still uses the old value.
            this.checkifplayingaftermillis += 1000;
        }
    }

    /**
     *  Dispatches a click on the player element
     */
    private void clickonPlayer() {
        // Runs inside the loaded page: finds the player element and dispatches a bubbling,
        // cancelable click on it.
        this.m_Webview.loadUrl("javascript:(function(){"+
                "l=document.getElementById('" + div_player + "');"+
                "e=document.createEvent('HTMLEvents');"+
                "e.initEvent('click',true,true);"+
                "l.dispatchEvent(e);"+
                "})()");
    }

    private void clickDismiss() {
        // Same script as clickonPlayer, aimed at the dismiss-button element.
        this.m_Webview.loadUrl("javascript:(function(){"+
                "l=document.getElementById('" + dismissbutton + "');"+
                "e=document.createEvent('HTMLEvents');"+
                "e.initEvent('click',true,true);"+
                "l.dispatchEvent(e);"+
                "})()");
    }
}
