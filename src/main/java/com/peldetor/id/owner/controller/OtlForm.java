/*
 * Shows add and edit dialogs for an outlet and posts the entered fields to the server. Both
 * dialogs use one layout and limit the urlid field to letters and digits through an input filter.
 * They require urlid, number and name before sending. On an OK reply they build an `Otl` from
 * `otl_info` and pass it to `OnOtl.onFinish` before closing. A single `onProcess` flag guards both
 * `add` and `edit`, so while any post from this instance is pending, further save clicks return
 * silently.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Otl;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OtlForm {

    /**
     * `onFinish` gets the `Otl` parsed from a successful reply. `onClose` fires only from the
     * neutral button, not when the dialog closes after a save.
     */
    public interface OnOtl{
        void onFinish(Otl mOtl);
        void onClose();
    }

    /**
     * Shared by `add` and `edit`; cleared only in `onSuccess` and `onFailure` of the pending post.
     */
    boolean onProcess = false;

    Context mContext;
    AppPreferences appPreferences;
    Loading loading;

    /**
     * Set by `edit` so its dialog can prefill the fields and send the uxid; `add` never reads it.
     */
    Otl mOtl = new Otl();
    public OtlForm (Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    /**
     * Keeps letters only; digits and spaces are dropped.
     */
    private static InputFilter getOnlyCharactersFilter() {
        return getCustomInputFilter(true, false, false);
    }

    /**
     * Keeps letters and digits; spaces and punctuation are dropped. Used for the urlid field.
     */
    private static InputFilter getCharactersAndDigitsFilter() {
        return getCustomInputFilter(true, true, false);
    }

    /**
     * Builds a filter that removes each inserted character outside the enabled classes. Returning
     * null tells Android to accept the inserted text unchanged. Example with letters and digits:
     * pasting "ab-1 c" yields "ab1c", because '-' and ' ' fail `isCharAllowed`.
     */
    private static InputFilter getCustomInputFilter(final boolean inc_characters, final boolean inc_digits, final boolean inc_whitespace) {

        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                StringBuilder stringBuilder = new StringBuilder(end - start);
                // Stays true only if every character from start to end passes, so ordinary typing
                // of allowed characters takes the null path.
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        stringBuilder.append(c);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal) {
                    return null;
                } else {
                    // When the source carries spans, such as keyboard composing text, they are
                    // copied onto the filtered string so they are not lost with the replaced text.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(stringBuilder);
                        TextUtils.copySpansFrom((Spanned) source, start, stringBuilder.length(), null, sp, 0);
                        return sp;
                    } else {
                        return stringBuilder;
                    }
                }
            }

            // `Character.isLetter` and `isDigit` also accept non-ASCII letters and digits, so 'é'
            // passes a letters filter. No caller here enables whitespace.
            private boolean isCharAllowed(char c) {
                if (Character.isLetter(c) && inc_characters)
                    return true;
                if (Character.isDigit(c) && inc_digits)
                    return true;
                if (Character.isSpaceChar(c) && inc_whitespace)
                    return true;
                return false;
            }
        };
    }

    /**
     * Opens a blank outlet form with the olshop switch on; a successful post hands the created
     * outlet to `callback.onFinish`.
     */
    public void add(final OnOtl callback){
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtOtlUrlid = (EditText) dialog.findViewById(R.id.edtOtlUrlid);
                // `setFilters` replaces any filters the layout set on this field, such as a length
                // limit.
                edtOtlUrlid.setFilters(new InputFilter[] { getCharactersAndDigitsFilter() });

                final EditText edtOtlNumber = (EditText) dialog.findViewById(R.id.edtOtlNumber);

                final EditText edtOtlName = (EditText) dialog.findViewById(R.id.edtOtlName);
                final EditText edtOtlAddress = (EditText) dialog.findViewById(R.id.edtOtlAddress);
                final Switch swOtlOlshopEnable = (Switch) dialog.findViewById(R.id.swOtlOlshopEnable);
                swOtlOlshopEnable.setChecked(true);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The urlid is trimmed and lowercased, so "Shop1" is sent as "shop1".
                        String otl_urlid = edtOtlUrlid.getText().toString().trim().toLowerCase();
                        String otl_number = edtOtlNumber.getText().toString().trim();
                        String otl_name = edtOtlName.getText().toString().trim();
                        String otl_address = edtOtlAddress.getText().toString().trim();
                        // The switch is sent as the string "1" or "0", the same form `edit`
                        // compares against when prefilling.
                        String otl_olshop_enable = swOtlOlshopEnable.isChecked()? "1" : "0";

                        // Address may be empty, but the other three must be non-empty after
                        // trimming. Otherwise a toast asks for a complete form, and nothing is
                        // sent or flagged.
                        if (!TextUtils.isEmpty(otl_urlid) && !TextUtils.isEmpty(otl_number) && !TextUtils.isEmpty(otl_name)) {
                            // The busy check sits inside the validation branch, so an incomplete
                            // form still gets its toast even while a post is pending.
                            if (onProcess) {
                                return;
                            }
                            onProcess = true;
                            AsyncHttpClient client = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);
                            RequestParams params = new RequestParams();
                            params.put("otl_urlid", otl_urlid);
                            params.put("otl_number", otl_number);
                            params.put("otl_name", otl_name);
                            params.put("otl_address", otl_address);
                            params.put("otl_olshop_enable", otl_olshop_enable);

                            client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/otl/otl_add/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // Clearing the flag before parsing lets the user retry after a
                                    // malformed reply.
                                    onProcess = false;
                                    loading.hide();
                                    String response = new String(responseBody);
                                    JSONObject jObj;
                                    try {
                                        // A body that is not JSON shows the invalid-response toast
                                        // and returns, skipping the message toast below.
                                        jObj = new JSONObject(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    try {
                                        // A missing status or `otl_info` key lands in the catch
                                        // and shows the invalid-response toast. A status other
                                        // than OK keeps the dialog open for correction.
                                        if (jObj.getString("status").equals("OK")){
                                            String mOtlInfo = jObj.getString("otl_info");
                                            Otl mOtl = new Otl(mOtlInfo);
                                            callback.onFinish(mOtl);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                    }

                                    // The message is toasted after the status check, for OK and
                                    // other statuses alike. A body that is not JSON has already
                                    // returned after its own toast.
                                    try {
                                        String message = jObj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // On a transport or HTTP error only the spinner is hidden. The
                                // dialog stays open and the flag is cleared for another try.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    onProcess = false;
                                    loading.hide();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }

                            });
                        } else {
                            Toast.makeText(mContext, "Silahkan isi form dengan lengkap", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // `onClose` runs before dismiss, so the callback sees the dialog still
                        // showing.
                        callback.onClose();
                        dialog.dismiss();
                    }
                });

            }
        };

        builder.title("Tambah Outlet")
                .positiveAction("SIMPAN")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_otl_form);

        Dialog mDialog = builder.build(mContext);
        mDialog.show();
    }

    /**
     * Stores `otl` in `mOtl`, prefills every field from it, and posts to the update path with its
     * uxid so the server changes the existing outlet.
     */
    public void edit(Otl otl, final OnOtl callback){
        mOtl = otl;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtOtlUrlid = (EditText) dialog.findViewById(R.id.edtOtlUrlid);
                edtOtlUrlid.setFilters(new InputFilter[] { getCharactersAndDigitsFilter() });
                edtOtlUrlid.setText(mOtl.getUrlid());

                final EditText edtOtlNumber = (EditText) dialog.findViewById(R.id.edtOtlNumber);
                edtOtlNumber.setText(mOtl.getNumber());

                final EditText edtOtlName = (EditText) dialog.findViewById(R.id.edtOtlName);
                edtOtlName.setText(mOtl.getName());

                final EditText edtOtlAddress = (EditText) dialog.findViewById(R.id.edtOtlAddress);
                edtOtlAddress.setText(mOtl.getAddress());

                final Switch swOtlOlshopEnable = (Switch) dialog.findViewById(R.id.swOtlOlshopEnable);
                // The switch is on only when `getOlshopEnable` returns exactly "1"; any other
                // value leaves it off.
                swOtlOlshopEnable.setChecked(mOtl.getOlshopEnable().equals("1"));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String otl_urlid = edtOtlUrlid.getText().toString().trim().toLowerCase();
                        String otl_number = edtOtlNumber.getText().toString().trim();
                        String otl_name = edtOtlName.getText().toString().trim();
                        String otl_address = edtOtlAddress.getText().toString().trim();
                        String otl_olshop_enable = swOtlOlshopEnable.isChecked()? "1" : "0";

                        if (!TextUtils.isEmpty(otl_urlid) && !TextUtils.isEmpty(otl_number) && !TextUtils.isEmpty(otl_name)) {
                            if (onProcess) {
                                return;
                            }
                            onProcess = true;
                            AsyncHttpClient client = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(myCookieStore);
                            RequestParams params = new RequestParams();
                            // The uxid names the outlet being changed; the other parameters match
                            // the add request.
                            params.put("otl_uxid", mOtl.getUxid());
                            params.put("otl_urlid", otl_urlid);
                            params.put("otl_number", otl_number);
                            params.put("otl_name", otl_name);
                            params.put("otl_address", otl_address);
                            params.put("otl_olshop_enable", otl_olshop_enable);

                            client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/otl/otl_update/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    onProcess = false;
                                    loading.hide();
                                    String response = new String(responseBody);
                                    JSONObject jObj;
                                    try {
                                        jObj = new JSONObject(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    try {
                                        if (jObj.getString("status").equals("OK")){
                                            String mOtlInfo = jObj.getString("otl_info");
                                            // The parsed outlet is a local that shadows the field.
                                            // `mOtl` keeps the object passed to `edit`, and the
                                            // caller gets the updated copy only through
                                            // `onFinish`.
                                            Otl mOtl = new Otl(mOtlInfo);
                                            callback.onFinish(mOtl);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                    }

                                    // As in `add`, the optional message is toasted after the
                                    // status handling for every reply that parsed as JSON.
                                    try {
                                        String message = jObj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // Failure only frees the form and hides the spinner; no toast
                                // appears.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    onProcess = false;
                                    loading.hide();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }

                            });
                        } else {
                            Toast.makeText(mContext, "Silahkan isi form dengan lengkap", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as in `add`: the callback runs first, then the dialog closes.
                        callback.onClose();
                        dialog.dismiss();
                    }
                });

            }
        };

        builder.title("Edit Outlet")
                .positiveAction("SIMPAN")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_otl_form);

        Dialog mDialog = builder.build(mContext);
        mDialog.show();
    }

}
