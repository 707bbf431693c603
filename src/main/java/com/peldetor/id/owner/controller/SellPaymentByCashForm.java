package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.R;

/**
 * Dialog that takes a sale's cash into a cashbox (the outlet's default one unless another is picked) and closes it
 * (sell/transaction_save). Cash above the total is change; cash below it leaves the rest as the customer's credit (the
 * server refuses it for a sale without a customer). The closed sale and its cart list go to OnUpdate; a refusal is
 * toasted and leaves the dialog open.
 */
public class SellPaymentByCashForm extends RsellPaymentByCashForm {

    public SellPaymentByCashForm(Context context) {
        super(context);
        mModule = "sell";
        mTitle = "Bayar Tunai";
        mLayout = R.layout.sika_frm_sell_payment_by_cash_form;
    }
}
