package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.R;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the report screens: a title and the period shown, picked with the calendar button (period "day", "month" or
 * "year": the one holding mTimestamp), or with two buttons ("period": the days from mTimestamp to mTimestampTo).
 */
public abstract class FragmentReportBase extends Fragment {
    Context mContext;
    ProgressView progressView;
    Button buttonCalendar, buttonCalendarTo;

    final String mTitle, mPeriod;
    int mTimestamp = TimeFunc.getTimestamp(), mTimestampTo = mTimestamp;

    FragmentReportBase(String title, String period) {
        mTitle = title;
        mPeriod = period;
    }

    /** Loads the report of the period shown, from its first row. */
    abstract void load();

    /** Inflates the layout, shows the title and the period buttons (buttonCalendarTo when the layout has one). */
    View create(LayoutInflater inflater, ViewGroup container, int layout) {
        mContext = getActivity();
        new AppMessageSender(mContext).setActionBarTitle(mTitle);
        View rootView = inflater.inflate(layout, container, false);
        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        buttonCalendar = (Button) rootView.findViewById(R.id.buttonCalendar);
        buttonCalendar.setOnClickListener(v -> pick(false));
        buttonCalendarTo = (Button) rootView.findViewById(R.id.buttonCalendarTo);
        if (buttonCalendarTo != null) {
            buttonCalendarTo.setVisibility(mPeriod.equals("period") ? View.VISIBLE : View.GONE);
            buttonCalendarTo.setOnClickListener(v -> pick(true));
        }
        showPeriod();
        return rootView;
    }

    private String label(int timestamp) {
        String month = TimeFunc.getMonth(timestamp), year = TimeFunc.getYear(timestamp);
        return mPeriod.equals("month") ? TimeFunc.numberToBulan(month) + " " + year : mPeriod.equals("year") ? year : TimeFunc.getDate(timestamp);
    }

    private void showPeriod() {
        buttonCalendar.setText(label(mTimestamp));
        if (buttonCalendarTo != null) buttonCalendarTo.setText(label(mTimestampTo));
    }

    /** The date picker on the day shown; any day of a month or year picks that month or year. */
    private void pick(final boolean to) {
        int timestamp = to ? mTimestampTo : mTimestamp;
        new MyDatePicker(mContext).open(TimeFunc.getDayInt(timestamp), TimeFunc.getMonthIdx(timestamp), TimeFunc.getYearInt(timestamp),
                new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int year, int month, int day) {
                    }

                    @Override
                    public void onTimestamp(int picked) {
                        if (to) mTimestampTo = picked;
                        else mTimestamp = picked;
                        showPeriod();
                        load();
                    }
                });
    }

    /** day, month and year of the period (date_from and date_to for "period"). */
    RequestParams params() {
        RequestParams params = new RequestParams();
        params.put("day", TimeFunc.getDay(mTimestamp));
        params.put("month", TimeFunc.getMonth(mTimestamp));
        params.put("year", TimeFunc.getYear(mTimestamp));
        if (mPeriod.equals("period")) {
            params.put("date_from", TimeFunc.getDate(mTimestamp));
            params.put("date_to", TimeFunc.getDate(mTimestampTo));
        }
        return params;
    }

    interface OnAnswer {
        void onAnswer(JSONObject json) throws JSONException;
    }

    /** Posts to module/action; an answer with status ERROR shows its message, any other goes to onAnswer. */
    void post(String path, RequestParams params, final OnAnswer onAnswer) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + path + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                answered();
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (json.optString("status").equals("ERROR")) Toast.makeText(mContext, json.optString("message"), Toast.LENGTH_LONG).show();
                    else onAnswer.onAnswer(json);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                answered();
            }
        });
    }

    /** Runs when a call has answered or failed. */
    void answered() {
        progressView.setVisibility(View.GONE);
    }
}
