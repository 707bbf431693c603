package com.peldetor.id.owner.controller;

import android.content.Context;

/**
 * The product form for point items (product_type POINT), priced in points.
 */
public class ProductPointForm extends ProductGoodsForm {
    public ProductPointForm(Context context) {
        super(context, "POINT");
    }
}
