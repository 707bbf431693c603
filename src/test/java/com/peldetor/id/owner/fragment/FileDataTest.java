/*
 * Drives the file list fragment against the test server. Uploads go through the same multipart
 * endpoints the app's forms use, and the server records each one as an fdata row. The fragment is
 * then opened and polled until its adapter holds the expected names. upload blocks on a flag that
 * either callback sets, so each upload has ended before the next step reads the server database.
 * open puts a fresh fragment in the files field each time, and names reads that latest fragment's
 * adapter, so open must run before names is polled.
 */
package com.peldetor.id.owner.fragment;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.TextView;

import com.gentatekno.mymaterial.widget.EditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Fdata;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/** File Data: the files the server keeps for the outlet, listed, paged and searched. */
public class FileDataTest extends AppTest {

    /** Uploads an image of the given size as the logo and product image forms send it (action: module/action). */
    private void upload(String action, String field, String name, int size, String... fields) throws Exception {
        // The file holds only zero bytes, so its length alone matters: the size passed in drives
        // the byte totals the list reports.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        RequestParams params = new RequestParams();
        params.put(field, file);
        // Extra form fields are read as name, value pairs, so the varargs must have an even
        // length.
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        AsyncHttpClient client = new AsyncHttpClient();
        // Sharing the activity's persistent cookie store lets the upload carry whatever cookies
        // the app has stored, such as those set by login.
        client.setCookieStore(new PersistentCookieStore(activity));
        // A one-element array lets the anonymous handler set the flag while the reference itself
        // stays final, as inner classes and lambdas require.
        final boolean[] done = {false};
        client.post(prefs.getString("protocolHost", "") + "app.example/owner_api_v2/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Success and failure both end the wait, so a refused upload does not hang the
                // test; the later database counts show whether it took effect.
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Setting the flag here too means waitFor returns even on an HTTP error or a
                // network failure.
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Holds the fragment attached by the latest open call; names reads from it.
     */
    private FragmentFileData files;

    private void open() {
        files = new FragmentFileData();
        // commitNow attaches synchronously, so getView works as soon as open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, files).commitNow();
    }

    /** The names the list shows. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, not the laid-out rows, so items outside the visible area are
        // counted too.
        for (Fdata f : files.fdataRecyclerAdapter.getFdatas()) names.add(f.getName());
        return names;
    }

    @Test
    public void listsAndSearchesTheUploadedFiles() throws Exception {
        login();
        upload("account/account_app_logo_upload", "logo", "toko.png", 100);
        upload("account/account_app_logo_receipt_upload", "logo_receipt", "struk.png", 2048);
        // A second logo upload gives two fdata rows, not three: toko_baru.png takes the place of
        // toko.png as the single logo entry.
        upload("account/account_app_logo_upload", "logo", "toko_baru.png", 300);
        assertEquals(2, server.db.all("fdata").size());

        open();
        waitFor(() -> names().size() == 2);
        assertEquals(List.of("logo/toko_baru.png", "receipt/struk.png"), names());
        // The total is 300 + 2048 = 2348 bytes, about 2.29 KB, which shows rounded as 2.3 KB.
        assertEquals("Total 2 file, 2.3 KB", ((TextView) files.getView().findViewById(R.id.txtTotal)).getText().toString());

        ((EditText) files.getView().findViewById(R.id.edtSearch)).setText("struk");
        // Typing in the search box makes the list reload; the wait ends once only the matching
        // file is left.
        waitFor(() -> names().size() == 1);
        assertEquals(List.of("receipt/struk.png"), names());

        // The product row carries the owner's outlet id so that the photo upload for it belongs to
        // the same outlet.
        server.db.add("product", new JSONObject().put("product_uxid", "kopi").put("product_name", "Kopi").put("product_image", "")
                .put("otl_uxid", server.db.all("owner").get(0).getString("otl_uxid")));
        upload("product/product_photo_upload", "photo", "kopi.png", 1024, "product_uxid", "kopi");
        open();
        waitFor(() -> names().size() == 3);
        // The list is newest first, so the product photo, uploaded last, heads it.
        assertEquals("product/kopi.png", names().get(0));
        // The total is now 2348 + 1024 = 3372 bytes, about 3.29 KB, shown as 3.3 KB.
        assertEquals("Total 3 file, 3.3 KB", ((TextView) files.getView().findViewById(R.id.txtTotal)).getText().toString());
        // The photo is deleted by the uxid of the photo row that references the kopi product.
        post(activity, "photo/photo_delete/", "photo_uxid", server.db.find("photo", "photo_reference_uxid", "kopi").getString("photo_uxid"));
        // A fresh fragment loads the list again after the delete.
        open();
        waitFor(() -> names().size() == 2);
        assertEquals(List.of("logo/toko_baru.png", "receipt/struk.png"), names());
    }

    @Test
    public void pagesOlderFilesWhenScrolledToTheEnd() throws Exception {
        login();
        String otl = server.db.all("owner").get(0).getString("otl_uxid");
        // Timestamps rise with i, so p25 is the newest row and p1 the oldest.
        for (int i = 1; i <= 25; i++)
            server.db.add("fdata", new JSONObject().put("fdata_id", "f" + i).put("fdata_name", "photo/p" + i + ".jpg")
                    .put("fdata_size", 1024).put("fdata_space", "1.0 KB").put("fdata_timestamp", 1700000000 + i).put("otl_uxid", otl));
        open();
        // The first page holds 20 of the 25 rows.
        waitFor(() -> names().size() == 20);
        assertEquals("photo/p25.jpg", names().get(0));

        RecyclerView list = files.getView().findViewById(R.id.recyclerView);
        // Scrolling to row 19, the last one loaded, triggers the next page; its five older rows
        // end with p1 at index 24.
        list.scrollToPosition(19);
        waitFor(() -> names().size() == 25);
        assertEquals("photo/p1.jpg", names().get(24));
    }
}
