package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.ProductGoodsForm;
import com.peldetor.id.owner.model.Product;

/**
 * The product library: the backend's catalogue of common products, searched by name or code (typed or scanned). A tapped
 * product opens the goods form filled in from it, to be saved as a product of the outlet.
 */
public class FragmentProductLib extends FragmentProductList {

    @Override
    String title() {
        return "Pustaka Produk";
    }

    @Override
    String action() {
        return "product_lib_";
    }

    @Override
    void onProduct(Product product) {
        new ProductGoodsForm(mContext).addFromLib(product, new ProductGoodsForm.OnProduct() {
            @Override
            public void onFinish(Product product) {
            }
        });
    }
}
