/*
 * Shows a full-screen dialog of payment instructions built from a JSON array. Each array element
 * is read as text, parsed as an object, and turned into one header row from its "title" plus
 * numbered rows from its "steps" array. All rows are held as strings in one adapter, in array
 * order. The only action closes the dialog, and entries that fail to parse are skipped without a
 * message.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CaraPembayaranAdapter;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.myutils.AppPreferences;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaraPembayaranModal {

    Context mContext;
    /**
     * Created anew in each onBuildDone, so it is null until the first dialog is built and then
     * refers to the latest one.
     */
    CaraPembayaranAdapter caraPembayaranAdapter;
    AppPreferences appPreferences;

    public CaraPembayaranModal(Context context) {

        mContext = context;
        appPreferences = new AppPreferences(mContext);

    }

    public void open(final JSONArray readInstruction) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                listView.setListViewScrollListener(new ListViewListener() {

                    @Override
                    public void onUpScrolling() {
                        // on Top State Scrolling
                    }

                    @Override
                    public void onDownScrolling() {
                        // on Down State Scrolling
                    }
                });

                // The list starts empty on every opening, so no rows carry over from an earlier
                // dialog.
                caraPembayaranAdapter = new CaraPembayaranAdapter(mContext, R.layout.aaa_a_cara_pembayaran_adapter, new LinkedList<String>());
                listView.setAdapter(caraPembayaranAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                    }
                });

                // An empty array leaves the list empty, but the dialog still shows.
                if (readInstruction.length() > 0) {

                    for (int i = 0; i < readInstruction.length(); i++) {
                        try {

                            String readPaymentMethod = readInstruction.getString(i);
                            JSONObject objPaymentMethod = new JSONObject(readPaymentMethod);
                            // The title is wrapped in blue bold font markup before it is stored,
                            // so the adapter receives markup rather than plain text.
                            String title = "<font color='blue' ><b>" + objPaymentMethod.getString("title") +"</b></font>";
                            caraPembayaranAdapter.add(title);

                            // If "title" is missing, the outer catch skips the whole entry; if
                            // only "steps" is missing or not an array, the header row is already
                            // added and the entry shows no steps.
                            String readSteps = objPaymentMethod.getString("steps");

                            JSONArray jsonArrSteps = new JSONArray(readSteps);

                            if (jsonArrSteps.length() > 0) {
                                for (int s = 0; s < jsonArrSteps.length(); s++) {
                                    // Each step has its own catch, so one unreadable step is
                                    // skipped while the number still comes from s: steps 1, 2 and
                                    // 4 would show if index 2 failed.
                                    try {
                                        // s is 0-based, so index 8 is shown as "9. step" and index
                                        // 9 as "10.step".
                                        String step = jsonArrSteps.getString(s);

                                        // two-digit step numbers drop the space after the dot
                                        if (s <9) {
                                            caraPembayaranAdapter.add(String.valueOf(s + 1) + ". " + step);
                                        } else {
                                            caraPembayaranAdapter.add(String.valueOf(s + 1) + "." + step);

                                        }
                                    } catch (JSONException e) {}
                                }
                            }
                        }catch (JSONException e) {}
                    }
                }


            }
        };

        builder.contentView(R.layout.aaa_mdl_cara_pembayaran_modal);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();


    }

}
