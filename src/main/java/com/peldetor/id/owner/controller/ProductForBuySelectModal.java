package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Product;
import com.gentatekno.myutils.StringFunc;

/**
 * Picker of the products a purchase ("buy") or a purchase return ("rbuy": those of the purchase it is tied to) takes,
 * optionally of one category, shown with their purchase price and stock.
 */
public class ProductForBuySelectModal extends ListSelectPage<Product> {

    public interface OnSelect {
        void onClick(Product product);
    }

    public ProductForBuySelectModal(Context context, String module) {
        super(context, module + "/product_list/", "product_list", "Pilih Produk");
    }

    public void open(OnSelect onSelect) {
        open("", onSelect);
    }

    public void open(String categoryName, final OnSelect onSelect) {
        mParams.put("category_name", categoryName);
        show("Cari nama atau kode produk", new OnPick<Product>() {
            @Override
            public void onClick(Product product) {
                onSelect.onClick(product);
            }
        });
    }

    @Override
    Product parse(String json) {
        return new Product(json);
    }

    @Override
    String line1(Product product) {
        return product.getName();
    }

    @Override
    String line2(Product product) {
        return product.getCode() + "   " + StringFunc.toRupiah(product.getBasePrice()) + "   stok " + StringFunc.toRupiah(product.getStock()) + " " + product.getUnit();
    }
}
