/*
 * Reuses ListSelectPage with the supplier_search path and the supplier_list key. parse moves each
 * supplier's supplier_ fields onto the customer_ keys that Customer reads. line1 and line2 give
 * the name and phone rows, and open adapts OnPick to this class's OnSelect.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

/** Picker of the outlet's suppliers, searched by name or phone; each row is read as a Customer (uxid, name, phone). */
public class SupplierSelectModal extends ListSelectPage<Customer> {

    public interface OnSelect {
        void onClick(Customer supplier);
    }

    public SupplierSelectModal(Context context) {
        super(context, "supplier/supplier_search/", "supplier_list", "Pilih Supplier");
    }

    public void open(final OnSelect onSelect) {
        show("Cari supplier", new OnPick<Customer>() {
            @Override
            public void onClick(Customer supplier) {
                onSelect.onClick(supplier);
            }
        });
    }

    @Override
    Customer parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // optString turns any missing supplier field into an empty string, so the Customer
            // always gets all three keys.
            return new Customer(new JSONObject().put("customer_uxid", o.optString("supplier_uxid"))
                    .put("customer_realname", o.optString("supplier_realname")).put("customer_phone", o.optString("supplier_phone")).toString());
        } catch (JSONException e) {
            // An unparseable row still yields a Customer, built from an empty string, instead of
            // being dropped.
            return new Customer("");
        }
    }

    @Override
    String line1(Customer supplier) {
        // The first row line shows the supplier's name as held in customer_realname.
        return supplier.getRealname();
    }

    @Override
    String line2(Customer supplier) {
        return supplier.getPhone();
    }
}
