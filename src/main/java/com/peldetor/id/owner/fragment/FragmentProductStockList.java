/*
 * Shows a paged list of stock rows from the server, specialised by subclasses that set mTitle,
 * mAction and mDates in their constructors and override bind, onRow and onTotal. onCreateView
 * wires the search box, the date buttons mDates asks for and an endless-scroll listener, and each
 * of them calls load. A change of search or date calls load(0), which bumps mLoadGen and replaces
 * the rows, while scrolling calls load with the current row count as the offset. Replies append
 * JSON objects to the shared rows list through add, RowAdapter reads that list, bind fills each
 * Holder, and a tap on its card goes to onRow.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stock screens' list: one page of rows from owner_api_v2/stock/(mAction)/ with the search typed and, where the
 * screen asks dates, the day or period picked; the next page loads on scrolling. Rows are shown as product rows; each
 * screen says what they hold (bind) and what a tap does (onRow).
 */
public abstract class FragmentProductStockList extends Fragment {
    Context mContext;
    ProgressView progressView;
    ImageView imageEmpty;
    TextView txtTotal;

    /**
     * mListKey names the reply field holding the row array. onCreateView reads mTitle, mAction and
     * mDates, so subclasses must set them in the constructor.
     */
    String mTitle = "", mAction = "", mListKey = "stock_list";
    /** Dates sent: 0 none, 1 date_to (one day), 2 date_from and date_to (a period). */
    int mDates = 0;
    /** Days shown on the date buttons; only the pickers change them. */
    int mFrom = TimeFunc.getTimestamp(), mTo = TimeFunc.getTimestamp();
    /**
     * Trimmed text of the search box, sent as the search parameter of every load; it is empty when
     * nothing is typed.
     */
    String searchText = "";
    /** Bumped by each load that replaces the list; replies of earlier loads are dropped. */
    int mLoadGen = 0;

    /**
     * Rows in display order; the adapter reads this list directly, so every change goes through
     * clear or add, which notify it.
     */
    final ArrayList<JSONObject> rows = new ArrayList<>();
    RecyclerView.Adapter<?> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext comes from the hosting activity here, so load, dateButton and bind all depend
        // on onCreateView having run first.
        mContext = getActivity();
        new AppMessageSender(mContext).setActionBarTitle(mTitle);

        View view = inflater.inflate(R.layout.sika_f_fragment_product_stock, container, false);
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);
        txtTotal = view.findViewById(R.id.txtTotal);
        // With mDates 2 both buttons are set up, with 1 only the end date, and with 0 dateButton
        // is not called at all.
        if (mDates > 1) dateButton(view.findViewById(R.id.buttonFrom), true);
        if (mDates > 0) dateButton(view.findViewById(R.id.buttonTo), false);

        EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, down to each typed character, reloads from offset 0; mLoadGen makes
                // sure only the reply to the newest edit is kept.
                searchText = editable.toString().trim();
                load(0);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The page number the listener passes is not used; the offset comes from the rows already
        // held.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The rows held are the offset of the next page.
                load(count());
            }
        });
        // The adapter must exist before the first load, because clear and add notify it.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        load(0);
        return view;
    }

    /**
     * Shows a date button labelled with its day and opens a picker from it; from selects whether
     * the button edits mFrom or mTo.
     */
    private void dateButton(final Button button, final boolean from) {
        button.setVisibility(View.VISIBLE);
        button.setText(TimeFunc.getDateInd(from ? mFrom : mTo));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the day this button already holds.
                int day = from ? mFrom : mTo;
                new MyDatePicker(mContext).open(TimeFunc.getDayInt(day), TimeFunc.getMonthIdx(day), TimeFunc.getYearInt(day), new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int year, int month, int day) {
                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        // Only the picked timestamp is used, since onDate is empty; the new date
                        // restarts the list from offset 0.
                        if (from) mFrom = timestamp;
                        else mTo = timestamp;
                        button.setText(TimeFunc.getDateInd(timestamp));
                        load(0);
                    }
                });
            }
        });
    }

    /** Loads the page after lastCount rows; lastCount 0 replaces the list. */
    void load(final int lastCount) {
        // Only a replacing load bumps the generation, so later pages share it and are kept, while
        // any page still in flight when the search or date changes is dropped. Example: with
        // mLoadGen 3, a scroll sends load(20) with gen 3, then typing sends load(0), which makes
        // it 4; the offset-20 reply then finds 3 != 4 and returns.
        if (lastCount == 0) mLoadGen++;
        final int gen = mLoadGen;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("search", searchText);
        params.put("last_count", lastCount);
        // date_from is sent only for a period (mDates 2) and date_to for both the one-day and
        // period forms, each formatted by TimeFunc.getDate.
        if (mDates > 1) params.put("date_from", TimeFunc.getDate(mFrom));
        if (mDates > 0) params.put("date_to", TimeFunc.getDate(mTo));
        // The request goes to owner_api_v2/stock/<mAction>/ under the stored protocolHost, with
        // cookies kept in the persistent store.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/stock/" + mAction + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A stale reply returns before hiding the progress view, which the newer load's
                // reply then hides.
                if (gen != mLoadGen) return;
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject api = new JSONObject(new String(response));
                    // Any status other than OK shows the server's message and leaves the current
                    // rows untouched.
                    if (!api.optString("status").equals("OK")) {
                        Toast.makeText(mContext, api.optString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The old rows are cleared only once a first-page reply with status OK has
                    // arrived, so a rejected reload keeps the previous list on screen.
                    if (lastCount == 0) clear();
                    JSONArray list = api.getJSONArray(mListKey);
                    for (int i = 0; i < list.length(); i++) add(list.getJSONObject(i));
                    // The empty image follows the total rows held, not just this page, so an empty
                    // later page does not show it while earlier rows remain.
                    imageEmpty.setVisibility(count() == 0 ? View.VISIBLE : View.GONE);
                    onTotal(api);
                } catch (JSONException e) {
                    // This is reached by a body that is not JSON or has no mListKey array; rows
                    // added before a failing element stay in the list.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Only the progress view and a generic message change; the rows stay as they were.
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Overridable factory for the list's adapter; clear and add notify whatever it returns, with
     * positions taken from rows.
     */
    RecyclerView.Adapter<?> createAdapter() {
        return new RowAdapter();
    }

    void clear() {
        rows.clear();
        adapter.notifyDataSetChanged();
    }

    void add(JSONObject row) {
        rows.add(row);
        // Only the inserted position is notified, so rows that are already bound are not redrawn.
        adapter.notifyItemInserted(rows.size() - 1);
    }

    /**
     * The number of rows held, which load also uses as the last_count offset of the next page.
     */
    int count() {
        return rows.size();
    }

    /** The answer's totals, for the screens that show them. */
    void onTotal(JSONObject api) {
    }

    /**
     * What a tap on a row does; nothing by default.
     */
    void onRow(JSONObject row) {
    }

    /** A product with its stock; screens showing more fill txtPrice and make it visible. */
    void bind(JSONObject row, Holder h) {
        h.txtName.setText(row.optString("product_name"));
        String category = row.optString("product_category_name");
        // With no category the code line is the product code alone; otherwise it reads code ·
        // category.
        h.txtCode.setText(TextUtils.isEmpty(category) ? row.optString("product_code") : row.optString("product_code") + " · " + category);
        // txtPrice is hidden here because holders are reused, so a subclass that shows it must
        // make it visible again after calling super.
        h.txtPrice.setVisibility(View.GONE);
        h.txtStock.setText(StringFunc.toRupiah(row.optDouble("product_stock", 0)) + " " + row.optString("product_unit"));
        // With no image URL the default picture is set directly; otherwise the image loads
        // asynchronously, showing a loading placeholder and falling back to the default on error.
        if (TextUtils.isEmpty(row.optString("product_image"))) h.imgProduct.setImageResource(R.drawable.product_default);
        else PicassoTrustAll.with(mContext).load(row.optString("product_image")).placeholder(R.drawable.product_loading)
                .error(R.drawable.product_default).into(h.imgProduct);
    }

    /**
     * The views of one product row, looked up once when the row view is inflated.
     */
    static class Holder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView imgProduct;
        TextView txtName, txtCode, txtPrice, txtStock;

        Holder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            imgProduct = itemView.findViewById(R.id.imgProduct);
            txtName = itemView.findViewById(R.id.txtName);
            txtCode = itemView.findViewById(R.id.txtCode);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtStock = itemView.findViewById(R.id.txtStock);
        }
    }

    class RowAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_product_recycler_adapter, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // row is captured at bind time, so the click handler passes the row that was shown
            // when the card was bound.
            final JSONObject row = rows.get(position);
            bind(row, holder);
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRow(row);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
