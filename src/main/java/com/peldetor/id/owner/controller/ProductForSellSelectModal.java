package com.peldetor.id.owner.controller;

import android.content.Context;

/**
 * Picker of the products a sale takes (goods, services, packs), optionally of one category: ProductForRsellSelectModal's
 * list, search and paging over sell/product_list/. The point exchange uses it over point/product_list/ (point items).
 */
public class ProductForSellSelectModal extends ProductForRsellSelectModal {

    public ProductForSellSelectModal(Context context) {
        this(context, "sell");
    }

    /** module: the transaction module whose product_list is shown, "sell" or "point". */
    public ProductForSellSelectModal(Context context, String module) {
        super(context);
        mPath = module + "/product_list/";
    }
}
