/*
 * Home screen of the owner account, drawn from two strings stored in AppPreferences, login_detail
 * and topup_info. onCreateView shows them at once through updateView and then calls accountDetail,
 * which posts to account_detail, saves whichever of the two fields came back and draws the screen
 * again. The top-up button chains three modals, package, then channel, then form, and the form's
 * completion calls accountDetail(true). After that refresh, the payment instructions open if a
 * top-up with a pay code is now stored. caraPembayaran reads the instructions from the stored
 * topup_info, so it shows whatever the last refresh saved.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.CaraPembayaranModal;
import com.peldetor.id.owner.controller.ChannelSelectModal;
import com.peldetor.id.owner.controller.PaketSelectModal;
import com.peldetor.id.owner.controller.TopupForm;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Topup;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home: the account's service status, its newest top-up request with the way to pay it, and the
 * top-up of the account balance (package, then payment channel, then amount). The stored
 * login_detail and topup_info show at once and are then refreshed from the server.
 */
public class FragmentReportHome extends Fragment {

    Context mContext;
    AppPreferences appPreferences;
    ProgressView progressView;
    TextView txtStatus, txtTopup;
    Button buttonCaraPembayaran;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        new AppMessageSender(mContext).setActionBarTitle("Home");

        View view = inflater.inflate(R.layout.sika_f_fragment_report_home, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = view.findViewById(R.id.progressView);
        txtStatus = view.findViewById(R.id.txtStatus);
        txtTopup = view.findViewById(R.id.txtTopup);
        buttonCaraPembayaran = view.findViewById(R.id.buttonCaraPembayaran);
        buttonCaraPembayaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caraPembayaran();
            }
        });
        view.findViewById(R.id.buttonTopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the channel chosen in the second modal reaches TopupForm; the package from
                // the first modal is not passed on.
                new PaketSelectModal(mContext).open(paket -> new ChannelSelectModal(mContext).open(channel ->
                        // Once the request is made, its pay code and instructions come with account_detail.
                        new TopupForm(mContext).open(channel, () -> accountDetail(true))));
            }
        });

        updateView();
        accountDetail(false);
        return view;
    }

    private void caraPembayaran() {
        // When nothing is stored, topup_info defaults to the string false, the same value
        // accountDetail saves when the server sends false.
        new CaraPembayaranModal(mContext).open(new Topup(appPreferences.getString("topup_info", "false")).getInstructions());
    }

    private void updateView() {
        // Each of the three status lines shows its positive text only when its flag is exactly
        // "1"; any other value shows the warning.
        LoginDetail loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
        txtStatus.setText((loginDetail.getOwnerAppPayStatus().equals("1") ? "Layanan aktif"
                : "Layanan belum dibayar. Silahkan Top Up Saldo Akun untuk pembayaran layanan")
                + "\n" + (loginDetail.getOwnerAppTrxStatus().equals("1") ? "Transaksi bulanan dalam batas paket layanan"
                : "Jumlah transaksi bulanan sudah melebihi batas transaksi paket layanan. Silahkan Upgrade Paket Layanan")
                + "\n" + (loginDetail.getOwnerAppDataStatus().equals("1") ? "Ukuran File Data dalam batas paket layanan"
                : "Ukuran File Data sudah melebihi batas dari paket layanan. Silahkan Upgrade Paket Layanan"));

        Topup topup = new Topup(appPreferences.getString("topup_info", "false"));
        // An empty pay code counts as no pending top-up and also hides the payment-instructions
        // button.
        if (TextUtils.isEmpty(topup.getPayCode())) {
            txtTopup.setText("Belum ada permintaan Top Up");
            buttonCaraPembayaran.setVisibility(View.GONE);
        } else {
            // The total to pay is the amount plus the fee; for example, an amount of 100000 with a
            // fee of 4000 gives Total bayar Rp toRupiah(104000).
            txtTopup.setText("Top Up Rp " + StringFunc.toRupiah(topup.getAmount()) + " melalui " + topup.getPaymentName()
                    + "\nKode bayar: " + topup.getPayCode()
                    + "\nBiaya: Rp " + StringFunc.toRupiah(topup.getTotalFee())
                    + "\nTotal bayar: Rp " + StringFunc.toRupiah(topup.getAmount() + topup.getTotalFee())
                    + "\nBayar sebelum: " + topup.getExpiredDateTime());
            buttonCaraPembayaran.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the stored login_detail and topup_info; with showPayment the newest top-up's
     * payment instructions open afterwards.
     */
    private void accountDetail(final boolean showPayment) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/account/account_detail/", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(new String(responseBody));
                    // Each field is read in its own try, so a missing login_detail does not stop
                    // topup_info from being saved; a missing field leaves its stored value
                    // unchanged.
                    try {
                        String detail = data.getString("login_detail");
                        // The literal false is stored as it is; any other value goes through
                        // LoginDetail and its getString before saving.
                        appPreferences.saveString("login_detail", detail.equals("false") ? "false" : new LoginDetail(detail).getString());
                    } catch (JSONException e) {
                    }
                    try {
                        String topup = data.getString("topup_info");
                        appPreferences.saveString("topup_info", topup.equals("false") ? "false" : new Topup(topup).getString());
                    } catch (JSONException e) {
                    }
                } catch (JSONException e) {
                }
                // updateView runs even when the body was not JSON, redrawing the screen from the
                // stored values.
                updateView();
                // The visibility check reuses updateView's decision: the instructions open only
                // when the refreshed topup_info has a pay code.
                if (showPayment && buttonCaraPembayaran.getVisibility() == View.VISIBLE) {
                    caraPembayaran();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // A failed refresh leaves both the stored values and the screen as they were.
                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
            }
        });
    }
}
