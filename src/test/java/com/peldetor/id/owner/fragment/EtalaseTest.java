/*
 * Checks the showcase product list in row and grid layouts, its search and category filter, the
 * setting that switches NavActivity's showcase to rows, and what it shows with the server stopped.
 * Products and categories are seeded through inherited helpers, and each shown row is compared as
 * the single string returned by row: name, price and, for goods, stock.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.NavActivity;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.PengaturanSistemForm;
import com.peldetor.id.owner.navigation.NavItem;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.Supplier;

/** The showcase, NavActivity's first screen, as rows and as a grid, against the backend replacement. */
public class EtalaseTest extends ProductTestBase {

    @Test
    public void rowsShowTheSellableProductsAndSearch() throws Exception {
        // Four products are seeded but three are expected: the POINT product is left out, only the
        // GOODS product carries a stock suffix, and rows are expected in name order.
        product("GOODS", "899001", "Kopi Bubuk", "", 4);
        product("SERVICES", "J1", "Cuci Motor", "", 0);
        product("PACK", "PK1", "Paket Hemat", "", 0);
        product("POINT", "H1", "Payung", "", 3);
        FragmentEtalaseRow fragment = new FragmentEtalaseRow();
        RecyclerView list = show(fragment, 3);

        assertEquals("Cuci Motor | Rp 15.000", row(list, 0));
        assertEquals("Kopi Bubuk | Rp 15.000 | 4 PCS", row(list, 1));
        assertEquals("Paket Hemat | Rp 15.000", row(list, 2));
        // Showing the fragment must also set the on_etalase preference.
        assertTrue(prefs.getBoolean("on_etalase", false));

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("kopi");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Kopi Bubuk | Rp 15.000 | 4 PCS", row(list, 0));
    }

    @Test
    public void theSystemSwitchTurnsTheNextShowcaseIntoRows() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 4);
        // NavActivity opens on the grid; the switch is expected to affect only a showcase opened
        // later.
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        Supplier<Fragment> content = () -> nav.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(FragmentEtalaseGrid.class, content.get().getClass());
        new PengaturanSistemForm(nav).open();
        ((Switch) dialog().findViewById(R.id.swEtalaseRow)).setChecked(true);
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan sistem berhasil disimpan");
        assertTrue(prefs.getBoolean("swEtalaseRow", false));

        ExpandableListView menu = nav.findViewById(R.id.navList);
        // Finds the menu group whose value is app_etalase and clicks it at its flat list position,
        // derived from the packed group position.
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++)
            if (((NavItem) menu.getExpandableListAdapter().getGroup(g)).getValue().equals("app_etalase"))
                menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
        // Waits for both the new class and a created view, since the fragment is replaced after
        // the click.
        waitFor(() -> content.get().getClass() == FragmentEtalaseRow.class && content.get().getView() != null);
        RecyclerView list = content.get().getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Kopi Bubuk | Rp 15.000 | 4 PCS", row(list, 0));
    }

    @Test
    public void gridShowsTheCategoryPicked() throws Exception {
        // Only Kopi Bubuk is in KOPI while Teh Celup has no category, so picking KOPI leaves one
        // row and puts the name on the button.
        category("KOPI");
        product("GOODS", "899001", "Kopi Bubuk", "KOPI", 4);
        product("GOODS", "899002", "Teh Celup", "", 2);
        FragmentEtalaseGrid fragment = new FragmentEtalaseGrid();
        RecyclerView list = show(fragment, 2);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        fragment.getView().findViewById(R.id.buttonCategory).performClick();
        pick("KOPI");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Kopi Bubuk | Rp 15.000 | 4 PCS", row(list, 0));
        assertEquals("KOPI", ((TextView) fragment.getView().findViewById(R.id.buttonCategory)).getText().toString());
    }

    @Test
    public void keptProductsShowWhenTheServerCannotBeReached() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 4);
        // The first showing loads the product while the server runs, so it can be kept.
        show(new FragmentEtalaseGrid(), 1);
        server.stop();

        // With the server stopped, the second showing shows the expected toast yet still lists the
        // kept product.
        RecyclerView list = show(new FragmentEtalaseGrid(), 1);
        waitForToast("Koneksi gagal, silahkan coba beberapa saat lagi");
        assertEquals("Kopi Bubuk | Rp 15.000 | 4 PCS", row(list, 0));
    }
}
