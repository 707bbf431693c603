/*
 * Manages the product category list: it shows the locally cached list at once, then fetches the
 * full list or a server-side search, and lets the user add, rename or delete a category.
 * categoryLoad is the one reload path, called when the view is created, on every change in the
 * search box and after an add. fill merges a category_list reply into the adapter by uxid and
 * toggles the empty image. A tap opens a bottom sheet: edit updates the row in place, and delete
 * asks for confirmation, then posts category_delete and removes the row only on an OK status.
 * onCreateView must run before any load, since it creates appPreferences, the adapter and the
 * views.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CategoryRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductForm;
import com.peldetor.id.owner.model.Category;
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

/**
 * Lists the product categories, with search, add, rename and delete. The cached list shows first
 * and is replaced by the server's.
 */
public class FragmentCategoryProduct extends Fragment {

    Context mContext;
    AppPreferences appPreferences;
    ProgressView progressView;
    ImageView imageEmpty;
    CategoryRecyclerAdapter categoryRecyclerAdapter;
    /**
     * The trimmed text of the search box; an empty value means the full list.
     */
    String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Of this menu's items, only menu_add is handled.
        inflater.inflate(R.menu.sika_menu_fragment_product_goods, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the form finishes, the whole list reloads instead of inserting the new row.
        if (item.getItemId() == R.id.menu_add) {
            new CategoryProductForm(mContext).add(new CategoryProductForm.OnCategory() {
                @Override
                public void onFinish(Category category) {
                    categoryLoad();
                }
            });
        }
        // Returns true for every item, so any selection counts as handled.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        new AppMessageSender(mContext).setActionBarTitle("Kategori Produk");

        // The layout must provide progressView, imageEmpty, edtSearch and recyclerView.
        View view = inflater.inflate(R.layout.sika_f_fragment_cashbox, container, false);
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.setHint("Cari kategori");
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only stores the text; afterTextChanged then starts a load with the latest value.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change sends its own request, so fast typing sends several; the stale
                // replies are dropped in onSuccess.
                categoryLoad();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        categoryRecyclerAdapter = new CategoryRecyclerAdapter(mContext, new ArrayList<Category>());
        recyclerView.setAdapter(categoryRecyclerAdapter);
        categoryRecyclerAdapter.setOnItemClickListener(new CategoryRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Category category) {
                option(category);
            }
        });

        // The first load shows the cache, if any, and then asks for the full list.
        categoryLoad();
        return view;
    }

    /**
     * The whole list (cached first) or, with search text, the server's matches. Only a full list is
     * cached, in the same slot the category pickers read.
     */
    private void categoryLoad() {
        // The mode is chosen once per call, and query keeps the text so the reply can be checked
        // against the box later.
        final boolean search = !TextUtils.isEmpty(searchText);
        final String query = searchText;
        // The cached list shows at once, but only for the full list; fill merges it into whatever
        // rows are present.
        if (!search) fill(appPreferences.getString("category_list", ""));

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // search is posted only in search mode; the endpoint below switches along with it.
        if (search) params.put("search", searchText);
        client.post(appPreferences.getString("protocolHost", "https://") + "owner.example/owner_api_v2/product/"
                + (search ? "category_search/" : "category_list/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Example: typing "s" and then "sa" sends two requests; if the reply for "s"
                // arrives while the box holds "sa", it is dropped before the spinner or the rows
                // are touched.
                if (!query.equals(searchText)) return;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    // The reply is checked before clearing, so a malformed reply keeps the cached
                    // or earlier rows on screen.
                    new JSONArray(new JSONObject(response).getString("category_list"));
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    return;
                }
                // Clearing first makes the server's reply replace the cached rows or the earlier
                // search results.
                categoryRecyclerAdapter.clear();
                // Only a full-list reply that fill could parse is saved, so the cache never holds
                // search results; the raw reply is stored, which is the same format fill reads
                // back next time.
                if (fill(response) && !search) appPreferences.saveString("category_list", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // The rows stay as they were; only a toast reports the failure.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean fill(String response) {
        // An empty string, such as no cache yet, returns false without touching the views.
        if (TextUtils.isEmpty(response)) return false;
        try {
            JSONArray list = new JSONArray(new JSONObject(response).getString("category_list"));
            for (int i = 0; i < list.length(); i++) {
                Category category = new Category(list.getString(i));
                // Rows are merged by uxid: a known row is updated and a new one appended. Nothing
                // is removed, so a caller clears first when it needs a full replacement.
                if (categoryRecyclerAdapter.exists(category.getUxid())) categoryRecyclerAdapter.update(category);
                else categoryRecyclerAdapter.add(category);
            }
            // The empty image shows only when the adapter has no rows after the merge.
            imageEmpty.setVisibility(categoryRecyclerAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            return true;
        } catch (JSONException e) {
            // Returns false on a JSON error; rows added before the bad element stay.
            return false;
        }
    }

    private void option(final Category category) {
        // The sheet is titled with the category name, and its item ids drive the branches below.
        new BottomSheet.Builder(getActivity()).title(category.getName()).sheet(R.menu.sika_sheet_category_product).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.edit) {
                    new CategoryProductForm(mContext).edit(category, new CategoryProductForm.OnCategory() {
                        @Override
                        public void onFinish(Category category) {
                            // The category returned by the form replaces its row by uxid; the
                            // cache is rewritten only by the next full-list load.
                            categoryRecyclerAdapter.update(category);
                        }
                    });
                } else if (which == R.id.delete) {
                    // The delete runs only after "YA" is chosen; "TIDAK" does nothing.
                    new Confirm(mContext).open("YA", "TIDAK", "Produk di kategori " + category.getName() + " akan tanpa kategori. Anda yakin ingin hapus kategori ini ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            categoryDelete(category);
                        }

                        @Override
                        public void onNo() {
                        }
                    });
                }
            }
        }).show();
    }

    private void categoryDelete(final Category category) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // The server identifies the category by its uxid.
        params.put("category_uxid", category.getUxid());
        client.post(appPreferences.getString("protocolHost", "https://") + "owner.example/owner_api_v2/product/category_delete/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    // The server's message is shown whatever the status.
                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                    // Only status "OK" removes the row; any other status leaves the list as it is.
                    if (result.getString("status").equals("OK")) {
                        categoryRecyclerAdapter.delete(category.getUxid());
                        // Shows the empty image once the last row has been removed.
                        if (categoryRecyclerAdapter.getCount() == 0) imageEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only hides the spinner, with no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
