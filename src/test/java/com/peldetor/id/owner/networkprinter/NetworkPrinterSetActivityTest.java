/*
 * Robolectric tests that open the LAN printer settings screen, type an address and port, and press
 * save, then check whether the activity finishes and what reached prefs.
 */
package com.peldetor.id.owner.networkprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The LAN printer's address and port, started as NavActivity does. */
public class NetworkPrinterSetActivityTest extends AppTest {

    /**
     * Every test also checks that the port field starts at 9100 before anything is typed.
     */
    private NetworkPrinterSetActivity open(String address, String port) {
        NetworkPrinterSetActivity screen = Robolectric.buildActivity(NetworkPrinterSetActivity.class,
                new Intent(activity, NetworkPrinterSetActivity.class)).setup().get();
        assertEquals("9100", ((EditText) screen.findViewById(R.id.edtPort)).getText().toString());
        ((EditText) screen.findViewById(R.id.edtAddress)).setText(address);
        ((EditText) screen.findViewById(R.id.edtPort)).setText(port);
        screen.findViewById(R.id.buttonSave).performClick();
        return screen;
    }

    @Test
    public void savesAddressAndPort() {
        assertTrue(open("192.168.1.50", "9101").isFinishing());
        assertEquals("192.168.1.50", prefs.getString("networkPrinterAddress", ""));
        // The port is stored as an integer, not as the typed string.
        assertEquals(9101, prefs.getInteger("networkPrinterPort", 0));
    }

    @Test
    public void refusesAnInvalidPort() {
        // 70000 is above 65535, the highest TCP port; the screen must stay open, show a toast and
        // leave even the address pref at its empty default.
        assertFalse(open("192.168.1.50", "70000").isFinishing());
        assertEquals("Port printer tidak valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("networkPrinterAddress", ""));
    }
}
