/*
 * Shows a list of info items in a RecyclerView inside a NestedScrollView, filled first from a JSON
 * string cached in preferences and then from HTTP POST endpoints. Two modes share one adapter: the
 * plain list, paged by item id (first page with id 0, newer items above the highest id, older ones
 * below the lowest), and a text search, paged by how many items are shown. An empty mSearchText
 * selects the plain mode in every branch. Scrolling to the bottom asks for the next page once, and
 * listGeneration lets a late older-page reply see that the list was replaced meanwhile and drop
 * it.
 */
package com.peldetor.id.owner.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.InfoRecyclerAdapter;
import com.peldetor.id.owner.model.Info;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInfo extends Fragment {
    /**
     * Set in onCreate and again in onCreateView; used as the context for preferences, cookie
     * stores, the adapter and toasts.
     */
    Context                 mContext;
    AppPreferences          appPreferences;
    NestedScrollView        nestedScrollView;
    SwipeRefreshLayout      swiperefresh;
    LinearLayout            layLoading;
    ProgressView            progressView;
    RecyclerView            recyclerView;
    InfoRecyclerAdapter     infoRecyclerAdapter;
    SearchView              searchView;

    /**
     * isOnScrollDownReady gates the bottom-of-scroll trigger so one page request is in flight at a
     * time; isInfoLoaded tells onResume whether the first load has already run.
     */
    boolean isOnScrollDownReady = true, isInfoLoaded = false;
    /**
     * Empty means plain-list mode; any text means search mode. It is kept in step with the search
     * box by onQueryTextChange, cleared on close, and set directly by hashtag clicks.
     */
    String  mSearchText = "";
    /** Bumped each time a first-page load or search replaces the list. */
    int     listGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu, so the search view would not
        // exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aa_menu_fragment_info, menu);

        // The searchable configuration comes from the hosting activity's component, so that
        // activity must declare one for getSearchableInfo to return something useful.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Integer.MAX_VALUE lets the expanded search field take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Cari");

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The branch tests mSearchText, not the submitted query; the two match because
                // onQueryTextChange copies every edit into the field. Submitting empty text
                // reloads the first plain page.
                if (!TextUtils.isEmpty(mSearchText)) {
                    infoSearch();
                } else {
                    infoLoad();
                }
                // Returning false leaves the SearchView free to do its own default submit handling
                // after the request starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                mSearchText = query;
                return false;
            }
        });

        // Closing the search switches back to plain mode. mSearchText is cleared before infoLoad
        // so a search reply arriving later sees the empty text and is ignored.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mSearchText = "";
                infoLoad();

                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isInfoLoaded) {
            setInfoRecyclerViewListener();
            // Newer-item refresh only applies to the plain list; in search mode the shown results
            // are left as they are.
            if (TextUtils.isEmpty(mSearchText)) {
                infoRefresh();
            }
        } else {
            setInfoRecyclerViewListener();
            loadTemp();
            infoLoad();
            isInfoLoaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences and the action bar title are set up here rather than in onCreate, so they
        // are ready before loadTemp and infoLoad run below.
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.setActionBarTitle("Info");

        View view = inflater.inflate(R.layout.aapp_f_fragment_info, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        swiperefresh     = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        layLoading       = (LinearLayout) view.findViewById(R.id.layLoading);
        progressView     = (ProgressView) view.findViewById(R.id.progressView);
        recyclerView     = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        infoRecyclerAdapter = new InfoRecyclerAdapter(mContext, new LinkedList<Info>());
        recyclerView.setAdapter(infoRecyclerAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // Nested scrolling is off because the outer NestedScrollView does the scrolling; the
        // bottom detection below therefore watches that view, not the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);

        setInfoRecyclerViewListener();

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // At the bottom, scrollY equals content height minus viewport height; for example,
                // content 2400 px and viewport 800 px trigger only at scrollY 1600. An exact match
                // is needed, so a scroll that stops short by a pixel does not load.
                if (scrollY == ( v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() )) {
                    // scroll view is at bottom
                    if (isOnScrollDownReady) {
                        // Cleared before the request and set again only by delayOnScrollDownReady,
                        // one second after the older-page reply or failure, so repeated scroll
                        // events at the bottom send one request.
                        isOnScrollDownReady = false;

                        // Plain mode pages by lowest id, search mode by item count.
                        if (TextUtils.isEmpty(mSearchText)) {
                            infoOlder();
                        } else {
                            infoSearchOlder();
                        }
                    }
                }
            }
        });

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh replaces the list with the first plain page even while search
                // text is set; the spinner is stopped in infoLoad's callbacks.
                infoLoad();
            }
        });

        // The cached list is shown at once, then replaced when the network reply comes in.
        loadTemp();
        infoLoad();
        isInfoLoaded = true;

        return view;
    }

    private void setInfoRecyclerViewListener() {
        // Replaces the adapter's click listener each time it is called; the first four callbacks
        // do nothing.
        infoRecyclerAdapter.setOnInfoClickListener(new InfoRecyclerAdapter.OnInfoClickListener() {
            @Override
            public void onOptionBroadcast(Info info) {

            }

            @Override
            public void onOptionDeleteClick(Info info) {

            }

            @Override
            public void onImageClick(Info info) {

            }

            @Override
            public void onTitleClick(Info info) {

            }

            @Override
            public void onTextHashtagClick(String hashtag) {
                hashtag = hashtag.trim();
                mSearchText = hashtag;
                // Passing true submits the query, so the listener above receives the text and runs
                // infoSearch; mSearchText is set first so the submit branch already sees it.
                // setIconified(false) then expands the search field.
                searchView.setQuery(hashtag, true);
                searchView.setIconified(false);
            }

            @Override
            public void onTextNumberClick(String number) {
                number = number.trim();
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+ number));
                startActivity(intent);
            }

            @Override
            public void onTextLinkClick(String url) {
                url = url.trim();
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    private void loadTemp() {
        // The cache holds a JSON object whose "infos" field is an array of item strings; infoLoad
        // writes the raw response and infoRefresh a merged array.
        String sInfoList = appPreferences.getString("info_list", "");
        if (!TextUtils.isEmpty(sInfoList)) {
            try {
                JSONObject jsonObject = new JSONObject(sInfoList);
                String sInfos = jsonObject.getString("infos");

                JSONArray array = new JSONArray(sInfos);
                if (array.length() > 0) {
                    for (int i = 0 ; i < array.length() ; i++) {
                        String sInfo = array.getString(i);
                        Info    info = new Info(sInfo);

                        // Matching by uxid means an item already in the adapter is updated in
                        // place rather than listed twice.
                        if (infoRecyclerAdapter.exists(info.getUxid())) {
                            infoRecyclerAdapter.update(info);
                        } else {
                            infoRecyclerAdapter.add(info);
                        }
                    }
                }
            } catch (JSONException e) { }
            layLoading.setVisibility(View.GONE);
        } else {
            // With no cache the loading view stays up until infoLoad's reply or failure hides it.
            layLoading.setVisibility(View.VISIBLE);
        }
    }

    private void delayOnScrollDownReady() {
        // The Handler uses the looper of the calling thread, so the flag is reset on the same
        // thread that reads it in the scroll listener.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnScrollDownReady = true;
            }
        }, 1000);
    }

    private void infoRefresh() {
        // The highest id shown is sent as last_id, so the server is asked only for items newer
        // than that.
        int iAppPrefInfoLastUxid = infoRecyclerAdapter.getMaxId();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams  params = new RequestParams();
        params.put("last_id",  iAppPrefInfoLastUxid);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-app.example/owner_api_v2/info/info_refresh/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                swiperefresh.setRefreshing(false);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String sInfos = jsonObject.getString("infos");

                    JSONArray array = new JSONArray(sInfos);
                    if (array.length() > 0) {
                        // Walking the array backwards while adding each item at the front keeps
                        // the server order; for [A, B, C], C goes in first, then B, then A,
                        // leaving A, B, C at the top.
                        for (int i = array.length() - 1 ; i >= 0 ; i--) {
                            String sInfo = array.getString(i);
                            Info    info = new Info(sInfo);

                            if (infoRecyclerAdapter.exists(info.getUxid())) {
                                infoRecyclerAdapter.update(info);
                            } else {
                                infoRecyclerAdapter.addFirst(info);
                            }
                        }
                    }

                    // The new items are put ahead of the cached ones, so the cache keeps the merged list.
                    String sCached = appPreferences.getString("info_list", "");
                    // The cached items are appended after the new ones, so the saved "infos" array
                    // has the newest first; with no cache, only the new items are saved.
                    if (!TextUtils.isEmpty(sCached)) {
                        JSONArray cached = new JSONArray(new JSONObject(sCached).getString("infos"));
                        for (int i = 0 ; i < cached.length() ; i++) {
                            array.put(cached.get(i));
                        }
                    }
                    // The response object is reused so any other fields in it are saved along with
                    // the merged array.
                    jsonObject.put("infos", array);
                    appPreferences.saveString("info_list", jsonObject.toString());
                } catch (JSONException e) { }

                if (infoRecyclerAdapter.getCount() > 0) {
                    // Jumping to the top shows the items just added.
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                swiperefresh.setRefreshing(false);
            }

            @Override
            public void onRetry(int retryNo) { }
        });
    }

    private void infoLoad() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams  params = new RequestParams();
        // An id of 0 requests the first page from the list endpoint; infoOlder reuses this
        // endpoint with the lowest shown id.
        params.put("last_id",  0);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-app.example/owner_api_v2/info/info_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                layLoading.setVisibility(View.GONE);
                swiperefresh.setRefreshing(false);

                // The list is cleared only after the infos array parses, so a response without a
                // valid infos array leaves the shown items in place.
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String sInfos = jsonObject.getString("infos");

                    JSONArray array = new JSONArray(sInfos);
                    // Bumping the generation here invalidates any older-page reply still pending,
                    // whose captured generation now differs.
                    infoRecyclerAdapter.clear();
                    listGeneration++;
                    if (array.length() > 0) {
                        for (int i = 0 ; i < array.length() ; i++) {
                            String sInfo = array.getString(i);
                            Info    info = new Info(sInfo);

                            if (infoRecyclerAdapter.exists(info.getUxid())) {
                                infoRecyclerAdapter.update(info);
                            } else {
                                infoRecyclerAdapter.add(info);
                            }
                        }
                    }
                    // The raw response replaces the cache, so the next loadTemp starts from this
                    // first page.
                    appPreferences.saveString("info_list", response);
                } catch (JSONException e) {
                    // A response body that is not the expected JSON shows a long error toast.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }

                if (infoRecyclerAdapter.getCount() > 0) {
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the current list stays as it is; only the loading indicators are
                // cleared.
                layLoading.setVisibility(View.GONE);
                swiperefresh.setRefreshing(false);
            }

            @Override
            public void onRetry(int retryNo) { }
        });
    }

    private void infoOlder() {
        // The lowest shown id is sent as last_id so the server returns items below it, which are
        // appended at the end.
        int iAppPrefInfoFirstUxid = infoRecyclerAdapter.getMinId();
        // Captured now and compared on reply; if infoLoad or infoSearch ran in between, the page
        // belongs to a list that no longer exists and is dropped.
        final int generation = listGeneration;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams  params = new RequestParams();
        params.put("last_id",  iAppPrefInfoFirstUxid);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-app.example/owner_api_v2/info/info_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The bottom progress view shows during the fetch and is hidden on both success
                // and failure.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String sInfos = jsonObject.getString("infos");

                    JSONArray array = new JSONArray(sInfos);
                    // An empty page or a changed generation adds nothing, but the scroll gate is
                    // still reopened below, so reaching the bottom again retries.
                    if (array.length() > 0 && generation == listGeneration) {
                        for (int i = 0 ; i < array.length() ; i++) {
                            String sInfo = array.getString(i);
                            Info    info = new Info(sInfo);

                            if (infoRecyclerAdapter.exists(info.getUxid())) {
                                infoRecyclerAdapter.update(info);
                            } else {
                                infoRecyclerAdapter.add(info);
                            }
                        }
                    }
                } catch (JSONException e) { }

                // Reopening the gate after one second stops a reply that lands while the view is
                // still at the bottom from firing the next request at once.
                delayOnScrollDownReady();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) { }
        });
    }

    private void infoSearch() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams  params = new RequestParams();
        // The search text goes through StringFunc.encodeString before being sent; last_count 0
        // asks for the first page of results.
        params.put("search", StringFunc.encodeString(mSearchText));
        params.put("last_count", 0);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-app.example/owner_api_v2/info/info_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                layLoading.setVisibility(View.GONE);
                swiperefresh.setRefreshing(false);

                // A reply that arrives after the search was closed belongs to no shown mode.
                if (TextUtils.isEmpty(mSearchText)) {
                    return;
                }
                // Unlike infoLoad, the list is cleared before parsing, so a malformed reply leaves
                // it empty with an error toast.
                infoRecyclerAdapter.clear();
                // Search results are not written to the cache, so loadTemp always restores the
                // plain list.
                listGeneration++;
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String sInfos = jsonObject.getString("infos");

                    JSONArray array = new JSONArray(sInfos);
                    if (array.length() > 0) {
                        for (int i = 0 ; i < array.length() ; i++) {
                            String sInfo = array.getString(i);
                            Info    info = new Info(sInfo);

                            if (infoRecyclerAdapter.exists(info.getUxid())) {
                                infoRecyclerAdapter.update(info);
                            } else {
                                infoRecyclerAdapter.add(info);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }

                if (infoRecyclerAdapter.getCount() > 0) {
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                layLoading.setVisibility(View.GONE);
                swiperefresh.setRefreshing(false);
            }

            @Override
            public void onRetry(int retryNo) { }
        });
    }

    private void infoSearchOlder() {
        // Search pages are offset by the number of items shown, not by an id; with 20 results
        // shown, last_count is 20.
        int iAppPrefInfoFirstUxid = infoRecyclerAdapter.getCount();
        final int generation = listGeneration;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams  params = new RequestParams();
        params.put("search", StringFunc.encodeString(mSearchText));
        params.put("last_count", iAppPrefInfoFirstUxid);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-app.example/owner_api_v2/info/info_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String sInfos = jsonObject.getString("infos");

                    JSONArray array = new JSONArray(sInfos);
                    // The generation check drops this page if a new search or a reload replaced
                    // the list while the request was pending.
                    if (array.length() > 0 && generation == listGeneration) {
                        for (int i = 0 ; i < array.length() ; i++) {
                            String sInfo = array.getString(i);
                            Info    info = new Info(sInfo);

                            if (infoRecyclerAdapter.exists(info.getUxid())) {
                                infoRecyclerAdapter.update(info);
                            } else {
                                infoRecyclerAdapter.add(info);
                            }
                        }
                    }
                } catch (JSONException e) { }

                // As in infoOlder, the scroll gate reopens one second after the reply whether or
                // not anything was added.
                delayOnScrollDownReady();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) { }
        });
    }
}
