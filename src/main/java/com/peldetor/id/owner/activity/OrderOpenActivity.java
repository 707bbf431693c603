/*
 * Shows one order loaded from the server and lets the owner move it through its steps, change its
 * charges and items, and print or share it. onCreate reads the order id from the intent extras,
 * sets up every button, row and list, and then calls orderOpen; without an id the screen closes at
 * once. Each edit form callback and most server responses replace the shared mOrder, mItemList and
 * mBankList fields and then call updateView. updateView rebuilds all visibility and text from
 * those three fields and saves a snapshot to preferences. The order's step string (MENUNGGU,
 * TAGIHAN, DIKIRIM, SELESAI) and its payment status decide which panels appear and which edits are
 * accepted, and printing is handed off by broadcasting a PRINT message.
 */
package com.peldetor.id.owner.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.BankAdapter;
import com.peldetor.id.owner.adapter.ItemRecyclerAdapter;
import com.peldetor.id.owner.controller.ItemEditForm;
import com.peldetor.id.owner.controller.LoadingView;
import com.peldetor.id.owner.controller.OrderDiscountForm;
import com.peldetor.id.owner.controller.OrderPaymentByCashForm;
import com.peldetor.id.owner.controller.OrderPaymentByPendingForm;
import com.peldetor.id.owner.controller.OrderResiForm;
import com.peldetor.id.owner.controller.OrderShippingAddressForm;
import com.peldetor.id.owner.controller.OrderShippingCostForm;
import com.peldetor.id.owner.controller.OrderTaxForm;
import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Order;
import com.peldetor.id.owner.utils.PrintUtils;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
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
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOpenActivity extends AppCompatActivity {

    /**
     * Built in onCreate from the "login_detail" preference string. The accept button reads its
     * three owner status getters, and an order can be accepted only when all three return "1".
     */
    LoginDetail loginDetail;
    Context mContext;
    AppPreferences appPreferences;
    LoadingView loadingView;
    /**
     * Id of the order on screen. It stays empty until it is read from the extras, and updateView
     * copies it back from mOrder. Every order-level POST sends it as the order_uxid parameter.
     */
    String mOrderUxid = "";
    /**
     * Starts as a blank Order so that step checks in click handlers have an object to call before
     * the first response arrives. A server response or a form callback replaces it with a new
     * instance.
     */
    Order mOrder = new Order();
    /**
     * Items of the order, rebuilt from "item_list" on each successful response. updateView copies
     * this list into the recycler adapter.
     */
    LinkedList<Item> mItemList = new LinkedList<>();
    /**
     * Bank accounts listed for payment, rebuilt from "bank_list". itemDelete leaves this list as
     * it is because its response is not read for banks.
     */
    LinkedList<Bank> mBankList = new LinkedList<>();
    ItemRecyclerAdapter itemRecyclerAdapter;
    NestedScrollView nestedScrollView;
    ProgressView progressViewTop;
    /**
     * Action rows that updateView turns on or off. Delete appears only for expired orders.
     * WhatsApp is always made visible. The two print rows appear from the TAGIHAN step onward.
     */
    LinearLayout layPrint, layPrintAddress, layDelete, layWhatsapp;
    /**
     * One action panel per step. updateView first hides all three and then shows at most one, the
     * panel that matches MENUNGGU, TAGIHAN or DIKIRIM.
     */
    LinearLayout layOrderOnMenunggu, layOrderOnTagihan, layOrderOnPengiriman;
    Button buttonOrderTerima, buttonOrderTolak, buttonOrderSelesai, buttonOrderDelete;
    Button buttonSimpanKePengiriman, buttonSimpanKePengirimanKredit, buttonSimpanKeSelesai, buttonSimpanKeSelesaiKredit;
    Button buttonOrderPrint, buttonOrderPrintAddress, buttonOrderWhatsapp;
    LinearLayout layOrderResi, layOrderPaymentExpired;
    FontAppCompatTextView txtOrderTaxDetail, txtOrderPaymentExpired, txtOrderTaxValue;
    FontAppCompatTextView txtOrderShippingCost, txtOrderShippingCode;
    FontAppCompatTextView txtOrderDiscountDetail, txtOrderDiscountPrice;
    FontAppCompatTextView txtOrderShippingRealname, txtOrderShippingPhone;
    FontAppCompatTextView txtOrderShippingAddress1, txtOrderShippingAddress2, txtOrderShippingAddress3, txtOrderShippingAddress4, txtOrderShippingAddress5;
    FontAppCompatTextView txtOrderWeight, txtOrderTotal, txtOrderCashPay, txtOrderUxcode, txtOrderNumber, txtOrderPaymentStatus;
    SwipeRefreshLayout swiperefresh;
    CardView cardOrderCashPay, cardOrderPaymentStatus, cardRekening;
    LinearLayout layOrderUxcode, layOrderWeight, layOrderTax, layOrderShipping, layOrderDiscount, layOrderShippingAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_order_open_activity);

        // Runs only on API level 35 and above. There the content root gets top and bottom padding
        // equal to the system bar insets, so the toolbar and the bottom buttons are not drawn
        // under the status and navigation bars. Left and right padding stay as they were, and the
        // insets are returned unconsumed so child views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                    (v, insets) -> {
                        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                        int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                        v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
                        return insets;
                    });
        }

        // The activity itself is the context for every dialog, toast, form, HTTP cookie store and
        // preference read below, so all of them are tied to this screen's lifetime.
        mContext = this;
        appPreferences = new AppPreferences(mContext);
        String login_detail = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(login_detail);
        loadingView = new LoadingView(mContext);

        /** === INITIALIZE TOOLBAR ===*/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() can be dereferenced here because setSupportActionBar was called
        // just before; moving these lines above it would throw a NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow closes the screen directly through this listener, so onOptionsItemSelected
        // never sees the home item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Takes order_uxid only when the extras exist, are not empty and contain the key.
        // Otherwise mOrderUxid stays empty and the check at the end of onCreate finishes the
        // activity.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(!bundle.isEmpty() && bundle.containsKey("order_uxid")){
                mOrderUxid = bundle.getString("order_uxid");
            }
        }

        /** === INITIALIZE COMPONENTS === */
        progressViewTop = findViewById(R.id.progressViewTop);
        layOrderOnMenunggu = findViewById(R.id.layOrderOnMenunggu);
        layOrderOnTagihan = findViewById(R.id.layOrderOnTagihan);
        layOrderOnPengiriman = findViewById(R.id.layOrderOnPengiriman);
        layDelete = findViewById(R.id.layDelete);
        layPrint = findViewById(R.id.layPrint);
        layPrintAddress = findViewById(R.id.layPrintAddress);
        layWhatsapp = findViewById(R.id.layWhatsapp);
        layOrderUxcode = findViewById(R.id.layOrderUxcode);
        layOrderPaymentExpired = findViewById(R.id.layOrderPaymentExpired);
        cardOrderCashPay = findViewById(R.id.cardOrderCashPay);
        cardRekening = findViewById(R.id.cardRekening);
        cardOrderPaymentStatus = findViewById(R.id.cardOrderPaymentStatus);

        buttonOrderTerima = findViewById(R.id.buttonOrderTerima);
        buttonOrderTolak = findViewById(R.id.buttonOrderTolak);

        buttonSimpanKePengiriman = findViewById(R.id.buttonSimpanKePengiriman);
        buttonSimpanKePengirimanKredit = findViewById(R.id.buttonSimpanKePengirimanKredit);
        buttonSimpanKeSelesai = findViewById(R.id.buttonSimpanKeSelesai);
        buttonSimpanKeSelesaiKredit = findViewById(R.id.buttonSimpanKeSelesaiKredit);

        buttonOrderDelete = findViewById(R.id.buttonOrderDelete);
        buttonOrderPrint = findViewById(R.id.buttonOrderPrint);
        buttonOrderPrintAddress = findViewById(R.id.buttonOrderPrintAddress);
        buttonOrderWhatsapp = findViewById(R.id.buttonOrderWhatsapp);

        buttonOrderSelesai = findViewById(R.id.buttonOrderSelesai);
        // Accepting is gated twice: first by the owner's account flags and then by a confirmation
        // dialog. Only a "YA" answer reaches orderAccept.
        buttonOrderTerima.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // All three flags must equal "1". For example, pay "1", trx "0" and data "1" fails
                // this test and falls to the else branch.
                if(loginDetail.getOwnerAppPayStatus().equals("1") && loginDetail.getOwnerAppTrxStatus().equals("1") && loginDetail.getOwnerAppDataStatus().equals("1")) {
                    new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin menerima Order dan mengirimkan tagihan ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            orderAccept();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }
                else {
                    // The flags are checked in a fixed order (pay, then trx, then data), and only
                    // the first one equal to "0" produces a toast. If a flag holds a value other
                    // than "1" or "0", the condition above fails and no message is shown.
                    if(loginDetail.getOwnerAppPayStatus().equals("0")) {
                        Toast.makeText(mContext, "Silahkan Top Up Saldo Akun melalui menu Home untuk pembayaran layanan", Toast.LENGTH_LONG).show();
                    }
                    else if(loginDetail.getOwnerAppTrxStatus().equals("0")) {
                        Toast.makeText(mContext, "Jumlah transaksi bulanan sudah melebihi batas transaksi paket layanan. Silahkan Upgrade Paket Layanan melalui menu Home", Toast.LENGTH_LONG).show();
                    }
                    else if(loginDetail.getOwnerAppDataStatus().equals("0")) {
                        Toast.makeText(mContext, "Ukuran File Data sudah melebihi batas dari paket layanan. Silahkan Upgrade Paket Layanan melalui menu Home", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Rejecting asks for confirmation and then posts to order_reject through orderReject. The
        // view is then redrawn from the response, or the screen is closed if the status is not OK.
        buttonOrderTolak.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakan anda yakin untuk menolak Order ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        orderReject();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Moves the order to shipping straight away with a direct POST in orderDelivery. Unlike
        // the two "Selesai" buttons, no payment form is opened first.
        buttonSimpanKePengiriman.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin ingin menyimpan order ke transaksi dan melanjutkan ke proses pengiriman barang ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        orderDelivery();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Credit variant of the shipping move. It posts to a separate endpoint through
        // orderDeliveryCredit and handles the response the same way.
        buttonSimpanKePengirimanKredit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin ingin menyimpan order ke transaksi kredit dan melanjutkan ke proses pengiriman barang ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        orderDeliveryCredit();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // After confirmation, the cash payment form is opened with the current order. That form,
        // not this activity, talks to the server, and its callback hands back the updated order,
        // items and banks to show.
        buttonSimpanKeSelesai.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin menerima Order dan menyimpan ke transaksi selesai ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        // The callback replaces all three shared fields before updateView runs,
                        // because updateView reads only from those fields.
                        new OrderPaymentByCashForm(mContext).open(mOrder, new OrderPaymentByCashForm.OnUpdate() {
                            @Override
                            public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                                mOrder = order;
                                mItemList = linkedItem;
                                mBankList = linkedBank;
                                updateView();
                            }
                        });
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Same flow as the cash button, but it opens the pending-payment form. That form's result
        // is applied with the same replace-then-redraw pattern.
        buttonSimpanKeSelesaiKredit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin menerima Order dan menyimpan ke transaksi kredit ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        // All three fields are taken from the form together so that the order, its
                        // items and the bank list on screen stay consistent with one another.
                        new OrderPaymentByPendingForm(mContext).open(mOrder, new OrderPaymentByPendingForm.OnUpdate() {
                            @Override
                            public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                                mOrder = order;
                                mItemList = linkedItem;
                                mBankList = linkedBank;
                                updateView();
                            }
                        });
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Marks the order finished through orderFinish once the user confirms. The response
        // decides the new step shown.
        buttonOrderSelesai.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakah anda yakin bahwa order telah selesai ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        orderFinish();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Deletion is offered only when updateView has made layDelete visible, which happens when
        // the order's expired status is "1".
        buttonOrderDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Apakan anda yakin ingin menghapus Order ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        orderDelete();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // No print text is built here; only a PRINT message named ORDER_OPEN is broadcast. This
        // differs from printAddress, which first stores the text under PRINT_DATA.
        buttonOrderPrint.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Print Order ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        // The message carries only a type and a name, so whatever receives it has
                        // to get the order details elsewhere.
                        AppMessage message = new AppMessage();
                        message.setType("PRINT");
                        message.setName("ORDER_OPEN");
                        new AppMessageSender(mContext).send(message);
                    }
                    @Override
                    public void onNo() {
                    }
                });
            }
        });

        // Asks before printing the address, then formats and sends it through printAddress.
        buttonOrderPrintAddress.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("YA", "TIDAK", "Print Alamat Pengiriman ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        printAddress();
                    }
                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // Opens the WhatsApp send page for the order's number in an external app through
        // ACTION_VIEW. If no number is set, nothing happens.
        buttonOrderWhatsapp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The empty check also keeps the substring call below from failing on an empty
                // string.
                if(!TextUtils.isEmpty(mOrder.getWhatsapp())){
                    String url = "";
                    String number = mOrder.getWhatsapp();
                    // A number that starts with 0 has that digit replaced by the prefix 62. For
                    // example, "08123" becomes "628123", while a number that already starts with
                    // 62 is used as it is.
                    if(number.substring(0,1).equals("0")){
                        number = "62" + number.substring(1, number.length());
                    }
                    url = "https://api.whatsapp.com/send?phone="+number;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        txtOrderTaxDetail = findViewById(R.id.txtOrderTaxDetail);
        txtOrderTaxValue = findViewById(R.id.txtOrderTaxValue);
        txtOrderDiscountDetail = findViewById(R.id.txtOrderDiscountDetail);
        txtOrderDiscountPrice = findViewById(R.id.txtOrderDiscountPrice);
        txtOrderShippingRealname = findViewById(R.id.txtOrderShippingRealname);
        txtOrderShippingPhone = findViewById(R.id.txtOrderShippingPhone);
        txtOrderShippingAddress1 = findViewById(R.id.txtOrderShippingAddress1);
        txtOrderShippingAddress2 = findViewById(R.id.txtOrderShippingAddress2);
        txtOrderShippingAddress3 = findViewById(R.id.txtOrderShippingAddress3);
        txtOrderShippingAddress4 = findViewById(R.id.txtOrderShippingAddress4);
        txtOrderShippingAddress5 = findViewById(R.id.txtOrderShippingAddress5);
        txtOrderShippingCost = findViewById(R.id.txtOrderShippingCost);
        txtOrderShippingCode = findViewById(R.id.txtOrderShippingCode);
        layOrderResi = findViewById(R.id.layOrderResi);

        // The shipping receipt row opens its form only while the step is DIKIRIM. This is also the
        // only step in which updateView makes the row visible.
        layOrderResi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The step test repeats the visibility rule, so the form cannot open even if the
                // row is tapped while the step is changing.
                if(mOrder.getStep().equals("DIKIRIM")) {
                    new OrderResiForm(mContext).open(mOrder, new OrderResiForm.OnUpdate() {
                        @Override
                        public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        });

        txtOrderWeight = findViewById(R.id.txtOrderWeight);
        txtOrderTotal = findViewById(R.id.txtOrderTotal);
        txtOrderUxcode = findViewById(R.id.txtOrderUxcode);
        txtOrderCashPay = findViewById(R.id.txtOrderCashPay);
        // Tapping the displayed cash amount copies it to the clipboard under the label "Nilai
        // Transfer".
        txtOrderCashPay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The copied text comes from StringFunc.toInt followed by StringFunc.toStr, not
                // from the formatted text on screen, so the clipboard gets the plain integer
                // value.
                int value = StringFunc.toInt(mOrder.getCashPay());
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Nilai Transfer", StringFunc.toStr(value));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, "Nilai Transfer telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
            }
        });
        txtOrderPaymentStatus = findViewById(R.id.txtOrderPaymentStatus);
        txtOrderPaymentExpired = findViewById(R.id.txtOrderPaymentExpired);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        swiperefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads the whole order through orderOpen. The spinner is stopped by
        // updateView on success or by onFailure; a status other than OK closes the screen instead.
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                orderOpen();
            }
        });
        layOrderWeight = findViewById(R.id.layOrderWeight);

        layOrderShippingAddress = findViewById(R.id.layOrderShippingAddress);
        // Editing the shipping address is allowed in MENUNGGU, TAGIHAN and DIKIRIM, which is one
        // step later than the tax, shipping cost and discount edits allow.
        layOrderShippingAddress.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // For any other step, including SELESAI, the tap is ignored without any message.
                if(mOrder.getStep().equals("MENUNGGU") || mOrder.getStep().equals("TAGIHAN") || mOrder.getStep().equals("DIKIRIM")) {
                    new OrderShippingAddressForm(mContext).open(mOrder, new OrderShippingAddressForm.OnUpdate() {
                        @Override
                        public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        });

        layOrderTax = findViewById(R.id.layOrderTax);
        // Tax can be changed only before shipping, in MENUNGGU or TAGIHAN. The form's callback
        // replaces the order and lists and then redraws the screen.
        layOrderTax.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mOrder.getStep().equals("MENUNGGU") || mOrder.getStep().equals("TAGIHAN")) {
                    new OrderTaxForm(mContext).open(mOrder, new OrderTaxForm.OnUpdate() {
                        @Override
                        public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        });

        layOrderShipping = findViewById(R.id.layOrderShipping);
        // The shipping cost form has the same step limit as tax, so the shown total can only be
        // recalculated before the order ships.
        layOrderShipping.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mOrder.getStep().equals("MENUNGGU") || mOrder.getStep().equals("TAGIHAN")) {
                    new OrderShippingCostForm(mContext).open(mOrder, new OrderShippingCostForm.OnUpdate() {
                        @Override
                        public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        });

        layOrderDiscount = findViewById(R.id.layOrderDiscount);
        // The discount form follows the same rule. Its result changes the discount text built in
        // updateView.
        layOrderDiscount.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mOrder.getStep().equals("MENUNGGU") || mOrder.getStep().equals("TAGIHAN")) {
                    new OrderDiscountForm(mContext).open(mOrder, new OrderDiscountForm.OnUpdate() {
                        @Override
                        public void onResponse(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        });

        // Vertical list of the order's items. The adapter starts with an empty ArrayList, and
        // updateView clears and refills it after each load.
        RecyclerView rcvItems = findViewById(R.id.rcvItems);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        rcvItems.setLayoutManager(layoutManager);
        itemRecyclerAdapter = new ItemRecyclerAdapter(mContext, new ArrayList<Item>());
        rcvItems.setAdapter(itemRecyclerAdapter);
        itemRecyclerAdapter.setOnItemClickListener(new ItemRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Item s) {
                // Item options (edit or delete) open only while the step is MENUNGGU or TAGIHAN.
                // At later steps a tap does nothing.
                if(mOrder.getStep().equals("MENUNGGU") || mOrder.getStep().equals("TAGIHAN")) {
                    option(s);
                }
            }
        });
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
            @Override
            public void onScrollChange(NestedScrollView view, final int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                view.getChildAt(0).getMeasuredHeight();
                view.getMeasuredHeight();
            }
        });

        txtOrderNumber = findViewById(R.id.txtOrderNumber);
        // listViewBank and bankAdapter are declared further down in the class, which Java allows
        // for instance fields.
        listViewBank = findViewById(R.id.listViewBank);
        bankAdapter = new BankAdapter(mContext, R.layout.sika_a_bank_adapter, new LinkedList<Bank>());
        listViewBank.setAdapter(bankAdapter);
        // Tapping a bank row copies its account number to the clipboard, with the bank name as the
        // clip label.
        listViewBank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bank b = bankAdapter.getItem(i);
                String number = b.getNumber();

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Dashes are removed before copying. For example, "123-456-789" is copied as
                // "123456789".
                number = number.replace("-", "");
                ClipData clip = ClipData.newPlainText(b.getName(), number);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "Nomer rekening " + b.getName() + " telah dicopy ke clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        // An id is required because every request on this screen sends it. With an empty id the
        // activity finishes before any request is made.
        if(!TextUtils.isEmpty(mOrderUxid)){
            orderOpen();
        }
        else{
            finish();
        }
    }

    /**
     * Returning true without inflating anything leaves the toolbar with only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fields for the bank list. They are assigned in onCreate and refilled from mBankList in
     * updateView.
     */
    ListView listViewBank;
    BankAdapter bankAdapter;

    /**
     * Shows a bottom sheet titled with the product name. Its menu holds delete and edit entries
     * that are told apart by their resource ids.
     */
    private void option(Item ifi){
        new BottomSheet.Builder(this).title(ifi.getProductName()).sheet(R.menu.sika_sheet_item_order_open).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete asks for confirmation and then posts the item's uxid to itemDelete. That
                // call may close the screen if the order total drops to zero or below.
                if (which == R.id.delete) {
                    new Confirm(mContext).open("YA", "TIDAK", "Hapus produk " + ifi.getProductName() + " dari daftar belanja ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            itemDelete(ifi.getUxid());
                        }
                        @Override
                        public void onNo() {
                        }
                    });
                }
                else if (which == R.id.edit) {
                    // The edit form returns the full updated order, items and banks, so the screen
                    // is redrawn from server data rather than patched locally.
                    new ItemEditForm(mContext).open(ifi, new ItemEditForm.OnItemEdit() {
                        @Override
                        public void onSave(Order order, LinkedList<Item> linkedItem, LinkedList<Bank> linkedBank) {
                            mOrder = order;
                            mItemList = linkedItem;
                            mBankList = linkedBank;
                            updateView();
                        }
                    });
                }
            }
        }).show();
    }

    /**
     * Redraws the whole screen from mOrder, mItemList and mBankList. Call it only after those
     * fields have been replaced. It also ends any pull-to-refresh and saves the current order and
     * items to preferences.
     */
    private void updateView(){
        nestedScrollView.setVisibility(View.VISIBLE);
        swiperefresh.setRefreshing(false);

        // Every step-dependent view is first reset to a default state, so the step blocks below
        // need to switch on only what they use. Without this reset, panels from an earlier step
        // would remain visible after a step change.
        layOrderOnMenunggu.setVisibility(View.GONE);
        layOrderOnTagihan.setVisibility(View.GONE);
        layOrderOnPengiriman.setVisibility(View.GONE);

        layOrderResi.setVisibility(View.GONE);

        layDelete.setVisibility(View.GONE);
        layWhatsapp.setVisibility(View.VISIBLE);
        layPrint.setVisibility(View.GONE);
        layPrintAddress.setVisibility(View.GONE);

        // Header text; the order number is shown exactly as the server sent it.
        txtOrderNumber.setText(mOrder.getNumber());

        // The percent label is used only when the value is positive and the type is PERCENTAGE.
        // For example, value 10 gives "Diskon " followed by the formatted 10 and "%". Any other
        // case shows plain "Diskon", while the amount line always shows getDiscountPrice.
        String discountDetail = "Diskon";
        if(mOrder.getDiscountValue() > 0 && mOrder.getDiscountType().equals("PERCENTAGE")) {
            discountDetail = "Diskon " + StringFunc.toRupiah(mOrder.getDiscountValue()) + "%";
        }
        txtOrderDiscountDetail.setText(discountDetail);
        txtOrderDiscountPrice.setText(StringFunc.toRupiah(mOrder.getDiscountPrice()));

        // The blocks below run one after another, and a later block overrides an earlier one.
        // MENUNGGU hides all payment details. Every other step first shows them, and then its own
        // block hides them again when payment is PAID.
        if(mOrder.getStep().equals("MENUNGGU")){
            layOrderResi.setVisibility(View.GONE);
            layOrderUxcode.setVisibility(View.GONE);
            cardOrderCashPay.setVisibility(View.GONE);
            cardRekening.setVisibility(View.GONE);
            layOrderPaymentExpired.setVisibility(View.GONE);
            cardOrderPaymentStatus.setVisibility(View.GONE);
            layOrderOnMenunggu.setVisibility(View.VISIBLE);
            layPrint.setVisibility(View.GONE);
            layPrintAddress.setVisibility(View.GONE);
        }
        else{
            // Defaults for every step except MENUNGGU. A step value that none of the later blocks
            // match keeps these payment views visible, while its print rows stay hidden from the
            // reset above.
            layOrderUxcode.setVisibility(View.VISIBLE);
            cardOrderCashPay.setVisibility(View.VISIBLE);
            cardRekening.setVisibility(View.VISIBLE);
            layOrderPaymentExpired.setVisibility(View.VISIBLE);
            cardOrderPaymentStatus.setVisibility(View.VISIBLE);
            layOrderOnMenunggu.setVisibility(View.GONE);
        }
        // Example: step TAGIHAN with status PAID. The else block above shows the payment cards,
        // then this block hides the uniqueness code, cash amount, bank card and expiry again, and
        // leaves the status card, the TAGIHAN panel and both print rows visible.
        if(mOrder.getStep().equals("TAGIHAN")){
            layOrderResi.setVisibility(View.GONE);
            // Payment details are needed only while the order is not PAID. That status string is
            // compared exactly, so any other value keeps them shown.
            if(mOrder.getPaymentStatus().equals("PAID")){
                layOrderUxcode.setVisibility(View.GONE);
                cardOrderCashPay.setVisibility(View.GONE);
                cardRekening.setVisibility(View.GONE);
                layOrderPaymentExpired.setVisibility(View.GONE);
            }
            else{
                layOrderUxcode.setVisibility(View.VISIBLE);
                cardOrderCashPay.setVisibility(View.VISIBLE);
                cardRekening.setVisibility(View.VISIBLE);
                layOrderPaymentExpired.setVisibility(View.VISIBLE);
            }
            cardOrderPaymentStatus.setVisibility(View.VISIBLE);
            layOrderOnTagihan.setVisibility(View.VISIBLE);
            layPrint.setVisibility(View.VISIBLE);
            layPrintAddress.setVisibility(View.VISIBLE);
        }
        else{
            layOrderOnTagihan.setVisibility(View.GONE);
        }
        // DIKIRIM is the only step that shows the receipt row. Otherwise it follows the same paid
        // or unpaid rule as TAGIHAN and shows the shipping panel.
        if(mOrder.getStep().equals("DIKIRIM")){
            layOrderResi.setVisibility(View.VISIBLE);
            if(mOrder.getPaymentStatus().equals("PAID")){
                layOrderUxcode.setVisibility(View.GONE);
                cardOrderCashPay.setVisibility(View.GONE);
                cardRekening.setVisibility(View.GONE);
                layOrderPaymentExpired.setVisibility(View.GONE);
            }
            else{
                layOrderUxcode.setVisibility(View.VISIBLE);
                cardOrderCashPay.setVisibility(View.VISIBLE);
                cardRekening.setVisibility(View.VISIBLE);
                layOrderPaymentExpired.setVisibility(View.VISIBLE);
            }
            cardOrderPaymentStatus.setVisibility(View.VISIBLE);
            layOrderOnPengiriman.setVisibility(View.VISIBLE);
            layPrint.setVisibility(View.VISIBLE);
            layPrintAddress.setVisibility(View.VISIBLE);
        }
        else{
            layOrderOnPengiriman.setVisibility(View.GONE);
        }
        // SELESAI has no action panel of its own. It keeps the print rows and the payment status
        // and applies the same paid rule to the payment details.
        if(mOrder.getStep().equals("SELESAI")){
            if(mOrder.getPaymentStatus().equals("PAID")){
                layOrderUxcode.setVisibility(View.GONE);
                cardOrderCashPay.setVisibility(View.GONE);
                cardRekening.setVisibility(View.GONE);
                layOrderPaymentExpired.setVisibility(View.GONE);
            }
            else{
                layOrderUxcode.setVisibility(View.VISIBLE);
                cardOrderCashPay.setVisibility(View.VISIBLE);
                cardRekening.setVisibility(View.VISIBLE);
                layOrderPaymentExpired.setVisibility(View.VISIBLE);
            }
            cardOrderPaymentStatus.setVisibility(View.VISIBLE);
            layPrint.setVisibility(View.VISIBLE);
            layPrintAddress.setVisibility(View.VISIBLE);
        }

        // The delete row depends only on the expired flag, whatever the step is.
        if(mOrder.getExpiredStatus().equals("1")) {
            layDelete.setVisibility(View.VISIBLE);
        }
        else{
            layDelete.setVisibility(View.GONE);
        }
        // The bank adapter is cleared and then refilled, so an empty mBankList leaves the list
        // empty rather than showing old rows.
        bankAdapter.clear();
        for(int i=0;i<mBankList.size();i++){
            Bank b = mBankList.get(i);
            bankAdapter.add(b);
        }

        // Re-syncs the id from the order the server returned, so later POSTs target that order.
        mOrderUxid = mOrder.getUxid();
        itemRecyclerAdapter.clear();
        for(int i=0;i<mItemList.size();i++){
            Item ifi = mItemList.get(i);
            itemRecyclerAdapter.add(ifi);
        }
        // Amounts are passed through StringFunc.toRupiah. The copy handler on txtOrderCashPay does
        // not read this formatted text.
        txtOrderTotal.setText(StringFunc.toRupiah(mOrder.getTotal()));
        txtOrderUxcode.setText(StringFunc.toRupiah(mOrder.getUxcode()));
        txtOrderCashPay.setText(StringFunc.toRupiah(mOrder.getCashPay()));
        txtOrderPaymentExpired.setText(TimeFunc.getDateTimeId(mOrder.getPaymentExpired()));
        txtOrderPaymentStatus.setText(mOrder.getPaymentStatus());
        // Only the exact string "UNPAID" is shown in red. Any other status, PAID included, is
        // blue.
        if(mOrder.getPaymentStatus().equals("UNPAID")){
            txtOrderPaymentStatus.setTextColor(Color.RED);
        }
        else{
            txtOrderPaymentStatus.setTextColor(Color.BLUE);
        }

        txtOrderWeight.setText(StringFunc.toRupiah(mOrder.getWeight()) + " gr");

        // The weight row is hidden when the weight is zero or negative, although its text is still
        // set above.
        if(mOrder.getWeight() > 0){
            layOrderWeight.setVisibility(View.VISIBLE);
        }
        else{
            layOrderWeight.setVisibility(View.GONE);
        }

        // The percent appears in the label only when it is positive; otherwise the label is "Pajak
        // " and the value line still shows getTaxValue.
        if(mOrder.getTaxPercent() > 0) {
            txtOrderTaxDetail.setText("Pajak " + StringFunc.toRupiah(mOrder.getTaxPercent()) + "%");
        }
        else{
            txtOrderTaxDetail.setText("Pajak ");
        }
        txtOrderTaxValue.setText(StringFunc.toRupiah(mOrder.getTaxValue()));
        txtOrderShippingCost.setText(StringFunc.toRupiah(mOrder.getShippingCost()));

        txtOrderShippingRealname.setText(mOrder.getShippingRealname());
        txtOrderShippingPhone.setText(mOrder.getShippingPhone());
        txtOrderShippingAddress1.setText(mOrder.getShippingAddress1());
        txtOrderShippingAddress2.setText(mOrder.getShippingAddress2());
        txtOrderShippingAddress3.setText(mOrder.getShippingAddress3());
        txtOrderShippingAddress4.setText(mOrder.getShippingAddress4());
        txtOrderShippingAddress5.setText(mOrder.getShippingAddress5());
        txtOrderShippingCode.setText(mOrder.getShippingCode());

        if(!TextUtils.isEmpty(mOrder.getShippingAddress2())){
            txtOrderShippingAddress2.setVisibility(View.VISIBLE);
        }
        else{
            txtOrderShippingAddress2.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mOrder.getShippingAddress3())){
            txtOrderShippingAddress3.setVisibility(View.VISIBLE);
        }
        else{
            txtOrderShippingAddress3.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mOrder.getShippingAddress4())){
            txtOrderShippingAddress4.setVisibility(View.VISIBLE);
        }
        else{
            txtOrderShippingAddress4.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mOrder.getShippingAddress5())){
            txtOrderShippingAddress5.setVisibility(View.VISIBLE);
        }
        else{
            txtOrderShippingAddress5.setVisibility(View.GONE);
        }

        // Each redraw overwrites the "order" and "item_list" preference entries. The items are
        // stored as one JSON array built from each item's toJSON.
        appPreferences.saveString("order", mOrder.getString());
        JSONArray arrItems = new JSONArray();
        for(int i=0;i<mItemList.size();i++){
            JSONObject jItem = mItemList.get(i).toJSON();
            arrItems.put(jItem);
        }
        appPreferences.saveString("item_list", arrItems.toString());
    }

    /**
     * Removes one item from the order on the server. On success it redraws with the returned order
     * and items, and it closes the screen when the new total is zero or less.
     */
    private void itemDelete(String item_uxid){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("item_uxid", item_uxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/item_delete/";

        // The request is asynchronous, and the handler callbacks below run after the network call.
        // The blocking loading view is shown in onStart and hidden in both onSuccess and
        // onFailure.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The loading view is hidden before parsing so that it does not stay on screen if
                // the body fails to parse.
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    // "message" is optional. If it is missing, the inner catch swallows the
                    // exception and processing goes on. If it is present, it is toasted whatever
                    // the status is.
                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    // A missing "status" throws into the outer catch, and then nothing is updated.
                    // With a status other than OK this method, unlike the others, does nothing
                    // further.
                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        // Only the order and items are replaced here; the response's bank data, if
                        // any, is not read, so mBankList keeps its earlier contents.
                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        // The redraw and the preference snapshot run before the total check, so
                        // they reflect the order even when the screen then closes.
                        updateView();

                        // Example: deleting the last item returns a total of 0, which is not above
                        // 0, so the activity finishes.
                        if(mOrder.getTotal() <= 0){
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            // A network or HTTP error only hides the loading view. The order on screen stays as it
            // was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Loads the full order, its items and its banks for mOrderUxid. It runs on start and on every
     * pull-to-refresh, and uses the thin top progress bar instead of the blocking loading view.
     */
    private void orderOpen(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_open/";

        // When the response arrives, the top bar is hidden first, and then the body is parsed the
        // same way as in the action requests.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                progressViewTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressViewTop.setVisibility(View.GONE);
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    // A status other than OK closes the screen, so an order the server will not
                    // open is never shown half-filled.
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        // Each array element is read as text and passed to the Item constructor.
                        // An empty array leaves mItemList empty.
                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        // The bank list is parsed the same way, one Bank per element, in the
                        // server's order.
                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        // Runs only after the order, items and banks have all been parsed. A
                        // JSONException in any of them skips the redraw, and the old data stays on
                        // screen.
                        updateView();
                    }
                    else{
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the swipe spinner must be stopped here, because updateView, which
                // normally stops it, is not called.
                progressViewTop.setVisibility(View.GONE);
                swiperefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Posts the accept action for the current order. Only the accept button calls it, after the
     * account flags pass and the user confirms. On OK the returned order, items and banks replace
     * the current ones.
     */
    private void orderAccept(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        // The id sent is the one updateView last synced from mOrder, or the one from the extras if
        // no load has finished yet.
        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_accept/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        updateView();
                    }
                    else{
                        // Any status other than OK closes the screen after the optional message
                        // toast, so the user goes back to the previous screen.
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            // On failure only the loading view is hidden. The step does not change, and the user
            // can try again.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Moves the order to delivery on the server. The response is handled like orderAccept: replace
     * the three fields and redraw on OK, close on any other status.
     */
    private void orderDelivery(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_delivery/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        updateView();
                    }
                    else{
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Credit version of the delivery move, posted to its own endpoint. Parsing, redraw and the
     * close-on-failure rule are the same as in orderDelivery.
     */
    private void orderDeliveryCredit(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_delivery_credit/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        updateView();
                    }
                    else{
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Marks the order finished. On OK the returned step is normally drawn by the SELESAI block of
     * updateView, which keeps the print rows and the payment status.
     */
    private void orderFinish(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_finish/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        updateView();
                    }
                    else{
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Posts the rejection. On OK the returned order is redrawn with whatever step the server sets,
     * and any other status closes the screen.
     */
    private void orderReject(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_reject/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    if(status.equals("OK")){

                        String order_info = jobj.getString("order_info");
                        mOrder = new Order(order_info);

                        String item_list = jobj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray arrItem = new JSONArray(item_list);
                        if(arrItem.length() > 0){
                            for(int i=0;i<arrItem.length();i++){
                                String obj = arrItem.getString(i);
                                Item itemInfo = new Item(obj);
                                mItemList.add(itemInfo);
                            }
                        }

                        String bank_list = jobj.getString("bank_list");
                        mBankList = new LinkedList<>();
                        JSONArray arrBank = new JSONArray(bank_list);
                        if(arrBank.length() > 0){
                            for(int i=0;i<arrBank.length();i++){
                                String obj = arrBank.getString(i);
                                Bank bankInfo = new Bank(obj);
                                mBankList.add(bankInfo);
                            }
                        }

                        updateView();
                    }
                    else{
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Deletes the whole order. Unlike the other actions, success closes the screen instead of
     * redrawing it.
     */
    private void orderDelete(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();

        params.put("order_uxid", mOrderUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-api.example/owner_api_v2/order/order_delete/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                String res = new String(response);
                try {
                    JSONObject jobj = new JSONObject(res);

                    try{
                        String message = jobj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch (JSONException e){}

                    String status = jobj.getString("status");
                    // The deleted id is saved under "order_uxid_delete" before finishing. With a
                    // status other than OK the screen stays open, and only the message is shown.
                    if(status.equals("OK")){
                        appPreferences.saveString("order_uxid_delete", mOrderUxid);
                        finish();
                    }
                } catch (JSONException e) {
                    // pesan kesalahan konversi data, seperti: format data salah.
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Builds a plain-text shipping label, stores it in preferences and broadcasts a PRINT message
     * named DATA. Its content comes only from mOrder, so call it after an order has loaded.
     */
    private void printAddress() {
        // The line width comes from "receiptPrintCharLength", which defaults to 32. The same width
        // is used for the separator lines and for the centred padding lines.
        int charLength = appPreferences.getInteger("receiptPrintCharLength", 32);

        StringBuilder builder = new StringBuilder();

        String line = PrintUtils.doubleLine(charLength);
        builder.append(line + "\n");

        builder.append("Kepada : \n");
        // Name and company are joined with a space, so an empty company leaves a trailing space on
        // the name line.
        String name = mOrder.getShippingRealname() + " " + mOrder.getShippingCompany();
        builder.append(name + "\n");

        // Each address line, the phone and the email are added only when not empty, so the label
        // has no blank gaps.
        if(!TextUtils.isEmpty(mOrder.getShippingAddress1())){
            builder.append(mOrder.getShippingAddress1() + "\n");
        }

        if(!TextUtils.isEmpty(mOrder.getShippingAddress2())){
            builder.append(mOrder.getShippingAddress2() + "\n");
        }

        if(!TextUtils.isEmpty(mOrder.getShippingAddress3())){
            builder.append(mOrder.getShippingAddress3() + "\n");
        }

        if(!TextUtils.isEmpty(mOrder.getShippingAddress4())){
            builder.append(mOrder.getShippingAddress4() + "\n");
        }

        if(!TextUtils.isEmpty(mOrder.getShippingAddress5())){
            builder.append(mOrder.getShippingAddress5() + "\n");
        }

        // Phone and email get a prefix word, "Telepon" and "Email", on their own lines.
        if(!TextUtils.isEmpty(mOrder.getShippingPhone())){
            String txt = "Telepon " + mOrder.getShippingPhone();
            builder.append(txt + "\n");
        }

        if(!TextUtils.isEmpty(mOrder.getShippingEmail())){
            String txt = "Email " + mOrder.getShippingEmail();
            builder.append(txt + "\n");
        }

        builder.append(PrintUtils.doubleLine(charLength) + "\n");

        // Three centred blank lines come after the closing separator and add empty space at the
        // end of the printed text.
        builder.append(PrintUtils.center(" ", charLength) + "\n");
        builder.append(PrintUtils.center(" ", charLength) + "\n");
        builder.append(PrintUtils.center(" ", charLength) + "\n");

        String finalText = builder.toString();

        // The text must be saved under PRINT_DATA before the broadcast is sent, because the
        // message carries only a type and a name, not the text.
        appPreferences.saveString("PRINT_DATA", finalText);

        AppMessage message = new AppMessage();
        message.setType("PRINT");
        message.setName("DATA");
        new AppMessageSender(mContext).send(message);
    }
}
