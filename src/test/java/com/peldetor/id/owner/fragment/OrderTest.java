/*
 * Checks the order list fragments against StubServer. Orders are placed with a raw HTTP POST to
 * the shop endpoint, as a customer would place them. Each fragment is then attached, and its
 * RecyclerView rows are read by child position. product and place are public static and take the
 * server as an argument. show replaces the content frame and waits for the adapter count and for
 * the first child. Tests set order steps and update timestamps directly on the server's stored
 * rows to move orders into each list.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.OrderOpenActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.StubServer;

/** The order lists (Data Order in the drawer) against the backend replacement, with orders placed through its shop endpoint. */
public class OrderTest extends AppTest {

    @Before
    public void signIn() throws Exception {
        // Every test runs after login, before any fragment is shown or order placed.
        login();
    }

    /** A product of the seeded outlet: PCS, base price 10,000. */
    public static JSONObject product(StubServer server, String uxid, String name, double price, double stock) throws Exception {
        // Sale price and stock come from the caller; the unit is PCS and the base price 10,000.
        return server.db.add("product", new JSONObject().put("product_uxid", uxid).put("product_type", "GOODS").put("product_code", uxid)
                .put("product_name", name).put("product_unit", "PCS").put("product_base_price", 10000).put("product_sale_price", price)
                .put("product_stock", stock).put("otl_uxid", server.db.all("otl").get(0).getString("otl_uxid")));
    }

    /** Places an order in the outlet's online shop as a shop customer does; items "uxid:amount,...". */
    public static JSONObject place(StubServer server, String name, String items) throws Exception {
        // The request goes to the stub server's local port; the path picks the shop order
        // endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/shop.example/owner_api_v2/order/shop_order_place/").openConnection();
        c.setDoOutput(true);
        // The name, address and items are URL-encoded; the phone is fixed, and the outlet is named
        // by the first otl row's otl_urlid.
        String body = "otl_urlid=" + server.db.all("otl").get(0).getString("otl_urlid") + "&customer_realname=" + URLEncoder.encode(name, "UTF-8")
                + "&customer_phone=0812345&address1=" + URLEncoder.encode("Jl. Mawar 1", "UTF-8") + "&items=" + URLEncoder.encode(items, "UTF-8");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an HTTP error status, so refusals must arrive with a success
        // status and their reason in the JSON message.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Shows the fragment in the content frame, as NavActivity does, until its list holds that many rows (and shows the first). */
    RecyclerView show(Fragment fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // With rows at 0 the child condition needs zero children. With rows above 0 it needs at
        // least one: for 20 rows and 8 children, min(20, 8) = 8 passes, while 0 children gives
        // min(20, 1) = 1 and keeps waiting.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == Math.min(rows, Math.max(1, list.getChildCount())));
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void aPlacedOrderShowsInOrderMasuk() throws Exception {
        product(server, "kopi", "Kopi", 15000, 10);
        JSONObject placed = place(server, "Budi", "kopi:2");
        assertEquals("Order ORD-0001 berhasil dikirim", placed.getString("message"));

        FragmentOrderIn fragment = new FragmentOrderIn();
        RecyclerView list = show(fragment, 1);

        assertEquals("ORD-0001", text(list, 0, R.id.txtNumber));
        assertEquals("Budi", text(list, 0, R.id.txtName));
        // The total uses the sale price: 2 × 15,000 = 30,000.
        assertEquals("30.000", text(list, 0, R.id.txtTotal));
        assertEquals("MENUNGGU", text(list, 0, R.id.txtStep));
        assertEquals(2, server.db.find("item", "item_order_uxid", placed.getString("order_uxid")).getDouble("item_amount"), 0);
        // Placing an order leaves the product's stock at 10.
        assertEquals(10, server.db.find("product", "product_uxid", "kopi").getDouble("product_stock"), 0);

        list.getChildAt(0).findViewById(R.id.card).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderOpenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(placed.getString("order_uxid"), opened.getStringExtra("order_uxid"));
    }

    @Test
    public void eachListShowsTheOrdersInItsStepAndMutasiTheLatestChangeFirst() throws Exception {
        product(server, "kopi", "Kopi", 15000, 10);
        String[] steps = {"MENUNGGU", "TAGIHAN", "DIKIRIM", "SELESAI"};
        // DIKIRIM has the latest change (1003), then SELESAI (1002), so Mutasi lists them first
        // and second.
        int[] changed = {1000, 1001, 1003, 1002};
        for (int i = 0; i < steps.length; i++) {
            JSONObject o = server.db.find("order", "order_uxid", place(server, "Pembeli " + steps[i], "kopi:1").getString("order_uxid"));
            o.put("order_step", steps[i]).put("order_update_timestamp", changed[i]);
        }
        Fragment[] lists = {new FragmentOrderIn(), new FragmentOrderInv(), new FragmentOrderDelivery(), new FragmentOrderFinish()};
        // Each step list holds exactly one order, the buyer named after that step.
        for (int i = 0; i < lists.length; i++) assertEquals("Pembeli " + steps[i], text(show(lists[i], 1), 0, R.id.txtName));

        RecyclerView mutasi = show(new FragmentMutasi(), 4);
        assertEquals("DIKIRIM", text(mutasi, 0, R.id.txtStep));
        assertEquals("SELESAI", text(mutasi, 1, R.id.txtStep));
    }

    @Test
    public void theListPagesAndSearches() throws Exception {
        product(server, "kopi", "Kopi", 15000, 10);
        // 22 orders are more than the first page of 20.
        for (int i = 1; i <= 22; i++) place(server, "Pembeli " + i, "kopi:1");
        FragmentOrderIn fragment = new FragmentOrderIn();
        RecyclerView list = show(fragment, 20);

        // Scrolling to the last loaded row fetches the remaining two orders.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        assertEquals(22, list.getAdapter().getItemCount());

        // Order numbers follow placement order, so ORD-0007 is the seventh buyer.
        fragment.searchView.setQuery("ORD-0007", true);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Pembeli 7", text(list, 0, R.id.txtName));
    }

    @Test
    public void anEmptyListShowsItsEmptyImage() throws Exception {
        FragmentOrderDelivery fragment = new FragmentOrderDelivery();
        show(fragment, 0);
        View empty = fragment.getView().findViewById(R.id.imageEmpty);
        // The empty image is shown asynchronously after the empty answer arrives.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void theShopRefusesIncompleteOrders() throws Exception {
        product(server, "kopi", "Kopi", 15000, 10);
        // teh is not a product of the outlet.
        assertEquals("Produk tidak ditemukan", place(server, "Budi", "teh:1").getString("message"));
        // An amount of zero is refused even though the product exists.
        assertEquals("Jumlah Kopi tidak valid", place(server, "Budi", "kopi:0").getString("message"));
        // A name of only a space counts as missing.
        assertEquals("Nama, telepon dan alamat harus diisi", place(server, " ", "kopi:1").getString("message"));
        // An empty items string means nothing was ordered.
        assertEquals("Belum ada produk yang dipesan", place(server, "Budi", "").getString("message"));
        // No refused order leaves an order or item row behind.
        assertTrue(server.db.all("order").isEmpty());
        assertTrue(server.db.all("item").isEmpty());
    }
}
