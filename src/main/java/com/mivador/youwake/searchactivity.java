/*
 * Lets the user search YouTube and pick a video for an alarm, either from typed keywords or from a
 * video ID cut out of shared text. launchSearch checks the network, then searches through an
 * existing youtubeConnector or sets one up. With account access it first checks Play services and
 * the GET_ACCOUNTS permission; after access is refused it builds one with the API key instead.
 * newSearchupdateVideosFound and updateVideosFound fill m_YouitemsList, which YouItemsAdapter
 * shows, and scrolling to the end asks for more. Tapping a result copies its title, URLs and JPEG
 * thumbnail into m_alarm, then either returns it to the caller or opens EditAlarmActivity.
 */
package com.mivador.youwake;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class searchactivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Read-only YouTube scope requested for the account credential built in onCreate.
     */
    private static final String [] SCOPES = {"https://www.googleapis.com/auth/youtube.readonly"};
    /**
     * Key handed to the connector built without an account, in onPermissionsDenied and
     * launchSearch.
     */
    private static final String app_key = "YOUR_YOUTUBE_API_KEY";
    /**
     * Key under which the picked account name is kept in this activity's private preferences, so
     * chooseAccount can skip the account picker next time.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * EditAlarmActivity reads the alarm under this key or under EXTRA_F_NEW_ALARM_FROM_SHARING,
     * chosen in fire_item by f_from_sharing.
     */
    private static final String EXTRA_F_NEW_ALARM = "F_NEW_ALARM";
    /**
     * The same key reads the alarm from the launching intent and returns the chosen alarm in the
     * result intent.
     */
    final String EXTRA_ALARM ="Alarm";
    private static final String EXTRA_F_NEW_ALARM_FROM_SHARING="EXTRA_F_NEW_ALARM_FROM_SHARING";
    /**
     * Set when the activity starts with shared text; it switches every search to
     * searchFromVideoID.
     */
    private boolean f_from_sharing=false;

    private EditText m_search;
    private ListView m_youItemsFound;
    public ArrayList<youitem> m_YouitemsList;
    public YouItemsAdapter m_YouitemsAdapter;
    private Button m_startSearch;
    /**
     * Starts true; cleared when GET_ACCOUNTS is denied or the Play services error dialog is shown,
     * after which launchSearch uses the key-based connector.
     */
    private boolean m_AccessGranted = true;
    private Alarm m_alarm;
    /**
     * Null until a connector is built; every search path checks it before use.
     */
    private youtubeConnector m_youtubeConnector=null;
    private SwipeRefreshLayout m_SwipeRefresh;
    private Handler m_handler;
    private GoogleAccountCredential m_credential;

    static final String EXTRA_RESTORE_STATE = "RESTORE_VIDEOS_LIST";
    /**
     * Cap for loading more on scroll; only the size before a request is checked, so a batch can
     * take the list past it.
     */
    static final int INTERN_MAX_ITEMS = 50;
    /**
     * True while a scroll-triggered search is pending; updateVideosFound clears it, so only one
     * extra batch is requested at a time.
     */
    private boolean lock_updating = false;

    /**
     * Set only when launched by sharing; fire_item uses its null-ness to choose between returning
     * a result and opening EditAlarmActivity.
     */
    private String m_youtubeUrl =null;
    /**
     * Starts empty because onCreate appends the ID to it character by character.
     */
    private String m_videoID ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);

        m_search = findViewById(R.id.editText_search);
        m_startSearch = findViewById(R.id.bSearch);
        m_youItemsFound = findViewById(R.id.list_result);
        m_SwipeRefresh = findViewById(R.id.swiperefresh);

        // The adapter wraps this same list object, so changes to m_YouitemsList show once
        // notifyDataSetChanged runs.
        m_YouitemsList = new ArrayList<youitem>();
        m_YouitemsAdapter = new YouItemsAdapter(this, m_YouitemsList);
        m_youItemsFound.setAdapter(m_YouitemsAdapter);

        // Credential used to access the Youtube API with a Google account
        m_credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread; it is passed to each connector.
        m_handler = new Handler();
        // Button to launch search
        m_startSearch.setOnClickListener(onSearch);
        // Button to refresh
        m_SwipeRefresh.setOnRefreshListener(onRefresh);
        // Scroller
        m_youItemsFound.setOnScrollListener(onScroll);
        // click on item found
        m_youItemsFound.setOnItemClickListener(fire_item);

        // launch activity from Alarm
        Intent intent = getIntent();
        // An alarm extra takes precedence over shared text; with neither, m_alarm stays null and
        // tapping a result does nothing.
        if (intent.hasExtra(EXTRA_ALARM)){
            m_alarm= (Alarm)getIntent().getExtras().get(EXTRA_ALARM);
        }
        else if(intent.hasExtra(Intent.EXTRA_TEXT)){
            // launched from a shared URL: the video ID is the part after the last '/'
            f_from_sharing=true;
            m_youtubeUrl = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
            // A shared video gets a new alarm at listAlarms' default hour and minute.
            m_alarm=new Alarm(listAlarms.defaultHour, listAlarms.defaultMinute);
            int length=m_youtubeUrl.length();
            // Walks back from the end to the last '/', collecting characters in reverse; setting
            // length to -1 ends the loop. For "x/abc" it collects c, b, a, meets '/', and the
            // reverse below gives "abc".
            while (--length>0){
                if (m_youtubeUrl.charAt(length) == '/') length = -1;
                else {

                   m_videoID = m_videoID + m_youtubeUrl.charAt(length);
                }
            }
            m_videoID = new StringBuffer(m_videoID).reverse().toString();
        }
    }

    private View.OnClickListener onSearch= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchSearch();
        }
    };
    private SwipeRefreshLayout.OnRefreshListener onRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // launch search
            NetworkInfo networkinfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean isonline = ((networkinfo != null)&&( networkinfo.isConnectedOrConnecting())) ;
            // Nothing is searched offline or without a connector, so no result turns the spinner off.
            if (!isonline || m_youtubeConnector == null) Refreshdone();

            if (!isonline) Toast.makeText(searchactivity.this, getString(R.string.offline),Toast.LENGTH_LONG).show();
            else {
                if (m_youtubeConnector != null) {
                    // A real search leaves the spinner running until something calls Refreshdone.
                    m_youtubeConnector.search(m_search.getText().toString());
                }
            }
        }
    };
    private AbsListView.OnScrollListener onScroll= new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        // scroller for on the fly search.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
            // Holds when the last row is visible; with an empty list 0 + 0 equals 0, so it holds
            // then too, once a connector exists.
            if  (((firstVisibleItem + visibleItemCount) == totalItemCount) && (m_youtubeConnector != null) && (!lock_updating)) {
                if (m_YouitemsList.size() < INTERN_MAX_ITEMS) {
                    // Set before the request so further scroll events are ignored until
                    // updateVideosFound clears the lock.
                    lock_updating = true;
                    m_youtubeConnector.search(m_search.getText().toString(), true);
                }
            }
        }

    };
    private AdapterView.OnItemClickListener fire_item = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // m_alarm is null when the activity was started with neither an alarm nor shared text,
            // so a tap does nothing.
            if (m_alarm!=null) {
                m_alarm.setTitle(m_YouitemsList.get(position).getTitle());
                m_alarm.setThumbURL(m_YouitemsList.get(position).getURLthumb());
                m_alarm.setvideoURL(m_YouitemsList.get(position).getvideoURL());
                try {
                    // Reads the bitmap Picasso put in the row's ImageView; a null ImageView or
                    // drawable, or a drawable that is not a BitmapDrawable, throws, and the catch
                    // shows ImageNotLoaded with nothing returned or opened.
                    Bitmap btmp = ((BitmapDrawable) m_YouitemsList.get(position).getThumbnail().getDrawable()).getBitmap();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG at quality 100; these bytes are the thumbnail the alarm keeps.
                    btmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] blob = bos.toByteArray();
                    m_alarm.setThumbnail(blob);
                    // Started from an alarm: return the updated alarm as RESULT_OK and close.
                    // Started by sharing: open EditAlarmActivity and keep this activity.
                    if(m_youtubeUrl==null) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_ALARM, m_alarm);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else{
                        Parcel p = Parcel.obtain();
                        m_alarm.writeToParcel(p, 0);

                        p.marshall();

                        p.recycle();
                        Intent intent = new Intent(searchactivity.this, EditAlarmActivity.class );
                        if (f_from_sharing) intent.putExtra(EXTRA_F_NEW_ALARM_FROM_SHARING, m_alarm);
                        else intent.putExtra(EXTRA_F_NEW_ALARM, m_alarm);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(searchactivity.this,getString(R.string.ImageNotLoaded),Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and
        // rerun chooseAccount through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Refused account access switches to the key-based connector for this and later searches.
        m_AccessGranted = false;
        m_youtubeConnector = new youtubeConnector(app_key,m_handler,this);
    }

    // Checks that the device has Google Play services available.
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return (connectionStatusCode == ConnectionResult.SUCCESS);
    }
    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int connectionStatusCode = instance.isGooglePlayServicesAvailable(this);
        // Only user-resolvable errors get a dialog; otherwise m_AccessGranted stays true and the
        // next search runs the same check again.
        if (instance.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
        // Clearing access makes the next launchSearch build the key-based connector instead of
        // asking for an account.
        m_AccessGranted = false;
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.GET_ACCOUNTS)){
            // A saved name builds the connector at once; otherwise the picker's answer comes back
            // in onActivityResult as REQUEST_ACCOUNT_PICKER.
            String accountName=getPreferences(Context.MODE_PRIVATE).getString(PREF_ACCOUNT_NAME, null);
            if (accountName != null) {
                m_credential.setSelectedAccountName(accountName);
                m_youtubeConnector=new youtubeConnector(m_credential,m_handler,this);
            } else startActivityForResult(m_credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            } else EasyPermissions.requestPermissions(this,getString(R.string.RequestGetAccount),REQUEST_PERMISSION_GET_ACCOUNTS,Manifest.permission.GET_ACCOUNTS);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // The dialog's result is ignored; the next search repeats the Play services check.
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The name is saved and used only when the picker returns OK with a name; a cancel
                // leaves m_youtubeConnector as it was.
                if((resultCode==RESULT_OK) &&(data!=null)&&(data.getExtras()!=null)){
                    String accountName= data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName!=null){
                        SharedPreferences.Editor editor=getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putString(PREF_ACCOUNT_NAME,accountName);
                        editor.apply();
                        m_credential.setSelectedAccountName(accountName);
                        m_youtubeConnector=new youtubeConnector(m_credential,m_handler,this);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Once the user approves the authorization intent started in TryRecover, a new
                // connector is built with the same credential.
                if (resultCode==RESULT_OK){
                    m_youtubeConnector=new youtubeConnector(m_credential,m_handler,this);
                }
                break;
        }
    }

    // upDate the search result display
    public void newSearchupdateVideosFound(List<youitem> videos){
        // Clears first, so a new search replaces the list instead of appending to it.
        m_YouitemsList.clear();
        updateVideosFound(videos);
    }
    public void updateVideosFound(List<youitem> videos){
        // Items are added on the calling thread; only the adapter refresh and the unlock are
        // posted to the UI thread.
        ListIterator<youitem> iterator=videos.listIterator();

        while(iterator.hasNext()) {
            m_YouitemsList.add(iterator.next());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_YouitemsAdapter.notifyDataSetChanged();
                // Cleared after every batch, including first results and restored state, so
                // scrolling can request again.
                lock_updating = false;
            }
        });
    }

    // Launch a keyword search or a search by the video ID of a shared URL
    public void youtubeConnectorBuilt(){
        // Dereferences m_youtubeConnector, so a connector must already be set when this is called.
        if(f_from_sharing){
            m_youtubeConnector.searchFromVideoID(m_videoID);
        }
        else{
            m_youtubeConnector.search(m_search.getText().toString());
        }
    }

    protected void TryRecover(Exception error){
        // A null error means there is nothing to recover.
        if (error!=null){
            if (error instanceof GooglePlayServicesAvailabilityIOException){
                showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException)error).getConnectionStatusCode());
            } else if (error instanceof UserRecoverableAuthIOException){
                // The outcome returns to onActivityResult as REQUEST_AUTHORIZATION.
                startActivityForResult(((UserRecoverableAuthIOException)error).getIntent(),REQUEST_AUTHORIZATION);
            } else error.printStackTrace();
        }
    }
    // Managing orientation by storing and restore list of items found.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only title and URLs survive, per youitem.writeToParcel; thumbnail views are linked again
        // in getView.
        outState.putParcelableArrayList(EXTRA_RESTORE_STATE,new ArrayList<youitem>(this.m_YouitemsList));
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<youitem> items = savedInstanceState.getParcelableArrayList(EXTRA_RESTORE_STATE);
        // Uses the same clear-and-add path as a new search, which also refreshes the adapter and
        // clears lock_updating.
        newSearchupdateVideosFound(items);
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void Refreshdone(){
        // Stops the swipe spinner; onRefresh calls it when it makes no search.
        m_SwipeRefresh.setRefreshing(false);
    }
    private void launchSearch() {
        NetworkInfo networkinfo=((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isonline=((networkinfo != null)&&(networkinfo.isConnectedOrConnecting()));
        if (!isonline) Toast.makeText(this, getString(R.string.offline),Toast.LENGTH_LONG).show();
        else {
            // an on the fly search on the Youtube connection server; without account access the
            // branch below runs it instead
            if (m_youtubeConnector != null && m_AccessGranted){
                // A shared video is looked up by its ID; otherwise the text field is searched.
                if(f_from_sharing){
                    m_youtubeConnector.searchFromVideoID(m_videoID);
                }
                else{
                    m_youtubeConnector.search(m_search.getText().toString());
                }
            }

            // Without account access, the first call only builds the key-based connector and
            // searches nothing here; later calls search with it.
            if (!m_AccessGranted) {
                if (m_youtubeConnector == null) {
                    m_youtubeConnector = new youtubeConnector(app_key,m_handler , searchactivity.this);
                } else {
                    if (m_youtubeConnector != null) {
                        if(f_from_sharing){
                            m_youtubeConnector.searchFromVideoID(m_videoID);
                        }
                        else{
                            m_youtubeConnector.search(m_search.getText().toString());
                        }
                    }
                }
            } else {
                // With access granted, each search also rechecks Play services and then the
                // account, and chooseAccount replaces m_youtubeConnector whenever a name is saved.
                if (!isGooglePlayServicesAvailable()) acquireGooglePlayServices();
                else chooseAccount();
            }
        }
    }

    // Adapter to map the items found to the list view.
    public class YouItemsAdapter extends ArrayAdapter<youitem> {
        public YouItemsAdapter(Context context,List<youitem> youitems)
        {
            // Resource 0 because getView inflates R.layout.youitem itself.
            super(context,0,youitems);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates only otherwise.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.youitem, parent, false);
            ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
            TextView title =convertView.findViewById(R.id.title);
            youitem video = getItem(position);
            // Picasso loads the thumbnail URL into the row's ImageView without blocking getView.
            Picasso.with(getApplicationContext()).load(video.getURLthumb()).into(thumbnail);
            title.setText(video.getTitle());
            // Links the row's ImageView to the item so fire_item can read its bitmap.
            video.setThumbnail(thumbnail);
            return convertView;
            }
    }
}
