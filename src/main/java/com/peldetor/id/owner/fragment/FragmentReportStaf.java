package com.peldetor.id.owner.fragment;

import android.content.Intent;

import com.peldetor.id.owner.activity.StafSalesMonthActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every staff member with their sales of one month (report/staf_report_month_load); a tap opens the member's monthly
 * sales per product.
 */
public class FragmentReportStaf extends FragmentRating {
    public FragmentReportStaf() {
        super("Data Staf", "month", "staf_report_month_load");
    }

    @Override
    void open(JSONObject row) {
        Intent intent = new Intent(mContext, StafSalesMonthActivity.class);
        try {
            intent.putExtra("staf_info", new JSONObject().put("staf_uxid", row.getString("rating_uxid"))
                    .put("staf_realname", row.getString("rating_realname")).toString());
        } catch (JSONException e) {
        }
        startActivity(intent);
    }
}
