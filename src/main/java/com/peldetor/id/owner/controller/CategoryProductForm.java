/*
 * Shows one dialog that creates or renames a product category: the name is forced to upper case,
 * must not be empty, and is posted with the category's uxid when renaming. add() and edit() differ
 * only in title and in whether a category is passed, and that choice picks category_save or
 * category_update. A loading view shared by the form covers the request, and dismissing it cancels
 * the request and frees the form for another save. On an OK reply the caller gets the Category
 * parsed from the reply, and then the dialog closes.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Category;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add and edit dialogs for a product category name. onFinish receives the Category built from the
 * server's reply.
 */
public class CategoryProductForm {

    Context mContext;
    /**
     * One loading view per form, reused by every request the form sends.
     */
    Loading loading;
    AppPreferences appPreferences;
    /**
     * Set while a request runs; success, failure or dismissing the loading view clears it,
     * whichever comes first.
     */
    boolean onProcess = false;

    public CategoryProductForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
    }

    public interface OnCategory {
        void onFinish(Category category);
    }

    public void add(final OnCategory onCategory) {
        open("Tambah Kategori", null, onCategory);
    }

    public void edit(final Category category, final OnCategory onCategory) {
        open("Edit Kategori", category, onCategory);
    }

    /**
     * Without a category the name is saved as a new one, otherwise that category is renamed.
     */
    private void open(String title, final Category category, final OnCategory onCategory) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtCategoryName = (EditText) dialog.findViewById(R.id.edtCategoryName);
                // Upper-cases what is typed; the save step upper-cases the text again before
                // sending.
                edtCategoryName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                edtCategoryName.setText(category == null ? "" : category.getName());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed and upper-cased, so "  drinks " is sent as "DRINKS"; a name of
                        // only spaces trims to empty and is rejected below.
                        String categoryName = edtCategoryName.getText().toString().trim().toUpperCase();
                        if (TextUtils.isEmpty(categoryName)) {
                            Toast.makeText(mContext, "Silahkan isi nama kategori", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Placed after validation, so an empty name never leaves the form locked.
                        if (onProcess) return;
                        onProcess = true;

                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        myClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        // Only edits send the uxid, which tells category_update which category to
                        // rename.
                        if (category != null) params.put("category_uxid", category.getUxid());
                        params.put("category_name", categoryName);

                        myClient.post(appPreferences.getString("protocolHost", "https://")
                                + "api.example/owner_api_v2/product/" + (category == null ? "category_save/" : "category_update/"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the loading view by hand cancels the post in flight
                                // and clears onProcess, so SIMPAN can be pressed again.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        myClient.cancelAllRequests(true);
                                        onProcess = false;
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject result = new JSONObject(new String(responseBody));
                                    // optString shows an empty toast when message is missing,
                                    // while a missing status makes getString throw, which leads to
                                    // the connection-failure toast.
                                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                                    if (result.getString("status").equals("OK")) {
                                        // The callback runs before the dialog is dismissed, and
                                        // only for an OK status.
                                        onCategory.onFinish(new Category(result.getString("category")));
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onProcess = false;
                                loading.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // With select-all on focus, the prefilled name of an edit is selected, so typing
                // replaces it instead of adding to it.
                edtCategoryName.setSelectAllOnFocus(true);
                edtCategoryName.requestFocus();
            }
        };

        builder.title(title)
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_category_product_form);
        builder.build(mContext).show();
    }
}
