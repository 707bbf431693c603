/*
 * Exercises the customer, supplier, staff and member lists, a staff member's monthly sales screen,
 * a customer's yearly purchases and the customer picker in Robolectric against the fake server's
 * database. setUp logs in and keeps the first outlet's id, which contact and sale stamp on each
 * seeded row. Tests seed rows straight into server.db, show a fragment and wait for its rows. They
 * open a row's bottom sheet by clicking its card, then find the action by its visible text with a
 * recursive search of the dialog's views. Asserts cover both the shown text and the stored record,
 * and most wait first because loading and saving finish asynchronously.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.StafSalesMonthActivity;
import com.peldetor.id.owner.controller.CustomerSelectModal;
import com.peldetor.id.owner.model.Customer;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.myutils.TimeFunc;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contact screens (customers, suppliers, staff, members), a staff member's and a customer's sales, and the customer picker. */
public class ContactTest extends AppTest {

    /**
     * Outlet id of the logged-in session, read in setUp after login and written on every seeded
     * row.
     */
    String otl;
    /**
     * Seed time in epoch seconds, fixed once per test so sales offset from it (now - 60, now - 40
     * * 86400) keep stable relative ages.
     */
    long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        login();
        otl = server.db.all("otl").get(0).getString("otl_uxid");
    }

    /**
     * Builds every key from the table name, so kind must be the table prefix: contact("staf",
     * "Andi", ...) writes staf_uxid "stafAndi", staf_realname and staf_timestamp. Since the uxid
     * is kind plus name, two contacts of one kind need different names.
     */
    JSONObject contact(String kind, String name, String phoneKey, String phone) throws Exception {
        return server.db.add(kind, new JSONObject().put(kind + "_uxid", kind + name).put("otl_uxid", otl)
                .put(kind + "_realname", name).put(phoneKey, phone).put(kind + "_timestamp", now));
    }

    /** A sale with one line per {product, amount, sale value, base total}. */
    void sale(String worker, String customer, long timestamp, String status, Object[]... lines) throws Exception {
        // The id is "T" plus the current transaction count, so ids run T0, T1, ... in the order
        // sales are seeded.
        String uxid = "T" + server.db.all("transaction").size();
        double total = 0;
        for (Object[] l : lines) {
            // Each cart id is the sale id plus the product name and each product uxid is "P" plus
            // the name, so two lines of one product in one sale would share a cart id.
            server.db.add("cart", new JSONObject().put("cart_uxid", uxid + l[0]).put("transaction_uxid", uxid).put("otl_uxid", otl)
                    .put("cart_product_uxid", "P" + l[0]).put("cart_product_name", l[0]).put("cart_product_unit", "pcs")
                    .put("cart_amount", l[1]).put("cart_sale_value", l[2]).put("cart_base_total", l[3]));
            // The cast unboxes through Double, so l[2] must be written 30000.0, not 30000, or a
            // ClassCastException follows; the total sums sale values, e.g. 15000.0 + 5000.0 =
            // 20000.0.
            total += (double) l[2];
        }
        server.db.add("transaction", new JSONObject().put("transaction_uxid", uxid).put("otl_uxid", otl).put("transaction_type", "sell")
                .put("transaction_status", status).put("transaction_worker_uxid", worker).put("transaction_customer_uxid", customer)
                .put("transaction_total", total).put("transaction_timestamp", timestamp));
    }

    /**
     * commitNow attaches the fragment synchronously, so getView is non-null on the next line.
     */
    RecyclerView show(FragmentCustomer fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        return rows(list, rows);
    }

    RecyclerView rows(RecyclerView list, int rows) throws Exception {
        // Waits on both the adapter count and the laid-out children, because the adapter can
        // report new items before layout has made their views.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the first row, then the bottom-sheet action (or confirmation button) with this title. */
    void option(RecyclerView list, String action) {
        list.getChildAt(0).findViewById(R.id.card).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    /**
     * Depth-first walk of the view tree that clicks the first TextView whose text equals the given
     * text; it returns performClick's result, so a match without a click listener lets the search
     * go on to later views.
     */
    static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Waits on the adapter's count rather than on child views, so rows need not be laid out; the
     * list is looked up under the given parent.
     */
    ListView listView(View parent, int rows) throws Exception {
        ListView list = parent.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == rows);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void anAddedCustomerShowsInTheList() throws Exception {
        FragmentCustomer fragment = new FragmentCustomer();
        RecyclerView list = show(fragment, 0);

        // Fields are filled through the latest dialog, so the customer form must be the last
        // dialog opened.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        ((EditText) dialog().findViewById(R.id.edtRealname)).setText("Budi");
        ((EditText) dialog().findViewById(R.id.edtPhone)).setText("0812");
        dialog().positiveActionPerformClick();

        waitForToast("Budi berhasil ditambahkan");
        rows(list, 1);
        assertEquals("Budi", text(list.getChildAt(0), R.id.txtName));
        assertEquals("0812", text(list.getChildAt(0), R.id.txtPhone));
        assertEquals("0812", server.db.find("customer", "customer_realname", "Budi").getString("customer_phone"));
    }

    @Test
    public void membersAreSearchedByNameOrPhone() throws Exception {
        // Members keep their phone in usr_whatsapp, and searching "0899" must match it and leave
        // only Budi.
        contact("usr", "Ani", "usr_whatsapp", "0811");
        contact("usr", "Budi", "usr_whatsapp", "0899");
        FragmentUsr fragment = new FragmentUsr();
        RecyclerView list = show(fragment, 2);

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("0899");

        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Budi", text(list.getChildAt(0), R.id.txtName));
    }

    @Test
    public void aSupplierIsEditedThenDeleted() throws Exception {
        JSONObject supplier = contact("supplier", "CV Maju", "supplier_phone", "021");
        RecyclerView list = show(new FragmentSupplier(), 1);

        option(list, "Ubah");
        ((EditText) dialog().findViewById(R.id.edtRealname)).setText("CV Maju Jaya");
        dialog().positiveActionPerformClick();
        waitForToast("CV Maju Jaya berhasil diubah");
        waitFor(() -> text(list.getChildAt(0), R.id.txtName).equals("CV Maju Jaya"));
        assertEquals("CV Maju Jaya", supplier.getString("supplier_realname"));

        option(list, "Hapus");
        // The delete confirmation is accepted by the newest dialog's positive action button rather
        // than by its text.
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitForToast("CV Maju Jaya berhasil dihapus");
        rows(list, 0);
        assertNull(server.db.find("supplier", "supplier_uxid", supplier.getString("supplier_uxid")));
    }

    @Test
    public void aStaffMembersMonthlySalesAreSummed() throws Exception {
        String staf = contact("staf", "Andi", "staf_phone", "").getString("staf_uxid");
        // Only the first two sales are expected to count: the one 40 days back lies in another
        // month, the draft is not closed and the last belongs to another worker. That gives count
        // 2, total 30000 + 15000 + 5000 = 50.000 and profit (30000 - 20000) + (15000 - 10000) +
        // (5000 - 3000) = 17.000.
        sale(staf, "", now - 60, "closed", new Object[]{"Kopi", 2.0, 30000.0, 20000.0});
        sale(staf, "", now - 30, "closed", new Object[]{"Kopi", 1.0, 15000.0, 10000.0}, new Object[]{"Teh", 1.0, 5000.0, 3000.0});
        sale(staf, "", now - 40 * 86400, "closed", new Object[]{"Teh", 9.0, 45000.0, 27000.0});
        sale(staf, "", now, "draft", new Object[]{"Teh", 1.0, 5000.0, 3000.0});
        sale("other", "", now, "closed", new Object[]{"Kopi", 1.0, 15000.0, 10000.0});
        RecyclerView list = show(new FragmentStaf(), 1);

        option(list, "Penjualan bulanan");
        // The action starts StafSalesMonthActivity; its intent is taken from the shadow and used
        // to build that activity for real.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        StafSalesMonthActivity sales = Robolectric.buildActivity(StafSalesMonthActivity.class, intent).setup().get();

        ListView products = listView(sales.findViewById(android.R.id.content), 2);
        assertEquals("Andi", sales.getTitle().toString());
        assertEquals("2", text(sales.findViewById(android.R.id.content), R.id.txtTransactionCount));
        assertEquals("50.000", text(sales.findViewById(android.R.id.content), R.id.txtTransactionTotal));
        assertEquals("17.000", text(sales.findViewById(android.R.id.content), R.id.txtTransactionProfit));
        // getView with a null convertView builds row 0 without layout; Kopi sums 2 + 1 = 3 pcs and
        // 30000 + 15000 = 45.000.
        View first = products.getAdapter().getView(0, null, products);
        assertEquals("Kopi", text(first, R.id.txtProductName));
        assertEquals("3 pcs", text(first, R.id.txtAmount));
        assertEquals("45.000", text(first, R.id.txtValue));
    }

    /** The current month's report is cached; with the server unreachable, another month must not show it. */
    @Test
    public void anotherMonthOfflineShowsNoneOfTheCachedMonthsSales() throws Exception {
        String staf = contact("staf", "Andi", "staf_phone", "").getString("staf_uxid");
        sale(staf, "", now, "closed", new Object[]{"Kopi", 2.0, 30000.0, 20000.0});
        // Opens the month screen directly with the staff id as the staf_uxid extra; one product
        // row loaded means the current month has been fetched.
        View content = Robolectric.buildActivity(StafSalesMonthActivity.class,
                new Intent(activity, StafSalesMonthActivity.class).putExtra("staf_uxid", staf)).setup().get().findViewById(android.R.id.content);
        ListView products = listView(content, 1);
        // Points the app at a local port expected to refuse connections, so the next month's load
        // cannot reach the server.
        prefs.saveString("protocolHost", "http://127.0.0.1:1/");

        content.findViewById(R.id.buttonBulan).performClick();
        // Rows 0..11 are January..December; this picks the month before the current one.
        ProductTestBase.find(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .performItemClick(null, (Integer.parseInt(TimeFunc.getMonth()) + 10) % 12, 0);
        // The progress view turning GONE marks the failed load as done before the empty result is
        // checked.
        waitFor(() -> content.findViewById(R.id.progressView).getVisibility() == View.GONE);

        assertEquals("0", text(content, R.id.txtTransactionCount));
        assertEquals(0, products.getAdapter().getCount());
    }

    @Test
    public void aCustomersPurchasesOfTheYearAreListedPerProduct() throws Exception {
        String budi = contact("customer", "Budi", "customer_phone", "").getString("customer_uxid");
        // Only Budi's two sales count and the Gula sale to "other" adds no row; Teh sums 1 + 3 = 4
        // pcs and 5000 + 15000 = 20.000, with Kopi expected first.
        sale("", budi, now - 60, "closed", new Object[]{"Kopi", 2.0, 30000.0, 20000.0}, new Object[]{"Teh", 1.0, 5000.0, 3000.0});
        sale("", budi, now - 30, "closed", new Object[]{"Teh", 3.0, 15000.0, 9000.0});
        sale("", "other", now, "closed", new Object[]{"Gula", 1.0, 15000.0, 10000.0});
        RecyclerView list = show(new FragmentCustomer(), 1);

        option(list, "Pembelian produk tahun ini");

        // The dialog's root view is used as the search base so the list inside the purchases
        // dialog is found.
        ListView products = listView(dialog().findViewById(R.id.listView).getRootView(), 2);
        View first = products.getAdapter().getView(0, null, products), second = products.getAdapter().getView(1, null, products);
        assertEquals("Kopi", text(first, R.id.txtProductName));
        assertEquals("Teh", text(second, R.id.txtProductName));
        assertEquals("4 pcs", text(second, R.id.txtAmount));
        assertEquals("20.000", text(second, R.id.txtValue));
    }

    @Test
    public void theCustomerPickerSearchesAndPicks() throws Exception {
        contact("customer", "Ani", "customer_phone", "0811");
        contact("customer", "Budi", "customer_phone", "0899");
        // A one-element array carries the chosen customer out of the anonymous listener.
        Customer[] picked = {null};
        new CustomerSelectModal(activity).open(new CustomerSelectModal.OnSelect() {
            @Override
            public void onClick(Customer customer) {
                picked[0] = customer;
            }

            @Override
            public void onCancel() {
            }
        });
        View modal = dialog().findViewById(R.id.listView).getRootView();
        ListView list = listView(modal, 2);

        ((EditText) modal.findViewById(R.id.edtSearch)).setText("bud");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Position 0 of the filtered list, which by now holds only Budi.
        list.performItemClick(null, 0, 0);

        assertEquals("Budi", picked[0].getRealname());
        assertEquals("0899", picked[0].getPhone());
    }

    /**
     * An empty name is refused at once: the toast is read without waiting, the form stays open and
     * no supplier is stored.
     */
    @Test
    public void aContactNeedsAName() throws Exception {
        FragmentSupplier fragment = new FragmentSupplier();
        show(fragment, 0);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        dialog().positiveActionPerformClick();

        assertEquals("Silahkan isi nama", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertTrue(server.db.all("supplier").isEmpty());
    }
}
