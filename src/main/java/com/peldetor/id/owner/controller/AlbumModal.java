/*
 * Shows a full-screen dialog that lists the account's photos from the server and lets the user
 * pick one and delete it after a confirm prompt. open() builds the dialog, and its build callback
 * wires the list, adapter and buttons, then calls dataLoad() for the first page. Scrolling down
 * calls dataLoadOlder(), which asks for more using the current row count as the offset and merges
 * the results by uxid. Tapping a row stores that photo in mPhoto; the delete button reads it and
 * resets it once the server reports OK. progressView and photoSelectAdapter are assigned only
 * while the dialog is built, so both loaders depend on open() having run first.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.PhotoSelectAdapter;
import com.peldetor.id.owner.model.Photo;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumModal {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * The current selection. It starts as an empty Photo, is replaced on each row tap, and is
     * reset to a new Photo after a successful delete, so the delete button's filename check never
     * runs against the removed photo.
     */
    Photo mPhoto = new Photo();

    /**
     * Assigned in the build callback. Both loaders show and hide it around each request, so they
     * can only be called after open() has built the dialog.
     */
    ProgressView progressView;

    /**
     * Backs the list. It is created empty in the build callback and filled by both loaders, which
     * use its uxid lookup to keep rows unique.
     */
    PhotoSelectAdapter photoSelectAdapter;

    public AlbumModal(Context context) {

        mContext = context;
        appPreferences =  new AppPreferences(mContext);

    }

    public void open() {

        // Views are looked up inside onBuildDone, after the builder has produced the dialog from
        // the content layout chosen at the end of open().
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Only downward scrolling is handled, and it asks for the next page of older
                // photos.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {

                        dataLoadOlder();

                    }
                });

                photoSelectAdapter = new PhotoSelectAdapter(mContext, R.layout.sika_a_photo_select_adapter, new LinkedList<Photo>());
                listView.setAdapter(photoSelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // A tap only records the photo; nothing is deleted until the neutral
                        // button is pressed and confirmed.
                        mPhoto = photoSelectAdapter.getItem(position);

                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                    }
                });


                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A delete is offered only when the selection has an image filename;
                        // otherwise a toast asks the user to pick a photo first.
                        if(!TextUtils.isEmpty(mPhoto.getImageUrlFilename())) {

                            Confirm confirm = new Confirm(mContext);
                            confirm.open("YA", "TIDAK", "Yakin ingin hapus gambar ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {

                                    final LoadingView loadingView = new LoadingView(mContext);

                                    AsyncHttpClient myClient = new AsyncHttpClient();

                                    myClient.setCookieStore(new PersistentCookieStore(mContext));

                                    RequestParams myParams = new RequestParams();
                                    // The server identifies the photo by its uxid, not by its
                                    // position in the list.
                                    myParams.put("photo_uxid", mPhoto.getUxid());

                                    myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "app.example/owner_api_v2/photo/photo_delete/", myParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {

                                            loadingView.show();

                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                            loadingView.hide();

                                            String myResponse = new String(response);

                                            try {

                                                JSONObject jsonObj = new JSONObject(myResponse);

                                                try {

                                                    // Only an OK status removes the row and resets the
                                                    // selection; any other status leaves both as they
                                                    // were.
                                                    if(jsonObj.getString("status").equals("OK")) {

                                                        photoSelectAdapter.delete(mPhoto.getUxid());
                                                        mPhoto = new Photo();

                                                    }

                                                } catch(JSONException e) {

                                                }

                                                // The message is read in its own try, so it is shown
                                                // even when the status is missing or not OK. A body
                                                // that is not JSON shows nothing.
                                                try {

                                                    String message = jsonObj.getString("message");
                                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                                } catch (JSONException e) {

                                                }

                                            } catch (JSONException e) {

                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                            // A failed request only hides the loading view; the
                                            // list and the selection stay unchanged.
                                            loadingView.hide();

                                        }

                                    });

                                }


                                @Override
                                public void onNo() {

                                }

                            });

                        } else {

                            Toast.makeText(mContext, "Silahkan pilih gambar terlebih dahulu", Toast.LENGTH_SHORT).show();

                        }


                    }
                });

                // Called last, so progressView and the adapter are already assigned when the
                // request starts and when it returns.
                dataLoad();

            }

        };

        // The positive action only closes the dialog; the neutral action is the delete button
        // wired above.
        builder.positiveAction("TUTUP")
               .neutralAction("HAPUS")
               .contentView(R.layout.sika_mdl_album_modal);

        builder.build(mContext).show();

    }

    /**
     * Loads the first page, with last_count 0 asking from the start. On success the adapter is
     * cleared before parsing, so even an unreadable body leaves the list empty.
     */
    private void dataLoad() {

        AsyncHttpClient myClient = new AsyncHttpClient();

        myClient.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams myParams = new RequestParams();
        myParams.put("last_count", 0);

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "app.example/owner_api_v2/photo/photo_list/", myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

                progressView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                photoSelectAdapter.clear();

                progressView.setVisibility(View.GONE);

                String myResponse = new String(response);

                try {

                    JSONObject jsonObj = new JSONObject(myResponse);
                    JSONArray jsonArray = new JSONArray(jsonObj.getString("photo_list"));

                    if(jsonArray.length() > 0) {

                        for(int i=0; i<jsonArray.length(); i++) {

                            String objLoop = jsonArray.getString(i);
                            Photo photo = new Photo(objLoop);

                            // Rows are keyed by uxid. A photo already in the list is updated in
                            // place and a new one is appended, so a repeated item never shows
                            // twice.
                            if(photoSelectAdapter.exists(photo.getUxid())) {

                                photoSelectAdapter.update(photo);

                            } else {

                                photoSelectAdapter.add(photo);

                            }

                        }

                    }

                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                progressView.setVisibility(View.GONE);

            }

        });

    }

    /**
     * Loads the next page using the current row count as the offset: with 20 rows shown,
     * last_count is 20. Unlike dataLoad() it never clears the adapter, so the results are merged
     * into the existing rows.
     */
    private void dataLoadOlder() {

        // Read before the request, so the offset reflects the list as it stood when the scroll
        // triggered the load.
        final int totalItems = photoSelectAdapter.getCount();

        AsyncHttpClient myClient = new AsyncHttpClient();

        myClient.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams myParams = new RequestParams();
        myParams.put("last_count", totalItems);

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "app.example/owner_api_v2/photo/photo_list/", myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

                progressView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                progressView.setVisibility(View.GONE);

                String myResponse = new String(response);

                try {

                    JSONObject jsonObj = new JSONObject(myResponse);
                    JSONArray jsonArray = new JSONArray(jsonObj.getString("photo_list"));

                    if(jsonArray.length() > 0) {

                        for(int i=0; i<jsonArray.length(); i++) {

                            String objLoop = jsonArray.getString(i);
                            Photo photo = new Photo(objLoop);

                            // Uses the same uxid merge as dataLoad(), so an overlap between pages
                            // updates existing rows instead of adding copies.
                            if(photoSelectAdapter.exists(photo.getUxid())) {

                                photoSelectAdapter.update(photo);

                            } else {

                                photoSelectAdapter.add(photo);

                            }

                        }

                    }

                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // On failure the list keeps the rows it has, and the next downward scroll asks
                // again with the same offset.
                progressView.setVisibility(View.GONE);

            }

        });

    }

}
