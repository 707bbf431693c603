/*
 * Shows a full-screen list of top-up channels fetched from the server and hands the one the user
 * taps to a caller-supplied OnSelect callback. open() builds the dialog. Its onBuildDone creates
 * an empty adapter, wires the list and buttons, and only then calls channelLoad. channelLoad posts
 * the request and fills that adapter from the channel_list array in the response. Tapping an item
 * calls OnSelect.onClick with that Channel and then dismisses the dialog.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ChannelSelectAdapter;
import com.peldetor.id.owner.model.Channel;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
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

public class ChannelSelectModal {

    Context mContext;

    AppPreferences appPreferences;
    /**
     * Created in onBuildDone and read by channelLoad's callbacks, so channelLoad depends on open()
     * having built a dialog first; each open() replaces this field.
     */
    ChannelSelectAdapter channelSelectAdapter;

    public ChannelSelectModal(Context context) {
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * onSelect is called at most once per dialog, because the dialog is dismissed right after the
     * first item click.
     */
    public void open(final OnSelect onSelect) {
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Both dimensions match the parent, so the list fills the window.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                    }

                    @Override
                    public void onUpScrolling() {
                    }
                });

                // The adapter starts empty; rows appear only after channelLoad's response arrives.
                channelSelectAdapter = new ChannelSelectAdapter(mContext, R.layout.sika_a_channel_select_adapter, new LinkedList<Channel>());
                listView.setAdapter(channelSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Channel c = channelSelectAdapter.getItem(position);
                        // The callback runs before dismissal, so the caller receives the channel
                        // while the dialog is still showing.
                        onSelect.onClick(c);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Called last, so the adapter field is already set when the response handler uses
                // it.
                channelLoad();
            }
        };

        builder.contentView(R.layout.sika_mdl_channel_modal);
        builder.build(mContext).show();
    }

    /**
     * Posts one last_count parameter set from StringFunc.toStr(0). The Loading here is shown
     * without a dismiss callback, so closing it does not cancel the request.
     */
    private void channelLoad(){
        final Loading loading = new Loading(mContext);
        AsyncHttpClient myClient = new AsyncHttpClient();

        myClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams myRequestParams = new RequestParams();
        myRequestParams.put("last_count", StringFunc.toStr(0));

        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
        String URL = protocolHost + "peldetor.id/owner_api_v2/topup/topup_channel_list/";
        myClient.post(URL, myRequestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                loading.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loading.hide();
                // The adapter is cleared before parsing, so a non-JSON body or a missing
                // channel_list leaves the list empty rather than showing old rows.
                channelSelectAdapter.clear();

                String result = new String(responseBody);
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    return;
                }

                String channel_list = null;
                try {
                    channel_list = json.getString("channel_list");

                    JSONArray arrChannel = new JSONArray(channel_list);

                    // Each element is read as a string and parsed by Channel. An entry whose code
                    // is already in the adapter updates that row instead of adding another, so two
                    // elements with code "A1" give one row holding the later data. A JSONException
                    // on one element stops the loop, and the channels added before it stay.
                    if(arrChannel.length()>0){
                        for(int i=0; i < arrChannel.length(); i++) {
                            String dataChannel = arrChannel.getString(i);
                            Channel channel = new Channel(dataChannel);
                            if(channelSelectAdapter.exists(channel.getCode())) {
                                channelSelectAdapter.update(channel);
                            } else {
                                channelSelectAdapter.add(channel);
                            }
                        }
                    }

                } catch (JSONException e) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the list stays as it was, which is empty for a first load, and the
                // dialog remains open.
                loading.hide();
                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Implemented by the caller of open() to receive the chosen Channel.
     */
    public interface OnSelect {
        public void onClick(Channel channel);
    }


}
