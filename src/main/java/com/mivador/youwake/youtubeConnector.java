/*
 * Runs YouTube Data API video searches for a searchactivity on background threads and hands the
 * results back through a Handler. The constructor starts AsyncConnector, which builds the client
 * from either an account credential or an API key and then posts youtubeConnectorBuilt. Until that
 * client exists, every search call only stores its keyword. The search threads share m_keywords,
 * the two page tokens and the single m_listYouItems list. Each one posts the refreshed list and
 * then Refreshdone, or stores the failure in ioe and posts TryRecover.
 */
package com.mivador.youwake;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only one client, one result list and one pair of page tokens exist per instance, so every
 * search, paging and video-ID request reads and rewrites the same state.
 */
public class youtubeConnector {
    
    /**
     * Assigned on the connector thread; each public search method returns without starting
     * anything while it is still null.
     */
    private YouTube m_youtube = null;
    private GoogleAccountCredential m_credential;
    private AsyncConnector m_AsyncConnector ;
    private AsyncSearch m_AsyncSearch;
    private AsyncSearchFromID m_AsyncSearchFromID;
    /**
     * Kept so a new page request can be refused while the previous one is still alive.
     */
    private nextAsyncSearch m_nextAsyncSearch;
    private Handler m_handler;
    private searchactivity m_mainclass;
    /**
     * Both tokens are overwritten by every successful response of any search thread, so paging
     * always continues from the most recent result set.
     */
    private String m_prevPageToken = null;
    private String m_nextPageToken = null;
    
    /**
     * The same list instance is passed to the activity on every update, so the activity holds a
     * reference that later searches modify.
     */
    private ArrayList<youitem> m_listYouItems ;
    /**
     * Read by a thread when it builds its request, not when it is started, so a later call can
     * change the query of a thread that is still waiting.
     */
    private String m_keywords;
    /**
     * A non-null key selects key mode in AsyncConnector and is attached to every search request.
     */
    private String m_app_key = null; 

    /**
     * The system property that points the client at another server than the real API's.
     */
    public static final String ROOT_URL_SETTING = "youwake.youtube.rootUrl";

    // Maximum number of videos requested per search page.
    private static final long NUMBER_OF_VIDEOS_RETURNED = 20;
    
    /**
     * Written by the failing thread before posting; the posted runnable reads this field when it
     * runs, not the exception it was created for.
     */
    public IOException ioe;

    /**
     * Account mode: requests are authorized with the given credential, and building the client
     * starts at once.
     */
    public youtubeConnector(GoogleAccountCredential credential,Handler handler, searchactivity mainclass) {
        m_credential = credential;
        m_AsyncConnector = new AsyncConnector();
        // Created unstarted, so the first search can start it directly with nothing to wait for.
        m_AsyncSearch = new AsyncSearch(null);
        m_handler = handler;
        m_mainclass = mainclass;
        m_listYouItems = new ArrayList<youitem>();
        m_AsyncConnector.start();
    }
    
    /**
     * Key mode: no credential is used, and the key plus the app's package and certificate headers
     * identify each request.
     */
    public youtubeConnector(String app_key,Handler handler, searchactivity mainclass) {
        m_app_key = app_key;
        m_credential = null;
        m_AsyncConnector = new AsyncConnector();
        m_AsyncSearch = new AsyncSearch(null);
        m_handler = handler;
        m_mainclass = mainclass;
        m_listYouItems = new ArrayList<youitem>();
        m_AsyncConnector.start();
    }
    
    /**
     * A Thread can start only once, so a started AsyncSearch is replaced. One started while another
     * runs waits for it to end, then reads m_keywords when it builds its request.
     */
    public void search(String keyword) {
        m_keywords = keyword;
        // Before the client is built, the keyword is stored but no request is sent.
        if(m_youtube != null) {
            if(m_AsyncSearch.getState() == Thread.State.NEW) {
                m_AsyncSearch.start();
            } else {
                // Chaining the new thread to the old one makes it join the old thread first, so
                // two rapid searches finish in call order.
                m_AsyncSearch = new AsyncSearch(m_AsyncSearch);
                m_AsyncSearch.start();
            }
        }
    }
    
    /**
     * Paging starts by the state of m_AsyncSearch, and not while an earlier nextAsyncSearch is
     * still running.
     */
    public void search(String keyword, boolean next) {
        m_keywords = keyword;
        // A page request is dropped while an earlier nextAsyncSearch is alive.
        if(m_youtube != null && (m_nextAsyncSearch == null || !m_nextAsyncSearch.isAlive())) {
            // NEW means no search has started yet and TERMINATED means the last one has finished;
            // any other state, such as a search still waiting or running, drops the page request.
            if(m_AsyncSearch.getState() == Thread.State.NEW) {
                m_nextAsyncSearch = new nextAsyncSearch(next);
                m_nextAsyncSearch.start();
            } else if(m_AsyncSearch.getState() == Thread.State.TERMINATED) {
                m_nextAsyncSearch = new nextAsyncSearch(next);
                m_nextAsyncSearch.start();
            }
        }
    }
    
    /**
     * Starts unless an AsyncSearch is running. The video ID is sent as ordinary query text.
     */
    public void searchFromVideoID(String videoID) {
        m_keywords = videoID;
        if(m_youtube != null) {
            // Only a running AsyncSearch blocks this; a running paging or video-ID thread does
            // not.
            if(!m_AsyncSearch.isAlive()) {
                m_AsyncSearchFromID = new AsyncSearchFromID();
                m_AsyncSearchFromID.start();
            }
        }
    }
    
    /**
     * Fetches one result set without waiting for any other thread and replaces the whole list,
     * reporting it as a new search.
     */
    private class AsyncSearchFromID extends Thread{
        private List<SearchResult> searchResultList;
        public void run() {
             // Clear the list if it's not null
            if(searchResultList != null) {
                searchResultList.clear();
            }
            
            try {
                // Define the API request for retrieving search results.
                YouTube.Search.List search = m_youtube.search().list("id,snippet");

                // In account mode no key is set, and the credential passed to the builder
                // authorizes the call.
                if (m_app_key != null) {
                    search.setKey(m_app_key);
                }
                search.setQ(m_keywords);

                // Restrict the search results to only include videos.
                search.setType("video");

                // To increase efficiency, only retrieve the fields that the
                // application uses.
                search.setFields("items(id/kind,id/videoId,snippet/title,"
                        + "snippet/thumbnails/default/url),nextPageToken,prevPageToken");
                search.setMaxResults(NUMBER_OF_VIDEOS_RETURNED);

                // Call the API.
                SearchListResponse searchResponse = search.execute();
                searchResultList = searchResponse.getItems();
                // Either token may be absent from the response; the saved values are what the next
                // paging request sends.
                m_nextPageToken = searchResponse.getNextPageToken();
                m_prevPageToken = searchResponse.getPrevPageToken();
                
            } catch (IOException e) {
                // The failure leaves m_listYouItems and the page tokens unchanged, because the
                // return comes before the list is touched.
                ioe = e;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_mainclass.TryRecover(ioe);
                    }
                });
                return;
            }
            
            // The list is cleared only after a response arrives, so a failed request keeps the
            // previous results visible.
            m_listYouItems.clear();
            
            for(SearchResult result : searchResultList) {
                youitem item_to_add = new youitem();
                item_to_add.setTitle(result.getSnippet().getTitle());
                item_to_add.setthumbURL(result.getSnippet().getThumbnails().getDefault().getUrl());
                // The video ID alone is stored as the video URL.
                item_to_add.setvideoURL(result.getId().getVideoId());
                m_listYouItems.add(item_to_add);
            }
            
            // Both runnables go to the same handler, so the list update is delivered before
            // Refreshdone.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.newSearchupdateVideosFound(m_listYouItems);
                }
            });
            
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.Refreshdone();
                }
            });
        }
    }
    
    /**
     * Fetches the page next to or before the current one, using the stored tokens, and rewrites
     * the shared list in place.
     */
    private class nextAsyncSearch extends Thread{
        private List<SearchResult> searchResultList;
        private boolean m_next;
        
        public nextAsyncSearch(boolean next) {
            m_next=next;
        }
        
        public void run() {
            // Clear the list if it's not null
            if(searchResultList != null) {
                searchResultList.clear();
            }
            
            try {
                // Define the API request for retrieving search results.
                YouTube.Search.List search = m_youtube.search().list("id,snippet");

                if (m_app_key != null) {
                    search.setKey(m_app_key);
                }
                search.setQ(m_keywords);

                // Restrict the search results to only include videos.
                search.setType("video");

                // To increase efficiency, only retrieve the fields that the
                // application uses.
                search.setFields("items(id/kind,id/videoId,snippet/title,"
                        + "snippet/thumbnails/default/url),nextPageToken,prevPageToken");
                search.setMaxResults(NUMBER_OF_VIDEOS_RETURNED);
                
                // true sends the token for the following page and false the token for the
                // preceding one; both were saved from the last response.
                if(m_next) {
                    search.setPageToken(m_nextPageToken);
                } else {
                    search.setPageToken(m_prevPageToken);
                }

                // Call the API.
                SearchListResponse searchResponse = search.execute();
                searchResultList = searchResponse.getItems();
                m_nextPageToken = searchResponse.getNextPageToken();
                m_prevPageToken = searchResponse.getPrevPageToken();
                
            } catch (IOException e) {
                ioe = e;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_mainclass.TryRecover(ioe);
                    }
                });
                return;
            }
            
            // Overwrite existing entries in place, appending when the list is shorter.
            int count = 0;
            // If the new page is shorter than the list, the entries past its length are removed
            // after the loop. For example, 20 old items and 15 new ones drop items 15 to 19.
            for(SearchResult result : searchResultList) {
                youitem item_to_add = new youitem();
                item_to_add.setTitle(result.getSnippet().getTitle());
                item_to_add.setthumbURL(result.getSnippet().getThumbnails().getDefault().getUrl());
                item_to_add.setvideoURL(result.getId().getVideoId());
                // Positions past the end are appended and earlier ones replaced; for example, with
                // 10 old items and 20 new ones, indices 0 to 9 are set and 10 to 19 are added.
                if(m_listYouItems.size()<=count) {
                    m_listYouItems.add(item_to_add);
                } else {
                    m_listYouItems.set(count, item_to_add);
                }
                count++;
            }
            m_listYouItems.subList(count, m_listYouItems.size()).clear();
            
            // A separate callback from the one the new-search threads use tells the activity this
            // is a page change rather than a fresh result set.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.updateVideosFound(m_listYouItems);
                }
            });
              
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.Refreshdone();
                }
            });
        }
    }
    
    /**
     * The main search thread; each instance waits for the search it replaced before sending its
     * own request.
     */
    private class AsyncSearch extends Thread{
        private List<SearchResult> searchResultList;
        private final Thread m_previous;

        AsyncSearch(Thread previous) {
            m_previous = previous;
        }
        
        public void run() {
            try {
                // Joining the previous search keeps its list writes and token updates from
                // interleaving with this thread's.
                if (m_previous != null) m_previous.join();
            } catch (InterruptedException e) {
                // If interrupted while waiting, the search ends with no callback, so neither
                // Refreshdone nor TryRecover is posted.
                return;
            }
            // Clear the list if it's not null
            if(searchResultList != null) {
                searchResultList.clear();
            }
            
            try {
                // Define the API request for retrieving search results.
                YouTube.Search.List search = m_youtube.search().list("id,snippet");

                if (m_app_key != null) {
                    search.setKey(m_app_key);
                }
                search.setQ(m_keywords);

                // Restrict the search results to only include videos.
                search.setType("video");

                // To increase efficiency, only retrieve the fields that the
                // application uses.
                search.setFields("items(id/kind,id/videoId,snippet/title,"
                        + "snippet/thumbnails/default/url),nextPageToken,prevPageToken");
                search.setMaxResults(NUMBER_OF_VIDEOS_RETURNED);

                // Call the API.
                SearchListResponse searchResponse = search.execute();
                searchResultList = searchResponse.getItems();
                m_nextPageToken = searchResponse.getNextPageToken();
                m_prevPageToken = searchResponse.getPrevPageToken();
                
            } catch (IOException e) {
                ioe = e;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_mainclass.TryRecover(ioe);
                    }
                });
                return;
            }
            
            m_listYouItems.clear();
            
            // Every result needs a snippet, default thumbnail and video ID, since each accessor is
            // chained without checks.
            for(SearchResult result : searchResultList) {
                youitem item_to_add = new youitem();
                item_to_add.setTitle(result.getSnippet().getTitle());
                item_to_add.setthumbURL(result.getSnippet().getThumbnails().getDefault().getUrl());
                item_to_add.setvideoURL(result.getId().getVideoId());
                m_listYouItems.add(item_to_add);
            }
            
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.newSearchupdateVideosFound(m_listYouItems);
                }
            });
            
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.Refreshdone();
                }
            });
        }
    }

    /**
     * Builds the shared client once, off the main thread, and signals the activity when searches
     * can start.
     */
    private class AsyncConnector extends Thread {       
        public void run(){
            // A null key selects the credential-based client; otherwise requests carry the key and
            // identifying headers.
            if(m_app_key == null) {
                final HttpTransport transport = AndroidHttp.newCompatibleTransport();
                final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                // Authenticate requests with the user's account credential.
                m_youtube = new YouTube.Builder(transport, jsonFactory, m_credential)
                        .setApplicationName("YouWake")
                        .setRootUrl(System.getProperty(ROOT_URL_SETTING, YouTube.DEFAULT_ROOT_URL))
                        .build();
            } else {
                final HttpTransport transport = AndroidHttp.newCompatibleTransport();
                final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                // With an API key, identify the app by its package name and
                // signing certificate fingerprint on every request.
                m_youtube = new YouTube.Builder(transport, jsonFactory, new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                        // The initializer runs for each request, so the package lookup and
                        // certificate hash are computed again for every call.
                        String packageName = m_mainclass.getPackageName();
                        final String CERT_SHA1_FINGERPRINT = getSHA1(packageName);
                        request.getHeaders().set("X-Android-Package", packageName);
                        request.getHeaders().set("X-Android-Cert", CERT_SHA1_FINGERPRINT);
                    }
                })
                        .setApplicationName("YouWake")
                        .setRootUrl(System.getProperty(ROOT_URL_SETTING, YouTube.DEFAULT_ROOT_URL))
                        .build();
            }
            
            // Posted only after m_youtube is assigned, so searches started from
            // youtubeConnectorBuilt see a built client.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_mainclass.youtubeConnectorBuilt();
                }
            });
        }
    }

    // Returns the hex SHA-1 of the package's first signing certificate, or null.
    private String getSHA1(String packageName) {
        try {
            // GET_SIGNATURES fills info.signatures with the package's signing certificates.
            PackageInfo info = m_mainclass.getPackageManager().getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES);
            
            // The return inside the loop means only the first certificate is hashed; an empty
            // array falls through to the null result.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                // Guava's base16 gives uppercase hex, so the 20-byte digest becomes a 40-character
                // string.
                return BaseEncoding.base16().encode(md.digest());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup failures are only printed, and the method then returns null instead of
            // throwing.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
