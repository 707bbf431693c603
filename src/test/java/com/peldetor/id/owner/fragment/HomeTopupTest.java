/*
 * Exercises the home report fragment's top-up flow. After login the fragment is attached, and the
 * test waits until the topup_info preference is stored. It then taps through a chain of modal
 * dialogs: a package row, then a channel row, then an amount. modal returns the newest showing
 * dialog of the app's Dialog type, so each step acts on whichever dialog the previous tap opened.
 * The first test checks the stored topup row and the payment steps shown; the second checks that
 * an amount below the minimum keeps the form open and stores nothing.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Home: service status, and a top-up through package, channel and amount, answered with its payment instructions. */
public class HomeTopupTest extends AppTest {

    private FragmentReportHome home;

    private void openHome() throws Exception {
        login();
        home = new FragmentReportHome();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // The stored topup_info preference is taken as the sign that home data has loaded, so the
        // status text checks that follow do not race the request.
        waitFor(() -> prefs.getString("topup_info", null) != null);
    }

    /** The newest showing dialog of the app's Dialog kind (the loading overlays are plain dialogs). */
    private Dialog modal() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from newest to oldest finds the topmost dialog. Dismissed dialogs stay in the
        // shown list, which is why isShowing is also checked.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof Dialog && shown.get(i).isShowing()) return (Dialog) shown.get(i);
        return null;
    }

    /** Waits for the modal's list to fill, then taps the row whose text textId shows label. */
    private void pick(int textId, String label) throws Exception {
        ListView list = modal().findViewById(R.id.listView);
        // The modal's list fills asynchronously, so rows are only searched once at least one
        // exists.
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter rather than read from laid-out children,
            // so rows outside the visible area can match as well.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(label)) {
                // The click passes the row's position as both position and id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reaching here means no row had that text; the failure names the missing label.
        fail("no row " + label);
    }

    @Test
    public void topupIsRecordedUnpaidAndShowsHowToPay() throws Exception {
        openHome();
        assertTrue(home.txtStatus.getText().toString().startsWith("Layanan belum dibayar"));
        assertEquals("Belum ada permintaan Top Up", home.txtTopup.getText().toString());

        home.getView().findViewById(R.id.buttonTopup).performClick();
        pick(R.id.txtPriceLabel, "Rp 100.000 / bulan");
        pick(R.id.txtName, "BCA Virtual Account");
        ((EditText) modal().findViewById(R.id.edtTopupAmountValue)).setText("150000");
        modal().positiveActionPerformClick();
        // The instructions dialog has no amount field but does have a filled list. Requiring both
        // tells it apart from the form and from loading overlays.
        waitFor(() -> modal() != null && modal().findViewById(R.id.edtTopupAmountValue) == null
                && ((ListView) modal().findViewById(R.id.listView)).getAdapter().getCount() > 0);

        JSONObject topup = server.db.all("topup").get(0);
        assertEquals(1, server.db.all("topup").size());
        assertEquals(150000, topup.getInt("topup_amount"));
        assertEquals("BCAVA", topup.getString("topup_method"));
        assertEquals("UNPAID", topup.getString("topup_status"));
        // The owner's pay status stays "0" while the new top-up is unpaid.
        assertEquals("0", server.db.all("owner").get(0).getString("owner_app_pay_status"));
        String payCode = topup.getString("topup_pay_code");
        assertTrue(home.txtTopup.getText().toString().contains("Kode bayar: " + payCode));
        // The total to pay is 4,000 above the requested 150,000.
        assertTrue(home.txtTopup.getText().toString().contains("Total bayar: Rp 154.000"));
        ListView steps = modal().findViewById(R.id.listView);
        // The first instruction item holds HTML tags, which are stripped before comparing.
        assertEquals("ATM BCA", steps.getAdapter().getItem(0).toString().replaceAll("<[^>]*>", ""));
        assertEquals("3. Masukkan nomor Virtual Account " + payCode, steps.getAdapter().getItem(3));
    }

    @Test
    public void topupBelowTheMinimumIsRefused() throws Exception {
        openHome();
        home.getView().findViewById(R.id.buttonTopup).performClick();
        pick(R.id.txtPriceLabel, "Rp 50.000 / bulan");
        pick(R.id.txtName, "Alfamart");
        ((EditText) modal().findViewById(R.id.edtTopupAmountValue)).setText("5000");
        modal().positiveActionPerformClick();
        // waitForToast returns the toast text once that toast appears.
        assertEquals("Nilai top up minimal Rp 10.000", waitForToast("Nilai top up minimal Rp 10.000"));
        // After the refusal the amount field is still present, so the form dialog is still the
        // newest modal.
        assertTrue(modal().findViewById(R.id.edtTopupAmountValue) != null);
        assertTrue(server.db.all("topup").isEmpty());
        assertFalse(home.txtTopup.getText().toString().contains("Kode bayar"));
    }
}
