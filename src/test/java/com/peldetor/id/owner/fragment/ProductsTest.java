/*
 * Exercises the list fragments for goods, services, packs and point items, plus the pack contents
 * screen. Each test seeds products or starts empty and drives the screen through menu items, row
 * action sheets, forms or the barcode dialog. It then compares the row text built by row with the
 * matching record in server.db. The goods tests also cover paging, search, barcode and category
 * filtering, and the product form's refusals.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.ProductPackActivity;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Goods, services, packs and point items (their fragments, forms and the pack screen) against the backend replacement. */
public class ProductsTest extends ProductTestBase {

    @Test
    public void goodsAddedWithStockShowInTheList() throws Exception {
        FragmentProductGoods fragment = new FragmentProductGoods();
        RecyclerView list = show(fragment, 0);

        // The add menu item is invoked directly on the fragment, with no toolbar involved.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        type(R.id.edtCode, "899001");
        type(R.id.edtName, "Kopi Bubuk");
        type(R.id.edtSalePrice, "15000");
        form().positiveActionPerformClick();
        // Saving a new goods product leads on to a stock form, so the amount is typed and saved as
        // a second step.
        waitForToast("Produk Kopi Bubuk berhasil disimpan");
        type(R.id.edtAmount, "5");
        form().positiveActionPerformClick();

        waitForToast("Stok Kopi Bubuk berhasil disimpan");
        // The test waits until the row shows the stock of 5, since the product row can appear
        // before the stock is saved.
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).endsWith("5 PCS"));
        assertEquals("Kopi Bubuk | Rp 15.000 | 5 PCS", row(list, 0));
        JSONObject stored = server.db.find("product", "product_code", "899001");
        assertEquals("GOODS", stored.getString("product_type"));
        assertEquals(5, stored.getDouble("product_stock"), 0);
        // The stock is kept both on the product and as its own stock record.
        assertEquals(5, server.db.find("stock", "stock_product_uxid", stored.getString("product_uxid")).getDouble("stock_amount"), 0);
    }

    @Test
    public void goodsListPagesAndSearches() throws Exception {
        // Codes 899010 to 899034 give 25 products.
        for (int i = 10; i < 35; i++) product("GOODS", "8990" + i, "Barang " + i, "", 1);
        FragmentProductGoods fragment = new FragmentProductGoods();
        RecyclerView list = show(fragment, 20);

        // Scrolling to the last row of the first 20 loads the remaining five.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(25, list.getAdapter().getItemCount());

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("barang 31");
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(row(list, 0).startsWith("Barang 31"));
    }

    @Test
    public void scannedBarcodeFindsItsProduct() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        product("GOODS", "899002", "Teh Celup", "", 1);
        FragmentProductGoods fragment = new FragmentProductGoods();
        RecyclerView list = show(fragment, 2);

        fragment.getView().findViewById(R.id.buttonBarcode).performClick();
        AlertDialog scanner = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(scanner).getView()).setText("899002");
        scanner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> list.getChildCount() == 1);
        assertTrue(row(list, 0).startsWith("Teh Celup"));
    }

    @Test
    public void categoryPickedFiltersTheList() throws Exception {
        category("KOPI");
        product("GOODS", "899001", "Kopi Bubuk", "KOPI", 1);
        product("GOODS", "899002", "Teh Celup", "", 1);
        FragmentProductGoods fragment = new FragmentProductGoods();
        RecyclerView list = show(fragment, 2);

        fragment.getView().findViewById(R.id.buttonCategory).performClick();
        // The category picker is a form dialog with its own list, holding the one seeded category.
        ListView categories = (ListView) form().findViewById(R.id.listView);
        waitFor(() -> categories.getChildCount() == 1);
        categories.performItemClick(categories.getChildAt(0), 0, 0);

        waitFor(() -> list.getChildCount() == 1);
        assertTrue(row(list, 0).startsWith("Kopi Bubuk"));
        assertEquals("KOPI", ((TextView) fragment.getView().findViewById(R.id.buttonCategory)).getText().toString());
    }

    @Test
    public void editedProductUpdatesItsRow() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductGoods(), 1);

        option(list, "Kopi Bubuk", "Ubah produk");
        // Typed with a comma, the price is stored as 17500 and shown back as 17.500.
        type(R.id.edtSalePrice, "17,500");
        form().positiveActionPerformClick();

        waitFor(() -> row(list, 0).contains("17.500"));
        assertEquals("Kopi Bubuk | Rp 17.500 | 1 PCS", row(list, 0));
        assertEquals(17500, server.db.find("product", "product_code", "899001").getDouble("product_sale_price"), 0);
    }

    @Test
    public void deletedProductLeavesTheList() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductGoods(), 1);

        option(list, "Kopi Bubuk", "Hapus produk");
        confirmYes();

        waitForToast("Produk Kopi Bubuk telah dihapus");
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(server.db.all("product").isEmpty());
    }

    @Test
    public void productWithoutNameOrWithATakenCodeIsNotSaved() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        FragmentProductGoods fragment = new FragmentProductGoods();
        show(fragment, 1);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));

        type(R.id.edtCode, "899001");
        form().positiveActionPerformClick();
        // Refused at once for the empty name, before the code is checked.
        assertEquals("Silahkan isi nama produk", ShadowToast.getTextOfLatestToast());

        type(R.id.edtName, "Kopi Susu");
        form().positiveActionPerformClick();
        // With a name filled in, 899001 is refused as taken and the toast names the product that
        // holds it. The form stays open.
        waitForToast("Kode 899001 sudah dipakai Kopi Bubuk");
        assertTrue(form().isShowing());
        assertEquals(1, server.db.all("product").size());
    }

    @Test
    public void servicesAreListedAndAddedApartFromGoods() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        product("SERVICES", "J1", "Cuci Motor", "", 0);
        FragmentProductServices fragment = new FragmentProductServices();
        // Only the SERVICES product is listed, and its row shows a price but no stock.
        RecyclerView list = show(fragment, 1);
        assertEquals("Cuci Motor | Rp 15.000", row(list, 0));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        type(R.id.edtName, "Servis AC");
        form().positiveActionPerformClick();

        // The new service is appended after the seeded one.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(row(list, 1).startsWith("Servis AC"));
        assertEquals("SERVICES", server.db.find("product", "product_name", "Servis AC").getString("product_type"));
    }

    @Test
    public void newPackOpensItsContents() throws Exception {
        FragmentProductPack fragment = new FragmentProductPack();
        RecyclerView list = show(fragment, 0);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        type(R.id.edtName, "Paket Hemat");
        form().positiveActionPerformClick();

        waitFor(() -> list.getChildCount() == 1);
        // Saving a pack starts its contents screen, with the saved product passed as JSON in the
        // product extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductPackActivity.class.getName(), started.getComponent().getClassName());
        JSONObject pack = server.db.find("product", "product_name", "Paket Hemat");
        assertEquals("PACK", pack.getString("product_type"));
        assertEquals(pack.getString("product_uxid"), new JSONObject(started.getStringExtra("product")).getString("product_uxid"));
    }

    @Test
    public void packContentsAreAddedChangedAndTakenOut() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        JSONObject pack = product("PACK", "PK1", "Paket Hemat", "", 0);
        ProductPackActivity screen = Robolectric.buildActivity(ProductPackActivity.class,
                new Intent(activity, ProductPackActivity.class).putExtra("product", pack.toString())).setup().get();
        ListView items = screen.findViewById(R.id.listView);

        ((EditText) screen.findViewById(R.id.edtSearch)).setText("kopi");
        screen.findViewById(R.id.buttonAdd).performClick();
        // Picker rows show the product name followed by its code in brackets.
        pick("Kopi Bubuk (899001)");
        waitFor(() -> items.getChildCount() == 1);
        assertEquals("Kopi Bubuk", ((TextView) items.getChildAt(0).findViewById(R.id.txtName)).getText().toString());

        items.performItemClick(items.getChildAt(0), 0, 0);
        // Amount 3 makes the pack's cost 3 × the item's seeded base price of 10000.
        type(R.id.edtKomposisiItemProductAmount, "3");
        form().positiveActionPerformClick();
        waitFor(() -> ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString().endsWith("30.000"));
        // The pack's sale price stays at the seeded 15000, while its cost shows 30000.
        assertEquals("Harga jual Rp 15.000  ·  Modal Rp 30.000", ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
        assertEquals(3, server.db.find("pack", "pack_product_uxid", "pPK1").getDouble("pack_item_product_amount"), 0);

        items.performItemClick(items.getChildAt(0), 0, 0);
        // An amount of 0 takes the item out of the pack instead of storing a zero.
        type(R.id.edtKomposisiItemProductAmount, "0");
        form().positiveActionPerformClick();
        waitFor(() -> items.getChildCount() == 0);
        assertNull(server.db.find("pack", "pack_product_uxid", "pPK1"));
        // With no items left, the pack's base price drops from the seeded 10000 to 0. It is read
        // off the seeded JSON, which relies on server.db updating that object in place.
        assertEquals(0, pack.getDouble("product_base_price"), 0);
    }

    @Test
    public void pointItemIsPricedInPoints() throws Exception {
        FragmentProductPoint fragment = new FragmentProductPoint();
        RecyclerView list = show(fragment, 0);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // The point form relabels the sale price field as a price in points.
        assertEquals("Harga Poin", ((TextView) form().findViewById(R.id.txtSalePrice)).getText().toString());
        type(R.id.edtName, "Payung");
        type(R.id.edtSalePrice, "250");
        form().positiveActionPerformClick();

        waitFor(() -> list.getChildCount() == 1);
        // A point row shows the price in Poin and a stock of 0 PCS.
        assertEquals("Payung | 250 Poin | 0 PCS", row(list, 0));
        assertEquals("POINT", server.db.find("product", "product_name", "Payung").getString("product_type"));
    }
}
