/*
 * Shows a list of products fetched from the product-point endpoints and lets the owner filter,
 * search, page through and edit them. A first page comes from one of two endpoints, the plain list
 * or a text search, and both are narrowed by the picked category. Scrolling to the end asks for
 * the next page of the same query, while the search box, the category picker and the barcode
 * scanner restart from a first page. The fields onSearch, searchPending, listedText and
 * listGeneration let typing start at most one first-page request at a time, send the latest text
 * afterwards and drop pages that belong to a replaced list. A bottom sheet on each row opens forms
 * for stock, images, details, history and deletion, and when they finish the code updates that row
 * or reloads the list.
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

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ProductPointRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductForm;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.GoogleImageSearchForm;
import com.peldetor.id.owner.controller.ProductAlbumForm;
import com.peldetor.id.owner.controller.ProductImageForm;
import com.peldetor.id.owner.controller.ProductPointForm;
import com.peldetor.id.owner.controller.StockEditForm;
import com.peldetor.id.owner.controller.StockForm;
import com.peldetor.id.owner.controller.StockHistoryForm;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myzxingscan.BarcodeScanner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
 * Holds the list state in fields that the listeners and network callbacks below share.
 */
public class FragmentProductPoint extends Fragment {

    AppPreferences appPreferences;
    Context mContext;
    ProductPointRecyclerAdapter productPointRecyclerAdapter;
    ImageView imageEmpty;
    ProgressView progressView;
    /**
     * Trimmed text of the search box, stored on every edit before afterTextChanged runs; empty
     * means list mode rather than search mode.
     */
    String searchText = "";
    /**
     * Sent as category_name with every list and search request; when empty, no category parameter
     * is sent.
     */
    String mCategoryName = "";
    /**
     * True while a first-page request started by typing or by searchAgain is pending; the success
     * and failure handlers of productLoad and productSearch clear it.
     */
    boolean onSearch = false;
    /**
     * Query whose first page the list holds; empty for list mode. Paging continues only this
     * query.
     */
    String listedText = "";
    /** Set when the text changes while such a request is pending; searchAgain then sends it. */
    boolean searchPending = false;
    /** Bumped each time a first-page load or search replaces the list. */
    int listGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is the context for preferences, dialogs, forms and the HTTP cookie store;
        // onCreateView sets it again before it builds the views.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the add item would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies menu_add, which onOptionsItemSelected maps to the new-product
        // flow.
        inflater.inflate(R.menu.sika_menu_fragment_product_point, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            addProductPoin();
        }
        // Returns true for every item, including items other than add, so each selection is
        // treated as handled here.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);

        new AppMessageSender(mContext).setActionBarTitle("Produk Poin");

        View view = inflater.inflate(R.layout.sika_f_fragment_product_point, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        final Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the picker's three outcomes (picking a category, creating one, or
                // closing) sets mCategoryName and the button label, then reloads the first page of
                // the plain list.
                new CategoryProductPickModal(mContext).open(new CategoryProductPickModal.OnOpen() {
                    @Override
                    public void onClick(Category category) {
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        // productLoad ignores the search box and sets listedText to empty, so if
                        // text is still typed, the next end-of-list scroll sees searchText differ
                        // from listedText and runs productSearch instead of paging.
                        productLoad();
                    }

                    @Override
                    public void onNew() {
                        new CategoryProductForm(mContext).add(new CategoryProductForm.OnCategory() {
                            @Override
                            public void onFinish(Category category) {
                                // A category that was just created becomes the filter at once.
                                mCategoryName = category.getName();
                                buttonCategory.setText(mCategoryName);
                                productLoad();
                            }
                        });
                    }

                    @Override
                    public void onClose() {
                        // Closing without a choice clears the filter, so requests stop sending
                        // category_name.
                        mCategoryName = "";
                        buttonCategory.setText("PILIH KATEGORI");
                        productLoad();
                    }
                });
            }
        });

        final EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // The keyboard's search action reruns the current query directly; it neither
                // checks nor sets onSearch, so it can run alongside a pending request started by
                // typing.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)){
                        productSearch(searchText);
                    } else {
                        productLoad();
                    }
                    // Returning true tells the editor the action was consumed; other actions
                    // return false and keep their default handling.
                    return true;
                }
                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so a box that holds only spaces counts as empty and leads
                // to productLoad rather than a search for blanks.
                searchText = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only one request at a time; the flag is cleared when the request finishes
                if (!onSearch) {
                    // Edits made while a request is pending start nothing; searchAgain sends the
                    // text typed in that time once the request has answered.
                    onSearch = true;
                    if (!TextUtils.isEmpty(searchText)){
                        productSearch(searchText);
                    } else {
                        productLoad();
                    }
                } else {
                    searchPending = true;
                }
            }
        });

        final ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                barcodeScanner.open("CloudFragmentProductPoint", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String barcode) {
                        searchText = barcode;
                        // setText runs the text watcher, which stores the trimmed barcode in
                        // searchText and, if no typed request is pending, starts a search of its
                        // own; the call below then searches the value the watcher stored.
                        edtSearch.setText(barcode);
                        productSearch(searchText);
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // The page and total arguments are not used; the older-page methods take their offset from
        // the adapter's row count instead.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // If the box no longer matches the query the list holds, a first page loads
                // instead of a next page. Example: the list holds results for "ab" (listedText is
                // "ab") and the box reads "abc", so productSearch("abc") runs; if the box is
                // emptied, productLoad runs.
                if (!searchText.equals(listedText)) {
                    if (TextUtils.isEmpty(searchText)) {
                        productLoad();
                    } else {
                        productSearch(searchText);
                    }
                } else if (TextUtils.isEmpty(searchText)) {
                    productLoadOlder();
                } else {
                    productSearchOlder(searchText);
                }
            }
        });
        // The adapter starts empty. Every loader fills it through exists, update and add, and the
        // row menu changes it through update and delete.
        productPointRecyclerAdapter = new ProductPointRecyclerAdapter(mContext, new ArrayList<>());
        recyclerView.setAdapter(productPointRecyclerAdapter);
        productPointRecyclerAdapter.setOnItemClickListener(new ProductPointRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                option(product);
            }
        });

        FloatingActionButton fabImport = view.findViewById(R.id.fab_import);
        fabImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        fabImport.hide();

        // Starts with the plain list, which shows any cached response at once and then requests
        // the first page.
        productLoad();

        return view;
    }

    /**
     * Loads page one of the plain list for the current category, showing the cached copy first. On
     * success it clears the typing guard, lets searchAgain send text typed in the meantime,
     * records that the list holds no query, and rebuilds the rows. On failure the rows already
     * shown, cached or older, stay.
     */
    private void productLoad() {
        // Show the cached list first, then refresh it from the server
        String point_product_list_shared = appPreferences.getString("point_product_list", "");
        if (!TextUtils.isEmpty(point_product_list_shared)) {
            try {
                JSONObject jsonObject = new JSONObject(point_product_list_shared);
                String product_list = jsonObject.getString("product_list");
                JSONArray jsonArray = new JSONArray(product_list);
                // The clear comes after the cached body and its product_list have been parsed, so
                // a cache that cannot be read leaves the list as it was; a readable one replaces
                // whatever list or search results were showing.
                productPointRecyclerAdapter.clear();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String productString = jsonArray.getString(i);
                        Product product = new Product(productString);
                        // Rows repeated in the cache keep their position and take the newer data;
                        // the rest are appended.
                        if (productPointRecyclerAdapter.exists(product.getUxid())) {
                            productPointRecyclerAdapter.update(product);
                        } else {
                            productPointRecyclerAdapter.add(product);
                        }
                    }
                }
            } catch (JSONException ignored) {

            }
        }

        // Each request gets a new client with a persistent cookie store, so cookies saved by
        // earlier requests are sent again.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        // last_count 0 asks for the first page; the older-page methods send the current row count
        // instead.
        params.put("last_count", 0);

        client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_point_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The guard is cleared before searchAgain so that pending text can start the next
                // request; that request is only sent here, and its reply is handled after this
                // handler has rebuilt the list.
                onSearch = false;
                searchAgain();
                // An empty listedText records that the list now holds the plain list; onLoadMore
                // compares it against the box text.
                listedText = "";
                productPointRecyclerAdapter.clear();
                // Bumping the generation makes any next-page reply requested for the old list drop
                // its rows. Example: productLoadOlder captured generation 2, this reply makes it
                // 3, so that page is ignored when it arrives.
                listGeneration++;
                progressView.setVisibility(View.GONE);
                // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
                // Android.
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String product_list = jsonObject.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_list);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String productString = jsonArray.getString(i);
                            Product product = new Product(productString);
                            if (productPointRecyclerAdapter.exists(product.getUxid())) {
                                productPointRecyclerAdapter.update(product);
                            } else {
                                productPointRecyclerAdapter.add(product);
                            }
                        }
                        // Among the loaders, only this one toggles the empty image; searches and
                        // next pages leave it as it was.
                        imageEmpty.setVisibility(View.GONE);
                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }
                    // Only a reply that parsed fully is cached, as the raw body, for the next
                    // productLoad to show first; search replies are never cached.
                    appPreferences.saveString("point_product_list", response);
                } catch (JSONException e) {
                    // A body that is not the expected JSON leaves the list empty, because the
                    // clear above ran before parsing.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the guard is released and pending text is sent just as on success,
                // but listedText, the rows and the generation stay as they were.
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
     * Sends the text typed while a first-page load or search was pending, once it has answered.
     */
    private void searchAgain() {
        if (searchPending) {
            // Cleared first so that one burst of edits sends one request; edits made during that
            // request set the flag again.
            searchPending = false;
            // onSearch is set again so that edits made while this request runs are held for the
            // next searchAgain rather than sent at once.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                productSearch(searchText);
            } else {
                productLoad();
            }
        }
    }

    /**
     * Fetches the next page of the plain list and appends it, updating rows whose uxid is already
     * present. It does not touch onSearch, so a scroll can overlap a typed request; the generation
     * check keeps its reply out of a list that was replaced in between.
     */
    private void productLoadOlder() {
        // The row count is the offset: with 20 rows shown, last_count is 20.
        final int count = productPointRecyclerAdapter.getCount();
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", count);

        client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_point_list/", params, new AsyncHttpResponseHandler() {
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
                    String product_list = jsonObject.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_list);
                    // An empty page adds nothing, and a reply for an older generation is dropped
                    // whole; neither case changes the empty image.
                    if (jsonArray.length() > 0 && generation == listGeneration) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String productString = jsonArray.getString(i);
                            Product product = new Product(productString);
                            if (productPointRecyclerAdapter.exists(product.getUxid())) {
                                productPointRecyclerAdapter.update(product);
                            } else {
                                productPointRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // Failures and unreadable replies only hide the progress bar and show no message.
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
     * Loads page one of the search results for the given text within the current category and
     * replaces the list. The parameter hides the field, so the reply records the text that was
     * sent, not what the box holds when the reply arrives.
     */
    private void productSearch(String searchText) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", 0);
        // Both search endpoints take the query as search, alongside the same category_name and
        // last_count the list endpoint gets.
        params.put("search", searchText);

        client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_point_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                searchAgain();
                // Example: "ab" is sent, the user types "abc", and this reply sets listedText to
                // "ab"; the next onLoadMore sees "abc" differ and searches again instead of paging
                // "ab".
                listedText = searchText;
                productPointRecyclerAdapter.clear();
                listGeneration++;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String product_list = jsonObject.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_list);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String productString = jsonArray.getString(i);
                            Product product = new Product(productString);
                            if (productPointRecyclerAdapter.exists(product.getUxid())) {
                                productPointRecyclerAdapter.update(product);
                            } else {
                                productPointRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the guard is released and pending text is sent, but no message is
                // shown and the list stays as it was.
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
     * Works like productLoadOlder but against the search endpoint; onLoadMore calls it only when
     * the box text equals listedText, so the offset counts rows of this same query.
     */
    private void productSearchOlder(String searchText) {
        final int count = productPointRecyclerAdapter.getCount();
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", count);
        params.put("search", searchText);

        client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_point_search/", params, new AsyncHttpResponseHandler() {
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
                    String product_list = jsonObject.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_list);
                    // The generation check drops a page whose list a newer first-page load or
                    // search has replaced in the meantime.
                    if (jsonArray.length() > 0 && generation == listGeneration) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String productString = jsonArray.getString(i);
                            Product product = new Product(productString);
                            if (productPointRecyclerAdapter.exists(product.getUxid())) {
                                productPointRecyclerAdapter.update(product);
                            } else {
                                productPointRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException ignored) {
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
     * Opens the new-product form. When it finishes, the list is reloaded and an image search by
     * the product's name is offered; a chosen image URL is posted to the photo endpoint with that
     * product's uxid.
     */
    private void addProductPoin() {
        ProductPointForm productPointForm = new ProductPointForm(mContext);
        productPointForm.add(new ProductPointForm.OnProduct() {
            @Override
            public void onFinish(final Product product) {
                // productLoad runs before the image search opens, so the list with the new product
                // is requested while the owner picks an image.
                productLoad();
                GoogleImageSearchForm googleImageSearchForm = new GoogleImageSearchForm(mContext);
                googleImageSearchForm.open(product.getName(), new GoogleImageSearchForm.OnSelect() {
                    @Override
                    public void onImage(String imageUrl) {
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("product_uxid", product.getUxid());
                        params.put("image_url", imageUrl);

                        client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_photo_add_url/", params, new AsyncHttpResponseHandler() {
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
                                    // Each key is read in its own try, so a reply without product
                                    // still shows its message and a reply without message still
                                    // updates the row.
                                    try {
                                        String productString = jsonObject.getString("product");
                                        // This local product hides the one from the form, so
                                        // update receives the server's returned version.
                                        Product product = new Product(productString);
                                        productPointRecyclerAdapter.update(product);
                                    } catch (JSONException ignored) {
                                    }
                                    try {
                                        String message = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {
                                    }
                                    String status = jsonObject.getString("status");
                                    if (status.equals("OK")) {

                                    }
                                } catch (JSONException ignored) {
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
                });
            }
        });
    }

    /**
     * Opens a bottom sheet for a tapped row, and the chosen item's id picks a form or request.
     * Each one that finishes either updates that row from the returned product or reloads the
     * whole list.
     */
    private void option(final Product product) {
        FragmentActivity activity = getActivity();
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(product.getName()).sheet(R.menu.sika_sheet_product_point).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case R.id.delete:
                        // Deletion asks for confirmation first: only the yes callback sends the
                        // request, and onNo does nothing.
                        Confirm confirm = new Confirm(mContext);
                        confirm.open("YA", "TIDAK", "Anda yakin ingin hapus " + product.getName() + " ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setCookieStore(new PersistentCookieStore(mContext));
                                RequestParams params = new RequestParams();
                                params.put("product_uxid", product.getUxid());

                                client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_delete/", params, new AsyncHttpResponseHandler() {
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
                                            try {
                                                // The server's message is shown whatever the status;
                                                // a reply without message skips the toast but still
                                                // checks the status.
                                                String message = jsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException ignored) {
                                            }
                                            String status = jsonObject.getString("status");
                                            // The row is removed only for status OK, and the empty
                                            // image appears once the last row is gone. A reply
                                            // without status falls to the outer catch and shows
                                            // the connection message.
                                            if (status.equals("OK")) {
                                                productPointRecyclerAdapter.delete(product.getUxid());
                                                if (productPointRecyclerAdapter.getCount() == 0) {
                                                    imageEmpty.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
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

                            @Override
                            public void onNo() {

                            }
                        });
                        break;
                    case R.id.edit:
                        // The stock edit, product edit and stock plus/minus forms hand back the
                        // changed product, so only that row is updated, with no reload.
                        StockEditForm stockEditForm = new StockEditForm(mContext);
                        stockEditForm.open(product, new StockEditForm.OnStock() {
                            @Override
                            public void onFinish(Product product) {
                                productPointRecyclerAdapter.update(product);
                            }
                        });
                        break;
                    case R.id.edit_photo:
                        // The album and image forms return nothing, so the whole first page is
                        // reloaded to show the change.
                        ProductAlbumForm productAlbumForm = new ProductAlbumForm(mContext);
                        productAlbumForm.open(product, new ProductAlbumForm.OnEdit() {
                            @Override
                            public void onFinish() {
                                productLoad();
                            }
                        });
                        break;
                    case R.id.edit_image:
                        ProductImageForm productImageForm = new ProductImageForm(mContext);
                        productImageForm.open(product, new ProductImageForm.OnImage() {
                            @Override
                            public void onFinish() {
                                productLoad();
                            }
                        });
                        break;
                    case R.id.edit_gimage: {
                        GoogleImageSearchForm googleImageSearchForm = new GoogleImageSearchForm(mContext);
                        // Unlike the new-product path, this image search is seeded with the
                        // product code rather than its name; the reply is handled the same way.
                        googleImageSearchForm.open(product.getCode(), new GoogleImageSearchForm.OnSelect() {
                            @Override
                            public void onImage(String imageUrl) {
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setCookieStore(new PersistentCookieStore(mContext));
                                RequestParams params = new RequestParams();
                                params.put("product_uxid", product.getUxid());
                                params.put("image_url", imageUrl);

                                client.post((new AppPreferences(mContext)).getString("protocolHost", "https://") + "storeowner.example/owner_api_v2/product/product_photo_add_url/", params, new AsyncHttpResponseHandler() {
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
                                            try {
                                                String productString = jsonObject.getString("product");
                                                Product product = new Product(productString);
                                                productPointRecyclerAdapter.update(product);
                                            } catch (JSONException ignored) {
                                            }
                                            try {
                                                String message = jsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException ignored) {
                                            }
                                            String status = jsonObject.getString("status");
                                            if (status.equals("OK")) {

                                            }
                                        } catch (JSONException ignored) {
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
                        });
                    }
                    break;
                    case R.id.edit_product:
                        ProductPointForm productPointForm = new ProductPointForm(mContext);
                        productPointForm.edit(product, new ProductPointForm.OnProduct() {
                            @Override
                            public void onFinish(Product product) {
                                productPointRecyclerAdapter.update(product);
                            }
                        });
                        break;
                    case R.id.history:
                        StockHistoryForm stockHistoryForm = new StockHistoryForm(mContext);
                        // History only opens a view and takes no callback, so the list is not
                        // touched.
                        stockHistoryForm.open(product);
                        break;
                    case R.id.plus:
                        StockForm stockForm = new StockForm(mContext);
                        stockForm.plus(product, new StockForm.OnStock() {
                            @Override
                            public void onFinish(Product product) {
                                productPointRecyclerAdapter.update(product);
                            }
                        });
                        break;
                    case R.id.minus:
                        StockForm stockForm1 = new StockForm(mContext);
                        stockForm1.minus(product, new StockForm.OnStock() {
                            @Override
                            public void onFinish(Product product) {
                                productPointRecyclerAdapter.update(product);
                            }
                        });
                        break;
                }
            }
        });
        builder.show();
    }

}
