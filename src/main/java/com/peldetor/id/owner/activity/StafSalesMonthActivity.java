/*
 * Shows a monthly sales report for the worker whose id is in mStafUxid. The report has three
 * figures (count, profit and total) and a list of Cart rows for the chosen month and year.
 * onCreate reads the id from the launching intent and wires month and year pickers; each picker
 * rewrites mBulan or mTahun and calls dataLoad, and scrolling down calls dataOlder. dataLoad first
 * paints the last reply cached in AppPreferences for that worker and period, then posts with
 * last_count 0, replaces the rows and re-caches the reply. dataOlder posts the current row count
 * and merges the returned rows into the same adapter. Both drop replies whose period no longer
 * matches the selection.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ReportProductSellAdapter;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Staf;
import com.gentatekno.mymaterial.app.ListViewAdapter;
import com.gentatekno.mymaterial.app.ListViewItem;
import com.gentatekno.mymaterial.app.Select;
import com.gentatekno.mymaterial.listener.ListViewListener;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StafSalesMonthActivity extends AppCompatActivity {

    Context mContext;
    AppPreferences appPreferences;
    ReportProductSellAdapter reportProductSellAdapter;

    ProgressView progressView;
    TextView txtTransactionCount,txtTransactionProfit,txtTransactionTotal;
    /**
     * The selected period as strings, starting from TimeFunc's current month and year. Each
     * response handler compares its own captured copies against these fields to discard replies
     * for a period that is no longer selected.
     */
    String mBulan=TimeFunc.getMonth(),
            mTahun=TimeFunc.getYear();
    /**
     * Figures from the latest parsed report. Each one is overwritten only when its key parses as a
     * double; otherwise the previous value stays.
     */
    double transaction_sell_count = 0,transaction_sell_profit = 0,transaction_sell_total = 0;
    /**
     * Stays empty unless an intent extra supplies it. It is then posted as an empty worker_uxid
     * and still prefixes the cache key.
     */
    String mStafUxid = "";

    //------------------------------------------------------------------ END MEMBERS

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sika_act_staf_sales_month_activity);
        // On API levels from VANILLA_ICE_CREAM on, this pads the content view by the system bar
        // insets at top and bottom so the layout sits between the bars. Left and right padding are
        // kept as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View content = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                int insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int insetBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), insetTop, v.getPaddingRight(), insetBottom);
                return insets;
            });
        }

        mContext = this;
        appPreferences = new AppPreferences(
                mContext
        );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar here because setSupportActionBar ran just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow simply closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        //////////////////////////////////
        // TAKE ACTIVITY EXTRA
        //////////////////////////////////
        Bundle mIns = getIntent().getExtras();
        // staf_info takes priority over staf_uxid. With staf_info, a Staf built from that string
        // supplies both the id and the title. With only staf_uxid, the title is the fixed text.
        // With neither key, mStafUxid stays empty and the title is left unchanged.
        if(mIns != null && !mIns.isEmpty()) {
            if(mIns.containsKey("staf_info")) {
                String stafInfo = mIns.getString("staf_info");
                Staf staf = new Staf(stafInfo);

                mStafUxid = staf.getUxid();

                setTitle(staf.getRealname());
            }else if(mIns.containsKey("staf_uxid")) {
                mStafUxid = mIns.getString("staf_uxid");
                setTitle("Penjualan Bulanan");
            }
        }

        progressView = (ProgressView) findViewById(R.id.progressView);
        txtTransactionCount = (TextView) findViewById(R.id.txtTransactionCount);
        txtTransactionProfit = (TextView) findViewById(R.id.txtTransactionProfit);
        txtTransactionTotal = (TextView) findViewById(R.id.txtTransactionTotal);

        final Button buttonBulan = (Button) findViewById(R.id.buttonBulan);
        // The label comes from TimeFunc for the current mBulan, while picked labels come from the
        // item titles below.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are two-digit strings, so a pick stores mBulan zero-padded: choosing
                // MARET sets mBulan to "03". That string is then sent as the month parameter and
                // used in the cache key.
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("01")
                        .title("JANUARI")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("02")
                        .title("FEBRUARI")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("03")
                        .title("MARET")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("04")
                        .title("APRIL")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("05")
                        .title("MEI")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("06")
                        .title("JUNI")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("07")
                        .title("JULI")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("08")
                        .title("AGUSTUS")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("09")
                        .title("SEPTEMBER")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("10")
                        .title("OKTOBER")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("11")
                        .title("NOVEMBER")
                        .build());

                listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value("12")
                        .title("DESEMBER")
                        .build());

                // The dialog opens on the current mBulan. A pick updates the field and the label,
                // then reloads; because the field changed, any reply still in flight for the old
                // month is ignored.
                new Select(mContext).open(mBulan, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        mBulan = listViewItem.getValue().toString();
                        buttonBulan.setText(listViewItem.getTitle());
                        dataLoad();
                    }
                });
            }
        });

        final Button buttonTahun = (Button) findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                // Each entry from TimeFunc.tahunList(10) serves as both value and title, so the
                // button shows exactly the string stored in mTahun and sent as year.
                List<String> tahunList = TimeFunc.tahunList(10);
                for(int i=0;i<tahunList.size();i++) {
                    String tahunItem = tahunList.get(i);

                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(tahunItem)
                            .title(tahunItem)
                            .build());
                }

                // Same flow as the month picker: update mTahun and the label, then reload, which
                // also makes pending replies for the old year stale.
                new Select(mContext).open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        mTahun = listViewItem.getValue().toString();
                        buttonTahun.setText(listViewItem.getTitle());
                        dataLoad();
                    }
                });
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        // Only downward scrolling pages. Each such event starts its own dataOlder request, with
        // the row count current at that moment.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                dataOlder();
            }
        });
        // The adapter starts empty. Rows are keyed by Cart uxid, which both load paths use to
        // decide between update and add.
        reportProductSellAdapter = new ReportProductSellAdapter(mContext,
                R.layout.sika_a_report_product_sell_adapter, new LinkedList<Cart>());

        listView.setAdapter(reportProductSellAdapter);
        // Tapping a row has no effect.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });

        // First load, for the current month and year.
        dataLoad();
    }

    //------------------------------------------------------------------ END onCreate

    private void dataLoad(){
        // These local copies are captured by the response handler and compared there against the
        // fields. For example, if the month is switched from "03" to "04" before the reply
        // arrives, the "03" reply is discarded.
        String mBulan=this.mBulan,
                mTahun=this.mTahun;

        // The cache key holds the staff uxid, month and year, so the cached report shown first is
        // the last one saved for this staff and the selected period.
        reportProductSellAdapter.clear();
        // The labels are reset before the cache is read, so a period with no cached report shows
        // zeros instead of the previous period's figures.
        txtTransactionCount.setText("0");
        txtTransactionProfit.setText("0");
        txtTransactionTotal.setText("0");
        // The key joins id, month and year: id "a1" with month "03" gives
        // "a1_03_<year>_staf_sales_month". The default "" means nothing is cached.
        String reportSaved = appPreferences.getString(mStafUxid+"_"+mBulan+"_"+mTahun+"_staf_sales_month", "");

        if(!TextUtils.isEmpty(reportSaved)) {
            // If the cached string is not a JSON object, the outer catch skips the whole cache and
            // the screen stays at zeros until the server replies.
            try {
                JSONObject reportSavedObject = new JSONObject(reportSaved);

                // Each figure has its own try, so a missing or non-numeric key leaves only that
                // label at "0" while the others still fill.
                try {
                    transaction_sell_count = reportSavedObject.getDouble("transaction_sell_count");
                    txtTransactionCount.setText(StringFunc.toRupiah(transaction_sell_count));
                } catch (JSONException je) {}
                try {
                    transaction_sell_profit = reportSavedObject.getDouble("transaction_sell_profit");
                    txtTransactionProfit.setText(StringFunc.toRupiah(transaction_sell_profit));
                } catch (JSONException je) {}
                try {
                    transaction_sell_total = reportSavedObject.getDouble("transaction_sell_total");
                    txtTransactionTotal.setText(StringFunc.toRupiah(transaction_sell_total));
                } catch (JSONException je) {}
                try {
                    // report_cart_list is read as a string and then parsed as an array. A row
                    // whose uxid is already in the adapter is updated in place and the others are
                    // appended, so repeated uxids within one reply end as a single row.
                    String report_cart_list_json = reportSavedObject.getString("report_cart_list");
                    JSONArray data = new JSONArray(report_cart_list_json);
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            String cart_json = data.getString(i);
                            Cart cart = new Cart(cart_json);

                            if (reportProductSellAdapter.exists(cart.getUxid())) {
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException je) {
                }
            } catch (JSONException je) {}
        }

        // INITIALIZE HTTP ASYNC - WITH COOKIE
        AsyncHttpClient myClient = new AsyncHttpClient();

        // The persistent cookie store sends the cookies stored for this app with each request.
        myClient.setCookieStore(new PersistentCookieStore(mContext));
        //------------------------------ DEFINE PARAM POST
        RequestParams postParam = new RequestParams();
        postParam.put("worker_uxid", mStafUxid);
        postParam.put("month", mBulan);
        postParam.put("year", mTahun);
        // dataLoad always starts at 0 to match the cleared list, whereas dataOlder sends the
        // number of rows already shown.
        postParam.put("last_count", 0);

        final AsyncHttpClient client = myClient;
        String postUrl	= new AppPreferences(mContext).getString("protocolHost", "https://")+ "owner-app.example/owner_api_v2/report/worker_app_report_month_load/";

        client.post(postUrl, postParam, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner shows when the request starts. It hides on failure, or on a success
                // whose period still matches.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo){
            }

            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A stale reply returns here, before the list is cleared or the spinner hidden, so
                // the newer request's state is left alone.
                if (!mBulan.equals(StafSalesMonthActivity.this.mBulan)
                        || !mTahun.equals(StafSalesMonthActivity.this.mTahun)) {
                    return;
                }
                // Clearing again drops the cached rows, so the server reply replaces them rather
                // than merging with them.
                reportProductSellAdapter.clear();
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject responseObj = new JSONObject(result);

                    try {
                        transaction_sell_count = responseObj.getDouble("transaction_sell_count");
                        txtTransactionCount.setText(StringFunc.toRupiah(transaction_sell_count));
                    } catch (JSONException je) {}
                    try {
                        transaction_sell_profit = responseObj.getDouble("transaction_sell_profit");
                        txtTransactionProfit.setText(StringFunc.toRupiah(transaction_sell_profit));
                    } catch (JSONException je) {}
                    try {
                        transaction_sell_total = responseObj.getDouble("transaction_sell_total");
                        txtTransactionTotal.setText(StringFunc.toRupiah(transaction_sell_total));
                    } catch (JSONException je) {}
                    try {
                        String report_cart_list_json = responseObj.getString("report_cart_list");
                        JSONArray data = new JSONArray(report_cart_list_json);
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                String cart_json = data.getString(i);
                                Cart cart = new Cart(cart_json);

                                if (reportProductSellAdapter.exists(cart.getUxid())) {
                                    reportProductSellAdapter.update(cart);
                                } else {
                                    reportProductSellAdapter.add(cart);
                                }
                            }
                        }
                    } catch (JSONException je) {
                    }
                    // An optional message key in the reply is shown as a long toast.
                    try {
                        String message = responseObj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException je) {}

                    // The raw reply is saved under the same key dataLoad reads, and only once it
                    // has parsed as a JSON object. The next visit to this worker and period
                    // therefore shows it at once.
                    appPreferences.saveString(mStafUxid+"_"+mBulan+"_"+mTahun+"_staf_sales_month", result);
                } catch (JSONException je) {}

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure, whatever the cache painted stays on screen.
                progressView.setVisibility(View.GONE);
            }
        });

    }

    private void dataOlder(){
        String mBulan=this.mBulan,
                mTahun=this.mTahun;

        // Cached rows count toward the offset as well. With 20 rows listed, last_count is 20.
        int last_count = reportProductSellAdapter.getCount();

        // INITIALIZE HTTP ASYNC - WITH COOKIE
        AsyncHttpClient myClient = new AsyncHttpClient();

        myClient.setCookieStore(new PersistentCookieStore(mContext));
        //------------------------------ DEFINE PARAM POST
        RequestParams postParam = new RequestParams();
        postParam.put("worker_uxid", mStafUxid);
        postParam.put("month", mBulan);
        postParam.put("year", mTahun);
        // This is the only parameter that differs from dataLoad's request.
        postParam.put("last_count", last_count);

        final AsyncHttpClient client = myClient;
        String postUrl	= new AppPreferences(mContext).getString("protocolHost", "https://")+ "owner-app.example/owner_api_v2/report/worker_app_report_month_load/";

        client.post(postUrl, postParam, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo){
            }

            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Unlike dataLoad, the spinner is hidden before the staleness check, so a stale
                // reply still hides it.
                progressView.setVisibility(View.GONE);
                if (!mBulan.equals(StafSalesMonthActivity.this.mBulan)
                        || !mTahun.equals(StafSalesMonthActivity.this.mTahun)) {
                    return;
                }
                String result = new String(responseBody);
                try {
                    JSONObject responseObj = new JSONObject(result);

                    // The figures in a paging reply overwrite the labels, and the fields, just as
                    // a full load does.
                    try {
                        transaction_sell_count = responseObj.getDouble("transaction_sell_count");
                        txtTransactionCount.setText(StringFunc.toRupiah(transaction_sell_count));
                    } catch (JSONException je) {}
                    try {
                        transaction_sell_profit = responseObj.getDouble("transaction_sell_profit");
                        txtTransactionProfit.setText(StringFunc.toRupiah(transaction_sell_profit));
                    } catch (JSONException je) {}
                    try {
                        transaction_sell_total = responseObj.getDouble("transaction_sell_total");
                        txtTransactionTotal.setText(StringFunc.toRupiah(transaction_sell_total));
                    } catch (JSONException je) {}
                    // The list key has no inner try here. If it is missing, the outer catch ends
                    // handling, with the figures above already applied.
                    String report_cart_list_json = responseObj.getString("report_cart_list");
                    JSONArray data = new JSONArray(report_cart_list_json);
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            String cart_json = data.getString(i);
                            Cart cart = new Cart(cart_json);

                            // Rows merge by uxid without clearing: a repeated uxid updates its
                            // row, and new ones are appended after the existing rows.
                            if (reportProductSellAdapter.exists(cart.getUxid())) {
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException je) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure leaves the rows already listed untouched.
                progressView.setVisibility(View.GONE);
            }
        });

    }


}
