/*
 * Shows the owner's cashboxes in a list and lets the user search, add, edit and delete them
 * through HTTP endpoints. Opening the view first fills the adapter from the last list response
 * saved in preferences, then posts a list request whose successful result replaces the rows and
 * becomes the new cache. Text changes in the search box are throttled through the onSearch and
 * searchPending flags: a change made while a request runs is held, and the latest text is sent
 * when a request ends. Add and edit go through CashboxForm and reload the list when the form
 * finishes, while delete asks for confirmation and removes the row when the server answers OK.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CashboxRecyclerAdapter;
import com.peldetor.id.owner.controller.CashboxForm;
import com.peldetor.id.owner.model.Cashbox;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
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

public class FragmentCashbox extends Fragment {

    /**
     * Set from getActivity in onCreate and set again in onCreateView; every request, toast and
     * dialog uses it.
     */
    Context mContext;
    ProgressView progressView;
    AppPreferences appPreferences;
    /**
     * Created in onCreateView before the first load; the cache fill, the list and search responses
     * and the delete response all change this one adapter.
     */
    CashboxRecyclerAdapter cashboxRecyclerAdapter;
    ImageView imageEmpty;

    /**
     * Trimmed search box text, updated in onTextChanged before afterTextChanged reads it; when
     * empty, the full list is requested instead of a search.
     */
    String searchText = "";
    /**
     * True while a load or search started by typing is in flight. Success and failure both reset
     * it; typing during a request is sent once that request ends.
     */
    boolean onSearch = false;
    /**
     * Set when the text changes while onSearch is true. searchAgain consumes it once, so several
     * changes during one request collapse into a single follow-up request that uses the latest
     * searchText.
     */
    private boolean searchPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, so the add item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sika_menu_fragment_cashbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only menu_add is handled, but the method returns true for every item, so no other item
        // is passed on to other handlers.
        switch(item.getItemId()){
            case R.id.menu_add:
                // The form's callback ignores the Cashbox it receives and reloads the whole list,
                // which picks up the new entry from the server.
                new CashboxForm(mContext).add(new CashboxForm.OnCashbox() {
                    @Override
                    public void onFinish(Cashbox cashbox) {
                        cashboxLoad();
                    }
                });
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.setActionBarTitle("Cashbox");

        View view = inflater.inflate(R.layout.sika_f_fragment_cashbox, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key sends the current searchText straight away; it neither checks nor
                // sets onSearch, so this request can run alongside one started by typing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!TextUtils.isEmpty(searchText)){
                        cashboxSearch(searchText);
                    } else {
                        cashboxLoad();
                    }
                    return true;
                }
                return false;
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of the trim, text made only of spaces counts as empty and requests the
                // full list.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a request is still running, this change is held and sent when it ends.
                if(onSearch){
                    searchPending = true;
                } else {
                    // Example: typing "a" then "b" quickly. The "a" change finds onSearch false,
                    // sets it and posts a search for "a". The "b" change arrives while that search
                    // runs and only sets searchPending. When the "a" response arrives, searchAgain
                    // posts a search for "ab".
                    onSearch = true;
                    if(!TextUtils.isEmpty(searchText)){
                        cashboxSearch(searchText);
                    }else{
                        cashboxLoad();
                    }
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // onLoadMore is empty, so scrolling never requests further pages; the list holds only what
        // one response returns.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }
        });
        cashboxRecyclerAdapter = new CashboxRecyclerAdapter(mContext, new ArrayList<Cashbox>());
        recyclerView.setAdapter(cashboxRecyclerAdapter);
        // A tap on a row opens the bottom sheet with edit and delete for that cashbox.
        cashboxRecyclerAdapter.setOnItemClickListener(new CashboxRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Cashbox cashbox) {
                option(cashbox);
            }
        });

        // This first load does not set onSearch, yet its response clears the flag, which can end
        // the hold on a typed request that is still running.
        cashboxLoad();

        return view;
    }

    /**
     * Works in two stages: cached rows appear at once, then the list endpoint's answer replaces
     * them. Add, edit, the search key, empty search text and searchAgain all come back here.
     */
    private void cashboxLoad(){
        // The preference holds the full raw body of the last list response that parsed without
        // error, and its "cashbox_list" field is read the same way the network handler reads it.
        String localCashbox = appPreferences.getString("cashbox_list", "");
        if(!TextUtils.isEmpty(localCashbox)){
            try {
                JSONObject objectJSON = new JSONObject(localCashbox);
                String caspoolListJSON = objectJSON.getString("cashbox_list");
                JSONArray caspoolListJSONArray = new JSONArray(caspoolListJSON);
                if(caspoolListJSONArray.length()>0){
                    for(int i=0; i<caspoolListJSONArray.length(); i++){
                        String cashboxJSON = caspoolListJSONArray.getString(i);
                        Cashbox cashbox = new Cashbox(cashboxJSON);
                        // The adapter is not cleared before the cached rows go in, so they are
                        // merged into rows already shown, for example after a search, and the uxid
                        // check skips duplicates.
                        if(!cashboxRecyclerAdapter.exists(cashbox.getUxid())) {
                            cashboxRecyclerAdapter.add(cashbox);
                        }
                    }
                }
            } catch (JSONException e) {}
        }

        // Each request builds its own client with a PersistentCookieStore, which keeps cookies on
        // the device between requests, so the stored session cookies go with every call.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "owner.example/owner_api_v2/cashflow/cashbox_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The flags are reset and any held change is sent before this response is applied.
                // The follow-up request is asynchronous, so this response still fills the list,
                // and the follow-up's result replaces it later.
                onSearch = false;
                searchAgain();
                // Clearing here lets the server list replace the cached rows. The uxid check below
                // still drops duplicates within one response.
                cashboxRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String responseStr = new String(bytes);
                try {
                    JSONObject objectJSON = new JSONObject(responseStr);
                    String cashboxListJSON = objectJSON.getString("cashbox_list");
                    JSONArray cashboxListJSONArray = new JSONArray(cashboxListJSON);
                    if(cashboxListJSONArray.length()>0){
                        for(int i=0; i<cashboxListJSONArray.length(); i++){
                            String cashboxJSON = cashboxListJSONArray.getString(i);
                            Cashbox cashbox = new Cashbox(cashboxJSON);
                            if(!cashboxRecyclerAdapter.exists(cashbox.getUxid())) {
                                cashboxRecyclerAdapter.add(cashbox);
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        // Only the list response updates the empty image; search results leave it
                        // as it was.
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // Saved only after the whole body parsed, so a malformed body keeps the
                    // previous cache.
                    appPreferences.saveString("cashbox_list", responseStr);

                } catch (JSONException e) {
                    // The rows were already cleared above, so a parse error leaves the list empty
                    // or holding the entries read before the error.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // On failure nothing is cleared, so the cached rows stay visible.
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
     * Posts the text as the "search" parameter and shows the matches. Unlike cashboxLoad it
     * neither reads nor writes the cache, and it does not touch the empty image.
     */
    private void cashboxSearch(String search){
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("search", search);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "owner.example/owner_api_v2/cashflow/cashbox_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                onSearch = false;
                searchAgain();
                // Matches replace every row, including cached ones, and an empty match list leaves
                // the list empty.
                cashboxRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String responseStr = new String(bytes);
                try {
                    JSONObject objectJSON = new JSONObject(responseStr);
                    String cashboxListJSON = objectJSON.getString("cashbox_list");
                    JSONArray cashboxListJSONArray = new JSONArray(cashboxListJSON);
                    if(cashboxListJSONArray.length()>0){
                        for(int i=0; i<cashboxListJSONArray.length(); i++){
                            String cashboxJSON = cashboxListJSONArray.getString(i);
                            Cashbox cashbox = new Cashbox(cashboxJSON);
                            if(!cashboxRecyclerAdapter.exists(cashbox.getUxid())) {
                                cashboxRecyclerAdapter.add(cashbox);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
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
     * Runs at the end of each list or search response. It starts at most one follow-up, sets
     * onSearch again so later typing is held, and picks search or full list from the latest
     * searchText.
     */
    private void searchAgain(){
        if(searchPending){
            searchPending = false;
            onSearch = true;
            if(!TextUtils.isEmpty(searchText)){
                cashboxSearch(searchText);
            }else{
                cashboxLoad();
            }
        }
    }

    /**
     * The sheet's title is the cashbox name. Edit reloads the list when the form finishes, and
     * delete posts only after the user confirms.
     */
    private void option(final Cashbox cashbox){
        FragmentActivity activity = getActivity();
        new BottomSheet.Builder(activity)
                .title(cashbox.getName())
                .sheet(R.menu.sika_sheet_cashbox)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case R.id.edit:
                                new CashboxForm(mContext).edit(cashbox, new CashboxForm.OnCashbox() {
                                    @Override
                                    public void onFinish(Cashbox cashbox) {
                                        cashboxLoad();
                                    }
                                });
                                break;
                            case R.id.delete:
                                Confirm confirm = new Confirm(mContext);
                                confirm.open("YA", "TIDAK", "Penghapusan cashbox akan menghapus semua arus uang di dalamnya. Apakah Anda yakin menghapus cashbox " + cashbox.getName() + " ?", new Confirm.OnConfirm() {

                                    @Override
                                    public void onYes() {
                                        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                        asyncHttpClient.setCookieStore(myCookieStore);
                                        RequestParams params = new RequestParams();
                                        // The server identifies the cashbox only by its uxid.
                                        params.put("cashbox_uxid", cashbox.getUxid());
                                        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                                                + "owner.example/owner_api_v2/cashflow/cashbox_delete/", params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onStart() {
                                                progressView.setVisibility(View.VISIBLE);
                                            }
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                                progressView.setVisibility(View.GONE);
                                                String responseStr = new String(bytes);
                                                try {
                                                    JSONObject result = new JSONObject(responseStr);
                                                    String message;
                                                    // The message is optional: the inner catch lets a
                                                    // body with no "message" still reach the status
                                                    // check.
                                                    try {
                                                        message = result.getString("message");
                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    } catch (JSONException e) {}
                                                    // A missing "status" falls to the outer catch and
                                                    // shows the error toast, and the row stays.
                                                    String status = result.getString("status");
                                                    // Only the exact text "OK" removes the row, and only
                                                    // from the adapter. The saved cache still holds the
                                                    // cashbox until the next list response parses
                                                    // without error.
                                                    if(status.equals("OK")){
                                                        cashboxRecyclerAdapter.delete(cashbox.getUxid());
                                                    }
                                                } catch (JSONException e) {
                                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                                                // A failed delete hides the progress view and leaves
                                                // the row in place, with no message to the user.
                                                progressView.setVisibility(View.GONE);
                                            }
                                            @Override
                                            public void onRetry(int retryNo) {
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNo() {
                                    }
                                });
                                break;
                        }
                    }
                })
                .show();
    }

}
