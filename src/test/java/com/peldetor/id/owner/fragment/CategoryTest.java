/*
 * Drives the product-category screen, its add and edit form and the category picker used at sale
 * time in Robolectric, then checks both the shown rows and the records stored by the fake server.
 * Each test seeds categories and products through inherited helpers. It then shows the fragment
 * until the expected rows are laid out and acts through menu items, row options or form buttons.
 * It waits for toasts or row counts before asserting, because saves and reloads finish
 * asynchronously.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.CategoryProductSellSelectModal;
import com.peldetor.id.owner.model.Category;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Product categories (FragmentCategoryProduct, its form and the category pickers) against the backend replacement. */
public class CategoryTest extends ProductTestBase {

    /**
     * Reads the name label of the i-th laid-out child, so i must be below list.getChildCount(); an
     * index past the laid-out children gives null and a NullPointerException.
     */
    static String name(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * The name is typed in lower case yet expected back as MINUMAN, so the form upper-cases it;
     * the stored record must also carry the outlet id of the logged-in session.
     */
    @Test
    public void addedCategoryJoinsTheList() throws Exception {
        category("KOPI");
        FragmentCategoryProduct fragment = new FragmentCategoryProduct();
        RecyclerView list = show(fragment, 1);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        type(R.id.edtCategoryName, "minuman");
        form().positiveActionPerformClick();

        waitForToast("Kategori MINUMAN berhasil disimpan");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("MINUMAN", name(list, 1));
        assertEquals(otl, server.db.find("category", "category_name", "MINUMAN").getString("otl_uxid"));
    }

    /**
     * Renaming must also rewrite the category name stored on each product that used it, here
     * product 899001.
     */
    @Test
    public void renamedCategoryKeepsItsProducts() throws Exception {
        category("KOPI");
        product("GOODS", "899001", "Kopi Bubuk", "KOPI", 0);
        RecyclerView list = show(new FragmentCategoryProduct(), 1);

        option(list, "KOPI", "Ubah kategori");
        type(R.id.edtCategoryName, "KOPI BUBUK");
        form().positiveActionPerformClick();

        // Waits first because the row text changes only after the save and the reload that follows
        // it.
        waitFor(() -> name(list, 0).equals("KOPI BUBUK"));
        assertEquals("KOPI BUBUK", name(list, 0));
        assertEquals("KOPI BUBUK", server.db.find("product", "product_code", "899001").getString("product_category_name"));
    }

    /**
     * Deleting a category keeps its product but sets the product's category name to the empty
     * string.
     */
    @Test
    public void deletedCategoryLeavesItsProductsWithoutOne() throws Exception {
        category("KOPI");
        product("GOODS", "899001", "Kopi Bubuk", "KOPI", 0);
        RecyclerView list = show(new FragmentCategoryProduct(), 1);

        option(list, "KOPI", "Hapus kategori");
        confirmYes();

        waitForToast("Kategori KOPI telah dihapus");
        waitFor(() -> list.getChildCount() == 0);
        assertNull(server.db.find("category", "category_name", "KOPI"));
        assertEquals("", server.db.find("product", "product_code", "899001").getString("product_category_name"));
    }

    /**
     * "te" in lower case matches TEH but not KOPI, so the filter ignores case and one row remains.
     */
    @Test
    public void searchShowsMatchingCategories() throws Exception {
        category("KOPI");
        category("TEH");
        FragmentCategoryProduct fragment = new FragmentCategoryProduct();
        RecyclerView list = show(fragment, 2);

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("te");

        waitFor(() -> list.getChildCount() == 1);
        assertEquals("TEH", name(list, 0));
    }

    @Test
    public void categoryWithoutNameOrTwiceIsNotSaved() throws Exception {
        category("KOPI");
        FragmentCategoryProduct fragment = new FragmentCategoryProduct();
        show(fragment, 1);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));

        // The empty-name refusal is read straight away without waiting, whereas the duplicate
        // refusal below is awaited.
        form().positiveActionPerformClick();
        assertEquals("Silahkan isi nama kategori", ShadowToast.getTextOfLatestToast());

        // "kopi" clashes with the existing KOPI, so the duplicate check ignores case; the form
        // must stay open and the table still hold one category.
        type(R.id.edtCategoryName, "kopi");
        form().positiveActionPerformClick();
        waitForToast("Kategori KOPI sudah ada");
        assertTrue(form().isShowing());
        assertEquals(1, server.db.all("category").size());
    }

    /**
     * Of three categories only KOPI holds a GOODS product; HADIAH holds only a POINT product and
     * KOSONG holds none, so the picker is expected to list one row.
     */
    @Test
    public void sellPickerOffersCategoriesHoldingProducts() throws Exception {
        category("KOPI");
        category("HADIAH");
        category("KOSONG");
        product("GOODS", "899001", "Kopi Bubuk", "KOPI", 0);
        product("POINT", "H1", "Payung", "HADIAH", 0);
        // A one-element array lets the anonymous listener hand the picked category back to the
        // test method.
        final Category[] picked = {null};

        new CategoryProductSellSelectModal(activity).open(new CategoryProductSellSelectModal.OnSelect() {
            public void onClick(Category category) { picked[0] = category; }
            public void onAll() { }
            public void onClose() { }
        });
        ListView listView = (ListView) form().findViewById(R.id.listView);
        waitFor(() -> listView.getChildCount() == 1);
        assertEquals("KOPI", ((TextView) listView.getChildAt(0).findViewById(R.id.txtName)).getText().toString());

        // Clicking row 0 must pass the listener the KOPI category, identified by the uxid the
        // seeding helper gave it.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertEquals("catKOPI", picked[0].getUxid());
    }
}
