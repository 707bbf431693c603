package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.DiscountPromoForm;
import com.peldetor.id.owner.model.Product;

/**
 * Promo discounts: a tapped product opens its promo, a discount for a period.
 */
public class FragmentProductDiscountPromo extends FragmentProductList {

    @Override
    String title() {
        return "Diskon Promo";
    }

    @Override
    void onProduct(Product product) {
        new DiscountPromoForm(mContext).open(product);
    }
}
