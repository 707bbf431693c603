package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Product;
import com.gentatekno.myutils.StringFunc;

/**
 * Picker of the products a sales return can take back (those of the sale it is tied to, else every product sold),
 * optionally of one category.
 */
public class ProductForRsellSelectModal extends ListSelectPage<Product> {

    public interface OnSelect {
        void onClick(Product product);
    }

    public ProductForRsellSelectModal(Context context) {
        super(context, "rsell/product_list/", "product_list", "Pilih Produk");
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
        return product.getCode() + "   " + StringFunc.toRupiah(product.getSalePrice()) + "   stok " + StringFunc.toRupiah(product.getStock()) + " " + product.getUnit();
    }
}
