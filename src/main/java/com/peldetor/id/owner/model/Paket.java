/*
 * Holds one package offer as three integers (price, trx, size), each paired with a display label,
 * and converts it to and from a flat JSON object. The string constructor reads the same keys that
 * toJSON writes, so new Paket(p.getString()) rebuilds the same fields. Missing or unreadable keys
 * leave the defaults of 0 and "" in place instead of failing.
 */
package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Paket {
    public Paket() {
    }

    private int price=0;
    private int trx=0;
    private int size=0;

    private String price_label="";
    private String trx_label="";
    private String size_label="";

    /**
     * Each key is read in its own try, so one absent or mistyped key only keeps that field's
     * default. Input that cannot be parsed goes to the outer catch and leaves every field at its
     * default.
     */
    public Paket(String strJson) {
        //==============================================================================================
        //get Paket from JSON
        //==============================================================================================
        try {
            JSONObject json = new JSONObject(strJson);
            try {
                this.price = json.getInt("paket_price");
            }catch (JSONException r){}
            try {
                this.trx = json.getInt("paket_trx");
            }catch (JSONException r){}
            try {
                this.size = json.getInt("paket_size");
            }catch (JSONException r){}

            try {
                this.price_label = json.getString("paket_price_label");
            }catch (JSONException r){}
            try {
                this.trx_label = json.getString("paket_trx_label");
            }catch (JSONException r){}
            // This read has no try of its own, so a missing label jumps to the outer catch.
            // Because it is the last read, only this one field is skipped.
            this.size_label = json.getString("paket_size_label");

        } catch (JSONException e) {}
    }

    /**
     * Builds a fresh object on each call. A label set to null through a setter is dropped from the
     * output, because put with a null value removes the key.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("paket_price_label",this.price_label);
            json.put("paket_trx_label",this.trx_label);
            json.put("paket_size_label",this.size_label);

            json.put("paket_price",this.price);
            json.put("paket_trx",this.trx);
            json.put("paket_size",this.size);

        } catch (JSONException e) {}
        return json;
    }

    public String getString(){
        return toJSON().toString();
    }

    public int getPrice() {
        return this.price;

    }
    public String getPriceLabel() {
        return this.price_label;

    }

    public int getSize() {
        return this.size;

    }
    public String getSizeLabel() {
        return this.size_label;

    }
    public int getTrx() {
        return this.trx;
    }
    public String getTrxLabel() {
        return this.trx_label;
    }


    public void  setPrice(int price) {
        this.price=price;
    }
    public void setPriceLabel(String string) {
        this.price_label=string;
    }

    public void  setSize(int size) {
        this.size=size;
    }
    public void setSizeLabel(String string) {
        this.size_label=string;
    }

    public void  setTrx(int trx) {
        this.trx=trx;
    }
    public void setTrxLabel(String string) {
        this.trx_label=string;
    }


}
