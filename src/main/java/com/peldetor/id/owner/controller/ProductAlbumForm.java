/*
 * Shows a product's photos in a grid, using the shared image-grid layout and adapter, with the
 * search box hidden. open() stores the product and binds the views, and its last step loads the
 * list. Listing and deleting go through post(), which sends one key/value pair, toggles
 * progressView and hands the parsed answer to an Answer. Each listed photo is converted to the
 * adapter's item shape. Adding goes through the crop picker, then ProductImageForm.saveImage and
 * upload, and the grid is then refetched; deleting removes only the matching item locally after an
 * OK answer. mProduct, progressView and photoAdapter are fields set in open() and read by those
 * later callbacks.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.GoogleImageAdapter;
import com.peldetor.id.owner.model.Gimage;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.myexplorer.ExplorerCrop;
import com.gentatekno.myexplorer.OnCropUri;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mymaterial.widget.TextView;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's photo album: its photos in a grid, TAMBAH FOTO uploads a picked image, tapping a
 * photo offers to delete it. onFinish runs when the album is closed.
 */
public class ProductAlbumForm {

    /**
     * The caller is told that the album was closed through the TUTUP action.
     */
    public interface OnEdit {
        void onFinish();
    }

    Context mContext;
    Loading loading;
    /**
     * Set by open() and used later by photoLoad() and the upload callback.
     */
    Product mProduct;
    ProgressView progressView;
    GoogleImageAdapter photoAdapter;

    public ProductAlbumForm(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    public void open(final Product product, final OnEdit onEdit) {
        mProduct = product;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Full-height dialog, unlike the other forms, which use WRAP_CONTENT.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Album " + product.getName());
                dialog.findViewById(R.id.edtSearch).setVisibility(View.GONE);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
                // Starts empty; photoLoad() at the end of onBuildDone fills it.
                photoAdapter = new GoogleImageAdapter(mContext, R.layout.sika_a_google_image_adapter, new LinkedList<Gimage>());
                gridView.setAdapter(photoAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final Gimage photo = photoAdapter.getItem(position);
                        new Confirm(mContext).open("YA", "TIDAK", "Anda yakin ingin hapus foto ini ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                photoDelete(photo);
                            }

                            @Override
                            public void onNo() {
                            }
                        });
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "album_ex" is the key this form passes to the crop picker.
                        new ExplorerCrop(mContext).open("album_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                File file = ProductImageForm.saveImage(mContext, uri);
                                // When the cropped image cannot be saved to a file, nothing is
                                // uploaded and the user is told the image cannot be read.
                                if (file == null) {
                                    Toast.makeText(mContext, "Gambar tidak dapat dibaca", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Uploads under the "photo" field to product_photo_upload/; the
                                // Runnable handed to upload refetches the whole grid.
                                ProductImageForm.upload(mContext, loading, "product_photo_upload/", "photo", mProduct, file, new Runnable() {
                                    @Override
                                    public void run() {
                                        photoLoad();
                                    }
                                });
                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this class, onFinish is called only from this action, after the
                        // dialog is dismissed.
                        dialog.dismiss();
                        onEdit.onFinish();
                    }
                });

                // Runs after progressView and photoAdapter are assigned, because post()'s
                // callbacks use both.
                photoLoad();
            }
        };
        builder.negativeAction("TAMBAH FOTO").positiveAction("TUTUP").contentView(R.layout.sika_mdl_image_grid_modal);
        builder.build(mContext).show();
    }

    private void photoLoad() {
        // The path includes its module ("product/" here, "photo/" for delete) because post() only
        // prefixes the API root.
        post("product/product_photo_list/", "product_uxid", mProduct.getUxid(), new Answer() {
            @Override
            public void onAnswer(JSONObject result) throws JSONException {
                // The answer's status is not read here; the grid is cleared and rebuilt from
                // photo_list. If that key is missing, getString throws after the clear and the
                // grid stays empty.
                photoAdapter.clear();
                JSONArray list = new JSONArray(result.getString("photo_list"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject photo = list.getJSONObject(i);
                    // photo_uxid becomes gimage_uxid and photo_url becomes gimage_url, serialised
                    // to the JSON string that Gimage parses.
                    photoAdapter.add(new Gimage(new JSONObject().put("gimage_uxid", photo.getString("photo_uxid"))
                            .put("gimage_url", photo.getString("photo_url")).toString()));
                }
            }
        });
    }

    private void photoDelete(final Gimage photo) {
        post("photo/photo_delete/", "photo_uxid", photo.getUxid(), new Answer() {
            @Override
            public void onAnswer(JSONObject result) throws JSONException {
                Toast.makeText(mContext, result.getString("message"), Toast.LENGTH_LONG).show();
                // On OK the item is removed from the adapter by uxid, without refetching the list.
                if (result.getString("status").equals("OK")) photoAdapter.delete(photo.getUxid());
            }
        });
    }

    /**
     * Lets post()'s single response handler pass the parsed body to per-call code. A JSONException
     * from either the parse or the handler is caught in post().
     */
    private interface Answer {
        void onAnswer(JSONObject result) throws JSONException;
    }

    /**
     * Sends one key/value pair as the request body.
     */
    private void post(String action, String key, String value, final Answer answer) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put(key, value);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    answer.onAnswer(new JSONObject(new String(responseBody)));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure only hides the progress view; no message is shown and the grid keeps
                // its contents.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
