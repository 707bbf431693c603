/*
 * Holds one flat record: owner and outlet details, receipt and document text, four bank accounts,
 * worker identity, and numeric and on/off settings. It converts this record to and from JSON text.
 * The string constructor fills each field from a key of the same name, except the worker fields,
 * which use a login_worker_ prefix. Any key that is absent or unreadable leaves that field at its
 * initializer value, so partial input still yields a usable object. toJSON writes every field back
 * under the same keys and getString turns that into text, so feeding getString output to the
 * string constructor restores the values, given finite numbers and non-null strings. A few getters
 * derive values (two logo URLs, a fallback first footer, a boolean flag) instead of returning a
 * field as stored.
 */
package com.peldetor.id.owner.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance stands alone with no static state. The only logic that combines or interprets
 * fields is in getLogoUrl, getLogoReceiptUrl, getReceiptFooter1 and getEditAfterScan; every other
 * accessor returns or replaces exactly one field with no checks.
 */
public class LoginDetail {

    /**
     * Text fields start as empty strings rather than null, so a key missing from the input leaves
     * "" and these getters return non-null values unless a setter stores null. cashbox_default is
     * the one exception: it starts at the literal "KAS" and keeps it when the input lacks that
     * key.
     */
    private String
            owner_email = "",
            owner_realname = "",
            otl_uxid = "",
            otl_urlid = "",
            otl_logo = "",
            otl_logo_receipt = "",
            otl_name = "",
            otl_about = "",
            otl_owner = "",
            otl_phone = "",
            otl_whatsapp = "",
            otl_email = "",
            otl_email_notify = "",
            otl_address = "",
            otl_address1 = "",
            otl_address2 = "",
            otl_address3 = "",
            otl_address4 = "",
            otl_address5 = "",
            otl_link_fb = "",
            document_header1 = "",
            document_header2 = "",
            document_header3 = "",
            document_header4 = "",
            receipt_header1 = "",
            receipt_header2 = "",
            receipt_header3 = "",
            receipt_header4 = "",
            receipt_footer1 = "",
            receipt_footer2 = "",
            receipt_footer3 = "",
            receipt_footer4 = "",
            bank_name1 = "",
            bank_number1 = "",
            bank_owner1 = "",
            bank_name2 = "",
            bank_number2 = "",
            bank_owner2 = "",
            bank_name3 = "",
            bank_number3 = "",
            bank_owner3 = "",
            bank_name4 = "",
            bank_number4 = "",
            bank_owner4 = "",
            worker_type = "",
            worker_uxid = "",
            worker_realname = "",
            cashbox_default = "KAS";
    /**
     * This default holds whenever the input lacks a readable transaction_limit_day, so parsing an
     * empty object {} gives 30, not 0.
     */
    private int transaction_limit_day = 30;
    /**
     * Defaults of 10.0 and 1.0 rather than zero, so an input without these keys still carries
     * non-zero percents; they are read and written as doubles.
     */
    private double tax_percent = 10.0, point_percent = 1.0;
    /**
     * On/off settings are kept as text, and every one starts at "0". Only edit_after_scan_enable
     * has a boolean getter, which is true for exactly "1". The others are returned raw, so callers
     * must compare the text themselves.
     */
    private String tax_enable = "0",
            point_enable = "0",
            discount_history_customer_enable = "0",
            price_history_customer_enable = "0",
            price_history_supplier_enable = "0",
            jual_rugi_enable = "0",
            empty_stock_enable = "0",
            base_price_everage_enable = "0",
            draft_share_enable = "0",
            qr_receipt_enable = "0",
            edit_after_scan_enable = "0";
    /**
     * Server-supplied strings. image_host_url is the prefix both logo URL getters build on, so
     * while it is empty those getters return bare paths such as "/logo/" followed by the file
     * name.
     */
    private String
            site_url = "",
            image_host_url = "",
            owner_app_trx_use = "",
            owner_app_data_use = "";
    /**
     * Both start at zero and change only when the input holds a value getDouble can read as a
     * number.
     */
    private double
            owner_app_price = 0,
            owner_app_balance = 0;
    /**
     * Starts at zero and is read with getInt, so it needs a numeric input value.
     */
    private int owner_app_trial = 0;
    /**
     * These three statuses default to "1", unlike the flags above which default to "0". An input
     * missing these keys therefore keeps "1", not "0".
     */
    private String
            owner_app_pay_status = "1",
            owner_app_trx_status = "1",
            owner_app_data_status = "1";

    /**
     * Leaves every field at its initializer value. This is the same state the string constructor
     * produces when its argument is not a JSON object.
     */
    public LoginDetail() {

    }

    /**
     * Parses the text once, then copies each key inside its own try block. A missing or mistyped
     * key therefore skips only that one field, and the reads after it still run. If the text is
     * not a JSON object at all, the outer catch leaves every field at its default and construction
     * still completes; no exception reaches the caller.
     */
    public LoginDetail(String json) {
        try {
            // A parse failure here jumps straight to the outer catch and skips every per-key read
            // below, so no field is half-filled from bad text.
            JSONObject object = new JSONObject(json);
            try {
                // getString throws JSONException when the key is absent. The empty catch keeps the
                // "" default, and the same pattern repeats for every key below.
                owner_email = object.getString("owner_email");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_realname = object.getString("owner_realname");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_app_trx_use = object.getString("owner_app_trx_use");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_app_data_use = object.getString("owner_app_data_use");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // getDouble needs a value it can read as a number. A value it cannot convert
                // throws, and owner_app_price stays 0.
                owner_app_price = object.getDouble("owner_app_price");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_app_balance = object.getDouble("owner_app_balance");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // Read as an int; on failure the trial count stays 0.
                owner_app_trial = object.getInt("owner_app_trial");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_uxid = object.getString("otl_uxid");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_urlid = object.getString("otl_urlid");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // Only the file-name part is stored here; getLogoUrl joins it with image_host_url
                // on each call.
                otl_logo = object.getString("otl_logo");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_logo_receipt = object.getString("otl_logo_receipt");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_name = object.getString("otl_name");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_about = object.getString("otl_about");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_owner = object.getString("otl_owner");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_phone = object.getString("otl_phone");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_whatsapp = object.getString("otl_whatsapp");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_email = object.getString("otl_email");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_email_notify = object.getString("otl_email_notify");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // otl_address and otl_address1 to otl_address5 are six separate keys, each read on
                // its own; none is built from the others, and a missing one stays "".
                otl_address = object.getString("otl_address");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_address1 = object.getString("otl_address1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_address2 = object.getString("otl_address2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_address3 = object.getString("otl_address3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_address4 = object.getString("otl_address4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_address5 = object.getString("otl_address5");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                otl_link_fb = object.getString("otl_link_fb");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                document_header1 = object.getString("document_header1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                document_header2 = object.getString("document_header2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                document_header3 = object.getString("document_header3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                document_header4 = object.getString("document_header4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_header1 = object.getString("receipt_header1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_header2 = object.getString("receipt_header2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_header3 = object.getString("receipt_header3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_header4 = object.getString("receipt_header4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // An empty or missing receipt_footer1 stays "" here. The fallback text is applied
                // only later, when getReceiptFooter1 is called.
                receipt_footer1 = object.getString("receipt_footer1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_footer2 = object.getString("receipt_footer2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_footer3 = object.getString("receipt_footer3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                receipt_footer4 = object.getString("receipt_footer4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // Four bank slots, each made of a name, a number and an owner under keys numbered
                // 1 to 4. A slot whose keys are all missing stays as three empty strings.
                bank_name1 = object.getString("bank_name1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_number1 = object.getString("bank_number1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_owner1 = object.getString("bank_owner1");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_name2 = object.getString("bank_name2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_number2 = object.getString("bank_number2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_owner2 = object.getString("bank_owner2");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_name3 = object.getString("bank_name3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_number3 = object.getString("bank_number3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_owner3 = object.getString("bank_owner3");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_name4 = object.getString("bank_name4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_number4 = object.getString("bank_number4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                bank_owner4 = object.getString("bank_owner4");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // The input keys carry a login_worker_ prefix that the field names drop. toJSON
                // writes the same prefixed keys, so these values survive a round trip.
                worker_type = object.getString("login_worker_type");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                worker_uxid = object.getString("login_worker_uxid");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                worker_realname = object.getString("login_worker_realname");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // This overwrites the "KAS" default only when the key exists. An explicit empty
                // string in the input replaces it with "", not the default.
                cashbox_default = object.getString("cashbox_default");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // A missing or unreadable value keeps the default of 30 days.
                transaction_limit_day = object.getInt("transaction_limit_day");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // tax_percent and tax_enable are separate keys read independently. A percent can
                // be present while the flag stays "0", and nothing here links the two.
                tax_percent = object.getDouble("tax_percent");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                tax_enable = object.getString("tax_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                point_percent = object.getDouble("point_percent");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                point_enable = object.getString("point_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                discount_history_customer_enable = object.getString("discount_history_customer_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                price_history_customer_enable = object.getString("price_history_customer_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                price_history_supplier_enable = object.getString("price_history_supplier_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                jual_rugi_enable = object.getString("jual_rugi_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                empty_stock_enable = object.getString("empty_stock_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                base_price_everage_enable = object.getString("base_price_everage_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                draft_share_enable = object.getString("draft_share_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                qr_receipt_enable = object.getString("qr_receipt_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // This flag feeds getEditAfterScan, which reports true only for the exact text
                // "1".
                edit_after_scan_enable = object.getString("edit_after_scan_enable");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                site_url = object.getString("site_url");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // Stored as given, with no trailing-slash trimming; the logo getters concatenate
                // it directly.
                image_host_url = object.getString("image_host_url");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                // A missing status keeps "1". A present value is stored as given, with no check
                // that it is "0" or "1".
                owner_app_pay_status = object.getString("owner_app_pay_status");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_app_trx_status = object.getString("owner_app_trx_status");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                owner_app_data_status = object.getString("owner_app_data_status");
            } catch (JSONException e) {
                // do nothing
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Returns the literal "TERIMA KASIH" when receipt_footer1 is null or empty, since
     * TextUtils.isEmpty covers both; otherwise it returns the stored text. Only the first footer
     * has this fallback, and getReceiptFooter2 to 4 return "" as stored. toJSON still writes the
     * raw field, so the fallback never ends up in serialized output.
     */
    public String getReceiptFooter1() {
        if (TextUtils.isEmpty(receipt_footer1)) {
            return "TERIMA KASIH";
        }
        return receipt_footer1;
    }

    /**
     * True only when edit_after_scan_enable equals "1" exactly. "0", "", "true" and " 1" all give
     * false. getEditAfterScanEnable returns the same flag as raw text instead.
     */
    public boolean getEditAfterScan() {
        return edit_after_scan_enable.equals("1");
    }

    /**
     * Builds the URL by plain concatenation with no slash handling. Host "H" and logo "a.png" give
     * "H/logo/a.png". A host ending in "/" gives "H//logo/a.png", and an empty otl_logo gives
     * "H/logo/".
     */
    public String getLogoUrl() {
        return this.image_host_url + "/logo/" + this.otl_logo;
    }

    /**
     * Joins the same way as getLogoUrl, but uses the "/receipt/" segment and otl_logo_receipt. The
     * two logos can therefore name different files under one host.
     */
    public String getLogoReceiptUrl() {
        return this.image_host_url + "/receipt/" + this.otl_logo_receipt;
    }

    /**
     * Writes every field under the key the string constructor reads, all inside one try block. If
     * a put throws, the catch returns the object holding only the keys written before that point.
     * JSONObject rejects NaN and infinite doubles, so a non-finite owner_app_price drops that key
     * and every key after it.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("owner_email", owner_email);
            object.put("owner_realname", owner_realname);
            object.put("owner_app_trx_use", owner_app_trx_use);
            object.put("owner_app_data_use", owner_app_data_use);
            // The three numeric owner values go in as numbers, not strings, so the constructor's
            // getDouble and getInt can read them back.
            object.put("owner_app_price", owner_app_price);
            object.put("owner_app_balance", owner_app_balance);
            object.put("owner_app_trial", owner_app_trial);
            object.put("otl_uxid", otl_uxid);
            object.put("otl_urlid", otl_urlid);
            object.put("otl_logo", otl_logo);
            object.put("otl_logo_receipt", otl_logo_receipt);
            object.put("otl_name", otl_name);
            object.put("otl_about", otl_about);
            object.put("otl_owner", otl_owner);
            object.put("otl_phone", otl_phone);
            object.put("otl_whatsapp", otl_whatsapp);
            object.put("otl_email", otl_email);
            object.put("otl_email_notify", otl_email_notify);
            object.put("otl_address", otl_address);
            object.put("otl_address1", otl_address1);
            object.put("otl_address2", otl_address2);
            object.put("otl_address3", otl_address3);
            object.put("otl_address4", otl_address4);
            object.put("otl_address5", otl_address5);
            object.put("otl_link_fb", otl_link_fb);
            object.put("document_header1", document_header1);
            object.put("document_header2", document_header2);
            object.put("document_header3", document_header3);
            object.put("document_header4", document_header4);
            object.put("receipt_header1", receipt_header1);
            object.put("receipt_header2", receipt_header2);
            object.put("receipt_header3", receipt_header3);
            object.put("receipt_header4", receipt_header4);
            object.put("receipt_footer1", receipt_footer1);
            object.put("receipt_footer2", receipt_footer2);
            object.put("receipt_footer3", receipt_footer3);
            object.put("receipt_footer4", receipt_footer4);
            object.put("bank_name1", bank_name1);
            object.put("bank_number1", bank_number1);
            object.put("bank_owner1", bank_owner1);
            object.put("bank_name2", bank_name2);
            object.put("bank_number2", bank_number2);
            object.put("bank_owner2", bank_owner2);
            object.put("bank_name3", bank_name3);
            object.put("bank_number3", bank_number3);
            object.put("bank_owner3", bank_owner3);
            object.put("bank_name4", bank_name4);
            object.put("bank_number4", bank_number4);
            object.put("bank_owner4", bank_owner4);
            // Written under the login_worker_ prefixed keys to match what the constructor reads.
            // The shorter field names are never used as keys.
            object.put("login_worker_type", worker_type);
            object.put("login_worker_uxid", worker_uxid);
            object.put("login_worker_realname", worker_realname);
            object.put("cashbox_default", cashbox_default);
            object.put("transaction_limit_day", transaction_limit_day);
            // tax_percent and point_percent are doubles. A NaN or infinite value here throws,
            // which ends the method with all later keys missing.
            object.put("tax_percent", tax_percent);
            object.put("tax_enable", tax_enable);
            object.put("point_percent", point_percent);
            object.put("point_enable", point_enable);
            object.put("discount_history_customer_enable", discount_history_customer_enable);
            object.put("price_history_customer_enable", price_history_customer_enable);
            object.put("price_history_supplier_enable", price_history_supplier_enable);
            object.put("jual_rugi_enable", jual_rugi_enable);
            object.put("empty_stock_enable", empty_stock_enable);
            object.put("base_price_everage_enable", base_price_everage_enable);
            object.put("draft_share_enable", draft_share_enable);
            object.put("qr_receipt_enable", qr_receipt_enable);
            object.put("edit_after_scan_enable", edit_after_scan_enable);
            object.put("site_url", site_url);
            object.put("image_host_url", image_host_url);
            // These statuses are written last, matching their place in the constructor, although
            // key order does not affect parsing.
            object.put("owner_app_pay_status", owner_app_pay_status);
            object.put("owner_app_trx_status", owner_app_trx_status);
            object.put("owner_app_data_status", owner_app_data_status);
        } catch (JSONException e) {
            // do nothing
        }
        // Never null. After an early failure it is a partial object rather than an empty one.
        return object;
    }

    /**
     * Serializes toJSON as compact JSON text. Passing this string to the String constructor
     * rebuilds an object with the same values, given finite numbers and non-null strings.
     */
    public String getString() {
        return this.toJSON().toString();
    }

    /**
     * Returns the stored text, which is "" when the slot was not supplied. No check ties a bank
     * name to a matching number or owner.
     */
    public String getBankName1() {
        return bank_name1;
    }

    public String getBankName2() {
        return bank_name2;
    }

    public String getBankName3() {
        return bank_name3;
    }

    public String getBankName4() {
        return bank_name4;
    }

    public String getBankNumber1() {
        return bank_number1;
    }

    public String getBankNumber2() {
        return bank_number2;
    }

    public String getBankNumber3() {
        return bank_number3;
    }

    public String getBankNumber4() {
        return bank_number4;
    }

    public String getBankOwner1() {
        return bank_owner1;
    }

    public String getBankOwner2() {
        return bank_owner2;
    }

    public String getBankOwner3() {
        return bank_owner3;
    }

    public String getBankOwner4() {
        return bank_owner4;
    }

    /**
     * Returns the flag text as stored, defaulting to "0"; callers decide what counts as on.
     */
    public String getBasePriceEverageEnable() {
        return base_price_everage_enable;
    }

    /**
     * Returns "KAS" unless the input or setCashboxDefault replaced it. It can be "" if the input
     * held an empty value for the key.
     */
    public String getCashboxDefault() {
        return cashbox_default;
    }

    public String getDiscountHistoryCustomerEnable() {
        return discount_history_customer_enable;
    }

    public String getDocumentHeader1() {
        return document_header1;
    }

    public String getDocumentHeader2() {
        return document_header2;
    }

    public String getDocumentHeader3() {
        return document_header3;
    }

    public String getDocumentHeader4() {
        return document_header4;
    }

    public String getDraftShareEnable() {
        return draft_share_enable;
    }

    /**
     * Raw text of the flag that getEditAfterScan reduces to a boolean.
     */
    public String getEditAfterScanEnable() {
        return edit_after_scan_enable;
    }

    public String getEmptyStockEnable() {
        return empty_stock_enable;
    }

    public String getJualRugiEnable() {
        return jual_rugi_enable;
    }

    public String getOtlAbout() {
        return otl_about;
    }

    public String getOtlAddress() {
        return otl_address;
    }

    public String getOtlAddress1() {
        return otl_address1;
    }

    public String getOtlAddress2() {
        return otl_address2;
    }

    public String getOtlAddress3() {
        return otl_address3;
    }

    public String getOtlAddress4() {
        return otl_address4;
    }

    public String getOtlAddress5() {
        return otl_address5;
    }

    public String getOtlEmail() {
        return otl_email;
    }

    public String getOtlEmailNotify() {
        return otl_email_notify;
    }

    public String getOtlLinkFb() {
        return otl_link_fb;
    }

    /**
     * Returns the bare file name; getLogoUrl gives the joined URL.
     */
    public String getOtlLogo() {
        return otl_logo;
    }

    public String getOtlLogoReceipt() {
        return otl_logo_receipt;
    }

    public String getOtlName() {
        return otl_name;
    }

    public String getOtlOwner() {
        return otl_owner;
    }

    public String getOtlPhone() {
        return otl_phone;
    }

    public String getOtlUrlid() {
        return otl_urlid;
    }

    public String getOtlUxid() {
        return otl_uxid;
    }

    public String getOtlWhatsapp() {
        return otl_whatsapp;
    }

    /**
     * Returns 0 when the input lacked a numeric owner_app_balance.
     */
    public double getOwnerAppBalance() {
        return owner_app_balance;
    }

    public String getOwnerAppDataStatus() {
        return owner_app_data_status;
    }

    public String getOwnerAppDataUse() {
        return owner_app_data_use;
    }

    public String getOwnerAppPayStatus() {
        return owner_app_pay_status;
    }

    public double getOwnerAppPrice() {
        return owner_app_price;
    }

    /**
     * Returns 0 unless the input held a value getInt could read.
     */
    public int getOwnerAppTrial() {
        return owner_app_trial;
    }

    public String getOwnerAppTrxStatus() {
        return owner_app_trx_status;
    }

    public String getOwnerAppTrxUse() {
        return owner_app_trx_use;
    }

    public String getOwnerEmail() {
        return owner_email;
    }

    public String getOwnerRealname() {
        return owner_realname;
    }

    public String getPointEnable() {
        return point_enable;
    }

    public double getPointPercent() {
        return point_percent;
    }

    public String getPriceHistoryCustomerEnable() {
        return price_history_customer_enable;
    }

    public String getPriceHistorySupplierEnable() {
        return price_history_supplier_enable;
    }

    public String getQrReceiptEnable() {
        return qr_receipt_enable;
    }

    /**
     * No fallback here, unlike getReceiptFooter1, so an unset second footer returns "".
     */
    public String getReceiptFooter2() {
        return receipt_footer2;
    }

    public String getReceiptFooter3() {
        return receipt_footer3;
    }

    public String getReceiptFooter4() {
        return receipt_footer4;
    }

    public String getReceiptHeader1() {
        return receipt_header1;
    }

    public String getReceiptHeader2() {
        return receipt_header2;
    }

    public String getReceiptHeader3() {
        return receipt_header3;
    }

    public String getReceiptHeader4() {
        return receipt_header4;
    }

    /**
     * Not used by either logo getter, which build on image_host_url instead.
     */
    public String getSiteUrl() {
        return site_url;
    }

    public String getTaxEnable() {
        return tax_enable;
    }

    /**
     * Returns 10.0 unless one was supplied. The value comes back whatever tax_enable holds, since
     * that flag is separate.
     */
    public double getTaxPercent() {
        return tax_percent;
    }

    /**
     * Returns 30 unless the input or setTransactionLimitDay changed it.
     */
    public int getTransactionLimitDay() {
        return transaction_limit_day;
    }

    public String getWorkerRealname() {
        return worker_realname;
    }

    /**
     * Read from and written to the login_worker_type key, not worker_type.
     */
    public String getWorkerType() {
        return worker_type;
    }

    public String getWorkerUxid() {
        return worker_uxid;
    }

    /**
     * Setters store their argument unchecked. A null stored in a String field reaches toJSON as a
     * null put, which JSONObject treats as removing the key, so a later reparse restores that
     * field's default.
     */
    public void setBankName1(String bank_name1) {
        this.bank_name1 = bank_name1;
    }

    public void setBankName2(String bank_name2) {
        this.bank_name2 = bank_name2;
    }

    public void setBankName3(String bank_name3) {
        this.bank_name3 = bank_name3;
    }

    public void setBankName4(String bank_name4) {
        this.bank_name4 = bank_name4;
    }

    public void setBankNumber1(String bank_number1) {
        this.bank_number1 = bank_number1;
    }

    public void setBankNumber2(String bank_number2) {
        this.bank_number2 = bank_number2;
    }

    public void setBankNumber3(String bank_number3) {
        this.bank_number3 = bank_number3;
    }

    public void setBankNumber4(String bank_number4) {
        this.bank_number4 = bank_number4;
    }

    public void setBankOwner1(String bank_owner1) {
        this.bank_owner1 = bank_owner1;
    }

    public void setBankOwner2(String bank_owner2) {
        this.bank_owner2 = bank_owner2;
    }

    public void setBankOwner3(String bank_owner3) {
        this.bank_owner3 = bank_owner3;
    }

    public void setBankOwner4(String bank_owner4) {
        this.bank_owner4 = bank_owner4;
    }

    public void setBasePriceEverageEnable(String base_price_everage_enable) {
        this.base_price_everage_enable = base_price_everage_enable;
    }

    public void setCashboxDefault(String cashbox_default) {
        this.cashbox_default = cashbox_default;
    }

    public void setDiscountHistoryCustomerEnable(String discount_history_customer_enable) {
        this.discount_history_customer_enable = discount_history_customer_enable;
    }

    public void setDocumentHeader1(String document_header1) {
        this.document_header1 = document_header1;
    }

    public void setDocumentHeader2(String document_header2) {
        this.document_header2 = document_header2;
    }

    public void setDocumentHeader3(String document_header3) {
        this.document_header3 = document_header3;
    }

    public void setDocumentHeader4(String document_header4) {
        this.document_header4 = document_header4;
    }

    public void setDraftShareEnable(String draft_share_enable) {
        this.draft_share_enable = draft_share_enable;
    }

    /**
     * Only "1" makes getEditAfterScan return true; any other text, including "true", turns it off.
     */
    public void setEditAfterScanEnable(String edit_after_scan_enable) {
        this.edit_after_scan_enable = edit_after_scan_enable;
    }

    public void setEmptyStockEnable(String empty_stock_enable) {
        this.empty_stock_enable = empty_stock_enable;
    }

    public void setJualRugiEnable(String jual_rugi_enable) {
        this.jual_rugi_enable = jual_rugi_enable;
    }

    public void setOtlAbout(String otl_about) {
        this.otl_about = otl_about;
    }

    public void setOtlAddress(String otl_address) {
        this.otl_address = otl_address;
    }

    public void setOtlAddress1(String otl_address1) {
        this.otl_address1 = otl_address1;
    }

    public void setOtlAddress2(String otl_address2) {
        this.otl_address2 = otl_address2;
    }

    public void setOtlAddress3(String otl_address3) {
        this.otl_address3 = otl_address3;
    }

    public void setOtlAddress4(String otl_address4) {
        this.otl_address4 = otl_address4;
    }

    public void setOtlAddress5(String otl_address5) {
        this.otl_address5 = otl_address5;
    }

    public void setOtlEmail(String otl_email) {
        this.otl_email = otl_email;
    }

    public void setOtlEmailNotify(String otl_email_notify) {
        this.otl_email_notify = otl_email_notify;
    }

    public void setOtlLinkFb(String otl_link_fb) {
        this.otl_link_fb = otl_link_fb;
    }

    /**
     * Changes the file-name part of getLogoUrl on its next call, since the URL is rebuilt each
     * time and never cached.
     */
    public void setOtlLogo(String otl_logo) {
        this.otl_logo = otl_logo;
    }

    public void setOtlLogoReceipt(String otl_logo_receipt) {
        this.otl_logo_receipt = otl_logo_receipt;
    }

    public void setOtlName(String otl_name) {
        this.otl_name = otl_name;
    }

    public void setOtlOwner(String otl_owner) {
        this.otl_owner = otl_owner;
    }

    public void setOtlPhone(String otl_phone) {
        this.otl_phone = otl_phone;
    }

    public void setOtlUrlid(String otl_urlid) {
        this.otl_urlid = otl_urlid;
    }

    public void setOtlUxid(String otl_uxid) {
        this.otl_uxid = otl_uxid;
    }

    public void setOtlWhatsapp(String otl_whatsapp) {
        this.otl_whatsapp = otl_whatsapp;
    }

    /**
     * A NaN or infinite balance stored here makes the next toJSON stop at owner_app_balance and
     * leave out the keys after it.
     */
    public void setOwnerAppBalance(double owner_app_balance) {
        this.owner_app_balance = owner_app_balance;
    }

    public void setOwnerAppDataStatus(String owner_app_data_status) {
        this.owner_app_data_status = owner_app_data_status;
    }

    public void setOwnerAppDataUse(String owner_app_data_use) {
        this.owner_app_data_use = owner_app_data_use;
    }

    public void setOwnerAppPayStatus(String owner_app_pay_status) {
        this.owner_app_pay_status = owner_app_pay_status;
    }

    /**
     * A non-finite price makes toJSON stop at owner_app_price, so owner_app_balance and every
     * later key are left out.
     */
    public void setOwnerAppPrice(double owner_app_price) {
        this.owner_app_price = owner_app_price;
    }

    public void setOwnerAppTrial(int owner_app_trial) {
        this.owner_app_trial = owner_app_trial;
    }

    public void setOwnerAppTrxStatus(String owner_app_trx_status) {
        this.owner_app_trx_status = owner_app_trx_status;
    }

    public void setOwnerAppTrxUse(String owner_app_trx_use) {
        this.owner_app_trx_use = owner_app_trx_use;
    }

    public void setOwnerEmail(String owner_email) {
        this.owner_email = owner_email;
    }

    public void setOwnerRealname(String owner_realname) {
        this.owner_realname = owner_realname;
    }

    public void setPointEnable(String point_enable) {
        this.point_enable = point_enable;
    }

    public void setPointPercent(double point_percent) {
        this.point_percent = point_percent;
    }

    public void setPriceHistoryCustomerEnable(String price_history_customer_enable) {
        this.price_history_customer_enable = price_history_customer_enable;
    }

    public void setPriceHistorySupplierEnable(String price_history_supplier_enable) {
        this.price_history_supplier_enable = price_history_supplier_enable;
    }

    public void setQrReceiptEnable(String qr_receipt_enable) {
        this.qr_receipt_enable = qr_receipt_enable;
    }

    /**
     * Storing "" or null does not make getReceiptFooter1 return empty; that getter returns its
     * fallback literal, while toJSON writes the stored value.
     */
    public void setReceiptFooter1(String receipt_footer1) {
        this.receipt_footer1 = receipt_footer1;
    }

    public void setReceiptFooter2(String receipt_footer2) {
        this.receipt_footer2 = receipt_footer2;
    }

    public void setReceiptFooter3(String receipt_footer3) {
        this.receipt_footer3 = receipt_footer3;
    }

    public void setReceiptFooter4(String receipt_footer4) {
        this.receipt_footer4 = receipt_footer4;
    }

    public void setReceiptHeader1(String receipt_header1) {
        this.receipt_header1 = receipt_header1;
    }

    public void setReceiptHeader2(String receipt_header2) {
        this.receipt_header2 = receipt_header2;
    }

    public void setReceiptHeader3(String receipt_header3) {
        this.receipt_header3 = receipt_header3;
    }

    public void setReceiptHeader4(String receipt_header4) {
        this.receipt_header4 = receipt_header4;
    }

    public void setTaxEnable(String tax_enable) {
        this.tax_enable = tax_enable;
    }

    /**
     * No range check. A NaN or infinite percent makes toJSON stop at tax_percent and leave out
     * later keys.
     */
    public void setTaxPercent(double tax_percent) {
        this.tax_percent = tax_percent;
    }

    /**
     * No range check; zero or negative values are stored and serialized as given.
     */
    public void setTransactionLimitDay(int transaction_limit_day) {
        this.transaction_limit_day = transaction_limit_day;
    }

    public void setWorkerRealname(String worker_realname) {
        this.worker_realname = worker_realname;
    }

    /**
     * Ends up under the login_worker_type key in toJSON output.
     */
    public void setWorkerType(String worker_type) {
        this.worker_type = worker_type;
    }

    public void setWorkerUxid(String worker_uxid) {
        this.worker_uxid = worker_uxid;
    }
}
