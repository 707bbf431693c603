/*
 * Each test stores a login, builds NavActivity through its full lifecycle, drives it, and destroys
 * it afterwards. Drawer entries are tapped through the ExpandableListView by packed position; a
 * group must be expanded before its children have flat positions. reached() sorts out what the
 * last tap led to by checking in order: a started activity with a component, an implicit intent
 * (unwrapping a chooser), a dialog newly shown since the last check, and otherwise the fragment in
 * the content container. The other tests use the stub server's records: logout against its session
 * store, digit key events as a barcode scanner filtering the goods list, adding and switching
 * outlets through dialogs, and the back key together with the screen's wake lock.
 */
package com.peldetor.id.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.activity.*;
import com.peldetor.id.owner.fragment.*;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.navigation.NavItem;
import com.peldetor.id.owner.networkprinter.NetworkPrinterSetActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** NavActivity joins the screens: its drawer menu, logout, the keyboard barcode scanner and the outlet switch. */
public class NavActivityTest extends AppTest {

    ActivityController<NavActivity> controller;
    NavActivity nav;
    /**
     * The dialog that reached() last reported and dismissed. It starts null, so the first dialog
     * it finds after setup counts as new; comparing by identity keeps one dialog from being
     * reported for two taps.
     */
    Dialog lastDialog;

    /**
     * login() runs before the activity is built, so NavActivity's setup already has a stored
     * login; the logout test counts the single server session this leaves.
     */
    @Before
    public void openNav() throws Exception {
        login();
        controller = Robolectric.buildActivity(NavActivity.class).setup();
        nav = controller.get();
    }

    @After
    public void closeNav() {
        // Takes the activity through pause, stop and destroy, so the next test starts from a new
        // NavActivity.
        controller.pause().stop().destroy();
    }

    /** Clicks the drawer row at this packed position, as a tap does (a group opens or runs, a child runs). */
    void click(long packed) {
        ExpandableListView list = nav.findViewById(R.id.navList);
        // getFlatListPosition turns the packed position into a row index that depends on which
        // groups are open, so a child only has a valid row after its group is expanded. A group
        // click either expands the group or runs a plain entry.
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        // Runs the main-looper work the click posted, such as fragment transactions and activity
        // starts, before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer entry with this value: a plain entry, or the child after opening its group. */
    void tap(String value) {
        ExpandableListAdapter menu = ((ExpandableListView) nav.findViewById(R.id.navList)).getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // The loop does not stop at a match. A matching group is clicked, and its children are
            // still searched.
            if (((NavItem) menu.getGroup(g)).getValue().equals(value)) click(ExpandableListView.getPackedPositionForGroup(g));
            for (int c = 0; c < menu.getChildrenCount(g); c++)
                if (((NavItem) menu.getChild(g, c)).getValue().equals(value)) {
                    // The group click expands it first, so the child's flat position below exists.
                    click(ExpandableListView.getPackedPositionForGroup(g));
                    click(ExpandableListView.getPackedPositionForChild(g, c));
                }
        }
    }

    Fragment content() {
        return nav.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The texts shown in the view tree, one per line. */
    static String texts(View v) {
        // A TextView ends the recursion with its own text; EditText is a TextView, so typed text
        // is included. For example, a row holding "Kopi" and "15.000" gives "Kopi\n15.000\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The TextView showing this text in the view tree, or null. */
    static TextView find(View v, String text) {
        // contentEquals compares the characters whatever CharSequence type the view holds. The
        // search is depth-first and the first match is returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView view = find(((ViewGroup) v).getChildAt(i), text);
            if (view != null) return view;
        }
        return null;
    }

    /** What the last tap reached: the started activity (opened here), the intent's action and text, a new dialog's texts, or the content's fragment. */
    String reached() throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next start and a tap's start is not seen twice.
        Intent next = shadowOf(nav).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // resolveActivity returns null for an activity the manifest does not declare, which
            // would fail in a real app even though the intent was sent.
            assertTrue(next.getComponent() + " declared", nav.getPackageManager().resolveActivity(next, 0) != null);
            // Building and setting up the target with the same intent checks that it opens without
            // throwing. It is then torn down so it does not outlive this check.
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().pause().stop().destroy();
            return next.getComponent().getClassName();
        }
        // A chooser carries the real intent in EXTRA_INTENT, so share entries report the inner
        // ACTION_SEND and its text.
        if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) next = next.getParcelableExtra(Intent.EXTRA_INTENT);
        // For example, "android.intent.action.VIEW " followed by the data URI. Without data, the
        // EXTRA_TEXT of a share follows the action instead.
        if (next != null) return next.getAction() + " " + (next.getData() != null ? next.getData() : next.getStringExtra(Intent.EXTRA_TEXT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != lastDialog) {
            lastDialog = dialog;
            // Dismissed so it does not stay over the screen when the next entry is tapped.
            dialog.dismiss();
            return texts(dialog.getWindow().getDecorView());
        }
        // Reached only when nothing was started and no new dialog appeared, so the entry only
        // swapped the content fragment.
        return content().getClass().getName();
    }

    @Test
    public void everyDrawerEntryReachesItsScreen() throws Exception {
        // With these permissions granted, the camera and Bluetooth entries open their screens
        // instead of asking for permission.
        shadowOf(nav.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        while (shadowOf(nav).getNextStartedActivity() != null) ;     // the start's Bluetooth permission request
        // The outlet's shop link is built from the stub server's port and the logged-in outlet's
        // urlid; the share_olshop entry must send text that contains it.
        String app = nav.getPackageName(), otlUrl = "http://127.0.0.1:" + server.port() + "/go/" + new LoginDetail(prefs.getString("login_detail", "")).getOtlUrlid() + "/";
        // Pairs of drawer value and expectation. A Class must equal the name reached() returns, an
        // activity or a fragment. A String only has to appear somewhere in that result, such as a
        // dialog's text or an intent's action and data.
        Object[] table = {
                "app_home", FragmentReportHome.class, "app_outlet", FragmentOtl.class, "app_etalase", FragmentEtalaseGrid.class,
                "transaction_sell", SellActivity.class, "transaction_buy", BuyActivity.class, "transaction_rsell", RsellActivity.class,
                "transaction_rbuy", RbuyActivity.class, "transaction_point", PointActivity.class,
                "transaction_expense", "Pengeluaran", "transaction_income", "Pemasukan",
                "order_in", FragmentOrderIn.class, "order_inv", FragmentOrderInv.class, "order_delivery", FragmentOrderDelivery.class,
                "order_finish", FragmentOrderFinish.class, "order_mutasi", FragmentMutasi.class, "share_olshop", Intent.ACTION_SEND + " " + otlUrl,
                "product_category", FragmentCategoryProduct.class, "product_goods", FragmentProductGoods.class,
                "product_services", FragmentProductServices.class, "product_pack", FragmentProductPack.class,
                "product_point", FragmentProductPoint.class, "product_lib", FragmentProductLib.class,
                "stock_restock", FragmentProductRestock.class, "stock_data", FragmentProductStockData.class,
                "stock_history", FragmentProductStockHistory.class, "stock_mso", MsoActivity.class, "stock_msi", MsiActivity.class,
                "stock_checker", FragmentProductStockChecker.class, "stock_monitor", FragmentProductStockMonitor.class,
                "stock_date", FragmentProductStockDate.class, "expired_date", FragmentProductExpDate.class,
                "price_discount_promo", FragmentProductDiscountPromo.class, "price_discount_cart", FragmentProductDiscountCart.class,
                "price_level", FragmentProductPriceLevel.class,
                "cashbox", FragmentCashbox.class, "balance_add", "Penambahan Saldo", "balance_reduce", "Pengurangan Saldo",
                "balance_transfer", "Pemindahan Saldo",
                "contact_staf", FragmentStaf.class, "contact_customer", FragmentCustomer.class, "contact_supplier", FragmentSupplier.class,
                "contact_usr", FragmentUsr.class,
                "pending_sales", FragmentPendingPaymentSales.class, "pending_purchase", FragmentPendingPaymentPurchase.class,
                "page_receivable", FragmentReceivable.class, "page_debt", FragmentDebt.class,
                "general_report_daily", FragmentReportDay.class, "general_report_monthly", FragmentReportMonth.class,
                "general_report_annual", FragmentReportYear.class, "general_report_period", FragmentReportPeriod.class,
                "financial_report_cashflow", FragmentCashflow.class, "financial_report_out", FragmentFinancialOut.class,
                "financial_report_in", FragmentFinancialIn.class, "financial_report_daily", FragmentBalanceDay.class,
                "financial_report_monthly", FragmentBalanceMonth.class, "financial_report_annual", FragmentBalanceYear.class,
                "financial_report_total", FragmentBalanceTotal.class,
                "transaction_report_sales_daily", FragmentReportTransactionSellListDay.class,
                "transaction_report_sales_monthly", FragmentReportTransactionSellListMonth.class,
                "transaction_report_purchase_daily", FragmentReportTransactionBuyListDay.class,
                "transaction_report_purchase_monthly", FragmentReportTransactionBuyListMonth.class,
                "transaction_report_rsales_monthly", FragmentReportTransactionRsellListMonth.class,
                "transaction_report_rpurchase_monthly", FragmentReportTransactionRbuyListMonth.class,
                "sales_report_daily", FragmentProductSellDay.class, "sales_report_monthly", FragmentProductSellMonth.class,
                "sales_report_annual", FragmentProductSellYear.class, "report_customer_monthly", FragmentRatingCustomerMonth.class,
                "report_customer_annual", FragmentRatingCustomerYear.class, "report_supplier_monthly", FragmentRatingSupplierMonth.class,
                "report_supplier_annual", FragmentRatingSupplierYear.class, "report_staf_monthly", FragmentRatingStafMonth.class,
                "report_staf_annual", FragmentRatingStafYear.class, "report_data_staf", FragmentReportStaf.class,
                "menu_pengaturan_umum", "Pengaturan Umum", "menu_pengaturan_sistem", "Pengaturan Sistem",
                "menu_pengaturan_rekening", "Rekening 1: Nama Bank", "menu_pengaturan_dokumen", "Header Dokumen Baris 1",
                "menu_pengaturan_struk", "Pengaturan Struk", "menu_pengaturan_poin", "Pengaturan Poin",
                "menu_pengaturan_tandatangan", SignaturePadActivity.class, "menu_pengaturan_logo_struk", "Tampilkan logo di struk",
                "menu_pengaturan_logo_pdf", "KAMERA",
                "menu_db_backup", "Yakin ingin backup database ?", "menu_db_restore", "Restore Database",
                "menu_db_reset_periode", "Reset Periode", "menu_db_reset_product", "Reset Produk", "menu_db_reset_stock", "Reset Stok",
                "menu_pengaturan_koneksi_printer", "Sambung printer Bluetooth otomatis",
                "menu_pengaturan_cetak_struk", "Pengaturan Cetak Struk", "menu_pengaturan_cetak_invoice", "Pengaturan Cetak Invoice",
                "menu_pengaturan_koneksi_bluetooth", "Printer Bluetooth", "menu_pengaturan_koneksi_lan", NetworkPrinterSetActivity.class,
                "menu_change_realname", "Nama Lengkap", "menu_change_password", "Password Lama",
                "customer_service", Intent.ACTION_VIEW + " https://api.whatsapp.com/send?phone=6280000000000",
                "app_label_harga", "Pilih Produk", "app_update", Intent.ACTION_VIEW + " market://details?id=" + app,
                "app_share", Intent.ACTION_SEND + " https://play.google.com/store/apps/details?id=" + app,
                "file_data", FragmentFileData.class, "app_album", "HAPUS", "app_info", FragmentInfo.class, "app_logout", "Logout OWNER ?"};
        Map<String, Object> expected = new HashMap<>();
        for (int i = 0; i < table.length; i += 2) expected.put((String) table[i], table[i + 1]);

        ExpandableListAdapter menu = ((ExpandableListView) nav.findViewById(R.id.navList)).getExpandableListAdapter();
        List<String> wrong = new ArrayList<>();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // A group without children runs its entry on this click; a group with children
            // expands.
            click(ExpandableListView.getPackedPositionForGroup(g));     // runs a plain entry, opens a group
            int n = menu.getChildrenCount(g);
            // Math.max(n, 1) gives a childless group one pass, with the group itself as the entry
            // checked.
            for (int c = 0; c < Math.max(n, 1); c++) {
                if (n > 0) click(ExpandableListView.getPackedPositionForChild(g, c));
                String value = ((NavItem) (n > 0 ? menu.getChild(g, c) : menu.getGroup(g))).getValue(), got = reached();
                // remove marks the entry as seen. A value shown twice in the menu finds null the
                // second time and is listed as wrong; values never shown stay in the map.
                Object want = expected.remove(value);
                // A Class must match exactly, a String is checked with contains, and a value with
                // no expectation always counts as wrong.
                if (want instanceof Class ? !((Class<?>) want).getName().equals(got) : want == null || !got.contains((String) want))
                    wrong.add(value + ": " + want + " / " + got);
            }
        }
        // Joining every mismatch makes one failure list all the wrong entries instead of only the
        // first.
        assertEquals("", String.join("\n", wrong));
        // Anything left is an expected entry that the drawer did not offer.
        assertEquals("entries not in the menu", "{}", expected.toString());
    }

    @Test
    public void logoutEndsTheSessionAndClosesTheScreen() throws Exception {
        // The single session created by the login before the activity was built.
        assertEquals(1, server.db.sessions.size());
        tap("app_logout");
        // Confirms the logout question through the dialog's positive action button.
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitFor(nav::isFinishing);

        assertTrue(nav.isFinishing());
        assertTrue(server.db.sessions.isEmpty());
        // "false" is the stored value that means no login, the same check the login screen makes.
        assertEquals("false", prefs.getString("login_detail", ""));
    }

    @Test
    public void aKeyboardScannerSearchesTheGoodsList() throws Exception {
        // The products get the current outlet's uxid so they belong to the outlet being shown.
        String otl = new LoginDetail(prefs.getString("login_detail", "")).getOtlUxid();
        for (String[] p : new String[][]{{"899001", "Kopi Bubuk"}, {"899002", "Teh Celup"}})
            server.db.add("product", new JSONObject().put("product_uxid", "p" + p[0]).put("product_type", "GOODS").put("product_code", p[0])
                    .put("product_name", p[1]).put("product_unit", "PCS").put("product_sale_price", 15000).put("product_stock", 1).put("otl_uxid", otl));
        tap("product_goods");
        RecyclerView list = content().getView().findViewById(R.id.recyclerView);
        // Waits until both seeded goods are bound as rows, so the later drop to one row comes from
        // the scan.
        waitFor(() -> list.getChildCount() == 2);

        for (char ch : "899002\n".toCharArray()) {
            // Digits map onto consecutive key codes, so '9' gives KEYCODE_0 + 9, which is
            // KEYCODE_9; the newline becomes Enter and ends the code.
            int key = ch == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + ch - '0';
            // Keys go to the activity and not to the search field, so the activity has to pass the
            // scanned digits on to the list.
            nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Teh Celup", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        // The scanned code ends up in the fragment's search box as well as filtering the list.
        assertEquals("899002", ((com.gentatekno.mymaterial.widget.EditText) content().getView().findViewById(R.id.edtSearch)).getText().toString());
    }

    @Test
    public void theOutletScreenAddsAndSwitchesOutlets() throws Exception {
        tap("app_outlet");
        FragmentOtl fragment = (FragmentOtl) content();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // At the start, only the seeded outlet is listed.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list.getChildAt(0)).contains("Toko Owner"));

        // Calls the fragment's menu handler directly, with a menu item that carries only the add
        // id.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        com.gentatekno.mymaterial.app.Dialog form = dialog();
        // View id and text pairs for the new outlet's form, filled in by the loop below.
        Object[] fields = {R.id.edtOtlUrlid, "cabang2", R.id.edtOtlNumber, "2", R.id.edtOtlName, "Cabang Dua", R.id.edtOtlAddress, "Jl. Dua"};
        for (int i = 0; i < fields.length; i += 2) ((android.widget.EditText) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        form.positiveActionPerformClick();
        waitForToast("Outlet berhasil ditambahkan");
        // The list only reloads after the server confirms, so the count waits for that reload.
        waitFor(() -> list.getChildCount() == 2);     // the list reloads with the new outlet
        assertEquals(2, list.getChildCount());

        // Clicks the card of the new outlet, which opens its choice dialog.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("Cabang Dua")) list.getChildAt(i).findViewById(R.id.card).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pilih outlet").performClick();
        waitFor(() -> new LoginDetail(prefs.getString("login_detail", "")).getOtlName().equals("Cabang Dua"));

        LoginDetail detail = new LoginDetail(prefs.getString("login_detail", ""));
        // The stored login now carries the uxid the server gave the new outlet.
        assertEquals(server.db.find("otl", "otl_urlid", "cabang2").getString("otl_uxid"), detail.getOtlUxid());
        assertEquals("Cabang Dua", ((TextView) nav.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void leavingTheOutletScreenWhileAnOutletIsChosenStillSwitchesIt() throws Exception {
        // The toString round trip makes a separate copy of the first outlet, so changing its uxid
        // and name leaves the seeded record as it was.
        server.db.add("otl", new JSONObject(server.db.all("otl").get(0).toString()).put("otl_uxid", "cabang2").put("otl_name", "Cabang Dua"));
        tap("app_outlet");
        RecyclerView list = content().getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("Cabang Dua")) list.getChildAt(i).findViewById(R.id.card).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pilih outlet").performClick();
        // Leaves for the home screen straight after choosing, while the outlet's detail request is
        // still pending. The switch must still finish after the fragment is gone.
        tap("app_home");     // before the account detail answers
        waitFor(() -> new LoginDetail(prefs.getString("login_detail", "")).getOtlName().equals("Cabang Dua"));

        assertEquals("cabang2", new LoginDetail(prefs.getString("login_detail", "")).getOtlUxid());
        assertTrue(content() instanceof FragmentReportHome);
    }

    void back() {
        // Sent through the window's decor view, like a hardware key, so an open drawer gets the
        // event before the activity does.
        nav.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        nav.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backClosesAnOpenDrawerFirstAndQuittingReleasesTheWakeLock() {
        // The activity's wake lock, which must be held while the screen is open.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // false turns off the animation, so the drawer is open at once, before back is pressed.
        drawer.openDrawer(Gravity.START, false);
        // Remembering the latest dialog lets the next check prove that back showed no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        back();     // the drawer takes it: no quit question
        assertTrue(ShadowDialog.getLatestDialog() == before);
        drawer.closeDrawer(Gravity.START, false);

        back();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tutup aplikasi ?");
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        assertTrue(nav.isFinishing());
        // Confirming the quit question finishes the activity and must also release the lock.
        assertFalse(lock.isHeld());
    }
}
