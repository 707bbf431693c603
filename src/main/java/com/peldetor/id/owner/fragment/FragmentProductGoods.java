/*
 * Shows the owner's goods products in a paged list that can be filtered by category, searched by
 * text or by barcode, and edited from a sheet opened by tapping a row. Every change to the list
 * goes through one adapter: first-page requests (productLoad, productSearch, productSearchBarcode)
 * clear and refill it, while older-page requests started by scrolling append to it, using the
 * current row count as the offset. The shared fields decide what each request does: searchText
 * picks the list or the search endpoint, mCategoryName adds the category filter, onSearch gates
 * requests from the text watcher, and listGeneration lets late older-page answers be dropped. The
 * last list response is cached in preferences so rows can appear before the network answers.
 * onCreateView must run before any loader, because it creates the adapter, the views and the
 * preferences object the loaders use.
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
import com.peldetor.id.owner.adapter.ProductGoodsRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductForm;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.GoogleImageSearchForm;
import com.peldetor.id.owner.controller.LoadingView;
import com.peldetor.id.owner.controller.ProductAlbumForm;
import com.peldetor.id.owner.controller.ProductGoodsForm;
import com.peldetor.id.owner.controller.ProductImageForm;
import com.peldetor.id.owner.controller.StockForm;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageReceiver;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mybroadcast.OnMessage;
import com.gentatekno.mymaterial.app.Confirm;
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
 * Fragment holding all list state in fields; mContext is taken in onCreate and again in
 * onCreateView, and the views and adapter exist only after onCreateView.
 */
public class FragmentProductGoods extends Fragment {
    /**
     * Activity context used for every HTTP client, cookie store, form, dialog and toast in this
     * fragment.
     */
    Context mContext;
    /**
     * Set in onCreateView and read by productLoad for both the cache and the host; the other
     * request methods build their own AppPreferences from mContext.
     */
    AppPreferences appPreferences;
    /**
     * Listens for broadcast barcode scans; a new one is opened each time the view is created.
     */
    AppMessageReceiver appMessageReceiver;

    /**
     * Holds the shown rows; every loader upserts by uxid through exists, update and add, and its
     * getCount is the offset sent for the next page.
     */
    ProductGoodsRecyclerAdapter productGoodsRecyclerAdapter;
    ImageView imageEmpty;
    /**
     * Shown in each request's onStart and hidden in both its success and failure handlers.
     */
    ProgressView progressView;

    /**
     * Trimmed text of the search box, or the raw code from a scan; empty means list mode, which
     * chooses the list endpoint for both first pages and scroll paging.
     */
    String searchText = "";
    /**
     * Selected category; while empty no category_name parameter is sent with any list or search
     * request.
     */
    String mCategoryName = "";
    /**
     * Gate for the search box: afterTextChanged starts a request only while this is false and sets
     * it to true. Only the success and failure handlers of productLoad, productSearch and
     * productSearchBarcode set it back to false, and they then start a request for the current
     * searchText if it changed while theirs was in flight, so the final text is always searched.
     */
    boolean onSearch = false;
    /** Bumped each time a first-page load or search replaces the list. */
    int listGeneration = 0;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public FragmentProductGoods(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is attached to its activity by now, so getActivity returns it; onCreateView
        // assigns the field again.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the add button never appears.
        setHasOptionsMenu(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(appMessageReceiver!=null) {
            appMessageReceiver.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Adds the menu whose menu_add item opens the new-product form.
        menuInflater.inflate(R.menu.sika_menu_fragment_product_goods, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only menu_add does anything here, yet every item is reported as handled because true is
        // returned unconditionally.
        if(id == R.id.menu_add){
            addProductBarang();
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getActivity();
        // Must be set before productLoad at the end of this method, which reads the cache and the
        // host from it.
        appPreferences = new AppPreferences(mContext);
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        // Sends the action bar title to the host activity through the app's message channel.
        appMessageSender.setActionBarTitle("Produk Barang");

        View view = inflater.inflate(R.layout.sika_f_fragment_product_goods, container, false);
        // Makes the inflated root fill its parent in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        com.gentatekno.mymaterial.widget.Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three picker outcomes set mCategoryName and the button label, then reload
                // page one from the list endpoint so the rows match the new filter.
                new CategoryProductPickModal(mContext).open(new CategoryProductPickModal.OnOpen() {
                    @Override
                    public void onClick(Category category) {
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        productLoad();
                    }

                    @Override
                    public void onNew() {
                        // A category created from the picker becomes the filter straight away,
                        // without reopening the picker.
                        new CategoryProductForm(mContext).add(new CategoryProductForm.OnCategory() {
                            @Override
                            public void onFinish(Category category) {
                                mCategoryName = category.getName();
                                buttonCategory.setText(mCategoryName);
                                productLoad();
                            }
                        });
                    }

                    @Override
                    public void onClose() {
                        // Closing the picker without a choice removes the filter and restores the
                        // default label.
                        mCategoryName = "";
                        buttonCategory.setText("PILIH KATEGORI");
                        productLoad();
                    }
                });
            }
        });


        EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action starts a request directly, neither checking nor
                // setting onSearch, so it may run beside one started by the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!TextUtils.isEmpty(searchText)) productSearch(searchText);
                    else productLoad();
                    return true;
                }
                return false;
            }

        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed before afterTextChanged reads it, so a box holding only spaces counts as
                // empty and loads the plain list, for example "  " becomes "" and calls
                // productLoad.
                searchText = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing "a" then "b" quickly starts a search for "a" and sets onSearch;
                // "b" only updates searchText to "ab"; when the "a" reply arrives,
                // searchIfChanged("a") sees "ab" and searches it.
                if(!onSearch) {
                    onSearch = true;
                    if(!TextUtils.isEmpty(searchText)) productSearch(searchText);
                    else productLoad();
                }
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A scanned code is searched through the barcode variant, which, unlike
                // productSearch, offers a product library lookup when nothing matches.
                new BarcodeScanner(mContext).open("CloudFragmentProductGoods", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(final String searchText) {
                        // Qualified because the callback parameter shadows the field of the same
                        // name.
                        FragmentProductGoods.this.searchText = searchText;
                        edtSearch.setText(searchText);
                        productSearchBarcode(searchText);
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Fires as scrolling nears the end; the choice between list and search paging follows
        // searchText at that moment, not the text of the request that filled the list.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(TextUtils.isEmpty(searchText)) productLoadOlder();
                else productSearchOlder(searchText);
            }
        });
        // Starts empty; productLoad at the end of this method fills it.
        productGoodsRecyclerAdapter = new ProductGoodsRecyclerAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productGoodsRecyclerAdapter);
        // Tapping a row opens the action sheet for that product.
        productGoodsRecyclerAdapter.setOnItemClickListener(new ProductGoodsRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                option(product);
            }
        });

        FloatingActionButton fabImport = view.findViewById(R.id.fab_import);
        fabImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        fabImport.hide();

        // A receiver from an earlier view is closed first. This one is closed in onDestroy or when
        // the view is created again, and stays open while the view is not shown.
        if(appMessageReceiver!=null) {
            appMessageReceiver.close();
        }
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage appMessage) {
                // Only messages of type SCAN named BARCODE are handled, exactly like a scan from
                // buttonBarcode; all other messages are ignored.
                if(appMessage.getType().equals("SCAN")){
                    if(appMessage.getName().equals("BARCODE")){
                        String searchText = appMessage.getValue();
                        FragmentProductGoods.this.searchText = searchText;
                        edtSearch.setText(searchText);
                        productSearchBarcode(searchText);
                    }
                }
            }
        });

        // Each new view fills the list, first from the cache and then from the network.
        productLoad();
        return view;
    }

    /**
     * Clears onSearch once a first-page request answers and, if searchText changed while it was in
     * flight, starts the request for the current text.
     */
    private void searchIfChanged(String sent) {
        onSearch = false;
        // Example: productSearch sent "a" while the box now holds "ab", so onSearch is set again
        // and "ab" is searched; productLoad sent "" with the box still empty, so nothing more
        // starts.
        if(!sent.equals(searchText)) {
            onSearch = true;
            if(!TextUtils.isEmpty(searchText)) productSearch(searchText);
            else productLoad();
        }
    }

    /**
     * First-page search for a scanned code, with the same endpoint and parameters as
     * productSearch; when the result is empty it asks whether to look the code up in the product
     * library.
     */
    private void productSearchBarcode(final String barcode) {
        AsyncHttpClient client = new AsyncHttpClient();
        // PersistentCookieStore keeps cookies in app storage, so each fresh client sends the
        // session cookies that earlier responses set.
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        // last_count 0 asks for the first page; the older-page methods send the number of rows
        // already shown.
        params.put("last_count",0);
        params.put("search",barcode);
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_goods_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Called first so onSearch is released even if parsing below throws; a follow-up
                // request it starts answers later, after this reply has been drawn.
                searchIfChanged(barcode);
                productGoodsRecyclerAdapter.clear();
                // Makes any older-page reply still in flight for the previous list fail its
                // generation check.
                listGeneration++;
                progressView.setVisibility(View.GONE);
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);
                    // product_list is read as a string and parsed again, which works whether the
                    // value is a JSON array or its text.
                    String product_lists = api.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_lists);
                    imageEmpty.setVisibility(jsonArray.length()>0 ? View.GONE : View.VISIBLE);
                    if(jsonArray.length()>0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonString = jsonArray.getString(i);
                            Product product = new Product(jsonString);
                            // The upsert by uxid keeps one row per product even if the same
                            // product appears twice in a page.
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    } else {

                        Confirm.OnConfirm onConfirm = new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                libProductInfo(barcode);
                            }

                            @Override
                            public void onNo() {

                            }
                        };
                        // Only a barcode search with no match offers the library lookup; a text
                        // search with no match just shows the empty image.
                        new Confirm(mContext).open("YA", "TIDAK", "Barcode tidak ditemukan, Cari di Pustaka Produk?", onConfirm);

                    }
                } catch (JSONException e) {
                    // A malformed reply is reported as a connection failure, and the list stays
                    // empty because it was cleared above.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failure releases onSearch and may start the pending text, but keeps the rows
                // already shown and shows no message.
                searchIfChanged(barcode);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Loads page one of the list endpoint for the current category, ignoring searchText; cached
     * rows from the last successful reply are merged in at once, then the network reply replaces
     * the whole list and becomes the new cache.
     */
    private void productLoad(){

        String product_lists = appPreferences.getString("goods_product_list", "");
        // Without a cache nothing appears until the reply; cached rows are upserted into whatever
        // the adapter already holds, not swapped in for it.
        if(!TextUtils.isEmpty(product_lists)) {
            try{
                JSONObject api = new JSONObject(product_lists);
                product_lists = api.getString("product_list");
                JSONArray jsonArray = new JSONArray(product_lists);
                // An empty cached list shows the empty image. The network path below sets it
                // again from its own result.
                if(jsonArray.length()>0){
                    for(int i = 0; i < jsonArray.length(); i++){
                        String jsonString = jsonArray.getString(i);
                        Product product = new Product(jsonString);
                        if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                        else productGoodsRecyclerAdapter.add(product);
                    }
                    imageEmpty.setVisibility(View.GONE);
                }
                else {
                    imageEmpty.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
            }
        }


        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count",0);
        // Uses the field set in onCreateView, unlike the other request methods that build their
        // own preferences object.
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_goods_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Passes "" because this request is what an empty searchText asks for, so any text
                // typed meanwhile triggers a search.
                searchIfChanged("");
                productGoodsRecyclerAdapter.clear();
                listGeneration++;
                progressView.setVisibility(View.GONE);
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);
                    String product_lists = api.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_lists);
                    imageEmpty.setVisibility(jsonArray.length()>0 ? View.GONE : View.VISIBLE);
                    if(jsonArray.length()>0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            String productString = jsonArray.getString(i);
                            Product product = new Product(productString);
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    }

                    // Saved under one key whatever the category, and only after the whole reply
                    // parsed, so a malformed reply never replaces the previous cache.
                    appPreferences.saveString("goods_product_list", jsonString);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                searchIfChanged("");
                progressView.setVisibility(View.GONE);

                // Unlike the search methods, a failed list load is reported to the user.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Appends the next page of the list endpoint; for example with 20 rows shown it sends
     * last_count 20.
     */
    private void productLoadOlder(){
        int size = productGoodsRecyclerAdapter.getCount();
        // Captured so a reply that arrives after a first-page reload is ignored: sent at
        // generation 3, a search then succeeds and makes it 4, so this page is dropped instead of
        // mixing two lists.
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count",size);
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_goods_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressView.setVisibility(View.GONE);
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);
                    String product_lists = api.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_lists);
                    // Rows are appended only while the list is still the one this page was
                    // requested for.
                    if(jsonArray.length()>0 && generation == listGeneration){
                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonString = jsonArray.getString(i);
                            Product product = new Product(jsonString);
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Older-page failures are silent and leave the shown rows untouched.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * First-page text search; it replaces the list and releases onSearch as productLoad does, but
     * neither reads nor writes the cache.
     */
    private void productSearch(final String search){
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count",0);
        params.put("search",search);
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_goods_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Compared with the text this request sent; for example sending "ab" while the box
                // now holds "abc" starts one more search.
                searchIfChanged(search);
                productGoodsRecyclerAdapter.clear();
                listGeneration++;
                progressView.setVisibility(View.GONE);
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);
                    String product_lists = api.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_lists);
                    // The empty image reflects this reply alone, since the list was cleared above.
                    imageEmpty.setVisibility(jsonArray.length()>0 ? View.GONE : View.VISIBLE);
                    if(jsonArray.length()>0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonString = jsonArray.getString(i);
                            Product product = new Product(jsonString);
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply leaves the list cleared and is reported as a connection
                    // failure.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failure releases onSearch without a message and keeps the current rows.
                searchIfChanged(search);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Next page of search results for the given text; the offset and the generation check work
     * exactly as in productLoadOlder.
     */
    private void productSearchOlder(final String search){
        int size = productGoodsRecyclerAdapter.getCount();
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        // The row count is the offset, so rows upserted by other actions since the last page shift
        // where this page starts.
        params.put("last_count",size);
        params.put("search",search);
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_goods_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressView.setVisibility(View.GONE);
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);
                    String product_lists = api.getString("product_list");
                    JSONArray jsonArray = new JSONArray(product_lists);
                    if(jsonArray.length()>0 && generation == listGeneration){
                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonString = jsonArray.getString(i);
                            Product product = new Product(jsonString);
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }

    /**
     * Opens the new-product form, passing the selected category name when there is one; after the
     * product is saved it reloads page one and opens the stock form so stock can be added straight
     * away.
     */
    private void addProductBarang(){
        if(TextUtils.isEmpty(mCategoryName)){
            new ProductGoodsForm(mContext).add(new ProductGoodsForm.OnProduct() {
                @Override
                public void onFinish(Product product) {
                    // The reload and the stock form run side by side; the stock result is upserted
                    // by uxid so the row shows the stock once the form returns.
                    productLoad();
                    new StockForm(mContext).plus(product, new StockForm.OnStock() {
                        @Override
                        public void onFinish(Product product) {
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    });

                }
            });
        } else {
            // Same flow as above, with the category name handed to the form.
            new ProductGoodsForm(mContext).add(mCategoryName, new ProductGoodsForm.OnProduct() {
                @Override
                public void onFinish(Product product) {
                    productLoad();
                    new StockForm(mContext).plus(product, new StockForm.OnStock() {
                        @Override
                        public void onFinish(Product product) {
                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                            else productGoodsRecyclerAdapter.add(product);
                        }
                    });
                }
            });
        }
    }

    /**
     * Action sheet for one tapped product, switching on the menu item id chosen from the sheet;
     * edits and deletes change the adapter in place, while image and album edits reload page one.
     */
    private void option(final Product product){
        FragmentActivity activity = getActivity();
        new BottomSheet.Builder(activity).title(product.getName()).sheet(R.menu.sika_sheet_product_goods).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.edit_gimage:
                        // Searches web images by the product code; the chosen image URL is posted
                        // together with the product uxid.
                        new GoogleImageSearchForm(mContext).open(product.getCode(), new GoogleImageSearchForm.OnSelect() {
                            @Override
                            public void onImage(String image_url) {
                                AsyncHttpClient client = new AsyncHttpClient();
                                PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
                                client.setCookieStore(persistentCookieStore);

                                RequestParams params = new RequestParams();
                                params.put("product_uxid", product.getUxid());
                                params.put("image_url", image_url);

                                AppPreferences appPreferences = new AppPreferences(mContext);
                                String protocolHost = appPreferences.getString("protocolHost", "https://");
                                client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_photo_add_url/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        progressView.setVisibility(View.VISIBLE);
                                        // called before request is started
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        progressView.setVisibility(View.GONE);
                                        String jsonString = new String(response);
                                        try {
                                            JSONObject api = new JSONObject(jsonString);

                                            try{
                                                // The returned product, when present, replaces its
                                                // row; a missing key is ignored.
                                                jsonString = api.getString("product");
                                                Product product = new Product(jsonString);
                                                productGoodsRecyclerAdapter.update(product);
                                            } catch (JSONException e) { }


                                            try{
                                                // The server message is shown whenever present,
                                                // before the status is read.
                                                String message = api.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) { }

                                            String status = api.getString("status");
                                            if(status.equals("OK")){

                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onRetry(int retryNo) {
                                        // called when request is retried
                                    }
                                });
                            }
                        });
                        break;
                    case R.id.edit_image:
                        new ProductImageForm(mContext).open(product, new ProductImageForm.OnImage() {
                            @Override
                            public void onFinish() {
                                // The image form returns no product, so page one is reloaded to
                                // show the change.
                                productLoad();
                            }
                        });
                        break;
                    case R.id.edit_photo:
                        new ProductAlbumForm(mContext).open(product, new ProductAlbumForm.OnEdit() {
                            @Override
                            public void onFinish() {
                                // The album form also returns no product, so the list is reloaded
                                // in the same way.
                                productLoad();
                            }
                        });
                        break;
                    case R.id.edit_product:
                        new ProductGoodsForm(mContext).edit(product, new ProductGoodsForm.OnProduct() {
                            @Override
                            public void onFinish(Product product) {
                                // The edit form returns the saved product, so only its row is
                                // replaced and the list is not reloaded.
                                productGoodsRecyclerAdapter.update(product);
                            }
                        });
                        break;
                    case R.id.delete:
                        // The delete request is sent only after the user confirms.
                        Confirm.OnConfirm onConfirm = new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                AsyncHttpClient client = new AsyncHttpClient();
                                PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
                                client.setCookieStore(persistentCookieStore);

                                RequestParams params = new RequestParams();
                                params.put("product_uxid", product.getUxid());

                                AppPreferences appPreferences = new AppPreferences(mContext);
                                String protocolHost = appPreferences.getString("protocolHost", "https://");
                                client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_delete/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        progressView.setVisibility(View.VISIBLE);
                                        // called before request is started
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        progressView.setVisibility(View.GONE);
                                        String jsonString = new String(response);
                                        try {
                                            JSONObject api = new JSONObject(jsonString);

                                            try{
                                                String message = api.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) { }

                                            String status = api.getString("status");
                                            if(status.equals("OK")){
                                                // The row is removed only on an OK status, and the
                                                // empty image appears when it was the last row.
                                                productGoodsRecyclerAdapter.delete(product.getUxid());
                                                if(productGoodsRecyclerAdapter.getCount()==0) {
                                                    imageEmpty.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A malformed reply leaves the row in place and is
                                            // reported as a connection failure.
                                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onRetry(int retryNo) {
                                        // called when request is retried
                                    }
                                });
                            }

                            @Override
                            public void onNo() {

                            }
                        };
                        // The prompt names the product so the user can check it before confirming.
                        new Confirm(mContext).open("YA", "TIDAK", "Anda yakin ingin hapus "+product.getName()+" ?", onConfirm);

                        break;
                }
            }
        }).show();
    }

    /**
     * Looks a code up in the product library; on an OK status it opens the add form with the
     * library product and then the stock form, as addProductBarang does, and it shows a
     * LoadingView instead of progressView.
     */
    private void libProductInfo(final String code){
        final LoadingView loadingView = new LoadingView(mContext);
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);

        RequestParams params = new RequestParams();
        params.put("code", code);

        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        client.post(protocolHost + "shop-backend.example/owner_api_v2/product/product_lib_info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String jsonString = new String(response);
                try {
                    JSONObject api = new JSONObject(jsonString);

                    try{
                        String status = api.getString("status");
                        if(status.equals("OK")){
                            // product_info is parsed into a Product that is handed to the form's
                            // library-add path.
                            String product_info = api.getString("product_info");
                            Product product = new Product(product_info);
                            new ProductGoodsForm(mContext).addFromLib(product, new ProductGoodsForm.OnProduct() {
                                @Override
                                public void onFinish(Product product) {
                                    // After saving, the list is reloaded and the stock form opens
                                    // for the new product.
                                    productLoad();
                                    new StockForm(mContext).plus(product, new StockForm.OnStock() {
                                        @Override
                                        public void onFinish(Product product) {
                                            // The stock result is upserted by uxid so the new row
                                            // shows its stock.
                                            if(productGoodsRecyclerAdapter.exists(product.getUxid())) productGoodsRecyclerAdapter.update(product);
                                            else productGoodsRecyclerAdapter.add(product);
                                        }
                                    });

                                }
                            });
                        }
                    } catch (JSONException e) {
                    }

                    try{
                        // The server message is shown whatever the status, including after the add
                        // form has opened.
                        String message = api.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                loadingView.hide();
                // A failed lookup hides the loading view and reports a connection failure.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }

}
