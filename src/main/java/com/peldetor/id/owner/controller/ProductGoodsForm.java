/*
 * Builds one dialog for both adding and editing a product. open() decides which by whether the
 * product has a uxid, and that choice sets the title, the endpoint (product_save/ or
 * product_update/), and whether product_type or product_uxid is sent. Fields are filled from the
 * product; prices are displayed through number-formatting watchers and read back as doubles. The
 * chosen category sits in a one-element array so the nested pick, new and close callbacks can
 * change it. onProcess is shared by the save click and the request callbacks, and it is also
 * cleared when the loading view is dismissed, which cancels the request.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add and edit dialogs for a product: code, name, category, unit, buying and selling price. The
 * same form serves goods, services (type SERVICES), packs (whose buying price is the sum of their
 * contents) and point items (whose price is in points). onFinish receives the server's product.
 */
public class ProductGoodsForm {

    /**
     * Receives the product as the server returned it after an OK save.
     */
    public interface OnProduct {
        void onFinish(Product product);
    }

    Context mContext;
    Loading loading;
    AppPreferences appPreferences;
    /**
     * Sent as product_type for new products. It also sets the title word and the layout for edits,
     * which do not send it.
     */
    String mType;
    /**
     * Set before a save request and cleared on success, on failure, or when the loading view is
     * dismissed.
     */
    boolean onProcess = false;

    public ProductGoodsForm(Context context) {
        // Without a type, the form handles plain goods.
        this(context, "GOODS");
    }

    /**
     * @param type the product_type new products get: GOODS, SERVICES, PACK or POINT
     */
    public ProductGoodsForm(Context context, String type) {
        mContext = context;
        mType = type;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
    }

    public void add(OnProduct onProduct) {
        open(new Product(), "", onProduct);
    }

    public void add(String categoryName, OnProduct onProduct) {
        // Opens a new product with the category button already set to categoryName.
        open(new Product(), categoryName, onProduct);
    }

    /**
     * A new product filled in from a product-library record, which the user can change before saving.
     */
    public void addFromLib(Product product, OnProduct onProduct) {
        JSONObject json = product.toJSON();
        // Dropping the uxid makes open() treat the record as new, so saving creates a product of
        // this form's type instead of updating the library record.
        json.remove("product_uxid");
        open(new Product(json.toString()), product.getCategoryName(), onProduct);
    }

    public void edit(Product product, OnProduct onProduct) {
        // The uxid is kept, so saving goes to product_update/.
        open(product, product.getCategoryName(), onProduct);
    }

    /**
     * Any type other than the three named ones, including GOODS, is titled "Barang".
     */
    private String typeName() {
        switch (mType) {
            case "SERVICES": return "Jasa";
            case "PACK": return "Paket";
            case "POINT": return "Poin";
            default: return "Barang";
        }
    }

    /**
     * A product without uxid is saved as a new one of this form's type; otherwise it is updated.
     */
    private void open(final Product product, final String categoryName, final OnProduct onProduct) {
        // TextUtils.isEmpty is true for both null and "", so either marks a new product.
        final boolean isNew = TextUtils.isEmpty(product.getUxid());
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtCode = (EditText) dialog.findViewById(R.id.edtCode);
                final EditText edtName = (EditText) dialog.findViewById(R.id.edtName);
                final EditText edtUnit = (EditText) dialog.findViewById(R.id.edtUnit);
                final EditText edtBasePrice = (EditText) dialog.findViewById(R.id.edtBasePrice);
                final EditText edtSalePrice = (EditText) dialog.findViewById(R.id.edtSalePrice);
                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                // A one-element array so the anonymous listeners below can reassign the category.
                final String[] category = {categoryName};

                edtCode.setText(product.getCode());
                edtName.setText(product.getName());
                // "PCS" is only the default for a new product with no unit; an edited product
                // shows its stored unit even when it is empty.
                edtUnit.setText(isNew && TextUtils.isEmpty(product.getUnit()) ? "PCS" : product.getUnit());
                // Each watcher is attached before setText, so the initial value is formatted the
                // same way as typed input.
                edtBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtBasePrice));
                edtBasePrice.setText(StringFunc.toDollar(product.getBasePrice()));
                edtSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtSalePrice));
                edtSalePrice.setText(StringFunc.toDollar(product.getSalePrice()));
                buttonCategory.setText(TextUtils.isEmpty(category[0]) ? "PILIH KATEGORI" : category[0]);

                // A pack's buying price comes from its contents; a point item is priced in points.
                dialog.findViewById(R.id.layoutBasePrice).setVisibility(mType.equals("PACK") ? View.GONE : View.VISIBLE);
                // Only the label changes; the value is still sent as product_sale_price.
                if (mType.equals("POINT")) ((TextView) dialog.findViewById(R.id.txtSalePrice)).setText("Harga Poin");

                ((ImageButton) dialog.findViewById(R.id.buttonBarcode)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A scanned barcode replaces whatever is in the code field.
                        new BarcodeScanner(mContext).open("ProductGoodsForm", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String value) {
                                edtCode.setText(value);
                            }
                        });
                    }
                });

                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new CategoryProductPickModal(mContext).open(new CategoryProductPickModal.OnOpen() {
                            @Override
                            public void onClick(Category picked) {
                                // A picked category replaces the current choice and its name is
                                // shown on the button.
                                category[0] = picked.getName();
                                buttonCategory.setText(category[0]);
                            }

                            @Override
                            public void onNew() {
                                // Creating a category from the picker also selects it for this
                                // product.
                                new CategoryProductForm(mContext).add(new CategoryProductForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category added) {
                                        category[0] = added.getName();
                                        buttonCategory.setText(category[0]);
                                    }
                                });
                            }

                            @Override
                            public void onClose() {
                                // Closing the picker clears the choice, so the product is saved
                                // with an empty category name.
                                category[0] = "";
                                buttonCategory.setText("PILIH KATEGORI");
                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = edtName.getText().toString().trim();
                        // The name is the only required field. It is checked before onProcess is
                        // set, so a rejected tap does not block the next one.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(mContext, "Silahkan isi nama produk", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (onProcess) return;
                        onProcess = true;

                        final AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        // A new product is identified by its type and an existing one by its uxid;
                        // every other field is sent in both cases.
                        if (isNew) params.put("product_type", mType);
                        else params.put("product_uxid", product.getUxid());
                        params.put("product_code", edtCode.getText().toString().trim());
                        params.put("product_name", name);
                        params.put("product_category_name", category[0]);
                        // The unit is trimmed and upper-cased, so " pcs" is sent as "PCS".
                        params.put("product_unit", edtUnit.getText().toString().trim().toUpperCase());
                        // Both prices go out as double strings, for example 15000 becomes
                        // "15000.0". For a pack the hidden buying-price field still holds the
                        // product's value and is sent.
                        params.put("product_base_price", String.valueOf(StringFunc.dollarToDouble(edtBasePrice.getText().toString())));
                        params.put("product_sale_price", String.valueOf(StringFunc.dollarToDouble(edtSalePrice.getText().toString())));

                        client.post(appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/"
                                + (isNew ? "product_save/" : "product_update/"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the loading view clears onProcess and cancels the
                                // client's requests, so the user can try again.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        onProcess = false;
                                        client.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject result = new JSONObject(new String(responseBody));
                                    // The server's message is shown whatever the status; on a
                                    // non-OK answer the dialog stays open with the user's input.
                                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                                    if (result.getString("status").equals("OK")) {
                                        // The dialog closes before onFinish runs, and the caller
                                        // gets the server's copy of the product, including the
                                        // uxid of a newly created one.
                                        dialog.dismiss();
                                        onProduct.onFinish(new Product(result.getString("product")));
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onProcess = false;
                                loading.hide();
                                // On a connection failure the dialog stays open, so the same input
                                // can be saved again.
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                // BATAL closes without saving, and onFinish is not called.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // For example, a new product in a form of type PACK is titled "Tambah Produk Paket".
        builder.title((isNew ? "Tambah Produk " : "Edit Produk ") + typeName())
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_product_form);
        builder.build(mContext).show();
    }
}
