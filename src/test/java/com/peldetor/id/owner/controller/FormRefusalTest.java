/*
 * Checks two forms that refuse bad input with a toast before anything is sent. BalanceAddForm is
 * opened with no value, and its dialog must stay open. RegisterForm is given an address that is
 * not an email. Neither test logs in first.
 */
package com.peldetor.id.owner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Refusals the forms check themselves, before anything is sent. */
public class FormRefusalTest extends AppTest {

    @Test
    public void balanceAddRefusesAnEmptyValue() {
        new BalanceAddForm(activity).open();
        dialog().positiveActionPerformClick();
        assertEquals("Silahkan isi nilai", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the form open so the value can still be entered.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void registerRefusesAnInvalidEmail() {
        new RegisterForm(activity).open(null);
        ((EditText) dialog().findViewById(R.id.edtEmail)).setText("not-an-email");
        dialog().positiveActionPerformClick();
        assertEquals("Alamat email tidak valid", ShadowToast.getTextOfLatestToast());
    }
}
