/*
 * Shows a dialog for setting the logo printed on receipts. It previews the local logo_receipt.bmp,
 * or, when that file is missing, downloads the account's logo and converts it. From the dialog the
 * user can replace the logo from the camera or album, delete it, switch its use on or off, and
 * upload it. Each picked image goes through the same steps: decode from the returned URI, scale to
 * 400x100, write as PNG, shrink to at most 384 pixels wide, then pass to BitmapConvertor, whose
 * onFinish reloads logo_receipt.bmp into the preview. The imgLogoStrukPng and imgLogoStrukBmp
 * fields are shared by every handler, so delete and upload act on whatever file the last pick
 * pointed to.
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
import com.peldetor.id.owner.utils.BitmapConvertor;

import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.myexplorer.ExplorerCrop;
import com.gentatekno.myexplorer.OnCameraUri;
import com.gentatekno.myexplorer.OnCropUri;
import com.gentatekno.myexplorer.TakeCamera;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.mypopup.MyPopup;
import com.gentatekno.mypopup.MyPopupItem;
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

/**
 * Not a view itself: each open() builds and shows a new dialog. All callbacks run against the
 * fields below, so state from one open() carries into the next only through these fields and the
 * files on disk.
 */
public class PengaturanLogoStrukForm {
    Context mContext;
    /**
     * PNG that SIMPAN uploads and the delete item removes. It is reset to the fixed
     * logo_receipt.png on every open() and repointed to a timestamped file by each camera or album
     * pick.
     */
    File imgLogoStrukPng;
    Loading loading;
    /**
     * Converted logo that the preview shows. Every assignment in this class points it at the fixed
     * logo_receipt.bmp in the app root directory.
     */
    File imgLogoStrukBmp;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    /**
     * Kept in a field because Picasso holds targets only weakly; a local Target could be collected
     * before onBitmapLoaded runs.
     */
    Target logoTarget;

    public PengaturanLogoStrukForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);

        appPreferences = new AppPreferences(mContext);
        // The login detail is read once, here, from the login_detail preference (empty string by
        // default). Its logo URL feeds the download in open().
        String loginDetailStr = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailStr);
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                AppDir appDir = new AppDir(mContext, "OWNER");
                // mkdir creates only the last directory level, so this succeeds only when the
                // parent of rootDir() already exists.
                if (!appDir.rootDir().exists())
                    appDir.rootDir().mkdir();
                // Both files are re-derived on every open(), which drops any timestamped PNG name
                // left over from an earlier dialog.
                imgLogoStrukPng = new File(appDir.rootDir(), "logo_receipt.png");
                imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                final ImageView imgLogo = (ImageView) dialog.findViewById(R.id.imgLogo);

                final MyPopup myPopup = new MyPopup(mContext);
                myPopup.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        // Only one item, value "delete", is ever added, so this branch is the
                        // whole popup behaviour.
                        if (myPopupItem.getValue().equals("delete")) {

                            // Deletes only the PNG the field points to at that moment; an earlier
                            // timestamped PNG from another pick stays on disk.
                            if (imgLogoStrukPng.exists())
                                imgLogoStrukPng.delete();
                            if (imgLogoStrukBmp.exists())
                                imgLogoStrukBmp.delete();

                            // The themed getDrawable overload exists from API 21. Older devices
                            // use the single-argument form. Both show the bundled default logo.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_receipt, mContext.getTheme()));
                            } else {
                                imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_receipt));
                            }
                        }
                    }
                });


                imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera and album handlers point imgLogoStrukPng at a timestamped
                        // file. It is reset to the fixed name only when that file is absent, so a
                        // later SIMPAN still uploads the last pick.
                        if (!imgLogoStrukPng.exists())
                            imgLogoStrukPng = new File(appDir.rootDir(), "logo_receipt.png");
                        // The BMP field always goes back to the fixed name, since the converter's
                        // output name never changes.
                        imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                        // The delete popup is offered only when that PNG exists.
                        if (imgLogoStrukPng.exists()) {
                            // The popup is cleared before the item is added so repeated taps don't
                            // stack duplicate "delete" entries.
                            myPopup.clear();
                            MyPopupItem myPopupItem1 = new MyPopupItem(1, "delete", "Hapus Logo Struk");
                            myPopup.addMyPopupItem(myPopupItem1);

                            myPopup.show(v);
                        }
                    }
                });

                // A converted BMP already on disk wins over the server copy; the network is used
                // only when it is absent.
                if (imgLogoStrukBmp.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps full colour and alpha for the preview, whatever format the
                    // converter wrote.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getAbsolutePath(), options);
                    imgLogo.setImageBitmap(bitmap);
                } else {
                    logoTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The downloaded bitmap is saved under the fixed PNG name without the
                            // 400x100 scaling that picks get.
                            File bmpDir = saveBmpToFile(bitmap, new File(appDir.rootDir(), "logo_receipt.png"));
                            // The equals check skips conversion when a camera or album pick has
                            // already repointed imgLogoStrukPng to a timestamped file before the
                            // download arrived, so a late download does not overwrite the fresh
                            // pick's BMP.
                            if (bmpDir.exists() && bmpDir.equals(imgLogoStrukPng)) {
                                Bitmap bitmapBMP = BitmapFactory.decodeFile(bmpDir.getAbsolutePath());

                                // Shrinks the decoded PNG to at most 384 pixels wide before
                                // conversion; for example a 600x150 logo becomes 384x96.
                                bitmapBMP = getResizedBitmap(bitmapBMP);
                                BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                bitmapConvertor.convertBitmap(bitmapBMP, bitmapBMP.getWidth(), bitmapBMP.getHeight(), "logo_receipt", new BitmapConvertor.OnConvert() {
                                    @Override
                                    public void onFinish() {
                                        // The handler expects the converter's result at
                                        // logo_receipt.bmp in the app root and shows it only if
                                        // that file exists.
                                        imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                                        if (imgLogoStrukBmp.exists()) {
                                            Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                            imgLogo.setImageBitmap(logoBitmap);
                                        }
                                    }
                                });


                            }

                        }

                        // Failures are ignored, so the preview keeps whatever image the layout or
                        // an earlier step set.
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };

                    // The placeholder and error drawables are passed only to the Target callbacks,
                    // which ignore them, so they never reach imgLogo.
                    Picasso.with(mContext)
                            .load(loginDetail.getLogoReceiptUrl())
                            .error(R.drawable.logo_receipt)
                            .placeholder(R.drawable.logo_receipt)
                            .into(logoTarget);

                }

                final Switch swEnableLogoReceipt = (Switch) dialog.findViewById(R.id.swEnableLogoReceipt);
                // The switch state is persisted under swEnableLogoReceipt and starts off (false)
                // when never saved.
                swEnableLogoReceipt.setChecked(appPreferences.getBoolean("swEnableLogoReceipt", false));
                swEnableLogoReceipt.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch target, boolean isChecked) {
                        // Saves on every toggle, so the stored flag matches the switch without
                        // needing SIMPAN.
                        appPreferences.saveBoolean("swEnableLogoReceipt", swEnableLogoReceipt.isChecked());
                    }
                });


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Camera button. The library call receives the name "logo_receipt_cam" and
                        // the value 600 and returns a URI to onComplete.
                        TakeCamera takeCamera = new TakeCamera(mContext);
                        takeCamera.cropReceiptLogo("logo_receipt_cam", 600, new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                // The timestamp prefix gives each pick its own PNG name, and that
                                // name becomes the one SIMPAN uploads.
                                imgLogoStrukPng = new File(appDir.rootDir(), TimeFunc.getTimestampStr() + "logo_receipt.png");
                                if (imgLogoStrukPng.exists())
                                    imgLogoStrukPng.delete();
                                Bitmap bmp = null;
                                try {
                                    // API 28 introduced ImageDecoder. Older devices fall back to
                                    // MediaStore.Images.Media.getBitmap, and both branches then
                                    // run identical steps.
                                    if (Build.VERSION.SDK_INT < 28) {
                                        bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                        // The unscaled pick is shown at once; onFinish later
                                        // replaces it with the converted BMP.
                                        imgLogo.setImageBitmap(bmp);
                                        // Scaling ignores the source aspect ratio: a 600x600 crop
                                        // becomes 400x100. getResizedBitmap then turns that into
                                        // 384x96.
                                        bmp = Bitmap.createScaledBitmap(bmp, 400, 100, true);

                                        // saveBmpToFile returns the file even when writing failed,
                                        // so the exists() check below is the only guard on the
                                        // result.
                                        File bmpDir = saveBmpToFile(bmp, imgLogoStrukPng);
                                        if (bmpDir.exists()) {
                                            Bitmap bitmapBMP = BitmapFactory.decodeFile(bmpDir.getAbsolutePath());

                                            bitmapBMP = getResizedBitmap(bitmapBMP);
                                            BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                            bitmapConvertor.convertBitmap(bitmapBMP, bitmapBMP.getWidth(), bitmapBMP.getHeight(), "logo_receipt", new BitmapConvertor.OnConvert() {
                                                @Override
                                                public void onFinish() {
                                                    // Same reload as the download path. The preview
                                                    // switches to the BMP only if the converter produced
                                                    // it.
                                                    imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                                                    if (imgLogoStrukBmp.exists()) {
                                                        Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                        imgLogo.setImageBitmap(logoBitmap);
                                                    }
                                                }
                                            });


                                        }
                                    } else {
                                        // A content resolver source lets ImageDecoder read the URI
                                        // that the camera step returned.
                                        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), uri);
                                        bmp = ImageDecoder.decodeBitmap(source);
                                        imgLogo.setImageBitmap(bmp);
                                        bmp = Bitmap.createScaledBitmap(bmp, 400, 100, true);

                                        File bmpDir = saveBmpToFile(bmp, imgLogoStrukPng);
                                        if (bmpDir.exists()) {
                                            Bitmap bitmapBMP = BitmapFactory.decodeFile(bmpDir.getAbsolutePath());

                                            bitmapBMP = getResizedBitmap(bitmapBMP);
                                            BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                            bitmapConvertor.convertBitmap(bitmapBMP, bitmapBMP.getWidth(), bitmapBMP.getHeight(), "logo_receipt", new BitmapConvertor.OnConvert() {
                                                @Override
                                                public void onFinish() {
                                                    imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                                                    if (imgLogoStrukBmp.exists()) {
                                                        Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                        imgLogo.setImageBitmap(logoBitmap);
                                                    }
                                                }
                                            });


                                        }
                                    }
                                } catch (IOException e) {
                                    // A decode or read failure is only logged; the PNG field
                                    // already points to the new timestamped name, even though
                                    // nothing was written.
                                    e.printStackTrace();
                                }


                            }
                        });
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Album button. The picker receives the name "logo_receipt_ex" and the
                        // value 600 and returns the cropped URI to onComplete.
                        ExplorerCrop explorerCrop = new ExplorerCrop(mContext);
                        // Album pick. It runs the same pipeline as the camera handler.
                        explorerCrop.openReceiptLogo("logo_receipt_ex", 600, new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                // Same naming as the camera path. The previous picked PNG is not
                                // removed, only one with this exact name.
                                imgLogoStrukPng = new File(appDir.rootDir(), TimeFunc.getTimestampStr() + "logo_receipt.png");
                                if (imgLogoStrukPng.exists())
                                    imgLogoStrukPng.delete();

                                Bitmap bmp = null;
                                try {
                                    if (Build.VERSION.SDK_INT < 28) {
                                        bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                        imgLogo.setImageBitmap(bmp);
                                        bmp = Bitmap.createScaledBitmap(bmp, 400, 100, true);

                                        File bmpDir = saveBmpToFile(bmp, imgLogoStrukPng);
                                        if (bmpDir.exists()) {
                                            Bitmap bitmapBMP = BitmapFactory.decodeFile(bmpDir.getAbsolutePath());

                                            bitmapBMP = getResizedBitmap(bitmapBMP);
                                            BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                            bitmapConvertor.convertBitmap(bitmapBMP, bitmapBMP.getWidth(), bitmapBMP.getHeight(), "logo_receipt", new BitmapConvertor.OnConvert() {
                                                @Override
                                                public void onFinish() {
                                                    imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                                                    if (imgLogoStrukBmp.exists()) {
                                                        Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                        imgLogo.setImageBitmap(logoBitmap);
                                                    }
                                                }
                                            });


                                        }
                                    } else {
                                        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), uri);
                                        bmp = ImageDecoder.decodeBitmap(source);
                                        imgLogo.setImageBitmap(bmp);

                                        // As in the camera path, the 400x100 scale is followed by
                                        // the 384-wide cap, giving 384x96 before conversion.
                                        bmp = Bitmap.createScaledBitmap(bmp, 400, 100, true);

                                        File bmpDir = saveBmpToFile(bmp, imgLogoStrukPng);
                                        if (bmpDir.exists()) {
                                            Bitmap bitmapBMP = BitmapFactory.decodeFile(bmpDir.getAbsolutePath());

                                            bitmapBMP = getResizedBitmap(bitmapBMP);
                                            BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                            bitmapConvertor.convertBitmap(bitmapBMP, bitmapBMP.getWidth(), bitmapBMP.getHeight(), "logo_receipt", new BitmapConvertor.OnConvert() {
                                                @Override
                                                public void onFinish() {
                                                    imgLogoStrukBmp = new File(appDir.rootDir(), "logo_receipt.bmp");
                                                    if (imgLogoStrukBmp.exists()) {
                                                        Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                        imgLogo.setImageBitmap(logoBitmap);
                                                    }
                                                }
                                            });


                                        }
                                    }
                                } catch (IOException e) {
                                    // As in the camera path, failures are only logged and the
                                    // preview keeps the unscaled image set above.
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uploads whichever PNG the field points to at press time: the last pick,
                        // or the fixed name when no picked file is on disk or the dialog reopened.
                        strukUpload(imgLogoStrukPng);
                    }
                });
            }
        };

        // Button roles: the positive button opens the camera, the negative button the album, and
        // the neutral button uploads. The layout provides imgLogo and swEnableLogoReceipt.
        builder
                .positiveAction("KAMERA")
                .negativeAction("ALBUM")
                .neutralAction("SIMPAN")
                .contentView(R.layout.sika_frm_pengaturan_logo_struk_form);
        builder.build(mContext).show();
    }

    /**
     * Writes the bitmap as PNG, where the quality argument 100 has no effect because PNG is
     * lossless. Errors are logged and swallowed, and the stream is closed in finally. The same
     * File is always returned, so callers must check exists() themselves.
     */
    private File saveBmpToFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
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

        return file;
    }

    /**
     * Caps width at 384 pixels and keeps the aspect ratio. Narrower images are rescaled to their
     * own size. Example: 400x100 gives ratio 4.0, so width 384 and height 96. The double results
     * are truncated by the int casts, so 500x333 gives 384x255.
     */
    public Bitmap getResizedBitmap(Bitmap image) {
        double ratio = (double) image.getWidth() / image.getHeight();

        double width, height;
        width = image.getWidth();
        height = image.getHeight();

        if (width > 384) {
            width = 384;
            height = width / ratio;
        }

        int w = (int) width;
        int h = (int) height;

        return Bitmap.createScaledBitmap(image, w, h, true);
    }

    /**
     * Uploads the given PNG as multipart field logo_receipt, or shows a "not set" toast when the
     * file does not exist.
     */
    private void strukUpload(final File file) {
        if (file.exists()) {
            AsyncHttpClient syncHttpClient = new AsyncHttpClient();
            // The persistent cookie store reuses saved cookies, which the request relies on to
            // identify the logged-in account.
            syncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
            // Both connect and response timeouts are 120000 ms, that is two minutes.
            syncHttpClient.setTimeout(120000);
            syncHttpClient.setResponseTimeout(120000);
            RequestParams params = new RequestParams();
            try {
                // The exists() check above makes this exception unlikely, and it is ignored if
                // thrown.
                params.put("logo_receipt", file);
            } catch (FileNotFoundException e) {
            }
            syncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/account/account_app_logo_receipt_upload/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The loading indicator shows when the request starts; both onSuccess and
                    // onFailure hide it.
                    loading.show();
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loading.hide();
                    // Decodes the body with the platform default charset before JSON parsing.
                    String strResponse = new String(responseBody);
                    try {
                        JSONObject jsonResponse = new JSONObject(strResponse);
                        try {
                            // The message is optional: when present it is shown as a toast, and
                            // when missing the inner catch skips it without stopping the status
                            // check.
                            String strMessage = jsonResponse.getString("message");
                            Toast.makeText(mContext, strMessage, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {

                        }
                        // A missing status or an unparsable body throws to the outer catch, which
                        // drops the response silently with no refresh broadcast.
                        String strStatus = jsonResponse.getString("status");
                        if (strStatus.equals("OK")) {
                            // Only an "OK" status broadcasts type RECEIPT_LOGO, name REFRESH, so
                            // listeners elsewhere reload the receipt logo.
                            AppMessage appMessage = new AppMessage();
                            appMessage.setType("RECEIPT_LOGO");
                            appMessage.setName("REFRESH");
                            AppMessageSender appMessageSender = new AppMessageSender(mContext);
                            appMessageSender.send(appMessage);
                        }

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request hides the loading indicator and tells the user. The local
                    // files are kept.
                    loading.hide();
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Shown when the PNG field points to a file that is not on disk, for example after
            // deleting the logo or before any pick.
            Toast.makeText(mContext, "Gambar Logo Struk belum di atur", Toast.LENGTH_LONG).show();
        }
    }
}
