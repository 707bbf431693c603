/*
 * Runs the owner app's main screen. It is a navigation drawer whose expandable menu maps each
 * item's string value to one of three actions: a fragment swapped into R.id.content, a launched
 * activity, or a dialog form. At start it restores the cached login detail, builds the drawer,
 * shows the etalase fragment, asks the server for fresh account detail, and holds a wake lock. It
 * asks again each time the drawer closes. The login state is shared through AppPreferences under
 * "login_detail". The literal string "false" there means logged out, and onResume, the server
 * refresh and logout all write or test that sentinel, so the activity finishes when they see it.
 * AppMessageSender and AppMessageReceiver link it to other screens: it receives action-bar titles
 * and broadcasts barcode scans, special key presses, receipt-logo checks and price-label print
 * requests.
 */
package com.peldetor.id.owner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldetor.id.owner.activity.BuyActivity;
import com.peldetor.id.owner.activity.InfoViewActivity;
import com.peldetor.id.owner.activity.MsiActivity;
import com.peldetor.id.owner.activity.MsoActivity;
import com.peldetor.id.owner.activity.PointActivity;
import com.peldetor.id.owner.activity.RbuyActivity;
import com.peldetor.id.owner.activity.RsellActivity;
import com.peldetor.id.owner.activity.SellActivity;
import com.peldetor.id.owner.activity.SignaturePadActivity;
import com.peldetor.id.owner.activity.WebActivity;
import com.peldetor.id.owner.controller.AlbumModal;
import com.peldetor.id.owner.controller.BalanceAddForm;
import com.peldetor.id.owner.controller.BalanceReduceForm;
import com.peldetor.id.owner.controller.BalanceTransferForm;
import com.peldetor.id.owner.controller.ChangePasswordForm;
import com.peldetor.id.owner.controller.ChangeRealnameForm;
import com.peldetor.id.owner.controller.FinancialExpenseForm;
import com.peldetor.id.owner.controller.FinancialIncomeForm;
import com.peldetor.id.owner.controller.LoadingView;
import com.peldetor.id.owner.controller.PasswordLostForm;
import com.peldetor.id.owner.controller.PengaturanCetakInvoiceForm;
import com.peldetor.id.owner.controller.PengaturanCetakStrukForm;
import com.peldetor.id.owner.controller.PengaturanDokumenForm;
import com.peldetor.id.owner.controller.PengaturanKoneksiPrinterForm;
import com.peldetor.id.owner.controller.PengaturanLogoForm;
import com.peldetor.id.owner.controller.PengaturanLogoStrukForm;
import com.peldetor.id.owner.controller.PengaturanPointForm;
import com.peldetor.id.owner.controller.PengaturanRekeningForm;
import com.peldetor.id.owner.controller.PengaturanSistemForm;
import com.peldetor.id.owner.controller.PengaturanStrukForm;
import com.peldetor.id.owner.controller.PengaturanUmumForm;
import com.peldetor.id.owner.controller.ProductForSellSelectModal;
import com.peldetor.id.owner.controller.ResetPeriodeForm;
import com.peldetor.id.owner.controller.ResetProductForm;
import com.peldetor.id.owner.controller.ResetStockForm;
import com.peldetor.id.owner.controller.RestoreModal;
import com.peldetor.id.owner.controller.TermsForm;
import com.peldetor.id.owner.fragment.FragmentBalanceDay;
import com.peldetor.id.owner.fragment.FragmentBalanceMonth;
import com.peldetor.id.owner.fragment.FragmentBalanceTotal;
import com.peldetor.id.owner.fragment.FragmentBalanceYear;
import com.peldetor.id.owner.fragment.FragmentCashbox;
import com.peldetor.id.owner.fragment.FragmentCashflow;
import com.peldetor.id.owner.fragment.FragmentCategoryProduct;
import com.peldetor.id.owner.fragment.FragmentCustomer;
import com.peldetor.id.owner.fragment.FragmentDebt;
import com.peldetor.id.owner.fragment.FragmentEtalaseGrid;
import com.peldetor.id.owner.fragment.FragmentEtalaseRow;
import com.peldetor.id.owner.fragment.FragmentFileData;
import com.peldetor.id.owner.fragment.FragmentFinancialIn;
import com.peldetor.id.owner.fragment.FragmentFinancialOut;
import com.peldetor.id.owner.fragment.FragmentInfo;
import com.peldetor.id.owner.fragment.FragmentMutasi;
import com.peldetor.id.owner.fragment.FragmentOrderDelivery;
import com.peldetor.id.owner.fragment.FragmentOrderFinish;
import com.peldetor.id.owner.fragment.FragmentOrderIn;
import com.peldetor.id.owner.fragment.FragmentOrderInv;
import com.peldetor.id.owner.fragment.FragmentOtl;
import com.peldetor.id.owner.fragment.FragmentPendingPaymentPurchase;
import com.peldetor.id.owner.fragment.FragmentPendingPaymentSales;
import com.peldetor.id.owner.fragment.FragmentProductDiscountCart;
import com.peldetor.id.owner.fragment.FragmentProductDiscountPromo;
import com.peldetor.id.owner.fragment.FragmentProductExpDate;
import com.peldetor.id.owner.fragment.FragmentProductGoods;
import com.peldetor.id.owner.fragment.FragmentProductLib;
import com.peldetor.id.owner.fragment.FragmentProductPack;
import com.peldetor.id.owner.fragment.FragmentProductPoint;
import com.peldetor.id.owner.fragment.FragmentProductPriceLevel;
import com.peldetor.id.owner.fragment.FragmentProductRestock;
import com.peldetor.id.owner.fragment.FragmentProductSellDay;
import com.peldetor.id.owner.fragment.FragmentProductSellMonth;
import com.peldetor.id.owner.fragment.FragmentProductSellYear;
import com.peldetor.id.owner.fragment.FragmentProductServices;
import com.peldetor.id.owner.fragment.FragmentProductStockChecker;
import com.peldetor.id.owner.fragment.FragmentProductStockData;
import com.peldetor.id.owner.fragment.FragmentProductStockDate;
import com.peldetor.id.owner.fragment.FragmentProductStockHistory;
import com.peldetor.id.owner.fragment.FragmentProductStockMonitor;
import com.peldetor.id.owner.fragment.FragmentRatingCustomerMonth;
import com.peldetor.id.owner.fragment.FragmentRatingCustomerYear;
import com.peldetor.id.owner.fragment.FragmentRatingStafMonth;
import com.peldetor.id.owner.fragment.FragmentRatingStafYear;
import com.peldetor.id.owner.fragment.FragmentRatingSupplierMonth;
import com.peldetor.id.owner.fragment.FragmentRatingSupplierYear;
import com.peldetor.id.owner.fragment.FragmentReceivable;
import com.peldetor.id.owner.fragment.FragmentReportDay;
import com.peldetor.id.owner.fragment.FragmentReportHome;
import com.peldetor.id.owner.fragment.FragmentReportMonth;
import com.peldetor.id.owner.fragment.FragmentReportPeriod;
import com.peldetor.id.owner.fragment.FragmentReportStaf;
import com.peldetor.id.owner.fragment.FragmentReportTransactionBuyListDay;
import com.peldetor.id.owner.fragment.FragmentReportTransactionBuyListMonth;
import com.peldetor.id.owner.fragment.FragmentReportTransactionRbuyListMonth;
import com.peldetor.id.owner.fragment.FragmentReportTransactionRsellListMonth;
import com.peldetor.id.owner.fragment.FragmentReportTransactionSellListDay;
import com.peldetor.id.owner.fragment.FragmentReportTransactionSellListMonth;
import com.peldetor.id.owner.fragment.FragmentReportYear;
import com.peldetor.id.owner.fragment.FragmentStaf;
import com.peldetor.id.owner.fragment.FragmentSupplier;
import com.peldetor.id.owner.fragment.FragmentUsr;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.model.Topup;
import com.peldetor.id.owner.navigation.NavItem;
import com.peldetor.id.owner.navigation.NavListAdapter;
import com.peldetor.id.owner.navigation.NavMenu;
import com.peldetor.id.owner.networkprinter.NetworkPrinterSetActivity;
import com.peldetor.id.owner.rongta.PrinterItem;
import com.peldetor.id.owner.rongta.PrinterSelectPage;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageReceiver;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mybroadcast.OnMessage;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StorageUtils;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppCompatActivity so getSupportActionBar and getSupportFragmentManager are available.
 * Lifecycle, drawer, key and AsyncHttpClient callbacks all reach these fields on the main thread,
 * because the response handlers are created there and deliver through its Looper, so the plain
 * boolean flags below need no locking.
 */
public class NavActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy, so it receives messages only while this activity
     * exists. Messages of other types than the one tested in its callback are ignored.
     */
    AppMessageReceiver appMessageReceiver;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ExpandableListView mExpandableListView;
    /**
     * Holds the NavListAdapter built in setDrawerMenu. The expand listener asks it for a group's
     * child count to decide whether a group behaves as a plain menu entry.
     */
    private ExpandableListAdapter mExpandableListAdapter;
    /**
     * Key-value store that forms the state this activity shares with other screens, for example
     * login_detail, on_etalase, swEtalaseRow, protocolHost and the printer keys written below.
     */
    AppPreferences appPreferences;
    Context mContext;

    CircleImageView imgAvatar;
    TextView txtTitle, txtInfo, txtEmail;
    /**
     * In-memory copy of the account detail. It is replaced only when a stored or received value is
     * not the "false" sentinel, so after the server reports logout it still holds the last account
     * until the activity finishes.
     */
    LoginDetail loginDetail;

    /**
     * 1000 * 60 gives 60000 ms, so the countdown lasts 60 seconds and ticks once every 1000 ms.
     */
    private long startTime = 1000 * 60, interval = 1000;
    MyCountDownTimer countDownTimer;
    /**
     * Set to true at the end of onCreate. onResume runs its login and info checks only once this
     * is true, after the preferences, drawer and fragment have been set up.
     */
    boolean isReady = false;
    /**
     * Buffer for characters typed since the last Enter. A hardware barcode scanner types like a
     * keyboard, so one scan arrives as a burst of key-downs ending with Enter.
     */
    String barcodeScan = "";
    /**
     * True while an account_detail request is in flight. loginAccountDetail returns at once when
     * it is set, and both response callbacks clear it, so at most one request runs even when the
     * drawer is closed several times quickly.
     */
    boolean onLoginDetail = false;
    /**
     * Debounce flag for barcode broadcasts. It is set when a scan is sent and cleared 1000 ms
     * later, so any Enter inside that second sends nothing.
     */
    boolean onScanBarcode = false;
    /**
     * Created on the first keepScreen(true) and reused afterwards. It stays null until then, which
     * is why the release branch checks for null.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.nav_activity);

        //Android 15 support margin by padding "content"
        if (Build.VERSION.SDK_INT >= 35) {
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the window draw under the status bar. The
            // insets listener that follows pads the content view so the toolbar and fragments are
            // not covered.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Runs whenever the system dispatches insets, for example on first layout or when the
            // bars change, so the padding always follows the current bar sizes.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                // Only top and bottom are set from the system bars; left and right keep their
                // current padding. For example, a 24 px status bar and a 48 px navigation bar give
                // top padding 24 and bottom padding 48.
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
                // Returning the insets unchanged lets child views still receive them.
                return insets;
            });
        }

        // The activity itself is the Context handed to every form, modal and Confirm dialog, so
        // those dialogs attach to this window.
        mContext = this;
        appPreferences = new AppPreferences(mContext);

        //Cached login detail
        String loginDetailStr = appPreferences.getString("login_detail", "");
        // The default here is "", while onResume and updateInfoUI default to "false". With no
        // stored login this line builds LoginDetail(""), and the first onResume then sees "false"
        // and finishes the activity.
        loginDetail = new LoginDetail(loginDetailStr);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mExpandableListView = (ExpandableListView) findViewById(R.id.navList);
        // The header is added before setDrawerMenu calls setAdapter. Older ListView versions throw
        // if addHeaderView comes after setAdapter, so this order must be kept.
        View header =  getLayoutInflater().inflate(R.layout.nav_header, null, false);
        mExpandableListView.addHeaderView(header);

        // getSupportActionBar returns null when the theme has no action bar, so this screen
        // requires a theme that provides one. The home button then opens the drawer through
        // mDrawerToggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        // Fills the drawer header from the cached login detail right away, before the network
        // refresh started below can return newer data.
        updateInfoUI();

        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage appMessage) {
                // Lets any screen change this activity's title by broadcasting a message of type
                // setActionBarTitle whose value is the new title.
                if(appMessage.getType().equals("setActionBarTitle")) {
                    setActionBarTitle(appMessage.getValue());
                }
            }
        });

        // setDrawerListener must run here in onCreate, because onPostCreate and
        // onConfigurationChanged both use mDrawerToggle, which it creates.
        setDrawerMenu();
        setDrawerListener();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // swEtalaseRow picks the row or grid layout. The app_etalase drawer entry repeats the same
        // test, so the preference applies both at start and on later navigation.
        if(appPreferences.getBoolean("swEtalaseRow", false)) {
            ft.replace(R.id.content, new FragmentEtalaseRow()).commit();
        } else {
            ft.replace(R.id.content, new FragmentEtalaseGrid()).commit();
        }

        // Created before any user interaction can reach onUserInteraction, which cancels and
        // restarts this timer.
        countDownTimer = new MyCountDownTimer(startTime, interval);
        isReady = true;

        // First server refresh of the account detail. Later refreshes happen on every drawer close
        // and share the onLoginDetail guard.
        loginAccountDetail();
        // Acquires the partial wake lock and sets keep-screen-on for the activity's whole life.
        // onDestroy and the quit dialog release both.
        keepScreen(true);

        //Bluetooth Permission
        PermissionUtils.bluetoothScanGranted(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A 0,0 transition removes the exit animation when another screen opens. This matches the
        // FLAG_ACTIVITY_NO_ANIMATION flag set on most intents below.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume () {
        super.onResume();
        if(isReady) {
            // Opens InfoViewActivity on every resume while info_uxid_open holds a non-empty value.
            // This activity never clears that key.
            if (!TextUtils.isEmpty(appPreferences.getString("info_uxid_open", ""))) {
                Intent intent = new Intent(mContext, InfoViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            // A missing key reads as "false", so a user without a stored login is sent out by
            // finish(). The same happens on returning here after logoutPreferences has written
            // "false".
            String loginDetailStr = appPreferences.getString("login_detail", "false");
            if(!loginDetailStr.equals("false")) {
                loginDetail = new LoginDetail(loginDetailStr);
                // Broadcasts RECEIPT_LOGO/CHECK on every resume with a valid login, so listeners
                // can recheck the receipt logo each time the user comes back.
                AppMessage appMessage = new AppMessage();
                appMessage.setType("RECEIPT_LOGO");
                appMessage.setName("CHECK");
                new AppMessageSender(mContext).send(appMessage);
            } else {
                finish();
            }
        }
    }

    //Drawer setting
    private void setDrawerMenu() {
        // Groups are added in order, and that order is the group index the adapter shows. Both
        // click listeners turn groupPosition back into an item by index, so inserting or
        // reordering entries here changes which item a position resolves to. addMenu creates a
        // group with no children, which acts as a plain entry; addMenuGroup attaches a child list.
        NavMenu navMenu = new NavMenu(mContext);
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_home").title("Home").color("#004D40").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_outlet").title("Outlet").color("#004D40").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_etalase").title("Etalase").color("#004D40").build());

        // The first three addMenu entries occupy group positions 0 to 2, so this group is position
        // 3, followed by transaksiPoint at 4 and transaksiKeuangan at 5.
        List<NavItem> navItemsTransaksiProduk = new ArrayList<>();
        navItemsTransaksiProduk.add(new NavItem.Builder(mContext).value("transaction_sell").title("Penjualan").build());
        navItemsTransaksiProduk.add(new NavItem.Builder(mContext).value("transaction_buy").title("Pembelian").build());
        navItemsTransaksiProduk.add(new NavItem.Builder(mContext).value("transaction_rsell").title("Retur Penjualan").build());
        navItemsTransaksiProduk.add(new NavItem.Builder(mContext).value("transaction_rbuy").title("Retur Pembelian").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("transaksiProduk").title("Transaksi Produk").color("#008425").build(), navItemsTransaksiProduk);

        List<NavItem> navItemsTransaksiPoint = new ArrayList<>();
        navItemsTransaksiPoint.add(new NavItem.Builder(mContext).value("transaction_point").title("Penukaran Poin").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("transaksiPoint").title("Transaksi Poin").color("#008425").build(), navItemsTransaksiPoint);

        List<NavItem> navItemsTransaksiKeuangan = new ArrayList<>();
        navItemsTransaksiKeuangan.add(new NavItem.Builder(mContext).value("transaction_expense").title("Pengeluaran").build());
        navItemsTransaksiKeuangan.add(new NavItem.Builder(mContext).value("transaction_income").title("Pemasukan").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("transaksiKeuangan").title("Transaksi Keuangan").color("#008425").build(), navItemsTransaksiKeuangan);

        List<NavItem> navItemsOlshop = new ArrayList<>();
        navItemsOlshop.add(new NavItem.Builder(mContext).value("order_in").title("Order Masuk").build());
        navItemsOlshop.add(new NavItem.Builder(mContext).value("order_inv").title("Order Invoice").build());
        navItemsOlshop.add(new NavItem.Builder(mContext).value("order_delivery").title("Pengiriman").build());
        navItemsOlshop.add(new NavItem.Builder(mContext).value("order_finish").title("Selesai").build());
        navItemsOlshop.add(new NavItem.Builder(mContext).value("order_mutasi").title("Mutasi").build());
        navItemsOlshop.add(new NavItem.Builder(mContext).value("share_olshop").title("Share Olshop").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("olshop").title("Data Order").build(), navItemsOlshop);

        List<NavItem> navItemsDataProduk = new ArrayList<>();
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_category").title("Kategori").build());
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_goods").title("Produk Barang").build());
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_services").title("Produk Jasa").build());
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_pack").title("Produk Paket").build());
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_point").title("Produk Poin").build());
        navItemsDataProduk.add(new NavItem.Builder(mContext).value("product_lib").title("Pustaka Produk").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("master_product").title("Data Produk").color("#3D4DB7").build(), navItemsDataProduk);

        List<NavItem> navItemsMasterStock = new ArrayList<>();
        navItemsMasterStock.add(new NavItem.Builder(mContext).value("stock_restock").title("Restock").build());
        navItemsMasterStock.add(new NavItem.Builder(mContext).value("stock_data").title("Data Stok").build());
        navItemsMasterStock.add(new NavItem.Builder(mContext).value("stock_history").title("Riwayat Stok").build());
        navItemsMasterStock.add(new NavItem.Builder(mContext).value("stock_mso").title("Mutasi Stok Keluar").build());
        navItemsMasterStock.add(new NavItem.Builder(mContext).value("stock_msi").title("Mutasi Stok Masuk").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("master_stock").title("Data Persediaan").color("#3D4DB7").build(), navItemsMasterStock);

        List<NavItem> navItemsStockManage = new ArrayList<>();
        navItemsStockManage.add(new NavItem.Builder(mContext).value("stock_checker").title("Stock Opname").build());
        navItemsStockManage.add(new NavItem.Builder(mContext).value("stock_monitor").title("Stock Monitor").build());
        navItemsStockManage.add(new NavItem.Builder(mContext).value("stock_date").title("Stock Date").build());
        navItemsStockManage.add(new NavItem.Builder(mContext).value("expired_date").title("Expired Date").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("manage_stock").title("Manajemen Stok").color("#3D4DB7").build(), navItemsStockManage);

        List<NavItem> navItemsMasterPrice = new ArrayList<>();
        navItemsMasterPrice.add(new NavItem.Builder(mContext).value("price_discount_promo").title("Diskon Promo").build());
        navItemsMasterPrice.add(new NavItem.Builder(mContext).value("price_discount_cart").title("Diskon Belanja").build());
        navItemsMasterPrice.add(new NavItem.Builder(mContext).value("price_level").title("Level Harga").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("master_price").title("Pengaturan Harga").color("#004D40").build(), navItemsMasterPrice);

        List<NavItem> navItemsMasterAccount = new ArrayList<>();
        navItemsMasterAccount.add(new NavItem.Builder(mContext).value("cashbox").title("Cashbox").build());
        navItemsMasterAccount.add(new NavItem.Builder(mContext).value("balance_add").title("Penambahan Saldo").build());
        navItemsMasterAccount.add(new NavItem.Builder(mContext).value("balance_reduce").title("Pengurangan Saldo").build());
        navItemsMasterAccount.add(new NavItem.Builder(mContext).value("balance_transfer").title("Pemindahan Saldo").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("pengaturanKeuangan").title("Pengaturan Keuangan").color("#004D40").build(), navItemsMasterAccount);

        List<NavItem> navItemsMasterContact = new ArrayList<>();
        navItemsMasterContact.add(new NavItem.Builder(mContext).value("contact_staf").title("Staf").build());
        navItemsMasterContact.add(new NavItem.Builder(mContext).value("contact_customer").title("Customer").build());
        navItemsMasterContact.add(new NavItem.Builder(mContext).value("contact_supplier").title("Supplier").build());
        navItemsMasterContact.add(new NavItem.Builder(mContext).value("contact_usr").title("Member").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("dataKontak").title("Data Kontak").build(), navItemsMasterContact);

        List<NavItem> navItemsReportLoan = new ArrayList<>();
        navItemsReportLoan.add(new NavItem.Builder(mContext).value("pending_sales").title("Piutang Penjualan").build());
        navItemsReportLoan.add(new NavItem.Builder(mContext).value("pending_purchase").title("Hutang Pembelian").build());
        navItemsReportLoan.add(new NavItem.Builder(mContext).value("page_receivable").title("Piutang Umum").build());
        navItemsReportLoan.add(new NavItem.Builder(mContext).value("page_debt").title("Hutang Umum").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanHutang").title("Data Kredit").build(), navItemsReportLoan);

        List<NavItem> navItemsLaporanUmum = new ArrayList<>();
        navItemsLaporanUmum.add(new NavItem.Builder(mContext).value("general_report_daily").title("Laporan Harian").build());
        navItemsLaporanUmum.add(new NavItem.Builder(mContext).value("general_report_monthly").title("Laporan Bulanan").build());
        navItemsLaporanUmum.add(new NavItem.Builder(mContext).value("general_report_annual").title("Laporan Tahunan").build());
        navItemsLaporanUmum.add(new NavItem.Builder(mContext).value("general_report_period").title("Laporan Periode").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanUmum").title("Laporan Umum").color("#3D4DB7").build(), navItemsLaporanUmum);

        List<NavItem> navItemsLaporanKeuangan = new ArrayList<>();
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_cashflow").title("Arus Uang").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_out").title("Pengeluaran").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_in").title("Pemasukan").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_daily").title("Saldo Harian").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_monthly").title("Saldo Bulanan").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_annual").title("Saldo Tahunan").build());
        navItemsLaporanKeuangan.add(new NavItem.Builder(mContext).value("financial_report_total").title("Total Saldo").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanKeuangan").title("Laporan Keuangan").color("#3D4DB7").build(), navItemsLaporanKeuangan);

        List<NavItem> navItemsLaporanTransaksi = new ArrayList<>();
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_sales_daily").title("Penjualan Harian").build());
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_sales_monthly").title("Penjualan Bulanan").build());
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_purchase_daily").title("Pembelian Harian").build());
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_purchase_monthly").title("Pembelian Bulanan").build());
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_rsales_monthly").title("Retur Penjualan Bulanan").build());
        navItemsLaporanTransaksi.add(new NavItem.Builder(mContext).value("transaction_report_rpurchase_monthly").title("Retur Pembelian Bulanan").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanTransaksi").title("Laporan Transaksi").color("#3D4DB7").build(), navItemsLaporanTransaksi);

        List<NavItem> navItemsLaporanRating = new ArrayList<>();
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("sales_report_daily").title("Produk Harian").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("sales_report_monthly").title("Produk Bulanan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("sales_report_annual").title("Produk Tahunan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_customer_monthly").title("Customer Bulanan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_customer_annual").title("Customer Tahunan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_supplier_monthly").title("Supplier Bulanan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_supplier_annual").title("Supplier Tahunan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_staf_monthly").title("Staf Bulanan").build());
        navItemsLaporanRating.add(new NavItem.Builder(mContext).value("report_staf_annual").title("Staf Tahunan").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanPeringkat").title("Laporan Peringkat").color("#3D4DB7").build(), navItemsLaporanRating);

        List<NavItem> navItemsLaporanStaf = new ArrayList<>();
        navItemsLaporanStaf.add(new NavItem.Builder(mContext).value("report_data_staf").title("Data Staf").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("laporanStaf").title("Laporan Staf").color("#3D4DB7").build(), navItemsLaporanStaf);

        List<NavItem> navItemsPengaturan = new ArrayList<>();
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_umum").title("Pengaturan Umum").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_sistem").title("Pengaturan Sistem").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_rekening").title("Pengaturan Rekening").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_dokumen").title("Pengaturan Dokumen").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_struk").title("Pengaturan Struk").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_poin").title("Pengaturan Poin").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_tandatangan").title("Tanda Tangan").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_logo_struk").title("Logo Struk").build());
        navItemsPengaturan.add(new NavItem.Builder(mContext).value("menu_pengaturan_logo_pdf").title("Logo PDF").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("pengaturanAplikasi").title("Pengaturan Aplikasi").color("#004D40").build(), navItemsPengaturan);

        List<NavItem> navItemsPengaturanDatabase = new ArrayList<>();
        navItemsPengaturanDatabase.add(new NavItem.Builder(mContext).value("menu_db_backup").title("Backup Database").build());
        navItemsPengaturanDatabase.add(new NavItem.Builder(mContext).value("menu_db_restore").title("Restore Database").build());
        navItemsPengaturanDatabase.add(new NavItem.Builder(mContext).value("menu_db_reset_periode").title("Reset Periode").build());
        navItemsPengaturanDatabase.add(new NavItem.Builder(mContext).value("menu_db_reset_product").title("Reset Produk").build());
        navItemsPengaturanDatabase.add(new NavItem.Builder(mContext).value("menu_db_reset_stock").title("Reset Stok").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("pengaturanDatabase").title("Pengaturan Database").color("#004D40").build(), navItemsPengaturanDatabase);

        List<NavItem> navItemsPengaturanPrinter = new ArrayList<>();
        navItemsPengaturanPrinter.add(new NavItem.Builder(mContext).value("menu_pengaturan_koneksi_printer").title("Pengaturan Koneksi").build());
        navItemsPengaturanPrinter.add(new NavItem.Builder(mContext).value("menu_pengaturan_cetak_struk").title("Pengaturan Cetak Struk").build());
        navItemsPengaturanPrinter.add(new NavItem.Builder(mContext).value("menu_pengaturan_cetak_invoice").title("Pengaturan Cetak Invoice").build());
        navItemsPengaturanPrinter.add(new NavItem.Builder(mContext).value("menu_pengaturan_koneksi_bluetooth").title("Printer Bluetooth").build());
        navItemsPengaturanPrinter.add(new NavItem.Builder(mContext).value("menu_pengaturan_koneksi_lan").title("Printer LAN").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("pengaturanPrinter").title("Pengaturan Printer").color("#004D40").build(), navItemsPengaturanPrinter);

        List<NavItem> navItemsSetting = new ArrayList<>();
        navItemsSetting.add(new NavItem.Builder(mContext).value("menu_change_realname").title("Ubah Nama Lengkap").build());
        navItemsSetting.add(new NavItem.Builder(mContext).value("menu_change_password").title("Ubah Password").build());
        navMenu.addMenuGroup(new NavItem.Builder(mContext).value("pengaturanAkun").title("Pengaturan Akun").color("#004D40").build(), navItemsSetting);

        // These trailing entries have no children, so taps on them are handled by the expand
        // listener rather than the child listener.
        navMenu.addMenu(new NavItem.Builder(mContext).value("customer_service").title("Customer Service").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_label_harga").title("Label Harga").color("#3D4DB7").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_update").title("Update App").color("#3D4DB7").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_share").title("Share App").color("#3D4DB7").build());

        navMenu.addMenu(new NavItem.Builder(mContext).value("file_data").title("File Data").color("#004D40").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_album").title("Album").color("#004D40").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_info").title("Info").color("#004D40").build());
        navMenu.addMenu(new NavItem.Builder(mContext).value("app_logout").title("Logout").color("#EB1460").build());

        // Built only after every item has been added, so the adapter sees the complete menu.
        mExpandableListAdapter = new NavListAdapter(navMenu);
        mExpandableListView.setAdapter(mExpandableListAdapter);

        // ExpandableListView only signals taps on groups as expand or collapse, so top-level
        // entries are dispatched here when their group expands.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Relies on getMenus() listing groups in the same order as the adapter. For
                // example, position 2 resolves to app_etalase.
                NavItem navItem = (NavItem) navMenu.getMenus().get(groupPosition);
                // A childless group is collapsed at once. Otherwise it would stay expanded, a
                // second tap would only collapse it without calling onGroupExpand, and the same
                // entry could not be opened twice in a row.
                if(mExpandableListAdapter.getChildrenCount(groupPosition) == 0) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    mExpandableListView.collapseGroup(groupPosition);
                }
                // A transaction is begun on every expand. Only the fragment branches commit it;
                // the activity, dialog and share branches leave it uncommitted. Group values such
                // as transaksiProduk match none of the branches below, so expanding those groups
                // just shows their children.
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if(navItem.getValue().equals("app_home")) {
                    // on_etalase is written false whenever a non-etalase fragment replaces the
                    // content, so other code can tell whether the etalase is showing.
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportHome()).commit();
                }

                if(navItem.getValue().equals("app_info")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentInfo()).commit();
                }

                if(navItem.getValue().equals("app_blog")) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("url", "https://blog.example/");
                    startActivity(intent);
                }

                if(navItem.getValue().equals("app_outlet")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentOtl()).commit();
                }

                if(navItem.getValue().equals("app_etalase")) {
                    // Unlike the other fragment branches, this one does not write on_etalase.
                    if(appPreferences.getBoolean("swEtalaseRow", false)) {
                        ft.replace(R.id.content, new FragmentEtalaseRow()).commit();
                    } else {
                        ft.replace(R.id.content, new FragmentEtalaseGrid()).commit();
                    }
                }

                if(navItem.getValue().equals("file_data")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentFileData()).commit();
                }

                if(navItem.getValue().equals("app_album")) {
                    // Opens the album as a dialog over the current content; the fragment stays in
                    // place.
                    new AlbumModal(mContext).open();
                }

                if(navItem.getValue().equals("app_logout")) {
                    // Logout asks for confirmation first; nothing is cleared if the user answers
                    // no.
                    dialogLogout();
                }

                // Terms && Ketentuan
                if(navItem.getValue().equals("ketentuan_aplikasi")) {
                    new TermsForm(mContext).open();
                }

                if (navItem.getValue().equals("customer_service")) {
                    waCustomerService();
                }

                if(navItem.getValue().equals("app_update")) {
                    updateApp();
                }

                if(navItem.getValue().equals("app_share")) {
                    shareApp();
                }

                if(navItem.getValue().equals("app_label_harga")) {
                    printLabelHarga();
                }
            }
        });

        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        // Child taps carry both indices, which are mapped back to the NavItem through NavMenu's
        // group values and child lists.
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // If getValues() lists every group value in insertion order, groupPosition 5 gives
                // "transaksiKeuangan", and childPosition 1 in that group's list is
                // transaction_income.
                List groups = navMenu.getValues();
                // getExpandableData is keyed by group value. The casts assume each map entry holds
                // a List of NavItem, which is what addMenuGroup was given above.
                NavItem navItem = (NavItem) ((List) navMenu.getExpandableData().get((String) groups.get(groupPosition))).get(childPosition);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                //Transaksi Produk
                if(navItem.getValue().equals("transaction_sell")) {
                    // Transaction screens open as separate activities without animation, so the
                    // current fragment stays underneath and is shown again when they finish.
                    Intent intent = new Intent(mContext, SellActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                if(navItem.getValue().equals("transaction_buy")) {
                    Intent intent = new Intent(mContext, BuyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                if(navItem.getValue().equals("transaction_rsell")) {
                    Intent intent = new Intent(mContext, RsellActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                if(navItem.getValue().equals("transaction_rbuy")) {
                    Intent intent = new Intent(mContext, RbuyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if(navItem.getValue().equals("transaction_point")) {
                    // PointActivityOpen is set to true before PointActivity starts. This activity
                    // never resets it.
                    appPreferences.saveBoolean("PointActivityOpen", true);
                    Intent intent = new Intent(mContext, PointActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if(navItem.getValue().equals("transaction_expense")) {
                    // Form entries open a dialog over the current content and leave the fragment
                    // and on_etalase unchanged.
                    new FinancialExpenseForm(mContext).open();
                }

                if(navItem.getValue().equals("transaction_income")) {
                    new FinancialIncomeForm(mContext).open();
                }

                //Data Order
                if(navItem.getValue().equals("order_in")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    // Like every fragment branch, this one clears on_etalase and commits the
                    // shared transaction, replacing whatever occupied R.id.content.
                    ft.replace(R.id.content, new FragmentOrderIn()).commit();
                }

                if(navItem.getValue().equals("order_inv")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentOrderInv()).commit();
                }

                if(navItem.getValue().equals("order_delivery")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentOrderDelivery()).commit();
                }

                if(navItem.getValue().equals("order_finish")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentOrderFinish()).commit();
                }

                if(navItem.getValue().equals("order_mutasi")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentMutasi()).commit();
                }

                // Although this check sits under the order branches, the product_category item is
                // added to the Data Produk group in setDrawerMenu.
                if(navItem.getValue().equals("product_category")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentCategoryProduct()).commit();
                }

                //Data Produk
                if(navItem.getValue().equals("product_goods")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductGoods()).commit();
                }
                if(navItem.getValue().equals("product_services")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductServices()).commit();
                }
                if(navItem.getValue().equals("product_pack")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductPack()).commit();
                }
                if(navItem.getValue().equals("product_point")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductPoint()).commit();
                }
                if(navItem.getValue().equals("product_lib")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductLib()).commit();
                }

                //Persediaan
                if(navItem.getValue().equals("stock_restock")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductRestock()).commit();
                }
                if(navItem.getValue().equals("stock_data")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductStockData()).commit();
                }

                if(navItem.getValue().equals("stock_checker")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductStockChecker()).commit();
                }

                if(navItem.getValue().equals("stock_monitor")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductStockMonitor()).commit();
                }

                if(navItem.getValue().equals("stock_date")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductStockDate()).commit();
                }

                if(navItem.getValue().equals("expired_date")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductExpDate()).commit();
                }

                if(navItem.getValue().equals("stock_history")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductStockHistory()).commit();
                }

                if(navItem.getValue().equals("stock_mso")) {
                    // Stock-out and stock-in mutation screens are separate activities; the content
                    // fragment is untouched.
                    Intent intent = new Intent(mContext, MsoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                if(navItem.getValue().equals("stock_msi")) {
                    Intent intent = new Intent(mContext, MsiActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                //Level Harga
                if(navItem.getValue().equals("price_discount_promo")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductDiscountPromo()).commit();
                }

                if(navItem.getValue().equals("price_discount_cart")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductDiscountCart()).commit();
                }

                if(navItem.getValue().equals("price_level")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductPriceLevel()).commit();
                }

                //Data Akun
                if(navItem.getValue().equals("cashbox")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentCashbox()).commit();
                }

                if(navItem.getValue().equals("balance_add")) {
                    // The three balance entries only open forms, so the drawer closes over an
                    // unchanged screen.
                    new BalanceAddForm(mContext).open();
                }

                if(navItem.getValue().equals("balance_reduce")) {
                    new BalanceReduceForm(mContext).open();
                }

                if(navItem.getValue().equals("balance_transfer")) {
                    new BalanceTransferForm(mContext).open();
                }

                //Contact
                if(navItem.getValue().equals("contact_staf")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentStaf()).commit();
                }

                if(navItem.getValue().equals("contact_customer")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentCustomer()).commit();
                }

                if(navItem.getValue().equals("contact_supplier")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentSupplier()).commit();
                }

                if(navItem.getValue().equals("contact_usr")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentUsr()).commit();
                }

                //Utang-Piutang
                if(navItem.getValue().equals("pending_sales")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentPendingPaymentSales()).commit();
                }

                if(navItem.getValue().equals("pending_purchase")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentPendingPaymentPurchase()).commit();
                }

                if(navItem.getValue().equals("page_receivable")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReceivable()).commit();
                }

                if(navItem.getValue().equals("page_debt")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentDebt()).commit();
                }

                //Laporan Umum
                if(navItem.getValue().equals("general_report_daily")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportDay()).commit();
                }
                if(navItem.getValue().equals("general_report_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportMonth()).commit();
                }
                if(navItem.getValue().equals("general_report_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportYear()).commit();
                }
                if(navItem.getValue().equals("general_report_period")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportPeriod()).commit();
                }

                //Laporan Keuangan
                if(navItem.getValue().equals("financial_report_cashflow")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentCashflow()).commit();
                }
                if(navItem.getValue().equals("financial_report_out")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentFinancialOut()).commit();
                }
                if(navItem.getValue().equals("financial_report_in")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentFinancialIn()).commit();
                }
                if(navItem.getValue().equals("financial_report_daily")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentBalanceDay()).commit();
                }
                if(navItem.getValue().equals("financial_report_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentBalanceMonth()).commit();
                }
                if(navItem.getValue().equals("financial_report_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentBalanceYear()).commit();
                }
                if(navItem.getValue().equals("financial_report_total")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentBalanceTotal()).commit();
                }

                //laporan Transaksi
                if(navItem.getValue().equals("transaction_report_sales_daily")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionSellListDay()).commit();
                }

                if(navItem.getValue().equals("transaction_report_sales_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionSellListMonth()).commit();
                }

                if(navItem.getValue().equals("transaction_report_purchase_daily")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionBuyListDay()).commit();
                }

                if(navItem.getValue().equals("transaction_report_purchase_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionBuyListMonth()).commit();
                }

                if(navItem.getValue().equals("transaction_report_rsales_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionRsellListMonth()).commit();
                }

                if(navItem.getValue().equals("transaction_report_rpurchase_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportTransactionRbuyListMonth()).commit();
                }

                //Laporan Rating Produk & Contact
                if(navItem.getValue().equals("sales_report_daily")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductSellDay()).commit();
                }
                if(navItem.getValue().equals("sales_report_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductSellMonth()).commit();
                }
                if(navItem.getValue().equals("sales_report_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentProductSellYear()).commit();
                }
                if(navItem.getValue().equals("report_customer_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingCustomerMonth()).commit();
                }
                if(navItem.getValue().equals("report_customer_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingCustomerYear()).commit();
                }
                if(navItem.getValue().equals("report_supplier_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingSupplierMonth()).commit();
                }
                if(navItem.getValue().equals("report_supplier_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingSupplierYear()).commit();
                }
                if(navItem.getValue().equals("report_staf_monthly")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingStafMonth()).commit();
                }
                if(navItem.getValue().equals("report_staf_annual")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentRatingStafYear()).commit();
                }
                if(navItem.getValue().equals("report_data_staf")) {
                    appPreferences.saveBoolean("on_etalase", false);
                    ft.replace(R.id.content, new FragmentReportStaf()).commit();
                }

                //Pengaturan Aplikasi
                if(navItem.getValue().equals("menu_pengaturan_umum")) {

                    // Each settings entry constructs a new form on every tap; no form instance is
                    // kept between taps.
                    new PengaturanUmumForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_sistem")) {
                    new PengaturanSistemForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_rekening")) {
                    new PengaturanRekeningForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_dokumen")) {
                    new PengaturanDokumenForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_struk")) {
                    new PengaturanStrukForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_poin")) {
                    new PengaturanPointForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_tandatangan")) {
                    // The signature pad opens only when PermissionUtils reports permission.
                    // Otherwise permission is requested and the user must tap the entry again
                    // after granting it.
                    if(PermissionUtils.isPermissionGranted(mContext)) {
                        Intent intent = new Intent(mContext, SignaturePadActivity.class);
                        startActivity(intent);
                    } else {
                        PermissionUtils.openPermission(mContext);
                    }
                }

                if(navItem.getValue().equals("menu_pengaturan_logo_pdf")) {
                    new PengaturanLogoForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_logo_struk")) {
                    new PengaturanLogoStrukForm(mContext).open();
                }

                //Pengaturan Printer
                if(navItem.getValue().equals("menu_pengaturan_koneksi_printer")) {
                    new PengaturanKoneksiPrinterForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_cetak_struk")) {
                    new PengaturanCetakStrukForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_cetak_invoice")) {
                    new PengaturanCetakInvoiceForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_pengaturan_koneksi_bluetooth")) {
                    // Opens the Bluetooth printer picker; the choice is handled in the callback
                    // rather than returned.
                    new PrinterSelectPage(mContext).open(new PrinterSelectPage.OnSelect() {
                        @Override
                        public void onClick(PrinterItem printerItem) {
                            // The chosen printer is stored under printerName and printerAddress.
                            // onReset below is empty, so a reset in the picker leaves both keys as
                            // they were.
                            appPreferences.saveString("printerName", printerItem.getName());
                            appPreferences.saveString("printerAddress", printerItem.getAddress());
                            Toast.makeText(mContext, "Printer diset menggunakan "+printerItem.getName(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onReset() {

                        }
                    });
                }

                if(navItem.getValue().equals("menu_pengaturan_koneksi_lan")) {
                    // LAN printer setup uses its own activity, started with the default animation.
                    Intent intent = new Intent(mContext, NetworkPrinterSetActivity.class);
                    startActivity(intent);
                }

                //Pengaturan Akun
                if(navItem.getValue().equals("menu_change_realname")) {
                    new ChangeRealnameForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_change_password")) {
                    new ChangePasswordForm(mContext).open();
                }

                if(navItem.getValue().equals("menu_lost_password")) {
                    new PasswordLostForm(mContext).open();
                }

                //Database
                if(navItem.getValue().equals("menu_db_backup")) {
                    // The backup request is sent only after the user confirms with YA.
                    new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin backup database ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            dbBackup();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }
                if(navItem.getValue().equals("menu_db_restore")) {
                    // Restore and the three reset entries each open their own dialog; none asks
                    // for confirmation here before opening.
                    new RestoreModal(mContext).open();
                }
                if(navItem.getValue().equals("menu_db_reset_periode")) {
                    new ResetPeriodeForm(mContext).open();
                }
                if(navItem.getValue().equals("menu_db_reset_product")) {
                    new ResetProductForm(mContext).open();
                }
                if(navItem.getValue().equals("menu_db_reset_stock")) {
                    new ResetStockForm(mContext).open();
                }

                if(navItem.getValue().equals("share_olshop")) {
                    // Shares the shop link built from the current loginDetail, which may still be
                    // the cached copy if no refresh has completed yet.
                    shareOlshop();
                }

                // The drawer closes after every child tap, including ones that only open a dialog.
                // Returning false leaves the click unconsumed, so the list's default click
                // handling still runs.
                mDrawerLayout.closeDrawer(Gravity.START);
                return false;
            }
        });
    }

    private void setDrawerListener() {
        // The toggle links the action-bar home button to the drawer and animates the indicator as
        // the drawer moves.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu as the drawer changes state; onCreateOptionsMenu adds
                // no items, so the action bar shows only the toggle.
                invalidateOptionsMenu();
                // Refreshes the header from preferences each time the drawer opens, so values
                // saved by the last server refresh or by forms appear without restarting the
                // activity.
                updateInfoUI();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                updateInfoUI();
                // Each close starts another account_detail request; if one is still pending,
                // onLoginDetail makes this call return immediately.
                loginAccountDetail();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registered as a listener so the toggle receives slide and state events; without it the
        // indicator would not follow the drawer.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState must run after the activity's own state is restored so the indicator matches
        // whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so it can reload its indicator resources.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }

        // A tap on the home icon is consumed by the toggle, which opens or closes the drawer.
        if(mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(String title) {
        // Called by the message receiver for setActionBarTitle messages; public, so other code
        // holding the activity can call it too.
        this.getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, Back only closes it; the activity is left only when the drawer is
        // already closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the message registration made in onCreate.
        if(appMessageReceiver != null) {
            appMessageReceiver.close();
        }
        // Releases the wake lock and clears keep-screen-on so neither outlives the activity.
        keepScreen(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // repeatCount 0 reacts to the first press only, so holding Back does not stack dialogs.
        // With the drawer open the key goes to the default handling, which ends in onBackPressed
        // closing the drawer.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
            dialogQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void dialogQuit() {
        // Quitting asks for confirmation. YA releases the wake lock, records appExit=true and
        // finishes; TIDAK does nothing.
        new Confirm(mContext).open("YA", "TIDAK", "Tutup aplikasi ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                keepScreen(false);
                // This activity writes appExit but never reads it.
                appPreferences.saveBoolean("appExit", true);
                finish();
            }

            @Override
            public void onNo() {

            }
        });
    }

    private boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if(Build.VERSION.SDK_INT < 23) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return (networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE));
                }
            }else {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void dialogLogout() {
        // Confirmation comes before logout, which contacts the server and clears local login data.
        new Confirm(mContext).open("YA", "TIDAK", "Logout OWNER ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                logout();
            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * With true, it acquires the partial wake lock and sets FLAG_KEEP_SCREEN_ON on this window.
     * With false, it releases the lock if held and clears the flag.
     */
    public void keepScreen(boolean keepScreen) {
        if (keepScreen) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The lock is created once and then reused, so repeated calls do not create new locks.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SIKAOwner:WakeLock");
            }
            // Wake locks are reference-counted by default, so checking isHeld keeps the count at
            // one and a single release fully frees it. acquire() has no timeout, so the lock lasts
            // until released.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // The window flag keeps the display on while this activity is visible, while the
            // partial wake lock keeps the CPU running.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Checking for null and isHeld makes a release call harmless when keepScreen(true)
            // never ran or the lock was already released.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    private void notification(Context contexts, String title, String value) {
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(value)) {
            String message = StringFunc.decodeString(value);
            NotificationManager notificationManager = (NotificationManager) contexts.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "notifyAksesPc";
            int notifyID = StringFunc.textToInt(channelId);
            Bitmap icon = BitmapFactory.decodeResource(contexts.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder notificationBuilder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        title,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new NotificationCompat.Builder(contexts, channel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(contexts);
            }
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setDefaults(0)
                    .setContentTitle(title)
                    .setContentText(message);
            Intent intent = new Intent(contexts, MainActivity.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and above require an explicit mutability flag
                pendingIntent = PendingIntent.getActivity(contexts, 0, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                // For older versions, use FLAG_ONE_SHOT
                pendingIntent = PendingIntent.getActivity(contexts, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(notifyID, notificationBuilder.build());
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs for every touch, key or trackball event. Cancel followed by start restarts the
        // 60-second countdown from full.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Refreshes the account from the server and caches the result. The guard at the top means a
     * call made while a request is pending does nothing, not even queue a retry.
     */
    private void loginAccountDetail() {
        if (onLoginDetail) return;
        onLoginDetail = true;

        // Unset values are sent as stored defaults: an empty FCM token and the string "0" for both
        // coordinates.
        String fcmToken = appPreferences.getString("FCM_TOKEN", "");
        String latitude = appPreferences.getString("GPS_LATITUDE", "0");
        String longitude = appPreferences.getString("GPS_LONGITUDE", "0");
        AsyncHttpClient myClient = new AsyncHttpClient();
        // PersistentCookieStore reuses cookies saved by earlier requests, so the server identifies
        // the session from them. The request itself carries no credentials.
        myClient.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("fcm_token", fcmToken);
        params.put("app_version", Config.APP_VERSION);
        params.put("app_package", mContext.getPackageName());
        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/account/account_detail/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The guard is cleared before parsing, so a parse error below still allows the
                // next refresh.
                onLoginDetail = false;
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                String response = new String(responseBody);
                try {
                    JSONObject data = new JSONObject(response);
                    try {
                        // getString throws when login_detail is absent. The inner catch then skips
                        // login handling and continues to topup_info.
                        String detail = data.getString("login_detail");
                        if(!detail.equals("false")) {
                            loginDetail = new LoginDetail(detail);
                            // Links this device's OneSignal subscription to the worker's uxid so
                            // pushes can target the account; the value is then re-serialized into
                            // the cache.
                            OneSignal.setExternalUserId(loginDetail.getWorkerUxid());
                            appPreferences.saveString("login_detail", loginDetail.getString());
                            // Updates the drawer header at once with the freshly received detail.
                            updateInfoUI();
                        } else {
                            // A "false" login_detail means the server no longer sees a session.
                            // The push link is removed, the sentinel is stored, and the activity
                            // closes.
                            OneSignal.removeExternalUserId();
                            appPreferences.saveString("login_detail", "false");
                            finish();
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        // topup_info is cached the same way: a parsed Topup serialized back, or
                        // the literal "false" when the server sends it.
                        String topup = data.getString("topup_info");
                        if(!topup.equals("false")) {
                            Topup dataTopup = new Topup(topup);
                            appPreferences.saveString("topup_info", dataTopup.getString());
                        } else {
                            appPreferences.saveString("topup_info", "false");
                        }
                    } catch (JSONException e){}
                    // Read outside the inner tries, so a missing check_update throws to the outer
                    // catch; login and topup have already been stored by then. Only the exact
                    // string "1" triggers getUpdate.
                    String check_update = data.getString("check_update");
                    if(check_update.equals("1")) {
                        getUpdate();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Clears the guard so the next drawer close can retry, and flips swHttpsEnable on
                // every failed request.
                onLoginDetail = false;
                if(appPreferences.getBoolean("swHttpsEnable", false)) {
                    appPreferences.saveBoolean("swHttpsEnable", false);
                    appPreferences.saveString("protocolHost", "https://");
                } else {
                    appPreferences.saveBoolean("swHttpsEnable", true);
                    appPreferences.saveString("protocolHost", "https://");
                }
            }
        });
    }

    /**
     * Logs out on the server and then clears local login data. Of the response cases, only one
     * leaves the user logged in.
     */
    private void logout() {
        LoadingView loadingView = new LoadingView(mContext);
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));

        // The request carries no parameters; the session cookie tells the server which account to
        // log out.
        RequestParams params = new RequestParams();
        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/account/account_logout/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The loading view is shown on start and hidden first thing in both outcome
                // callbacks.
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.hide();
                String response = new String(responseBody);
                try {
                    JSONObject data = new JSONObject(response);
                    try {
                        String status = data.getString("status");
                        // Only valid JSON whose status is not "OK" keeps the login. For example, a
                        // body with status FAIL just hides the loading view, while JSON without
                        // status, a non-JSON body or a network failure all clear local data and
                        // finish.
                        if(status.equals("OK")) {
                            logoutPreferences();
                            finish();
                        }
                    } catch (JSONException e){
                        logoutPreferences();
                        finish();
                    }
                } catch (JSONException e) {
                    logoutPreferences();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
                // Local logout also runs on network failure, so the user can always leave even
                // when the server cannot be reached.
                logoutPreferences();
                finish();
            }
        });
    }

    private void logoutPreferences() {
        // Unlinks push delivery from the worker before the local data is cleared.
        OneSignal.removeExternalUserId();
        // Deletes the cached receipt logo file in the OWNER folder under the app's external
        // storage directory, if both exist.
        File folder = new File(StorageUtils.getExternalStorageDirectory(mContext), "OWNER");
        if (folder.exists()) {
            File fileToDel = new File(folder, "logo_receipt.png");
            if (fileToDel.exists()) {
                fileToDel.delete();
            }
        }
        // Writing the "false" sentinel is what onResume and updateInfoUI test, so any later resume
        // finishes this activity.
        appPreferences.saveString("login_detail", "false");
        // Clears the temporary email and password values stored under these keys.
        appPreferences.saveString("login_email_temp", "");
        appPreferences.saveString("login_password_temp", "");

        //Delete presistent data
        appPreferences.saveString("transaction_sell_open_temp", "");
        // Together with the line above, this empties the saved open sell, return-sell, buy and
        // return-buy drafts so the next account does not inherit them.
        appPreferences.saveString("transaction_rsell_open_temp", "");
        appPreferences.saveString("transaction_buy_open_temp", "");
        appPreferences.saveString("transaction_rbuy_open_temp", "");
        // Empties the cached etalase product list as well.
        appPreferences.saveString("etalase_product_list", "");
    }

    /**
     * Reloads loginDetail from preferences, unless the stored value is the "false" sentinel, and
     * writes its outlet name, worker real name and owner email into the drawer header.
     */
    public void updateInfoUI() {
        String loginDetailStr = appPreferences.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        txtTitle.setText(loginDetail.getOtlName());
        txtInfo.setText(loginDetail.getWorkerRealname());
        txtEmail.setText(loginDetail.getOwnerEmail());
        // The check is on getOtlLogo, but the image loaded is getLogoUrl. R.drawable.logo shows
        // while loading and on error. When the logo is empty, imgAvatar keeps whatever it showed
        // before.
        if(!TextUtils.isEmpty(loginDetail.getOtlLogo())) {
            PicassoTrustAll.with(mContext).load(loginDetail.getLogoUrl()).error(R.drawable.logo).placeholder(R.drawable.logo).into(imgAvatar);
        }
    }

    /**
     * Sees every key event before the focused view. It turns scanner bursts into SCAN broadcasts
     * and reports two special keys, and it always passes the event on unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            char pressedKey = (char) event.getUnicodeChar();
            barcodeScan += pressedKey;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if(!TextUtils.isEmpty(barcodeScan)) {
                // While a scan sent within the last second is still debounced, this Enter sends
                // nothing, though the buffer is still cleared below.
                if(!onScanBarcode) {
                    onScanBarcode = true;
                    // Keys a, b, c, 1 and then Enter build "abc1\n". After cleaning, trim drops
                    // any leading or trailing control characters such as the newline, and the
                    // upper-casing yields "ABC1".
                    barcodeScan = StringFunc.removeNonAlphanumeric(barcodeScan);
                    barcodeScan = barcodeScan.trim().toUpperCase();
                    AppMessage appMessage = new AppMessage();
                    appMessage.setType("SCAN");
                    appMessage.setName("BARCODE");
                    // Broadcast as type SCAN, name BARCODE, so any open screen listening for scans
                    // receives the code regardless of which view has focus.
                    appMessage.setValue(barcodeScan.trim());
                    new AppMessageSender(mContext).send(appMessage);
                    barcodeScan = "";
                    // Posted on the main Looper, so the flag is cleared on the same thread that
                    // reads it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onScanBarcode = false;
                        }
                    }, 1000);
                }
            }
            // The buffer is emptied on every Enter, including debounced ones, so a suppressed
            // scan's characters are dropped rather than merged into the next scan.
            barcodeScan = "";
        }

        // Numpad Enter is only broadcast as a KEYBOARD/KEY_EVENT message. It neither ends a scan
        // nor clears the buffer.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("KEYBOARD");
            appMessage.setName("KEY_EVENT");
            appMessage.setValue("KEYCODE_NUMPAD_ENTER");
            new AppMessageSender(mContext).send(appMessage);
        }

        // Right Alt is broadcast the same way for listeners that use it as a shortcut.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("KEYBOARD");
            appMessage.setName("KEY_EVENT");
            appMessage.setValue("KEYCODE_ALT_RIGHT");
            new AppMessageSender(mContext).send(appMessage);
        }

        // The event still goes through normal dispatch, so text fields receive the same characters
        // that were collected into the buffer.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Requests a server-side backup of the outlet, shows a spinner while it runs, and toasts the
     * server's message.
     */
    private void dbBackup() {
        LoadingView loadingView = new LoadingView(mContext);
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.hide();
                String response = new String(responseBody);
                try {
                    JSONObject data = new JSONObject(response);
                    try {
                        String status = data.getString("status");
                        if (status.equals("OK")) {
                        }
                    } catch (JSONException e){

                    }

                    // The message is toasted whatever the status. If the message is missing, the
                    // outer catch shows nothing, and on failure only the spinner is hidden.
                    String message = data.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.hide();
            }
        });
    }

    /**
     * Shares the shop link as plain text through the system chooser, with the outlet name as
     * subject.
     */
    private void shareOlshop() {
        String otlName = loginDetail.getOtlName();
        String siteUrl = loginDetail.getSiteUrl();
        String otlUrlid = loginDetail.getOtlUrlid();
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, otlName);
            // The link is siteUrl + "go/" + otlUrlid + "/". For example, siteUrl "X/" and urlid
            // "abc" give "X/go/abc/", so siteUrl must already end with a slash.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, siteUrl+"go/"+ otlUrlid +"/");
            startActivity(Intent.createChooser(shareIntent, "SHARE"));
        }catch (Exception e){

        }
    }

    /**
     * Called from the account refresh when check_update is "1". Because that refresh runs on every
     * drawer close, the toast and store page can open again each time while the server keeps
     * reporting an update.
     */
    private void getUpdate() {
        Toast.makeText(mContext, "Aplikasi update terbaru telah tersedia, silahkan download diplaystore", Toast.LENGTH_LONG).show();
        final String appPackageName = getApplicationContext().getPackageName();
        if(!TextUtils.isEmpty(appPackageName)) {
            try {
                // Tries the store app through the market scheme first. If no app handles it,
                // ActivityNotFoundException sends the user to the store's web page instead.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Opens a chat with a fixed customer-service number through an ACTION_VIEW web link, which the
     * system routes to an installed handler or the browser.
     */
    private void waCustomerService() {
        String tel = "6280000000000";
        String url = "https://api.whatsapp.com/send?phone=" + tel;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Same store lookup as getUpdate, with the same web fallback, but without the toast; it runs
     * only when the user taps the menu entry.
     */
    private void updateApp() {
        final String appPackageName = getApplicationContext().getPackageName();
        if(!TextUtils.isEmpty(appPackageName)) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Shares the store web link for this package as plain text; any failure opening the chooser is
     * caught and ignored.
     */
    private void shareApp() {
        String appPackageName = getApplicationContext().getPackageName();
        if(!TextUtils.isEmpty(appPackageName)) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shop Owner App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
                startActivity(Intent.createChooser(shareIntent, "SHARE"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Lets the user pick a product, confirm, and then request a price-label print from whichever
     * screen handles PRINT messages.
     */
    private void printLabelHarga() {
        new ProductForSellSelectModal(mContext).open(new ProductForSellSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {
                new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin print Label Harga "+product.getName()+" ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        // The selected product is passed through the product_label_harga
                        // preference, because the message below carries no value; a receiver must
                        // read the product from that key.
                        appPreferences.saveString("product_label_harga", product.getString());
                        AppMessage appMessage = new AppMessage();
                        appMessage.setType("PRINT");
                        appMessage.setName("LABEL_HARGA");
                        // The message is sent only after the preference is saved, so a receiver
                        // reading product_label_harga sees the newly chosen product.
                        new AppMessageSender(mContext).send(appMessage);
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });
    }
}
