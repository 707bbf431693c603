package com.peldetor.id.owner.fragment;

import android.content.Intent;

import com.peldetor.id.owner.activity.DiscountCartActivity;
import com.peldetor.id.owner.model.Product;

/**
 * Shopping discounts: a tapped product opens DiscountCartActivity, its discounts by the amount bought.
 */
public class FragmentProductDiscountCart extends FragmentProductList {

    @Override
    String title() {
        return "Diskon Belanja";
    }

    @Override
    void onProduct(Product product) {
        Intent intent = new Intent(mContext, DiscountCartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("product", product.getString());
        startActivity(intent);
    }
}
