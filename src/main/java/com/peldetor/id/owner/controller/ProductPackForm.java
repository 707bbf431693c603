package com.peldetor.id.owner.controller;

import android.content.Context;

/**
 * The product form for pack products (product_type PACK); their contents are edited in
 * ProductPackActivity.
 */
public class ProductPackForm extends ProductGoodsForm {
    public ProductPackForm(Context context) {
        super(context, "PACK");
    }
}
