package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.PriceLevelSelectModal;
import com.peldetor.id.owner.model.Product;

/**
 * Price levels: a tapped product opens its levels (a named price from a minimum amount) to add or delete.
 */
public class FragmentProductPriceLevel extends FragmentProductList {

    @Override
    String title() {
        return "Level Harga";
    }

    @Override
    void onProduct(Product product) {
        new PriceLevelSelectModal(mContext).edit(product);
    }
}
