/*
 * Edits the items of one pack product against the server. The product arrives as JSON in the
 * intent and is drawn at once. Then pack_list/ is fetched. Every server action (list, add) goes
 * through post, whose answer replaces both the product and the whole item list through updateView.
 * Adding an item takes two requests: a goods search whose results open a picker, then pack_add/
 * with the chosen uxid. Tapping an item hands it to PackEditForm, and the header edit button opens
 * ProductPackForm. Both forms report back through updateView; mProduct is the state they all
 * share.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.PackAdapter;
import com.peldetor.id.owner.controller.PackEditForm;
import com.peldetor.id.owner.controller.ProductPackForm;
import com.peldetor.id.owner.model.Pack;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.ListViewAdapter;
import com.gentatekno.mymaterial.app.ListViewItem;
import com.gentatekno.mymaterial.app.Select;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ListView;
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

/**
 * The contents of a pack product (extra "product"): its goods and their amounts. Goods found by
 * name or code are added one at a time; tapping an item changes its amount (0 takes it out). The
 * pack's buying price is the sum of its items.
 */
public class ProductPackActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners and callbacks can reach the activity as a Context.
     */
    Context mContext;
    /**
     * Holds the product as last returned; every request names the pack by its uxid, and updateView
     * replaces it.
     */
    Product mProduct = new Product();
    /**
     * Its packList field is changed in place by updateView, so the adapter has to be told with
     * notifyDataSetChanged.
     */
    PackAdapter packAdapter;
    /**
     * Shown only around post's requests; the goods search runs without it.
     */
    ProgressView progressView;
    TextView txtName, txtPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        String product = getIntent().getStringExtra("product");
        // With no product extra the screen closes before setContentView, so no view fields are
        // ever assigned.
        if (TextUtils.isEmpty(product)) {
            finish();
            return;
        }
        mProduct = new Product(product);
        setContentView(R.layout.sika_act_product_pack_activity);
        setTitle("Isi Paket");

        progressView = findViewById(R.id.progressView);
        txtName = findViewById(R.id.txtName);
        txtPrice = findViewById(R.id.txtPrice);

        ListView listView = findViewById(R.id.listView);
        packAdapter = new PackAdapter(mContext, R.layout.sika_a_pack_adapter, new LinkedList<Pack>());
        listView.setAdapter(packAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The form answers with the product and its new item list, so a changed amount
                // also refreshes the buying price in the header.
                new PackEditForm(mContext).open(packAdapter.getItem(position), new PackEditForm.OnEdit() {
                    @Override
                    public void onResponse(Product product, LinkedList<Pack> packList) {
                        updateView(product, packList);
                    }
                });
            }
        });

        ImageButton buttonEdit = findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This form returns only the product, so the list is passed as null and the rows
                // on screen are kept.
                new ProductPackForm(mContext).edit(mProduct, new ProductPackForm.OnProduct() {
                    @Override
                    public void onFinish(Product product) {
                        updateView(product, null);
                    }
                });
            }
        });

        final EditText edtSearch = findViewById(R.id.edtSearch);
        ImageButton buttonAdd = findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is sent as it is, even when empty; what an empty search returns
                // is up to the server.
                goodsSearch(edtSearch.getText().toString().trim());
            }
        });

        // The header is drawn from the extra before any answer arrives; the item rows come from
        // the pack_list request that follows.
        updateView(mProduct, null);
        RequestParams params = new RequestParams();
        params.put("product_uxid", mProduct.getUxid());
        post("pack_list/", params);
    }

    /**
     * Shows the pack's name and prices and, when given, replaces the item list.
     */
    private void updateView(Product product, LinkedList<Pack> packList) {
        mProduct = product;
        txtName.setText(mProduct.getName());
        txtPrice.setText("Harga jual Rp " + StringFunc.toRupiah(mProduct.getSalePrice()) + "  ·  Modal Rp " + StringFunc.toRupiah(mProduct.getBasePrice()));
        // A null list, from the first draw or from the product form, keeps the rows already
        // loaded.
        if (packList == null) return;
        packAdapter.packList.clear();
        packAdapter.packList.addAll(packList);
        packAdapter.notifyDataSetChanged();
    }

    /**
     * Offers the goods matching the text; the chosen one joins the pack (or its amount grows by 1).
     */
    private void goodsSearch(String search) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // last_count is always 0 here, and only this single search request is made.
        params.put("last_count", 0);
        params.put("search", search);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_goods_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // product_list is read as text and parsed again, so it works whether the
                    // server sends a nested array or a JSON string; getString returns an array's
                    // text.
                    JSONArray list = new JSONArray(new JSONObject(new String(responseBody)).getString("product_list"));
                    if (list.length() == 0) {
                        Toast.makeText(mContext, "Barang tidak ditemukan", Toast.LENGTH_LONG).show();
                        return;
                    }
                    ListViewAdapter adapter = new ListViewAdapter(mContext);
                    for (int i = 0; i < list.length(); i++) {
                        Product item = new Product(list.getString(i));
                        // Each row carries the goods' uxid as its value. The title adds the code
                        // in parentheses only when there is one: name "Sugar" with code "S01"
                        // shows "Sugar (S01)", and with an empty code just "Sugar".
                        adapter.add(new ListViewItem.Builder(mContext).value(item.getUxid())
                                .title(item.getName() + (TextUtils.isEmpty(item.getCode()) ? "" : " (" + item.getCode() + ")")).build());
                    }
                    new Select(mContext).open("", adapter, new Select.OnDialogSelect() {
                        @Override
                        public void onSelect(ListViewItem listViewItem) {
                            RequestParams params = new RequestParams();
                            params.put("product_uxid", mProduct.getUxid());
                            // The picked goods go as item_product_uxid next to the pack's
                            // product_uxid. The answer comes back through post like any other pack
                            // action, so the list is redrawn from the server.
                            params.put("item_product_uxid", String.valueOf(listViewItem.getValue()));
                            post("pack_add/", params);
                        }
                    });
                } catch (JSONException e) {
                    // An answer that does not parse, or has no product_list, is reported like a
                    // lost connection.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a pack action; its answer carries the pack product and its items.
     */
    private void post(String action, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // The action already ends with a slash and is added to the product path; for example
        // "pack_add/" posts to .../owner_api_v2/product/pack_add/.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    // A status that is not OK only toasts the message; the product and rows on
                    // screen stay as they were.
                    if (!result.getString("status").equals("OK")) {
                        Toast.makeText(mContext, result.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // pack_list and product are read as text and parsed again, the same as in the
                    // search, so nested JSON and JSON strings both work.
                    JSONArray list = new JSONArray(result.getString("pack_list"));
                    LinkedList<Pack> packList = new LinkedList<>();
                    for (int i = 0; i < list.length(); i++) packList.add(new Pack(list.getString(i)));
                    // The product is replaced from the answer, so the prices in the header are
                    // always the ones the server sent with the last change.
                    updateView(new Product(result.getString("product")), packList);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed pack request only hides the spinner: there is no toast, and the screen
                // keeps its last state.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
