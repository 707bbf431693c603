/*
 * Shows a full-screen dialog with a search field, a barcode button and a two-line list, filled
 * from the array under mListKey in one list action's answer. load(0) starts a new first page; it
 * runs on open and after every text change. A downward scroll calls load with the current row
 * count to append the next page. searchGen and the row count together drop answers that no longer
 * match what is on screen. Subclasses supply parse, line1 and line2.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.PermissionUtils;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myzxingscan.BarcodeScanner;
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
 * Full-screen picker of the records one owner_api_v2 list action answers under listKey: searched as the user types or
 * scans, paged in on scroll-down (last_count = rows shown), the tapped row handed to the caller. Subclasses say how a
 * record is read and shown.
 */
public abstract class ListSelectPage<T> {
    Context mContext;
    String mPath, mListKey, mTitle;
    ArrayAdapter<T> adapter;
    ProgressView progressView;
    /**
     * Kept current and trimmed by onTextChanged, and sent as search with every request, scroll
     * pages included.
     */
    String searchText = "";
    /** Bumped by every first-page request; answers of an older one are dropped. */
    int searchGen;
    /** Extra parameters sent with every list request (e.g. category_name). */
    RequestParams mParams = new RequestParams();

    /**
     * path is appended to the endpoint base, listKey names the array read from each answer, and
     * title heads the dialog.
     */
    ListSelectPage(Context context, String path, String listKey, String title) {
        mContext = context;
        mPath = path;
        mListKey = listKey;
        mTitle = title;
    }

    /**
     * Builds one record from the string of one array element.
     */
    abstract T parse(String json);

    /**
     * Text of the top line of a record's row; line2 gives the line below it.
     */
    abstract String line1(T item);

    abstract String line2(T item);

    interface OnPick<T> {
        void onClick(T item);
    }

    /**
     * hint shows in the empty search field; onPick receives the tapped record, and the dialog then
     * closes.
     */
    void show(String hint, final OnPick<T> onPick) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.setHint(hint);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit restarts at the first page; onTextChanged runs before this, so
                        // searchText already holds the new text.
                        load(0);
                    }
                });
                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without camera permission the tap only asks for it; scanning starts only
                        // on a tap made once permission is held.
                        if (!PermissionUtils.isPermissionCamera(mContext)) {
                            PermissionUtils.openPermissionCamera(mContext);
                            return;
                        }
                        new BarcodeScanner(mContext).open("ListSelectPage", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String value) {
                                // Putting the scanned value into the field fires the text watcher,
                                // which searches for it.
                                edtSearch.setText(value);
                            }
                        });
                    }
                });
                // simple_list_item_2 has text1 and text2; super.getView fills text1 from toString,
                // and the override then sets both lines from line1 and line2.
                adapter = new ArrayAdapter<T>(mContext, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<T>()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(line1(getItem(position)));
                        ((TextView) row.findViewById(android.R.id.text2)).setText(line2(getItem(position)));
                        return row;
                    }
                };
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }

                    @Override
                    public void onDownScrolling() {
                        // The row count is the offset of the next page; with 20 rows shown,
                        // last_count 20 is sent.
                        load(adapter.getCount());
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onPick.onClick(adapter.getItem(position));
                        dialog.dismiss();
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                load(0);
            }
        };
        builder.title(mTitle).positiveAction("TUTUP").contentView(R.layout.sika_mdl_customer_select_modal);
        builder.build(mContext).show();
    }

    /** Loads the page after lastCount rows; the first page replaces the list. */
    private void load(final int lastCount) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // Only a first-page load starts a new generation, so scroll pages keep the generation of
        // the search they extend.
        if (lastCount == 0) searchGen++;
        final int gen = searchGen;
        // put replaces earlier values, so last_count and search in the shared mParams hold this
        // call's values.
        mParams.put("last_count", StringFunc.toStr(lastCount));
        mParams.put("search", searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + mPath, mParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // The answer is dropped if it belongs to an older search, or if it is a next page
                // whose offset no longer equals the row count. For example, two scroll events both
                // send last_count 20; the first answer adds rows, so the second sees a count above
                // 20 and is ignored.
                if (gen != searchGen || (lastCount != 0 && lastCount != adapter.getCount())) return;
                try {
                    JSONArray list = new JSONObject(new String(responseBody)).getJSONArray(mListKey);
                    // The first page replaces the rows only after the array was read, so an
                    // unreadable answer keeps the old list.
                    if (lastCount == 0) adapter.clear();
                    for (int i = 0; i < list.length(); i++) adapter.add(parse(list.getString(i)));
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
