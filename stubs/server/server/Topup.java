// Replaces the backend's "topup" module: the payment channels and the top-up requests of the owner's account balance.
package server;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/** A request is recorded with its pay code and payment instructions; nothing here ever pays it. */
class Topup implements StubServer.Module {
    /** Each channel: code, name, group, fee in Rp, pay code prefix. */
    static final String[][] CHANNELS = {
            {"BCAVA", "BCA Virtual Account", "Virtual Account", "4000", "39358"},
            {"BRIVA", "BRI Virtual Account", "Virtual Account", "4000", "26215"},
            {"MANDIRIVA", "Mandiri Virtual Account", "Virtual Account", "4000", "89022"},
            {"ALFAMART", "Alfamart", "Gerai Retail", "5000", "ALF"},
            {"INDOMARET", "Indomaret", "Gerai Retail", "5000", "IDM"}};
    static final int MIN_AMOUNT = 10000;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "topup_channel_list" -> channels(r);
            case "topup_add" -> add(r);
            default -> null;
        };
    }

    private static JSONObject channels(Req r) throws JSONException {
        r.account();
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < CHANNELS.length; i++)
            list.put(new JSONObject().put("channel_code", CHANNELS[i][0]).put("channel_name", CHANNELS[i][1]).put("channel_group", CHANNELS[i][2]));
        return new JSONObject().put("channel_list", list);
    }

    private static JSONObject add(Req r) throws JSONException {
        JSONObject acc = r.account();
        String[] channel = null;
        for (String[] c : CHANNELS) if (c[0].equals(r.p("topup_method"))) channel = c;
        if (channel == null) return Req.fail("Metode pembayaran tidak valid");
        int amount = StringFunc.toInt(r.p("topup_amount")), fee = Integer.parseInt(channel[3]);
        if (amount < MIN_AMOUNT) return Req.fail("Nilai top up minimal Rp " + StringFunc.toRupiah(MIN_AMOUNT));
        String payCode = channel[4] + String.format("%010d", ThreadLocalRandom.current().nextLong(10_000_000_000L));
        String total = "Rp " + StringFunc.toRupiah(amount + fee);
        long now = System.currentTimeMillis() / 1000;
        String expired = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date((now + 24 * 3600) * 1000));
        r.db.add("topup", new JSONObject().put("topup_uxid", Store.uxid()).put("owner_uxid", acc.get("owner_uxid"))
                .put("otl_uxid", acc.get("otl_uxid")).put("topup_method", channel[0]).put("topup_payment_name", channel[1])
                .put("topup_pay_code", payCode).put("topup_amount", amount).put("topup_total_fee", fee)
                .put("topup_expired_date_time", expired).put("topup_instructions_array", instructions(channel, payCode, total))
                .put("topup_status", "UNPAID").put("topup_timestamp", now));
        return Req.ok("Top up dibuat, silahkan bayar " + total + " dengan kode bayar " + payCode + " sebelum " + expired);
    }

    /** The CaraPembayaranModal's data: per way of paying, a title and its steps. */
    private static JSONArray instructions(String[] channel, String payCode, String total) throws JSONException {
        JSONArray a = new JSONArray();
        if (channel[2].equals("Virtual Account")) {
            String bank = channel[1].replace(" Virtual Account", "");
            a.put(way("ATM " + bank, "Masukkan kartu ATM dan PIN", "Pilih menu Transfer > Virtual Account",
                    "Masukkan nomor Virtual Account " + payCode, "Pastikan jumlah tagihan " + total, "Konfirmasi pembayaran"));
            a.put(way("Mobile Banking " + bank, "Masuk ke aplikasi mobile banking " + bank, "Pilih menu Transfer > Virtual Account",
                    "Masukkan nomor Virtual Account " + payCode, "Pastikan jumlah tagihan " + total, "Masukkan PIN untuk konfirmasi"));
        } else {
            a.put(way("Gerai " + channel[1], "Datang ke gerai " + channel[1] + " terdekat",
                    "Sampaikan ke kasir pembayaran top up dengan kode bayar " + payCode, "Bayar sejumlah " + total,
                    "Simpan struk sebagai bukti pembayaran"));
        }
        return a;
    }

    private static JSONObject way(String title, String... steps) throws JSONException {
        return new JSONObject().put("title", title).put("steps", new JSONArray(List.of(steps)));
    }
}
