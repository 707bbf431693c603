/*
 * Loads the outlet's sellable products from the backend into a recycler list, one page at a time,
 * and hands a tapped row to the subclass through onProduct. Subclasses supply the title and may
 * change the endpoint prefix, the cache preference, the layout manager and the adapter.
 * onCreateView and productLoad read these hooks, so a subclass must be able to answer them while
 * the view is being built. Typing, a scanned code, a category choice and scrolling to the end each
 * call productLoad. productLoad posts the list or search request and merges the JSON answer into
 * the adapter through fill, updating rows that share a uxid and appending the rest.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ProductGoodsRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductSellSelectModal;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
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
 * The sellable products (goods, services and packs) with paging, search by text or scanned code and a category filter;
 * a tapped row goes to onProduct. Shared by the showcase (grid or rows), the price screens and the product library.
 */
public abstract class FragmentProductList extends Fragment {

    /**
     * Set from the hosting activity in onCreateView and used for the preferences, modals, HTTP
     * cookie store and toasts.
     */
    Context mContext;
    AppPreferences appPreferences;
    ProductGoodsRecyclerAdapter productRecyclerAdapter;
    ImageView imageEmpty;
    ProgressView progressView;
    /**
     * Trimmed text of the search box; when it is empty, the list endpoint is used instead of the
     * search one.
     */
    String searchText = "";
    /**
     * Name of the chosen category, or empty for all categories; it is sent as category_name only
     * when it is non-empty.
     */
    String mCategoryName = "";

    /**
     * Read once in onCreateView and shown as the action bar title.
     */
    abstract String title();

    /**
     * Receives the Product of the row the user tapped in the adapter.
     */
    abstract void onProduct(Product product);

    /** The list and search actions are this plus "list/" and "search/". */
    String action() {
        return "product_sell_";
    }

    /** The preference that keeps the plain first page to show before the server answers, or null. */
    String cacheKey() {
        // Null turns the cached first page off; productLoad reads or writes the preference only
        // when this returns a non-null key.
        return null;
    }

    /**
     * The same instance drives both the recycler view and the endless scroll listener, so any
     * LinearLayoutManager subtype a subclass returns also gets paging.
     */
    LinearLayoutManager layoutManager() {
        return new LinearLayoutManager(mContext);
    }

    /**
     * Starts empty; rows arrive only through fill.
     */
    ProductGoodsRecyclerAdapter adapter() {
        return new ProductGoodsRecyclerAdapter(mContext, new ArrayList<Product>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        new AppMessageSender(mContext).setActionBarTitle(title());

        View view = inflater.inflate(R.layout.sika_f_fragment_product_goods, container, false);
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);
        // The shared layout has an import button that this screen hides.
        view.findViewById(R.id.fab_import).setVisibility(View.GONE);

        final Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setText("SEMUA KATEGORI");
        // The library keeps no categories.
        buttonCategory.setVisibility(action().equals("product_sell_") ? View.VISIBLE : View.GONE);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CategoryProductSellSelectModal(mContext).open(new CategoryProductSellSelectModal.OnSelect() {
                    @Override
                    public void onClick(Category category) {
                        // Choosing a category asks for a first page, which clears the old rows
                        // when the answer arrives.
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        productLoad(false);
                    }

                    @Override
                    public void onAll() {
                        mCategoryName = "";
                        buttonCategory.setText("SEMUA KATEGORI");
                        productLoad(false);
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }
        });

        final EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only stores the text; the reload happens in afterTextChanged, which runs
                // after this for the same edit.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a new first-page request; answers to earlier text that arrive
                // later are dropped in onSuccess.
                productLoad(false);
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BarcodeScanner(mContext).open("CloudFragmentProductList", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String code) {
                        // Setting the text fires the watcher, so a scanned code is searched just
                        // like typed text.
                        edtSearch.setText(code);
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = layoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // The offset sent for the next page is the adapter's row count, not the listener's page
        // number.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                productLoad(true);
            }
        });
        productRecyclerAdapter = adapter();
        recyclerView.setAdapter(productRecyclerAdapter);
        productRecyclerAdapter.setOnItemClickListener(new ProductGoodsRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                onProduct(product);
            }
        });

        productLoad(false);
        return view;
    }

    /** The first page (more false) or the next one, of the list or, with search text, of the matches. */
    void productLoad(final boolean more) {
        final boolean search = !TextUtils.isEmpty(searchText);
        final String query = searchText;
        final String category = mCategoryName;
        // The cache is used only for a plain first page (no paging, search text or category) and
        // only when cacheKey is non-null; the stored answer is drawn at once through fill, before
        // the network replies.
        final String cache = !more && !search && TextUtils.isEmpty(mCategoryName) ? cacheKey() : null;
        if (cache != null) fill(appPreferences.getString(cache, ""));

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) params.put("category_name", mCategoryName);
        if (search) params.put("search", searchText);
        // Offset for paging: a first page sends 0; with 20 rows shown, a next page sends
        // last_count 20.
        params.put("last_count", more ? productRecyclerAdapter.getCount() : 0);
        // The URL is the protocolHost preference, the product API path, the action prefix, and
        // then list/ or search/; with the default prefix and text typed, it ends in
        // product_sell_search/.
        client.post(appPreferences.getString("protocolHost", "https://") + "shop-backend.example/owner_api_v2/product/"
                + action() + (search ? "search/" : "list/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An answer to an older query or category is discarded, so quick typing cannot mix
                // the results of different searches.
                if (!query.equals(searchText) || !category.equals(mCategoryName)) return;
                progressView.setVisibility(View.GONE);
                // A first page replaces the rows, including any that were drawn from the cache a
                // moment before.
                if (!more) productRecyclerAdapter.clear();
                String response = new String(responseBody);
                // A reply that fails to parse shows the connection toast; only a reply that parsed
                // is saved as the new cache.
                if (!fill(response)) Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                else if (cache != null) appPreferences.saveString(cache, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // A failed next page stays silent; only a failed first page shows the toast.
                if (!more) Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean fill(String response) {
        // An empty string, such as a cache entry that was never saved, adds nothing and returns
        // false.
        if (TextUtils.isEmpty(response)) return false;
        try {
            // The reply is an object whose product_list value is a JSON array given as a string,
            // and each element is a string that Product is built from.
            JSONArray list = new JSONArray(new JSONObject(response).getString("product_list"));
            for (int i = 0; i < list.length(); i++) {
                Product product = new Product(list.getString(i));
                // Matching by uxid means a row that is already shown, from the cache or an
                // overlapping page, is updated instead of doubled.
                if (productRecyclerAdapter.exists(product.getUxid())) productRecyclerAdapter.update(product);
                else productRecyclerAdapter.add(product);
            }
            imageEmpty.setVisibility(productRecyclerAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            return true;
        } catch (JSONException e) {
            // A JSON error returns false; rows added before the error stay in the adapter.
            return false;
        }
    }
}
