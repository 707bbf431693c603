/*
 * Manages the outlet's service products. It shows a list from the backend that loads in pages and
 * can be searched and filtered by category, with an options menu to add a service and a bottom
 * sheet on each row to edit it, change its images or delete it. productLoad posts to the service
 * list or search endpoint and merges the JSON reply into the adapter through fill, keyed by uxid.
 * The unfiltered first page is also kept in the services_product_list preference and drawn before
 * the network answers. Adding an image by URL and deleting go through post, which updates or
 * removes a single row based on the server's reply.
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
import com.peldetor.id.owner.adapter.ProductGoodsRecyclerAdapter;
import com.peldetor.id.owner.controller.CategoryProductForm;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.GoogleImageSearchForm;
import com.peldetor.id.owner.controller.ProductAlbumForm;
import com.peldetor.id.owner.controller.ProductGoodsForm;
import com.peldetor.id.owner.controller.ProductImageForm;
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
 * Lists the service products (product_type SERVICES) with paging, search by text or scanned code, a
 * category filter, and add, edit, image and delete actions. Services keep no stock.
 */
public class FragmentProductServices extends Fragment {

    /**
     * Set from the hosting activity in onCreate and again in onCreateView.
     */
    Context mContext;
    AppPreferences appPreferences;
    ProductGoodsRecyclerAdapter productRecyclerAdapter;
    ImageView imageEmpty;
    ProgressView progressView;
    /**
     * Trimmed search text; when it is non-empty, the search endpoint is used and the text is sent
     * as search.
     */
    String searchText = "";
    /**
     * Category filter name, or empty for none; it also becomes the starting category of a service
     * added from the menu.
     */
    String mCategoryName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Needed so that onCreateOptionsMenu runs and the add item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sika_menu_fragment_product_goods, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // The form is opened for SERVICES with the current filter as its category; after a
            // save, the list reloads from the first page.
            new ProductGoodsForm(mContext, "SERVICES").add(mCategoryName, new ProductGoodsForm.OnProduct() {
                @Override
                public void onFinish(Product product) {
                    productLoad(false);
                }
            });
        }
        // Every item is reported as handled, whether or not it is menu_add.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        new AppMessageSender(mContext).setActionBarTitle("Produk Jasa");

        View view = inflater.inflate(R.layout.sika_f_fragment_product_goods, container, false);
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);
        // The screen shares the goods layout, whose import button is hidden here.
        view.findViewById(R.id.fab_import).setVisibility(View.GONE);

        final Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a category filters by it, onNew creates a category and then filters by
                // it, and closing the picker clears the filter.
                new CategoryProductPickModal(mContext).open(new CategoryProductPickModal.OnOpen() {
                    @Override
                    public void onClick(Category category) {
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        productLoad(false);
                    }

                    @Override
                    public void onNew() {
                        new CategoryProductForm(mContext).add(new CategoryProductForm.OnCategory() {
                            @Override
                            public void onFinish(Category category) {
                                // Resolves to the picker listener's onClick, so a newly created
                                // category is applied in the same way as a picked one.
                                onClick(category);
                            }
                        });
                    }

                    @Override
                    public void onClose() {
                        mCategoryName = "";
                        buttonCategory.setText("PILIH KATEGORI");
                        productLoad(false);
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
                // This only stores the text; afterTextChanged then triggers the reload.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including a scanned code put into the box, starts a request for the
                // first page.
                productLoad(false);
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BarcodeScanner(mContext).open("CloudFragmentProductServices", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String code) {
                        // The text watcher searches for the scanned code.
                        edtSearch.setText(code);
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The offset for the next page comes from the adapter's row count, not from the listener's
        // page number.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                productLoad(true);
            }
        });
        productRecyclerAdapter = new ProductGoodsRecyclerAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productRecyclerAdapter);
        productRecyclerAdapter.setOnItemClickListener(new ProductGoodsRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                // A tap on a row opens the options sheet for that service.
                option(product);
            }
        });

        productLoad(false);
        return view;
    }

    /**
     * The first page (more false) or the next one, of the list or, with search text, of the
     * matches, in the chosen category. A first page of the plain list is cached and shown first.
     */
    private void productLoad(final boolean more) {
        final boolean search = !TextUtils.isEmpty(searchText);
        // The cache applies only when more is false and there is neither search text nor a
        // category; a paged, searched or filtered reply is never written to services_product_list.
        final boolean cache = !more && !search && TextUtils.isEmpty(mCategoryName);
        // fill returns false and adds nothing when no page has been cached yet.
        if (cache) fill(appPreferences.getString("services_product_list", ""));

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) params.put("category_name", mCategoryName);
        if (search) params.put("search", searchText);
        // A first page sends 0; with 30 rows shown, the next page sends last_count 30.
        params.put("last_count", more ? productRecyclerAdapter.getCount() : 0);
        // The path ends in product_services_search/ when text is typed and in
        // product_services_list/ otherwise, under the protocolHost preference.
        client.post(appPreferences.getString("protocolHost", "https://") + "shop-backend.example/owner_api_v2/product/"
                + (search ? "product_services_search/" : "product_services_list/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // A first page replaces all rows, including those drawn from the cache.
                if (!more) productRecyclerAdapter.clear();
                String response = new String(responseBody);
                // The reply is saved only when it parsed and the request was a plain first page.
                if (fill(response) && cache) appPreferences.saveString("services_product_list", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // A failed next page stays silent; only a failed first page shows the connection
                // toast.
                if (!more) Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean fill(String response) {
        // An empty string adds nothing and returns false.
        if (TextUtils.isEmpty(response)) return false;
        try {
            // product_list holds a JSON array as a string, and each element is the JSON string of
            // one Product.
            JSONArray list = new JSONArray(new JSONObject(response).getString("product_list"));
            for (int i = 0; i < list.length(); i++) {
                Product product = new Product(list.getString(i));
                // A row whose uxid is already present is updated in place, so cached rows and
                // overlapping pages are not doubled.
                if (productRecyclerAdapter.exists(product.getUxid())) productRecyclerAdapter.update(product);
                else productRecyclerAdapter.add(product);
            }
            // The empty image shows only when no rows remain after the merge.
            imageEmpty.setVisibility(productRecyclerAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            return true;
        } catch (JSONException e) {
            // Rows parsed before the error stay in the adapter.
            return false;
        }
    }

    private void option(final Product product) {
        // The sheet items come from the goods sheet menu, and which is the id of the tapped item.
        new BottomSheet.Builder(getActivity()).title(product.getName()).sheet(R.menu.sika_sheet_product_goods).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.edit_product:
                        // The saved product replaces its row in place, without a reload.
                        new ProductGoodsForm(mContext, "SERVICES").edit(product, new ProductGoodsForm.OnProduct() {
                            @Override
                            public void onFinish(Product product) {
                                productRecyclerAdapter.update(product);
                            }
                        });
                        break;
                    case R.id.edit_image:
                        // Image and album changes reload the first page so that the row shows the
                        // new picture.
                        new ProductImageForm(mContext).open(product, new ProductImageForm.OnImage() {
                            @Override
                            public void onFinish() {
                                productLoad(false);
                            }
                        });
                        break;
                    case R.id.edit_photo:
                        new ProductAlbumForm(mContext).open(product, new ProductAlbumForm.OnEdit() {
                            @Override
                            public void onFinish() {
                                productLoad(false);
                            }
                        });
                        break;
                    case R.id.edit_gimage:
                        // The product name is the image search query, and the chosen URL is sent
                        // to product_photo_add_url/.
                        new GoogleImageSearchForm(mContext).open(product.getName(), new GoogleImageSearchForm.OnSelect() {
                            @Override
                            public void onImage(String imageUrl) {
                                post("product_photo_add_url/", product, imageUrl);
                            }
                        });
                        break;
                    case R.id.delete:
                        // Delete asks for confirmation first; post with a null URL removes the row
                        // only when the server answers OK.
                        new Confirm(mContext).open("YA", "TIDAK", "Anda yakin ingin hapus " + product.getName() + " ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                post("product_delete/", product, null);
                            }

                            @Override
                            public void onNo() {
                            }
                        });
                        break;
                }
            }
        }).show();
    }

    /**
     * Sends a product action: with an image URL it becomes the product's image (and its row is
     * refreshed), without one the product is deleted (and its row removed).
     */
    private void post(String action, final Product product, final String imageUrl) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("product_uxid", product.getUxid());
        // image_url is sent only when a URL is given, and onSuccess uses the same null test to
        // choose between updating and removing the row.
        if (imageUrl != null) params.put("image_url", imageUrl);
        client.post(appPreferences.getString("protocolHost", "https://") + "shop-backend.example/owner_api_v2/product/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    // The server's message is shown whether or not the status is OK.
                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                    // Any status other than OK stops here and leaves the list unchanged.
                    if (!result.getString("status").equals("OK")) return;
                    if (imageUrl != null) {
                        // The product object in the reply replaces the row that has the same uxid.
                        productRecyclerAdapter.update(new Product(result.getString("product")));
                    } else {
                        productRecyclerAdapter.delete(product.getUxid());
                        // The empty image appears once the last row has been deleted.
                        if (productRecyclerAdapter.getCount() == 0) imageEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only hides the progress indicator and shows no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
