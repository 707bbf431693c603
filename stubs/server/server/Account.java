// Replaces the backend's "account" module: owner login and session, registration, password, outlet settings and logos.
package server;

import com.gentatekno.myutils.Dfin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class Account implements StubServer.Module {
    /** The newest app version (Config.APP_VERSION); an older app_version gets check_update "1". */
    static final int APP_VERSION = 164;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "account_app_login" -> login(r);
            case "account_app_register" -> register(r);
            case "account_detail" -> detail(r);
            case "account_logout" -> logout(r);
            case "account_app_password_lost" -> passwordLost(r);
            case "account_app_realname_update" -> realname(r);
            case "account_app_password_update" -> password(r);
            case "account_otl_select" -> otlSelect(r);
            case "account_config_general_save" -> r.p("otl_name").trim().isEmpty() ? Req.fail("Nama toko tidak boleh kosong")
                    : save(r, "Pengaturan umum berhasil disimpan", "otl_name", "otl_about", "otl_owner", "otl_phone", "otl_whatsapp",
                    "otl_email", "otl_email_notify", "otl_address", "otl_address1", "otl_address2", "otl_address3", "otl_address4",
                    "otl_address5", "otl_link_fb");
            case "account_config_document_save" -> save(r, "Pengaturan dokumen berhasil disimpan",
                    "document_header1", "document_header2", "document_header3", "document_header4");
            case "account_config_bank_save" -> save(r, "Pengaturan rekening berhasil disimpan",
                    "bank_name1", "bank_number1", "bank_owner1", "bank_name2", "bank_number2", "bank_owner2",
                    "bank_name3", "bank_number3", "bank_owner3", "bank_name4", "bank_number4", "bank_owner4");
            case "account_config_point_save" -> point(r);
            case "account_config_system_save" -> system(r);
            case "account_config_receipt_save" -> save(r, "Pengaturan struk berhasil disimpan", "receipt_header1", "receipt_header2",
                    "receipt_header3", "receipt_header4", "receipt_footer1", "receipt_footer2", "receipt_footer3", "receipt_footer4");
            case "account_app_logo_upload" -> upload(r, "logo", "otl_logo", "logo/");
            case "account_app_logo_receipt_upload" -> upload(r, "logo_receipt", "otl_logo_receipt", "receipt/");
            default -> null;
        };
    }

    /** A new owner with one outlet and its default cashbox "KAS". The paid service starts, and stays, unpaid. */
    static JSONObject addOwner(Store db, String email, String password, String realname) throws JSONException {
        String owner = Store.uxid(), otl = Store.uxid();
        db.add("cashbox", new JSONObject().put("cashbox_uxid", Store.uxid()).put("cashbox_name", "KAS").put("otl_uxid", otl));
        db.add("otl", new JSONObject().put("otl_uxid", otl).put("owner_uxid", owner).put("otl_urlid", otl.substring(0, 8))
                .put("otl_name", "Toko " + realname).put("otl_owner", realname).put("otl_email", email).put("cashbox_default", "KAS"));
        return db.add("owner", new JSONObject().put("owner_uxid", owner).put("owner_email", email).put("owner_password", password)
                .put("owner_realname", realname).put("owner_app_pay_status", "0").put("owner_app_trx_status", "1")
                .put("owner_app_data_status", "1").put("otl_uxid", otl));
    }

    /** The LoginDetail JSON: the current outlet's fields and settings, the owner's fields, and the hosts. */
    static JSONObject loginDetail(Req r, JSONObject acc) throws JSONException {
        JSONObject d = new JSONObject(r.otl(acc).toString());
        d.remove("owner_uxid");
        for (String k : new String[]{"owner_email", "owner_realname", "owner_app_pay_status", "owner_app_trx_status", "owner_app_data_status"})
            d.put(k, acc.get(k));
        return d.put("login_worker_type", "OWNER").put("login_worker_uxid", acc.get("owner_uxid"))
                .put("login_worker_realname", acc.get("owner_realname")).put("site_url", r.base).put("image_host_url", r.base + "files");
    }

    /** Email and passwords arrive encrypted with Dfin; a value the app could not encrypt arrives plain. */
    private static String dec(String s) {
        try {
            return Dfin.decrypt(s);
        } catch (Exception e) {
            return s;
        }
    }

    private static JSONObject login(Req r) throws JSONException {
        JSONObject acc = r.db.find("owner", "owner_email", dec(r.p("email")).trim().toLowerCase());
        if (acc == null || !acc.getString("owner_password").equals(dec(r.p("password"))))
            return new JSONObject().put("login_detail", "false").put("message", "Email atau password salah");
        r.login(acc);
        return new JSONObject().put("login_detail", loginDetail(r, acc).toString()).put("message", "Login berhasil");
    }

    private static JSONObject register(Req r) throws JSONException {
        String email = dec(r.p("email")).trim().toLowerCase(), password = dec(r.p("password")), realname = r.p("realname").trim();
        JSONObject a = new JSONObject().put("login_detail", "false").put("download_app", "");
        if (email.isEmpty() || password.isEmpty() || realname.isEmpty()) return a.put("message", "Silahkan isi form dengan lengkap");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return a.put("message", "Alamat email tidak valid");
        if (r.db.find("owner", "owner_email", email) != null) return a.put("message", "Email sudah terdaftar");
        JSONObject acc = addOwner(r.db, email, password, realname);
        r.login(acc);
        return a.put("login_detail", loginDetail(r, acc).toString()).put("message", "Pendaftaran berhasil");
    }

    private static JSONObject detail(Req r) throws JSONException {
        JSONObject acc = r.account();
        List<JSONObject> topups = r.db.where("topup", "owner_uxid", acc.getString("owner_uxid"));
        Double version = r.num("app_version");
        return new JSONObject().put("login_detail", loginDetail(r, acc).toString())
                .put("topup_info", topups.isEmpty() ? "false" : topups.get(topups.size() - 1).toString())
                .put("check_update", version != null && version < APP_VERSION ? "1" : "0");
    }

    private static JSONObject logout(Req r) throws JSONException {
        r.logout();
        return Req.ok("Anda telah keluar");
    }

    private static JSONObject passwordLost(Req r) throws JSONException {
        String email = dec(r.p("email")).trim().toLowerCase();
        JSONObject acc = r.db.find("owner", "owner_email", email);
        if (acc == null) return Req.fail("Email tidak terdaftar");
        r.db.add("password_lost", new JSONObject().put("owner_uxid", acc.get("owner_uxid")).put("password_lost_time", System.currentTimeMillis()));
        return Req.ok("Petunjuk reset password telah dikirim ke " + email);
    }

    private static JSONObject realname(Req r) throws JSONException {
        JSONObject acc = r.account();
        if (r.p("realname").trim().isEmpty()) return Req.fail("Nama tidak boleh kosong");
        acc.put("owner_realname", r.p("realname").trim());
        return Req.ok("Nama berhasil diubah");
    }

    private static JSONObject password(Req r) throws JSONException {
        JSONObject acc = r.account();
        String password = dec(r.p("password_new"));
        if (!acc.getString("owner_password").equals(dec(r.p("password_old")))) return Req.fail("Password lama salah");
        if (password.isEmpty()) return Req.fail("Password baru tidak boleh kosong");
        acc.put("owner_password", password);
        return Req.ok("Password berhasil diubah");
    }

    private static JSONObject otlSelect(Req r) throws JSONException {
        JSONObject acc = r.account(), otl = r.db.find("otl", "otl_uxid", r.p("otl_uxid"));
        if (otl == null || !otl.getString("owner_uxid").equals(acc.getString("owner_uxid"))) return Req.fail("Outlet tidak ditemukan");
        acc.put("otl_uxid", otl.getString("otl_uxid"));
        return Req.ok("Outlet " + otl.optString("otl_name") + " dipilih");
    }

    /** Stores the sent settings in the current outlet. */
    private static JSONObject save(Req r, String message, String... keys) throws JSONException {
        JSONObject otl = r.otl(r.account());
        for (String k : keys) if (r.has(k)) otl.put(k, r.p(k));
        return Req.ok(message);
    }

    private static JSONObject point(Req r) throws JSONException {
        JSONObject otl = r.otl(r.account());
        Double percent = r.num("point_percent");
        if (percent == null || percent < 0 || percent > 100) return Req.fail("Persentase point tidak valid");
        otl.put("point_percent", percent.doubleValue()).put("point_enable", r.p("point_enable").equals("1") ? "1" : "0");
        return Req.ok("Pengaturan point berhasil disimpan");
    }

    /** The outlet's on/off system settings (LoginDetail's flags), kept as "1" or "0", and its tax percentage. */
    private static JSONObject system(Req r) throws JSONException {
        JSONObject otl = r.otl(r.account());
        Double tax = r.num("tax_percent");
        if (tax == null || tax < 0 || tax > 100) return Req.fail("Persentase pajak tidak valid");
        otl.put("tax_percent", tax.doubleValue());
        for (String k : new String[]{"tax_enable", "discount_history_customer_enable", "price_history_customer_enable",
                "price_history_supplier_enable", "jual_rugi_enable", "empty_stock_enable", "base_price_everage_enable",
                "draft_share_enable", "qr_receipt_enable", "edit_after_scan_enable"})
            otl.put(k, r.p(k).equals("1") ? "1" : "0");
        return Req.ok("Pengaturan sistem berhasil disimpan");
    }

    /** Keeps the uploaded image under /files/<dir> and names it in the outlet field LoginDetail builds the URL from. */
    private static JSONObject upload(Req r, String field, String key, String dir) throws JSONException {
        JSONObject otl = r.otl(r.account());
        Req.Upload file = r.files.get(field);
        if (file == null || file.data().length == 0) return Req.fail("Gambar belum dipilih");
        String name = Store.uxid() + "_" + file.name().replaceAll("[^A-Za-z0-9._-]", "_");
        r.db.files.remove(dir + otl.optString(key));
        r.db.files.put(dir + name, file.data());
        File.stored(r.db, otl.getString("otl_uxid"), dir + name, dir + file.name(), file.data().length, dir + otl.optString(key));
        otl.put(key, name);
        return Req.ok("Logo berhasil disimpan");
    }
}
