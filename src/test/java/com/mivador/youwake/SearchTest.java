/*
 * Robolectric tests search videos for an alarm through searchactivity against a local
 * YouTubeReplacement server, started once for the class and reached through the
 * youtubeConnector.ROOT_URL_SETTING system property. Every search goes through search(), which
 * clicks twice: first to dismiss into the Play services dialog, then to run the API-key search.
 * Results arrive on worker threads and are awaited with waitFor while the main looper runs. A
 * picked video either returns to EditAlarmActivity as a result or, for a shared link, opens a new
 * EditAlarmActivity, and saving is checked in the database. One test points the property at a slow
 * server of its own and restores it afterwards, as the property is shared by every test in the
 * JVM.
 */
package com.mivador.youwake;

import static com.mivador.youwake.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import youtubereplacement.YouTubeReplacement;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Shared by all tests of the class; its catalogue and thumbnail are loaded once.
     */
    private static YouTubeReplacement replacement;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startReplacement() throws Exception {
        // Port 0 lets the system pick a free port, read back by rootUrl().
        replacement = new YouTubeReplacement(0);
        System.setProperty(youtubeConnector.ROOT_URL_SETTING, replacement.rootUrl());
    }

    @AfterClass
    public static void stopReplacement() {
        // Stops the server without waiting for exchanges in progress.
        replacement.stop();
    }

    @Before
    public void signTheApp() {
        // A device signs every app; the API-key searches hash that certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0123456789abcdef") };
    }

    /** Searches as a user does here: the first search shows the Play services dialog, the next takes the API-key path. */
    private searchactivity search(Intent intent, String keywords) {
        searchactivity screen = start(searchactivity.class, intent);
        ((EditText) screen.findViewById(R.id.editText_search)).setText(keywords);
        screen.findViewById(R.id.bSearch).performClick();
        // The first click must only show the dialog; the second runs the search.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.bSearch).performClick();
        return screen;
    }

    /** Clicks the first row shown once Picasso has loaded its thumbnail from the replacement. */
    private void pickFirstShown(searchactivity screen) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.list_result);
        // Waiting for a BitmapDrawable means the thumbnail was fetched and decoded, not still a
        // placeholder.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
    }

    @Test
    public void keywordsFindVideosPagedToFiftyAndThePickedOneIsStoredWithTheAlarm() throws Exception {
        Alarm alarm = store(null, 7, 0, false);
        EditAlarmActivity edit = start(EditAlarmActivity.class, new Intent(app, EditAlarmActivity.class).putExtra("Alarms_List", alarm));
        edit.findViewById(R.id.bChooseVideo).performClick();
        // The same request intent opens the search screen and later carries the result back.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        searchactivity screen = search(request.intent, "morning");
        ListView list = (ListView) screen.findViewById(R.id.list_result);
        // A page holds 20 results, so the first page alone shows 20 rows.
        waitFor(() -> list.getCount() == 20);
        assertEquals("Morning birds 1", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Two quick asks for the next page fetch it once.
        youtubeConnector connector = ReflectionHelpers.getField(screen, "m_youtubeConnector");
        connector.search("morning", true);
        connector.search("morning", true);
        // 40 rather than 60: the second ask was dropped while the first was under way.
        waitFor(() -> list.getCount() == 40);
        // The last page holds 15 of the 55 matches, and paging stops past 50.
        for (int count : new int[] { 55, 55 }) {
            list.setSelection(list.getCount() - 1);
            waitFor(() -> list.getCount() == count);
        }
        // Gives a stray page time to arrive before checking that the count stayed 55.
        Thread.sleep(500);
        idle();
        assertEquals(55, list.getCount());
        // Position 54 is the last of the 55 matches.
        assertEquals("Morning sunshine 5", ((youitem) list.getItemAtPosition(54)).getTitle());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The search runs again from its first page (and pages on, its last row being in view).
        waitFor(() -> list.getCount() < 55 && !swipe.isRefreshing());
        assertEquals("Morning birds 1", ((youitem) list.getItemAtPosition(0)).getTitle());

        pickFirstShown(screen);
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The picked video comes back as an Alarm under the "Alarm" extra.
        Alarm picked = result.getParcelableExtra("Alarm");
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(picked.getTitle(), ((TextView) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.bSave).performClick();
        Alarm stored = db().getAlarm(alarm._id);
        // Video ids and titles come from the replacement's catalogue, whose "morning" matches
        // start this way.
        assertTrue(stored.getvideoURL().startsWith("morning"));
        assertTrue(stored.getTitle().startsWith("Morning"));
        // The stored thumbnail URL keeps the replacement's pattern: root URL, "thumbnail/", video
        // id, ".png".
        assertEquals(replacement.rootUrl() + "thumbnail/" + stored.getvideoURL() + ".png", stored.getThumbURL());
        assertTrue(stored.getThumbnail().length > 0);
    }

    @Test
    public void sharedLinkFindsItsVideoAndSavingStoresANewAlarm() throws Exception {
        // The field stays empty, so finding this video shows the search uses the shared link.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/forest00001");
        // The manifest must route plain-text shares to the search screen.
        assertEquals(searchactivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        searchactivity screen = search(share, "");
        ListView list = (ListView) screen.findViewById(R.id.list_result);
        waitFor(() -> list.getCount() > 0);
        assertEquals("Forest stream", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // A pull to refresh searches the (empty) field; the search button finds the shared video again.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // An empty q splits into one empty word, which every title contains, so all videos match
        // and the catalogue's first comes first.
        waitFor(() -> ((youitem) list.getItemAtPosition(0)).getTitle().equals("Morning birds 1"));
        Thread.sleep(500);
        idle();
        // The button searches the shared video again rather than the empty field.
        screen.findViewById(R.id.bSearch).performClick();
        waitFor(() -> ((youitem) list.getItemAtPosition(0)).getTitle().equals("Forest stream"));
        pickFirstShown(screen);
        // Opened from a share, picking starts EditAlarmActivity instead of returning a result.
        Intent open = shadowOf(screen).getNextStartedActivity();
        EditAlarmActivity edit = start(EditAlarmActivity.class, open);
        edit.findViewById(R.id.bSave).performClick();
        Alarm stored = db().getListAlarms().get(0);
        assertEquals("forest00001", stored.getvideoURL());
        assertEquals("Forest stream", stored.getTitle());
        // Saving a new alarm goes on to the alarm list.
        assertEquals(listAlarms.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keywordsSearchedWhileTheLastSearchIsOnItsWayAreSearchedOnceAfterIt() throws Exception {
        // A slow network: each search waits until the test lets it go, and finds 20 videos titled q.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Holds every answer until the test counts down, so the first search stays on its way.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/youtube/v3/search", exchange -> {
            // Takes the raw q value out of the query string and decodes it.
            String q = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*(^|&)q=([^&]*).*", "$2"), "UTF-8");
            asked.add(q);
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                // Each item's id is q followed by its index, and its title is q, so the list shows
                // which search answered.
                items.append(i > 0 ? "," : "").append("{\"id\":{\"videoId\":\"").append(q).append(i).append("\"},\"snippet\":{\"title\":\"")
                        .append(q).append("\",\"thumbnails\":{\"default\":{\"url\":\"").append(replacement.rootUrl()).append("none.png\"}}}}");
            }
            byte[] body = ("{\"items\":[" + items + "]}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        System.setProperty(youtubeConnector.ROOT_URL_SETTING, "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        try {
            searchactivity screen = search(new Intent(), "first");
            ListView list = (ListView) screen.findViewById(R.id.list_result);
            // The first search has reached the server and is blocked there.
            waitFor(() -> asked.size() == 1);
            ((EditText) screen.findViewById(R.id.editText_search)).setText("second");
            // Searched while the first is unanswered; it must not be sent yet.
            screen.findViewById(R.id.bSearch).performClick();
            // Answering the first lets the queued second search go out.
            answer.countDown();
            waitFor(() -> list.getCount() == 20 && ((youitem) list.getItemAtPosition(0)).getTitle().equals("second"));
            // Leaves time for any extra request, so the list of asked queries is complete: each
            // searched once, in order.
            Thread.sleep(500);
            assertEquals(Arrays.asList("first", "second"), asked);
        } finally {
            // Restored even on failure so later tests reach the replacement again.
            System.setProperty(youtubeConnector.ROOT_URL_SETTING, replacement.rootUrl());
            slow.stop(0);
        }
    }

    @Test
    public void offlineSearchToastsOffline() {
        // No active network makes the search button toast the offline message instead of
        // searching.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(searchactivity.class, new Intent()).findViewById(R.id.bSearch).performClick();
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
    }
}
