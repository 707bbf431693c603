/*
 * Shows the balance of each cashbox for one period, with the total under the list, and reloads
 * whenever another date is picked. A subclass fixes the title and the period word in its
 * constructor. onCreateView wires the views and then calls balanceLoad, which posts the day, month
 * and year of mTimestamp to balance_list_<period> and refills the adapter and the total from the
 * reply. The date picker, balanceLoad and the list tap all read mTimestamp, so one picked date
 * drives both the reload and the cash-flow form a tap opens.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.BalanceAdapter;
import com.peldetor.id.owner.controller.CashflowForm;
import com.peldetor.id.owner.model.Cashbox;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The balance of every cashbox for one day, month or year (or in total), as the server sums it from the cash flows,
 * and the outlet's total balance. On the day and month screens a tap on a cashbox lists its cash flows of the period.
 */
public abstract class FragmentBalance extends Fragment {
    Context mContext;
    ProgressView progressView;
    TextView txtTotal;
    Button buttonCalendar;
    BalanceAdapter balanceAdapter;

    /**
     * Both are set once by the subclass constructor; mPeriod is compared as a string in several
     * places, so it must be exactly one of the four words.
     */
    final String mTitle, mPeriod;
    /** Any moment of the period shown; only the date picker changes it. */
    int mTimestamp = TimeFunc.getTimestamp();

    /** period: "day", "month", "year" or "total" (balance_list_&lt;period&gt;). */
    FragmentBalance(String title, String period) {
        mTitle = title;
        mPeriod = period;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // The title goes to the action bar through the broadcast helper each time the view is
        // created.
        new AppMessageSender(mContext).setActionBarTitle(mTitle);

        View rootView = inflater.inflate(R.layout.sika_f_fragment_financial_report, container, false);
        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);

        buttonCalendar = (Button) rootView.findViewById(R.id.buttonCalendar);
        // The total has no date, so the calendar is hidden for it; balanceLoad still writes the
        // year into the hidden button.
        buttonCalendar.setVisibility(mPeriod.equals("total") ? View.GONE : View.VISIBLE);
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date now shown. Only onTimestamp acts: it stores the new
                // moment and reloads, while onDate is left empty.
                new MyDatePicker(mContext).open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp),
                        TimeFunc.getYearInt(mTimestamp), new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int year, int month, int day) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                balanceLoad();
                            }
                        });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Starts empty; rows arrive only from balanceLoad.
        balanceAdapter = new BalanceAdapter(mContext, new LinkedList<Cashbox>());
        listView.setAdapter(balanceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cashbox cashbox = balanceAdapter.getItem(position);
                // The date parts are derived from mTimestamp at tap time, so they follow the last
                // picked date.
                String day = TimeFunc.getDay(mTimestamp), month = TimeFunc.getMonth(mTimestamp), year = TimeFunc.getYear(mTimestamp);
                // Year and total periods match neither branch, so a tap on a row does nothing
                // there.
                if (mPeriod.equals("day")) new CashflowForm(mContext).openDay(cashbox.getName(), day, month, year);
                if (mPeriod.equals("month")) new CashflowForm(mContext).openMonth(cashbox.getName(), month, year);
            }
        });

        // The first load uses the current time.
        balanceLoad();
        return rootView;
    }

    private void balanceLoad() {
        // All three parts are posted whatever the period; the endpoint chosen by mPeriod decides
        // which of them count.
        String day = TimeFunc.getDay(mTimestamp), month = TimeFunc.getMonth(mTimestamp), year = TimeFunc.getYear(mTimestamp);
        // Label by period: the full date for day, the month name plus the year for month, and the
        // bare year for year and total.
        buttonCalendar.setText(mPeriod.equals("day") ? TimeFunc.getDateInd(mTimestamp)
                : mPeriod.equals("month") ? TimeFunc.numberToBulan(month) + " " + year : year);

        AsyncHttpClient client = new AsyncHttpClient();
        // Each load builds a new client, but PersistentCookieStore keeps cookies in the app's
        // preferences, so cookies from earlier responses go with this post.
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("day", day);
        params.put("month", month);
        params.put("year", year);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/balance_list_" + mPeriod + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressView.setVisibility(View.GONE);
                // Rows are cleared before parsing, so a malformed reply leaves an empty list while
                // the total keeps its previous text.
                balanceAdapter.clear();
                try {
                    JSONObject object = new JSONObject(new String(response));
                    JSONArray array = new JSONArray(object.getString("balance_list"));
                    // Each array element is read as a JSON string and handed to the Cashbox
                    // constructor.
                    for (int i = 0; i < array.length(); i++) balanceAdapter.add(new Cashbox(array.getString(i)));
                    // balance_total is the server's sum, read as a double and formatted by
                    // StringFunc.toRupiah; it is not added up from the rows.
                    txtTotal.setText("Total Saldo " + StringFunc.toRupiah(object.getDouble("balance_total")));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request only hides the spinner; the rows from the last reply stay.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
