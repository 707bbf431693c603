/*
 * Lets the user view, replace and upload the receipt logo. open() shows the cached logo.png in the
 * app's "OWNER" directory. Picasso then downloads the logo URL from loginDetail and overwrites
 * that cache file. ALBUM (crop picker) and KAMERA (camera) each decode the chosen image, scale it
 * to 150x150 and save it as a new timestamp-named PNG, pointing imgLogoFile at it. SIMPAN uploads
 * whatever file imgLogoFile names. On status "OK" it broadcasts a RECEIPT_LOGO/REFRESH message so
 * listeners can reload the logo. imgLogoFile is the shared state that ties the two pickers to the
 * upload.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.LoginDetail;

import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.myexplorer.ExplorerCrop;
import com.gentatekno.myexplorer.OnCameraUri;
import com.gentatekno.myexplorer.OnCropUri;
import com.gentatekno.myexplorer.TakeCamera;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.myutils.AppDir;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PengaturanLogoForm {

    Context mContext;
    Loading loading;
    AppPreferences appPreferences;
    LoginDetail loginDetail;

    /**
     * This is the file that SIMPAN uploads. Each open() resets it to the cached logo.png, and each
     * album or camera pick replaces it with a newly saved file.
     */
    File imgLogoFile;
    boolean onProcess = false;
    /**
     * The Target is kept in a field so it stays strongly referenced for the life of the form.
     * Picasso does not keep its targets alive by itself, and a collected target would never
     * receive the bitmap.
     */
    Target logoTarget;

    public PengaturanLogoForm(Context context) {
        mContext = context;
        loading = new Loading(context);
        appPreferences = new AppPreferences(context);
        String login_detail = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(login_detail);
    }

    public void open() {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final AppDir appDir = new AppDir(mContext, "OWNER");
                // Each open starts from the cached logo, discarding any file picked during an
                // earlier open.
                imgLogoFile = new File(appDir.rootDir(), "logo.png");

                final ImageView imgLogo = (ImageView) dialog.findViewById(R.id.imgLogo);
                // The cached copy is shown at once. If there is no cached file, the view keeps
                // whatever the layout gives it until the download lands.
                if(imgLogoFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps the alpha channel, at 4 bytes per pixel.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(imgLogoFile.getAbsolutePath(), options);
                    imgLogo.setImageBitmap(bitmap);
                }

                // With a custom Target, the error drawable is passed to onBitmapFailed, which does
                // nothing here. On a failed download the view keeps its current image.
                Picasso.with(mContext).load(loginDetail.getLogoUrl())
                        .error(R.drawable.logo)
                        .into(logoTarget = new Target() {

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // The downloaded bitmap always overwrites logo.png. It is shown
                                // only if imgLogoFile still names that same path. After an album
                                // or camera pick, imgLogoFile names a timestamped file, so a late
                                // download refreshes the cache but does not replace the user's new
                                // preview.
                                File f = saveBmpToFile(bitmap, new File(appDir.rootDir(), "logo.png"));
                                if(f.exists() && f.equals(imgLogoFile)) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                                    imgLogo.setImageBitmap(bmp);
                                }
                            }
                        });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If imgLogoFile does not exist, SIMPAN does nothing and shows no message.
                        if(imgLogoFile.exists()) {
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setCookieStore(new PersistentCookieStore(mContext));
                            // Connect and response timeouts are 120000 ms (120 s) each, giving a
                            // file upload more time than the client's defaults.
                            client.setTimeout(120000);
                            client.setResponseTimeout(120000);

                            RequestParams params = new RequestParams();
                            try {
                                // The file's existence was checked just above, and the exception
                                // is swallowed so the post still goes ahead.
                                params.put("logo", imgLogoFile);
                            } catch (FileNotFoundException e) {
                            }
                            client.post(new AppPreferences(mContext).getString("protocolHost","https://")+ "peldetor.id/owner_api_v2/account/account_app_logo_upload/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loading.show();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // The dialog is not dismissed after any response. It stays
                                    // open for another pick or upload.
                                    loading.hide();
                                    String jsonString = new String(responseBody);
                                    JSONObject json;
                                    try {
                                        json = new JSONObject(jsonString);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    try {
                                        String message = json.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {

                                    }
                                    try {
                                        String status = json.getString("status");
                                        // Only an "OK" status broadcasts RECEIPT_LOGO/REFRESH. A
                                        // failed upload leaves the other screens showing the old
                                        // logo.
                                        if(status.equals("OK")) {
                                            AppMessage msg = new AppMessage();
                                            msg.setType("RECEIPT_LOGO");
                                            msg.setName("REFRESH");
                                            new AppMessageSender(mContext).send(msg);
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Unlike a success, a network failure shows a fixed toast,
                                    // because there is no server message to display.
                                    loading.hide();
                                    //Close Loading
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCrop crop = new ExplorerCrop(mContext);
                                // "logo_ex" is passed as the key for this crop session. onComplete
                                // receives the Uri of the cropped image.
                                crop.open("logo_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                // The timestamp prefix gives each pick a new file name, and any
                                // file already at that name is deleted first.
                                imgLogoFile = new File(appDir.rootDir(), TimeFunc.getTimestampStr() + "logo.png");
                                if (imgLogoFile.exists()) {
                                    imgLogoFile.delete();
                                }
                                try
                                {
                                    // Below API 28 the bitmap is read with
                                    // MediaStore.Images.Media.getBitmap. From 28 on, ImageDecoder
                                    // is used, since it exists only from that level.
                                    if (Build.VERSION.SDK_INT < 28) {
                                        Bitmap srcBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                        // The album path previews the full-size source, while the
                                        // file to upload holds the 150x150 copy.
                                        imgLogo.setImageBitmap(srcBitmap);
                                        // createScaledBitmap forces exactly 150x150 whatever the
                                        // aspect ratio, with filtering on. A 600x300 image, for
                                        // example, becomes 150x150, squeezed horizontally by half.
                                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, 150, 150, true);
                                        saveBmpToFile(resizedBitmap, imgLogoFile);
                                    } else {
                                        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), uri);
                                        Bitmap srcBitmap = ImageDecoder.decodeBitmap(source);
                                        imgLogo.setImageBitmap(srcBitmap);
                                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, 150, 150, true);
                                        saveBmpToFile(resizedBitmap, imgLogoFile);
                                    }
                                }
                                catch(IOException ex)
                                {
                                    // On a read failure, imgLogoFile still names the new path,
                                    // which may not exist. A later SIMPAN then skips the upload
                                    // because of the exists() check.
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TakeCamera crop = new TakeCamera(mContext);
                        crop.crop("logo_cam", new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                // The camera path uses the same timestamped naming and
                                // delete-first rule as the album path.
                                imgLogoFile = new File(appDir.rootDir(), TimeFunc.getTimestampStr() + "logo.png");
                                if (imgLogoFile.exists()) {
                                    imgLogoFile.delete();
                                }
                                try
                                {
                                    if (Build.VERSION.SDK_INT < 28) {
                                        Bitmap srcBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, 150, 150, true);
                                        saveBmpToFile(resizedBitmap, imgLogoFile);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        // Unlike the album path, the camera path previews the
                                        // saved 150x150 file read back from disk, so the preview
                                        // matches what SIMPAN uploads.
                                        Bitmap bmp = BitmapFactory.decodeFile(imgLogoFile.getAbsolutePath(), options);
                                        imgLogo.setImageBitmap(bmp);
                                    } else {
                                        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), uri);
                                        Bitmap srcBitmap = ImageDecoder.decodeBitmap(source);
                                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, 150, 150, true);
                                        saveBmpToFile(resizedBitmap, imgLogoFile);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap bmp = BitmapFactory.decodeFile(imgLogoFile.getAbsolutePath(), options);
                                        imgLogo.setImageBitmap(bmp);
                                    }
                                }
                                catch(IOException ex)
                                {
                                }
                            }
                        });
                    }
                });
            }
        };
        // The buttons are mapped as positive = KAMERA, negative = ALBUM and neutral = SIMPAN. The
        // listeners in onBuildDone follow this mapping.
        builder.positiveAction("KAMERA").negativeAction("ALBUM").neutralAction("SIMPAN").contentView(R.layout.sika_frm_pengaturan_logo_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Writes the bitmap to toFile as PNG and closes the stream in finally, even after an error. It
     * returns toFile even when writing failed, so callers must check exists() rather than trust
     * the result.
     */
    private File saveBmpToFile(Bitmap image, File toFile) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(toFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return toFile;
    }
}
