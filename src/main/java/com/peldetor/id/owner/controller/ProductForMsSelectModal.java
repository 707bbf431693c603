/*
 * Lists products from the given module's product_list endpoint through ListSelectPage, showing the
 * name on one line and the code with stock and unit on the next, and hands the tapped product to
 * the caller.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Product;
import com.gentatekno.myutils.StringFunc;

/** Picker of the goods a stock mutation (module "mso" or "msi") can move, with their stock. */
public class ProductForMsSelectModal extends ListSelectPage<Product> {

    public interface OnSelect {
        void onClick(Product product);
    }

    public ProductForMsSelectModal(Context context, String module) {
        super(context, module + "/product_list/", "product_list", "Pilih Produk");
    }

    public void open(final OnSelect onSelect) {
        // The method reference adapts the caller's OnSelect to the OnPick that show() expects.
        show("Cari nama atau kode produk", onSelect::onClick);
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
        return product.getCode() + "   stok " + StringFunc.toRupiah(product.getStock()) + " " + product.getUnit();
    }
}
