package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Product;

/**
 * Corrects a product's stock to the amount actually held; the server records the difference as a
 * movement.
 */
public class StockEditForm extends StockForm {

    public StockEditForm(Context context) {
        super(context);
    }

    public void open(Product product, OnStock onStock) {
        open("Ubah Stok", product, 0, onStock);
    }
}
