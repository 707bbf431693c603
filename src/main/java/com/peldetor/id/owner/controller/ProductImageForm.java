/*
 * Lets the owner replace one product's picture from a dialog. The dialog first shows the current
 * image as a preview. A camera photo or an album image is then scaled and re-encoded into a cache
 * file, and the save button posts that file to the product image endpoint. The imageFile field
 * links these steps: use fills it after each pick and the save handler reads it, so saving works
 * only after a successful pick in the same dialog. The static saveImage and upload helpers take
 * all their inputs as arguments and read no instance state.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.myexplorer.ExplorerCrop;
import com.gentatekno.myexplorer.OnCameraUri;
import com.gentatekno.myexplorer.OnCropUri;
import com.gentatekno.myexplorer.TakeCamera;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shows and replaces a product's main image. KAMERA takes a photo, ALBUM picks an
 * image, and SIMPAN uploads it; the server keeps it as one of the product's photos too.
 */
public class ProductImageForm {

    /**
     * Callback run once the upload succeeds, after the dialog has been dismissed.
     */
    public interface OnImage {
        void onFinish();
    }

    Context mContext;
    Loading loading;
    /**
     * Scaled JPEG from the last successful pick; null means nothing usable has been picked in the
     * current dialog, which the save button checks before uploading.
     */
    File imageFile;

    public ProductImageForm(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    public void open(final Product product, final OnImage onImage) {
        // Cleared so that a file picked in an earlier dialog on this same form is not uploaded for
        // this product.
        imageFile = null;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final ImageView imgProduct = (ImageView) dialog.findViewById(R.id.imgLogo);
                // The placeholder shows first and stays when the product has no image URL; Picasso
                // puts it back if loading the URL fails.
                imgProduct.setImageResource(R.drawable.product_default);
                if (!TextUtils.isEmpty(product.getImage())) {
                    PicassoTrustAll.with(mContext).load(product.getImage()).error(R.drawable.product_default).into(imgProduct);
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TakeCamera(mContext).crop("product_cam", new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                use(uri, imgProduct);
                            }
                        });
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExplorerCrop(mContext).open("product_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                use(uri, imgProduct);
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageFile == null) {
                            Toast.makeText(mContext, "Silahkan pilih gambar dari kamera atau album", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The dialog stays open until the server answers status OK, so after a
                        // refusal the user can pick again or retry.
                        upload(mContext, loading, "product_image_upload/", "image", product, imageFile, new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                onImage.onFinish();
                            }
                        });
                    }
                });
            }
        };
        builder.title(product.getName()).positiveAction("KAMERA").negativeAction("ALBUM").neutralAction("SIMPAN")
                .contentView(R.layout.sika_frm_pengaturan_logo_form);
        builder.build(mContext).show();
    }

    private void use(Uri uri, ImageView imgProduct) {
        // A failed read sets imageFile back to null even if an earlier pick worked, leaving the
        // old preview visible while save asks for a new pick.
        imageFile = saveImage(mContext, uri);
        // The preview is decoded from the saved file, so it shows the scaled image that will be
        // uploaded, not the original.
        if (imageFile != null) imgProduct.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
    }

    /**
     * The picked image scaled to at most 800 pixels a side, as a JPEG file (in the cache) to upload;
     * null when it cannot be read.
     */
    static File saveImage(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return null;
            // Only shrinks, never enlarges: 1600x1200 gives 800/1600 = 0.5 and becomes 800x600,
            // while 400x300 gives min(1, 2) = 1 and keeps its size but is still re-encoded.
            float scale = Math.min(1f, 800f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // Rounding can give 0 for a very thin image (4000x2 at scale 0.2 gives 0.4, rounded to
            // 0), so each side is clamped to at least 1 pixel, which createScaledBitmap requires.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createTempFile makes a new uniquely named file in the app cache on each call, so
            // repeated picks do not overwrite each other.
            File file = File.createTempFile("product", ".jpg", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts the file as the given field with the product's uxid and runs onDone when the server
     * answers OK; the server's message is shown either way.
     */
    static void upload(final Context context, final Loading loading, String action, String field, Product product, File file, final Runnable onDone) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent cookie store sends cookies kept by earlier requests that used such a
        // store.
        client.setCookieStore(new PersistentCookieStore(context));
        // Connect and response timeouts are 120000 ms, two minutes each.
        client.setTimeout(120000);
        client.setResponseTimeout(120000);
        RequestParams params = new RequestParams();
        params.put("product_uxid", product.getUxid());
        try {
            params.put(field, file);
        } catch (FileNotFoundException e) {
            return;
        }
        client.post(new AppPreferences(context).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loading.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loading.hide();
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    Toast.makeText(context, result.optString("message"), Toast.LENGTH_LONG).show();
                    // A non-JSON body or a reply without a status key throws JSONException and
                    // ends in the connection toast, so onDone does not run.
                    if (result.getString("status").equals("OK")) onDone.run();
                } catch (JSONException e) {
                    Toast.makeText(context, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loading.hide();
                Toast.makeText(context, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }
}
