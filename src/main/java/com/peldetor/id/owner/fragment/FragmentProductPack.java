/*
 * Shows the owner's pack products in a scrolling list that can be narrowed by a category name and
 * by search text, and lets the user add, edit, re-image or delete a pack. First-page requests
 * (productLoad, productSearch) replace the list and bump listGeneration. Next-page requests
 * (productLoadOlder, productSearchOlder) send the current row count as the offset and append only
 * if no first-page response has replaced the list since they were sent. Text typed into the search
 * box goes through onSearch, searchPending and searchAgain. The unfiltered first page is cached in
 * preferences and shown while the network call runs. Every request is a POST with a persistent
 * cookie store, and each handler shows progressView on start and hides it on success or failure.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.peldetor.id.owner.activity.ProductPackActivity;
import com.peldetor.id.owner.adapter.ProductPackRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductForm;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.GoogleImageSearchForm;
import com.peldetor.id.owner.controller.ProductAlbumForm;
import com.peldetor.id.owner.controller.ProductImageForm;
import com.peldetor.id.owner.controller.ProductPackForm;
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
 * All state lives on the main thread: the handlers of the async HTTP client post their callbacks
 * back to the thread that made the request, so the flags and listGeneration are read and written
 * without locking.
 */
public class FragmentProductPack extends Fragment
{
    /**
     * Set in onCreate and set again in onCreateView. Every dialog, form, toast, preference store
     * and cookie store here is built on it, so it must be non-null before any of them is used.
     */
    Context mContext;

    /**
     * One spinner shared by all requests. Each request shows it on start and hides it when it
     * ends, so with two requests in flight the first to finish hides it.
     */
    ProgressView progressView;
    ImageView imageEmpty;

    /**
     * Created in onCreateView with an empty list. All loads, searches, updates and deletes go
     * through it, and rows are matched by uxid through exists, update and delete.
     */
    ProductPackRecyclerAdapter productPackRecyclerAdapter;

    /**
     * Field used by productLoad to read and write the cached list. Most other methods build their
     * own local AppPreferences on the same context to read protocolHost.
     */
    AppPreferences appPreferences;

    /**
     * Trimmed text of the search box, kept up to date by the text watcher. Every branch that
     * chooses between load and search tests it for emptiness, so an all-blank box counts as no
     * search.
     */
    String searchText  = "";
    /**
     * An empty string means no category filter. It is then left out of every request, and only
     * then is the cache read or written.
     */
    String mCategoryName = "";
    /**
     * True while a request started by the text watcher is pending. The list load and search
     * handlers clear it on success and on failure. While it is set, keystrokes only update
     * searchText and start no request; searchAgain sends the latest text when the request ends.
     */
    boolean onSearch = false;
    /**
     * Set when the text changes while such a request is pending; searchAgain then sends it.
     */
    boolean searchPending = false;
    /**
     * Bumped each time a first-page load or search replaces the list.
     */
    int listGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken here so the field is set before the view is built. onCreateView assigns it again
        // from the same call.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, so the add item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Only menu_add is handled below. It opens the new-pack form.
        inflater.inflate(R.menu.sika_menu_fragment_product_pack, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, including ids that are not handled, so no item selection
        // reaches other handlers.
        switch (item.getItemId())
        {
            case R.id.menu_add:
                addProductPaket();
                break;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();

        // Kept in the field because productLoad both reads and saves the cached list through it.
        appPreferences   = new AppPreferences(mContext);

        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        // Sends the screen title through the app's message sender rather than setting it on the
        // activity directly.
        appMessageSender.setActionBarTitle("Produk Paket");

        View view = inflater.inflate(R.layout.sika_f_fragment_product_pack, container, false);
        // Forces the root to fill the container regardless of the layout file's own params.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        // Final because the picker callbacks below change its label after a category is chosen,
        // created or cleared.
        final Button buttonCategory = view.findViewById(R.id.buttonCategory);

        buttonCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each callback sets or clears mCategoryName and then reloads page one, so the
                // list always matches the filter shown on the button.
                CategoryProductPickModal categoryProductPickModal = new CategoryProductPickModal(mContext);
                categoryProductPickModal.open(new CategoryProductPickModal.OnOpen()
                {
                    @Override
                    public void onClick(Category category)
                    {
                        // Picking a category only changes the filter. productLoad then replaces
                        // the list once the server answers; until then the old rows stay visible,
                        // because a filtered load skips the cache.
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);

                        productLoad();
                    }

                    @Override
                    public void onNew()
                    {
                        // The category form's onFinish receives the newly created category, which
                        // becomes the filter right away.
                        CategoryProductForm categoryProductForm = new CategoryProductForm(mContext);
                        categoryProductForm.add(new CategoryProductForm.OnCategory()
                        {
                            @Override
                            public void onFinish(Category category)
                            {
                                mCategoryName = category.getName();
                                buttonCategory.setText(mCategoryName);

                                productLoad();
                            }
                        });
                    }

                    @Override
                    public void onClose()
                    {
                        // Closing the picker without a choice removes the filter. The next
                        // productLoad is therefore unfiltered and can show the cached list first.
                        mCategoryName = "";
                        buttonCategory.setText("PILIH KATEGORI");

                        productLoad();
                    }
                });
            }
        });

        final EditText edtSearch = view.findViewById(R.id.edtSearch);

        // Lets the keyboard's search key force a first-page request even while a watcher-driven
        // one is pending. Such a request leaves onSearch untouched, but its handler still clears
        // the flag and runs searchAgain.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Example: if the box holds "  " the text was trimmed to "" in onTextChanged,
                    // so the full list is loaded instead of searching for blanks.
                    if (TextUtils.isEmpty(searchText)) productLoad();
                    else productSearch(searchText);

                    return true;
                }

                return false;
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs before afterTextChanged on each edit, so the check below already sees the
                // new, trimmed text.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only one watcher-driven request runs at a time. Text typed meanwhile is kept in
                // searchText and sent by searchAgain once that request has answered.
                if (!onSearch)
                {
                    // Raised before the call. A response, which can only arrive later on this
                    // thread, is what lowers it again.
                    onSearch = true;

                    if (TextUtils.isEmpty(searchText)) productLoad();
                    else productSearch(searchText);
                }
                else
                {
                    // Only a flag is stored, not the text. searchAgain reads searchText when it
                    // runs, so ten keystrokes typed during one request result in a single
                    // follow-up request with the final text.
                    searchPending = true;
                }
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The string passed to open is the key this scanner uses. onComplete receives the
                // decoded code.
                BarcodeScanner scan = new BarcodeScanner(mContext);
                scan.open("CloudFragmentProductPack", new BarcodeScanner.OnScan()
                {
                    @Override
                    public void onComplete(String code)
                    {
                        // Stored untrimmed here. setText below also runs the text watcher, whose
                        // onTextChanged stores the trimmed form.
                        searchText = code;
                        edtSearch.setText(searchText);

                        // Searches directly by the scanned code, whatever state onSearch is in.
                        productSearch(searchText);
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener asks for the next page when scrolling nears the end. Its page arguments are
        // not used, because the offset comes from the adapter's row count.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager)
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                // The same emptiness test as the first-page calls decides whether the next page
                // comes from the list endpoint or from the search endpoint.
                if (TextUtils.isEmpty(searchText)) productLoadOlder();
                else productSearchOlder(searchText);
            }
        });
        // Starts empty. productLoad below and the one in onResume fill it.
        recyclerView.setAdapter(productPackRecyclerAdapter = new ProductPackRecyclerAdapter(mContext, new ArrayList<Product>()));
        productPackRecyclerAdapter.setOnItemClickListener(new ProductPackRecyclerAdapter.OnMyItemClickListener()
        {
            @Override
            public void onItemClick(Product product)
            {
                // A tap on a row opens the action sheet for that product.
                option(product);
            }
        });

        // First load when the view is built. onResume, which follows, loads or searches again.
        productLoad();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume so changes made in other screens, such as the pack editor, show
        // here. Text still in the search box is searched again instead of loading the full list.
        if (TextUtils.isEmpty(searchText)) productLoad();
        else productSearch(searchText);
    }

    /**
     * Loads page one of the pack list for the current category and replaces the list when the
     * server answers. With no category, the cached response is drawn first. On success or failure
     * it clears onSearch and runs searchAgain, so it also ends any watcher-driven request,
     * including ones it did not start.
     */
    private void productLoad()
    {
        // Before going to the network without a category filter, the last saved unfiltered list
        // response replaces what is shown so the screen is not blank. An empty or unparsable cache
        // is skipped silently.
        final boolean unfiltered = TextUtils.isEmpty(mCategoryName);
        String productList = appPreferences.getString("pack_product_list", "");
        if (!TextUtils.isEmpty(productList) && unfiltered)
        {
            // Cleared only when a cached copy exists. If that copy fails to parse, the list stays
            // empty until the server answers.
            productPackRecyclerAdapter.clear();
            try
            {
                // The body is an object whose product_list value is read as text and parsed again
                // as an array. Each element's JSON text is handed to the Product constructor.
                JSONObject jsonObject = new JSONObject(productList);
                String product_list = jsonObject.getString("product_list");

                JSONArray produkJson = new JSONArray(product_list);
                if (produkJson.length() > 0)
                {
                    for (int i = 0; i < produkJson.length() ; i++)
                    {
                        String productXlist = produkJson.getString(i);
                        Product product = new Product(productXlist );

                        // Merges by uxid. If a uxid appears twice, its first row is kept in place
                        // and updated with the later data.
                        if (productPackRecyclerAdapter.exists(product.getUxid()))
                        {
                            productPackRecyclerAdapter.update(product);
                        }
                        else
                        {
                            productPackRecyclerAdapter.add(product);
                        }
                    }
                }
            }
            catch (JSONException _err)
            {

            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        // A persistent store, so cookies saved by earlier requests, such as a login session, go
        // with this one.
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName))
        {
            // Sent only when a filter is set. Its absence tells the endpoint to list every
            // category.
            params.put("category_name", mCategoryName);
        }
        // An offset of 0 asks for the first page. Next-page calls send the current row count
        // instead.
        params.put("last_count", 0);

        // This local shadows the field of the same name. That is why the success handler below
        // saves the cache through the qualified field.
        AppPreferences appPreferences = new AppPreferences(mContext);

        // The scheme comes from preferences, with https as the fallback, and is joined to a fixed
        // host and endpoint path. The same pattern builds every URL in this class.
        String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_pack_list/";
        client.post(url,
                params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart()
                    {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        // called when response HTTP status is "200 OK"
                        onSearch = false;
                        // The flag is lowered before searchAgain, which may raise it again for a
                        // follow-up request. Swapping the two lines would leave onSearch false
                        // while that follow-up is pending.
                        searchAgain();

                        // Cleared even when searchAgain has just sent a newer request. That
                        // request's later response replaces the list once more.
                        productPackRecyclerAdapter.clear();
                        // Any next-page request sent before this point captured the old value and
                        // will now drop its rows instead of appending them to the new list.
                        listGeneration++;
                        progressView.setVisibility(View.GONE);

                        // Decoded with the platform's default charset, which is UTF-8 on Android.
                        String response = new String(responseBody);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            String product_list = jsonObject.getString("product_list");

                            JSONArray produkJson = new JSONArray(product_list);
                            if (produkJson.length() > 0)
                            {
                                for (int i = 0; i < produkJson.length() ; i++)
                                {
                                    String productXlist = produkJson.getString(i);
                                    Product product = new Product(productXlist );

                                    if (productPackRecyclerAdapter.exists(product.getUxid()))
                                    {
                                        productPackRecyclerAdapter.update(product);
                                    }
                                    else
                                    {
                                        productPackRecyclerAdapter.add(product);
                                    }
                                }

                                // The empty image is set only here and on delete. The search
                                // handlers leave it as it was.
                                imageEmpty.setVisibility(View.GONE);
                            }
                            else
                            {
                                imageEmpty.setVisibility(View.VISIBLE);
                            }

                            // Saved after every row has parsed, so a reply that throws part-way is
                            // never cached. Only unfiltered replies are stored, so the cache
                            // always holds the full first page.
                            if (unfiltered) FragmentProductPack.this.appPreferences.saveString("pack_product_list", response);
                        }
                        catch (JSONException _err)
                        {
                            // A reply that is not the expected JSON gets the same message as a
                            // network failure. Rows parsed before the error stay in the list.
                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        // On failure the list and generation are left unchanged, but the flag is
                        // still released and any pending text is sent.
                        onSearch = false;
                        searchAgain();

                        progressView.setVisibility(View.GONE);

                        Toast.makeText(mContext,  "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRetry(int retryNo)
                    {
                        // called when request is retried
                    }
                });
    }

    /**
     * Sends the text typed while a first-page load or search was pending, once it has answered.
     */
    private void searchAgain()
    {
        // Run from the four first-page handlers. It sends at most one follow-up request per
        // response, for whatever searchText holds at that moment.
        if (searchPending)
        {
            searchPending = false;
            // Raised again so keystrokes during the follow-up request are also collected instead
            // of starting parallel requests.
            onSearch = true;

            if (TextUtils.isEmpty(searchText)) productLoad();
            else productSearch(searchText);
        }
    }

    /**
     * Fetches the next page of the unfiltered or category list and appends it. It neither touches
     * onSearch nor bumps listGeneration, so it never affects the watcher logic.
     */
    private void productLoadOlder()
    {
        // The row count is the offset. Example: with 20 rows shown, last_count is 20 and the
        // server is asked for the rows after them.
        int lastCount = productPackRecyclerAdapter.getCount();
        // Remembered so the reply can tell whether a first-page load or search has replaced the
        // list while it was pending.
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName))
        {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);

        AppPreferences appPreferences = new AppPreferences(mContext);

        String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_pack_list/";
        client.post(url,
                params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart()
                    {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        progressView.setVisibility(View.GONE);

                        String response = new String(responseBody);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            String product_list = jsonObject.getString("product_list");

                            JSONArray produkJson = new JSONArray(product_list);
                            // Example: the user scrolls with generation 3, then types a search
                            // that bumps it to 4 before this reply arrives. The page belongs to
                            // the old list, so it is dropped.
                            if (produkJson.length() > 0 && generation == listGeneration)
                            {
                                for (int i = 0; i < produkJson.length() ; i++)
                                {
                                    String productXlist = produkJson.getString(i);
                                    Product product = new Product(productXlist );

                                    // Rows the server sends again, for example after a row was
                                    // added between pages, update their existing row instead of
                                    // being added twice.
                                    if (productPackRecyclerAdapter.exists(product.getUxid()))
                                    {
                                        productPackRecyclerAdapter.update(product);
                                    }
                                    else
                                    {
                                        productPackRecyclerAdapter.add(product);
                                    }
                                }
                            }
                        }
                        catch (JSONException _err)
                        {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        // Failures are silent here. The scroll listener may ask again on further
                        // scrolling.
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo)
                    {
                        // called when request is retried
                    }
                });
    }

    /**
     * Runs a first-page search for the given text within the current category and replaces the
     * list with the hits. Like productLoad it ends the pending watcher request and calls
     * searchAgain, but it never reads or writes the cache.
     */
    private void productSearch(final String product_search)
    {
        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName))
        {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", 0);
        // Sent alongside last_count and the optional category, so search results are paged the
        // same way as the plain list.
        params.put("search", product_search);

        AppPreferences appPreferences = new AppPreferences(mContext);

        String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_pack_search/";
        client.post(url,
                params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart()
                    {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        // called when response HTTP status is "200 OK"
                        onSearch = false;
                        // The same order as in productLoad: lower the flag first so searchAgain
                        // can raise it for the follow-up.
                        searchAgain();

                        productPackRecyclerAdapter.clear();
                        // Bumped like productLoad, so next-page search replies sent for an earlier
                        // query are dropped.
                        listGeneration++;
                        progressView.setVisibility(View.GONE);

                        String response = new String(responseBody);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            String product_list = jsonObject.getString("product_list");

                            JSONArray produkJson = new JSONArray(product_list);
                            // An empty result leaves the list cleared but does not show the empty
                            // image.
                            if (produkJson.length() > 0)
                            {
                                for (int i = 0; i < produkJson.length() ; i++)
                                {
                                    String productXlist = produkJson.getString(i);
                                    Product product  = new Product(productXlist );

                                    if (productPackRecyclerAdapter.exists(product.getUxid()))
                                    {
                                        productPackRecyclerAdapter.update(product);
                                    }
                                    else
                                    {
                                        productPackRecyclerAdapter.add(product);
                                    }
                                }
                            }
                        }
                        catch (JSONException _err)
                        {
                            // Parse errors show the shared error message. Network failures below
                            // show nothing.
                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        onSearch = false;
                        // On failure the previous list stays and only the flag and pending text
                        // are handled.
                        searchAgain();
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo)
                    {
                        // called when request is retried
                    }
                });
    }

    /**
     * Fetches the next page of search hits for the given text, using the row count as the offset.
     * Replies are dropped if listGeneration changed since the call, the same as in
     * productLoadOlder.
     */
    private void productSearchOlder(final String product_search)
    {
        int lastCount = productPackRecyclerAdapter.getCount();
        final int generation = listGeneration;

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName))
        {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);
        // The text is passed in by the scroll listener from searchText at the time of the scroll,
        // so a page is requested for the query shown.
        params.put("search", product_search);

        AppPreferences appPreferences = new AppPreferences(mContext);

        String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_pack_search/";
        client.post(url,
                params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart()
                    {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        progressView.setVisibility(View.GONE);

                        String response = new String(responseBody);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            String product_list = jsonObject.getString("product_list");

                            JSONArray produkJson = new JSONArray(product_list);
                            // An empty page or a stale generation both leave the list unchanged.
                            if (produkJson.length() > 0 && generation == listGeneration)
                            {
                                for (int i = 0; i < produkJson.length() ; i++)
                                {
                                    String productXlist = produkJson.getString(i);
                                    Product product = new Product(productXlist );

                                    if (productPackRecyclerAdapter.exists(product.getUxid()))
                                    {
                                        productPackRecyclerAdapter.update(product);
                                    }
                                    else
                                    {
                                        productPackRecyclerAdapter.add(product);
                                    }
                                }
                            }
                        }
                        catch (JSONException _err)
                        {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo)
                    {
                        // called when request is retried
                    }
                });
    }

    /**
     * Opens the new-pack form, pre-set with the current category when a filter is active. When the
     * form finishes it reloads the list and opens the pack editor for the new product.
     */
    private void addProductPaket()
    {
        // The two branches differ only in whether the category name is handed to the form.
        if (TextUtils.isEmpty(mCategoryName))
        {
            ProductPackForm productPackForm = new ProductPackForm(mContext);
            productPackForm.add(new ProductPackForm.OnProduct()
            {
                @Override
                public void onFinish(final Product product)
                {
                    // Reloaded before the editor opens, so the new pack already appears when the
                    // user returns. onResume then loads once more.
                    productLoad();

                    Intent intent = new Intent(mContext, ProductPackActivity.class);
                    // The product travels to the editor as its serialized string form.
                    intent.putExtra("product", product.getString());

                    mContext.startActivity(intent);
                }
            });
        }
        else
        {
            ProductPackForm productPackForm = new ProductPackForm(mContext);
            productPackForm.add(mCategoryName, new ProductPackForm.OnProduct()
            {
                @Override
                public void onFinish(final Product product)
                {
                    productLoad();

                    Intent intent = new Intent(mContext, ProductPackActivity.class);
                    intent.putExtra("product", product.getString());

                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows a bottom sheet for one product. The clicked menu item's id chooses an image search, an
     * image or album editor, the pack editor or a confirmed delete. Each branch refreshes the list
     * in its own way.
     */
    private void option(final Product product)
    {
        FragmentActivity activity = getActivity();
        // Titled with the product's name. The sheet's items come from the menu resource and are
        // reported back by their menu ids.
        new BottomSheet.Builder(activity).title(product.getName()).sheet(R.menu.sika_sheet_product_pack).listener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The value received is the selected menu item id, not a position, which is why it
                // is compared with R.id constants.
                switch (which)
                {
                    case R.id.edit_gimage:
                        GoogleImageSearchForm googleImageSearchForm = new GoogleImageSearchForm(mContext);
                        // The product code is the search query. The chosen image URL is then sent
                        // to the server, which adds it to this product.
                        googleImageSearchForm.open(product.getCode(), new GoogleImageSearchForm.OnSelect()
                        {
                            @Override
                            public void onImage(String image)
                            {
                                AsyncHttpClient client = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                client.setCookieStore(myCookieStore);

                                RequestParams params = new RequestParams();
                                // Identifies the product by uxid and passes the picked image's URL
                                // for the server to store.
                                params.put("product_uxid", product.getUxid());
                                params.put("image_url", image);

                                AppPreferences appPreferences = new AppPreferences(mContext);

                                final String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_photo_add_url/";
                                client.post(url,
                                        params,
                                        new AsyncHttpResponseHandler() {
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
                                                        // If the reply carries the updated product, its row
                                                        // is refreshed in place by uxid without reloading
                                                        // the list.
                                                        String productPackX = jsonObject.getString("product");

                                                        Product product = new Product(productPackX);
                                                        productPackRecyclerAdapter.update(product);
                                                    } catch (JSONException e) {
                                                    }

                                                    try {
                                                        // Any message in the reply is shown whether the call
                                                        // succeeded or not.
                                                        String message = jsonObject.getString("message");

                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    } catch (JSONException e) {

                                                    }

                                                    String status = jsonObject.getString("status");
                                                    if (status.equals("OK")) {

                                                    }
                                                } catch (JSONException _err) {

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
                        break;

                    case R.id.edit_image:
                        ProductImageForm productImageForm = new ProductImageForm(mContext);
                        productImageForm.open(product, new ProductImageForm.OnImage()
                        {
                            @Override
                            public void onFinish()
                            {
                                // After images change, the whole first page is reloaded rather
                                // than one row being updated.
                                productLoad();
                            }
                        });
                        break;

                    case R.id.edit_photo:
                        ProductAlbumForm albumPackForm = new ProductAlbumForm(mContext);
                        albumPackForm.open(product, new ProductAlbumForm.OnEdit()
                        {
                            @Override
                            public void onFinish()
                            {
                                // The album editor refreshes the list in the same way.
                                productLoad();
                            }
                        });
                        break;

                    case R.id.edit_product:
                        Intent intent = new Intent(mContext, ProductPackActivity.class);
                        // Opens the editor with the serialized product. The list is refreshed by
                        // onResume when the user comes back.
                        intent.putExtra("product", product.getString());
                        mContext.startActivity(intent);
                        break;
                    case R.id.delete:
                        Confirm confirm = new Confirm(mContext);
                        // The confirmation text includes the product name. Nothing is sent unless
                        // YA is pressed.
                        confirm.open("YA", "TIDAK", "Anda yakin ingin hapus " + product.getName() + " ?", new Confirm.OnConfirm()
                        {
                            @Override
                            public void onYes()
                            {
                                AsyncHttpClient client = new AsyncHttpClient();

                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                client.setCookieStore(myCookieStore);

                                RequestParams params = new RequestParams();
                                // The delete endpoint takes only the uxid.
                                params.put("product_uxid", product.getUxid());

                                AppPreferences appPreferences = new AppPreferences(mContext);

                                final String url = appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_delete/";
                                client.post(url,
                                        params,
                                        new AsyncHttpResponseHandler()
                                        {
                                            @Override
                                            public void onStart()
                                            {
                                                progressView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                            {
                                                progressView.setVisibility(View.GONE);

                                                String response = new String(responseBody);
                                                try
                                                {
                                                    JSONObject jsonObject = new JSONObject(response);

                                                    try
                                                    {
                                                        // The server's message is shown first, then status
                                                        // decides whether the row goes.
                                                        String message = jsonObject.getString("message");

                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    }
                                                    catch (JSONException e)
                                                    {
                                                    }

                                                    String status = jsonObject.getString("status");
                                                    if (status.equals("OK"))
                                                    {
                                                        // The row is removed only after the server reports
                                                        // OK, and it is removed locally, so the list is not
                                                        // reloaded.
                                                        productPackRecyclerAdapter.delete(product.getUxid());

                                                        // Example: deleting the only remaining row brings
                                                        // the count to 0 and shows the empty image.
                                                        if (productPackRecyclerAdapter.getCount() == 0)
                                                        {
                                                            imageEmpty.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                                catch (JSONException _err)
                                                {
                                                    // Reached when the reply is not JSON or lacks
                                                    // status. The row is kept.
                                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                            {
                                                // A network failure leaves the row in place and
                                                // shows no message.
                                                progressView.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onRetry(int retryNo)
                                            {
                                            }
                                        });
                            }

                            @Override
                            public void onNo()
                            {

                            }
                        });
                        break;
                }
            }
        }).show();
    }
}
