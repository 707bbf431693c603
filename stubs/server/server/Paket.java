// Replaces the backend's "paket" module: the catalogue of the service's packages.
package server;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONArray;
import org.json.JSONObject;

class Paket implements StubServer.Module {
    /** Each package: price in Rp per month, transactions per month, File Data size in MB. */
    static final int[][] CATALOGUE = {{50000, 1000, 100}, {100000, 5000, 500}, {200000, 20000, 2000}};

    @Override
    public Object call(String action, Req r) throws Exception {
        if (!action.equals("paket_list")) return null;
        JSONArray list = new JSONArray();
        for (int[] p : CATALOGUE)
            list.put(new JSONObject().put("paket_price", p[0]).put("paket_trx", p[1]).put("paket_size", p[2])
                    .put("paket_price_label", "Rp " + StringFunc.toRupiah(p[0]) + " / bulan")
                    .put("paket_trx_label", StringFunc.toRupiah(p[1]) + " transaksi / bulan")
                    .put("paket_size_label", "File Data " + StringFunc.toRupiah(p[2]) + " MB"));
        return new JSONObject().put("paket_list", list);
    }
}
