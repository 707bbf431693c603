/*
 * Shows the account's outlets in a paged list that can be searched, and lets the user add, edit or
 * select an outlet. When the view is created, otlLoad first fills the list from the last cached
 * server response and then asks the server for the first page. A first-page load or search clears
 * the adapter and bumps listGeneration when it succeeds. Scrolling to the end fetches the next
 * page with the current item count as offset. The onSearch and searchPending flags hold back
 * keystrokes while a typed request is in flight, and searchAgain replays the latest text.
 * Selecting an outlet tells the server, then refreshes the cached account details and the host
 * NavActivity.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.Config;
import com.peldetor.id.owner.NavActivity;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.OtlRecyclerAdapter;
import com.peldetor.id.owner.controller.OtlForm;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Otl;
import com.peldetor.id.owner.model.Topup;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request builds a new AsyncHttpClient but gives it a PersistentCookieStore on the same
 * context, so cookies saved from earlier responses are sent with each call.
 */
public class FragmentOtl extends Fragment {
    public FragmentOtl(){}

    /**
     * Holds the shown outlets; each loader passes an item to update when the adapter reports its
     * uxid as already present, and to add otherwise.
     */
    OtlRecyclerAdapter otlRecyclerAdapter;
    Context mContext;
    AppPreferences appPreferences;

    ProgressView progressView;
    ImageView imageEmpty;

    /**
     * Trimmed text of the search box, refreshed on every change; empty means the list endpoints
     * are used instead of the search endpoints.
     */
    String searchText = "";
    /**
     * True while a first-page load or search started by typing is waiting for its answer; cleared
     * in both the success and failure handlers of otlLoad and otlSearch.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is in flight; searchAgain then sends it. */
    boolean searchPending = false;
    /** Bumped each time a first-page load or search replaces the list. */
    int listGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView sets this again, so the context is there even if the view is created before
        // this runs.
        mContext = getActivity();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the add item does not appear.
        setHasOptionsMenu(true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.sika_menu_fragment_otl, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_add:
                // A finished add reloads the first page so the new outlet shows up in server
                // order, rather than being inserted locally.
                new OtlForm(mContext).add(new OtlForm.OnOtl() {
                    @Override
                    public void onFinish(Otl otl) {
                        otlLoad();
                    }
                    @Override
                    public void onClose() {

                    }
                });
                break;
        }

        // Returns true for every item, so unhandled ids are also reported as consumed.
        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        // Sends the title through the app's broadcast helper rather than setting it on the
        // activity directly.
        new AppMessageSender(mContext).setActionBarTitle("Outlet");

        View view = inflater.inflate(R.layout.sika_f_fragment_otl, container, false);
        // Fills the container regardless of the sizes the layout file declares.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView        = (ProgressView) view.findViewById(R.id.progressView);
        imageEmpty          = (ImageView) view.findViewById(R.id.imageEmpty);

        EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard search key fires a request right away; it does not check
                // or set onSearch, so it can run next to a typed request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)) {
                        otlSearch(searchText);
                    } else {
                        otlLoad();
                    }


                    return true;
                }
                return false;
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString().trim();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Keystrokes made while a request runs are held, and searchAgain sends the latest
                // text once that request has answered.
                if (!onSearch) {
                    onSearch = true;
                    // Typing "a" then "b" quickly: "a" sends a search and sets onSearch; "b" comes
                    // while that request is in flight and only sets searchPending; when "a"
                    // answers, searchAgain sends "ab".
                    if (!TextUtils.isEmpty(searchText)) {
                        otlSearch(searchText);
                    } else {
                        otlLoad();
                    }
                } else {
                    searchPending = true;
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The endpoint is chosen by the current box text, so paging continues a search
                // while text is present and the plain list otherwise.
                if (TextUtils.isEmpty(searchText)) {
                    otlLoadOlder();
                } else {
                    otlSearchOlder(searchText);
                }
            }
        });

        ArrayList<Otl> otlItems = new ArrayList<>();
        // The adapter owns this list; the loaders change it only through the adapter's methods.
        otlRecyclerAdapter = new OtlRecyclerAdapter(mContext, otlItems);
        recyclerView.setAdapter(otlRecyclerAdapter);
        otlRecyclerAdapter.setOnItemClickListener(new OtlRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Otl otl) {
                option(otl);
            }
        });

        // The first page is requested on every view creation, including when the fragment comes
        // back from the back stack.
        otlLoad();
        return view;
    }

    private void otlLoad() {
        // The cached response is shown at once so the screen isn't empty while the request runs; a
        // missing key gives "" and skips this step.
        String payload = appPreferences.getString("otl_list_str", "");
        if (!TextUtils.isEmpty(payload)) {
            try {
                JSONObject jso = new JSONObject(payload);
                String listStr = jso.getString("otl_list");
                JSONArray jsa = new JSONArray(listStr);
                if (jsa.length() > 0) {
                    int size = jsa.length();
                    for (int i = 0; i<size; i++) {
                        String objectStr = jsa.getString(i);
                        Otl otl = new Otl(objectStr);
                        // Merging by uxid keeps a cached row from showing twice if the adapter
                        // already holds it.
                        if (otlRecyclerAdapter.exists(otl.getUxid())) {
                            otlRecyclerAdapter.update(otl);
                        } else {
                            otlRecyclerAdapter.add(otl);
                        }
                    }
                    // The empty image is only toggled here from the cache; the server path below
                    // does not change it.
                    imageEmpty.setVisibility(View.GONE);
                } else {
                    imageEmpty.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
            }
        }

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp = new RequestParams();
        // Offset 0 asks for the first page; otlLoadOlder sends the current item count instead.
        rp.put("last_count", 0);

        String protocolHost  = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url          = protocolHost + "owner.example/owner_api_v2/otl/otl_list/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Clears the in-flight flag before searchAgain so that a held keystroke can start
                // its request; that request answers later, so this response is still applied
                // first.
                onSearch = false;
                searchAgain();
                // The cached rows from the start of otlLoad are dropped here and replaced with the
                // fresh first page.
                otlRecyclerAdapter.clear();
                // Any older-page request sent before this point will see a different generation
                // and drop its result.
                listGeneration++;
                progressView.setVisibility(View.GONE);

                // Decodes with the platform default charset.
                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);
                    String listStr = jso.getString("otl_list");
                    JSONArray jsa = new JSONArray(listStr);
                    if (jsa.length() > 0) {
                        int size = jsa.length();
                        for (int i = 0; i<size; i++) {
                            String objectStr = jsa.getString(i);
                            Otl otl = new Otl(objectStr);
                            if (otlRecyclerAdapter.exists(otl.getUxid())) {
                                otlRecyclerAdapter.update(otl);
                            } else {
                                otlRecyclerAdapter.add(otl);
                            }
                        }
                    }

                    // The whole response is cached only after every item parsed; a JSONException
                    // skips this and the old cache stays.
                    appPreferences.saveString("otl_list_str", responseStr);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure also releases the in-flight flag and replays held text, but leaves the
                // list and listGeneration unchanged.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);

                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Sends the text typed while a first-page load or search was in flight, once it has answered.
     */
    private void searchAgain() {
        // Nothing happens unless a keystroke came while a request was in flight, so a normal
        // answer does not start a loop of requests.
        if (searchPending) {
            searchPending = false;
            // Set again before sending so that keystrokes during this new request are held too.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                otlSearch(searchText);
            } else {
                otlLoad();
            }
        }
    }

    private void otlLoadOlder() {
        // The item count is the offset: with 20 rows shown, last_count 20 asks for the rows after
        // them.
        int lastCount = otlRecyclerAdapter.getCount();
        // Captures which list this page belongs to, for the check in onSuccess.
        final int generation = listGeneration;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp = new RequestParams();
        rp.put("last_count", lastCount);

        String protocolHost  = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url          = protocolHost + "owner.example/owner_api_v2/otl/otl_list/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // The spinner is hidden before this check so it doesn't stay up. If a first-page
                // load or search succeeded meanwhile (generation 3 sent, now 4), the page was
                // asked for with an offset into the old list, so it is dropped rather than
                // appended.
                if (generation != listGeneration) return;

                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);
                    String listStr = jso.getString("otl_list");
                    JSONArray jsa = new JSONArray(listStr);
                    if (jsa.length() > 0) {
                        int size = jsa.length();
                        for (int i = 0; i<size; i++) {
                            String objectStr = jsa.getString(i);
                            Otl otl = new Otl(objectStr);
                            if (otlRecyclerAdapter.exists(otl.getUxid())) {
                                otlRecyclerAdapter.update(otl);
                            } else {
                                otlRecyclerAdapter.add(otl);
                            }
                        }
                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Like otlLoad but posts the search text to the search endpoint, and has no cache step.
     */
    private void otlSearch(String search) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp = new RequestParams();
        rp.put("last_count", 0);
        // Sent with offset 0, so the answer replaces the list with the first page of matches.
        rp.put("search", search);

        String protocolHost  = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url          = protocolHost + "owner.example/owner_api_v2/otl/otl_search/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                searchAgain();
                // Clearing here, not before the request, keeps the old rows visible until matches
                // arrive.
                otlRecyclerAdapter.clear();
                listGeneration++;
                progressView.setVisibility(View.GONE);

                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);
                    String listStr = jso.getString("otl_list");
                    JSONArray jsa = new JSONArray(listStr);
                    if (jsa.length() > 0) {
                        int size = jsa.length();
                        for (int i = 0; i<size; i++) {
                            String objectStr = jsa.getString(i);
                            Otl otl = new Otl(objectStr);
                            if (otlRecyclerAdapter.exists(otl.getUxid())) {
                                otlRecyclerAdapter.update(otl);
                            } else {
                                otlRecyclerAdapter.add(otl);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            // Unlike otlLoad, a failed search shows no toast; it only releases the flag and
            // replays held text.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Same paging as otlLoadOlder, but against the search endpoint with the given text.
     */
    private void otlSearchOlder(String search) {
        int lastCount = otlRecyclerAdapter.getCount();
        final int generation = listGeneration;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp = new RequestParams();
        // Offset is the number of matches already shown.
        rp.put("last_count", lastCount);
        rp.put("search", search);

        String protocolHost  = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url          = protocolHost + "owner.example/owner_api_v2/otl/otl_search/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // Drops the page if a newer first-page load or search has already replaced the
                // list.
                if (generation != listGeneration) return;

                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);
                    String listStr = jso.getString("otl_list");
                    JSONArray jsa = new JSONArray(listStr);
                    if (jsa.length() > 0) {
                        int size = jsa.length();
                        for (int i = 0; i<size; i++) {
                            String objectStr = jsa.getString(i);
                            Otl otl = new Otl(objectStr);
                            if (otlRecyclerAdapter.exists(otl.getUxid())) {
                                otlRecyclerAdapter.update(otl);
                            } else {
                                otlRecyclerAdapter.add(otl);
                            }
                        }
                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Opens a bottom sheet titled with the outlet name; the item ids of sika_sheet_otl are passed
     * to the listener as which.
     */
    private void option(final Otl otl) {
        FragmentActivity activity = getActivity();
        new BottomSheet.Builder(activity).title(otl.getName()).sheet(R.menu.sika_sheet_otl).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case R.id.select:
                        otlSelect(otl);
                        break;
                    case R.id.edit:
                        new OtlForm(mContext).edit(otl, new OtlForm.OnOtl() {
                            @Override
                            public void onFinish(Otl otl) {
                                // An edit is applied to the existing row in place; no reload is
                                // made.
                                otlRecyclerAdapter.update(otl);
                            }
                            @Override
                            public void onClose() {

                            }
                        });
                        break;
                }
            }
        }).show();
    }

    /**
     * Posts the outlet uxid to the account's outlet-select endpoint.
     */
    private void otlSelect(final Otl otl) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp       = new RequestParams();
        rp.put("otl_uxid", otl.getUxid());

        String protocolHost     = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url              = protocolHost + "owner.example/owner_api_v2/account/account_otl_select/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);

                    // The status check has its own try so a missing status still lets the message
                    // below be shown.
                    try {
                        String status = jso.getString("status");
                        if (status.equals("OK")) {
                            // Only the exact string "OK" triggers the account-detail refresh; it
                            // starts before the toast is shown.
                            loginAccountDetail();
                        }
                    } catch (JSONException e) {}

                    // Any message the server sends is shown, success or not; without a message
                    // field the outer catch skips the toast.
                    String message = jso.getString("message");

                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Refreshes the account's login and top-up details after an outlet is selected.
     */
    private void loginAccountDetail() {
        // Missing values fall back to an empty token and "0" coordinates, so the request is still
        // sent.
        String fcmToken     = appPreferences.getString("FCM_TOKEN", "");
        String gpsLatitude  = appPreferences.getString("GPS_LATITUDE", "0");
        String gpsLongitude = appPreferences.getString("GPS_LONGITUDE", "0");

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(cookieStore);

        RequestParams rp       = new RequestParams();
        rp.put("latitude", gpsLatitude);
        rp.put("longitude", gpsLongitude);
        rp.put("fcm_token", fcmToken);
        rp.put("app_version", Config.APP_VERSION);
        // The package name and Config.APP_VERSION go with the request alongside the location and
        // token.
        rp.put("app_package", mContext.getPackageName());

        String protocolHost     = new AppPreferences(mContext).getString("protocolHost", "https://");
        String url              = protocolHost + "owner.example/owner_api_v2/account/account_detail/";
        asyncHttpClient.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String responseStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseStr);

                    try {
                        // A missing login_detail field skips this block only, because the top-up
                        // block below has its own try.
                        String loginDetailStr = jso.getString("login_detail");

                        // The server sends the string "false" when there are no details; that same
                        // marker is then stored instead of an object.
                        if (!loginDetailStr.equals("false")) {
                            LoginDetail loginDetail = new LoginDetail(loginDetailStr);
                            // Stores the string LoginDetail makes from the parsed value, not the
                            // raw field text.
                            appPreferences.saveString("login_detail", loginDetail.getString());

                            AppMessage appMessage = new AppMessage();
                            appMessage.setType("RECEIPT_LOGO");
                            appMessage.setName("REFRESH");
                            // Tells listeners of type RECEIPT_LOGO to refresh.
                            new AppMessageSender(mContext).send(appMessage);

                            // Skipped once the fragment is detached; when attached, the host must
                            // be a NavActivity or the cast throws.
                            if (getActivity() != null) {
                                ((NavActivity) getActivity()).updateInfoUI();
                            }
                        } else {
                            appPreferences.saveString("login_detail", "false");
                        }

                    } catch (JSONException e) {

                    }

                    // Handled like login_detail: an object is saved through Topup, and "false" is
                    // saved as the marker.
                    try {
                        String topupInfoStr = jso.getString("topup_info");

                        if (!topupInfoStr.equals("false")) {
                            Topup topup = new Topup(topupInfoStr);
                            appPreferences.saveString("topup_info", topup.getString());
                        } else {
                            appPreferences.saveString("topup_info", "false");
                        }

                    } catch (JSONException e) {

                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });

    }
}
