package com.peldetor.id.owner.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The product screens against the backend replacement: seeded records and what the screens show. */
abstract class ProductTestBase extends AppTest {

    String otl;

    @Before
    public void signIn() throws Exception {
        login();
        otl = server.db.all("otl").get(0).getString("otl_uxid");
    }

    JSONObject category(String name) throws Exception {
        return server.db.add("category", new JSONObject().put("category_uxid", "cat" + name).put("category_name", name).put("otl_uxid", otl));
    }

    JSONObject product(String type, String code, String name, String category, double stock) throws Exception {
        return server.db.add("product", new JSONObject().put("product_uxid", "p" + code).put("product_type", type).put("product_code", code)
                .put("product_name", name).put("product_category_name", category).put("product_unit", "PCS").put("product_base_price", 10000)
                .put("product_sale_price", 15000).put("product_stock", stock).put("product_image", "").put("otl_uxid", otl));
    }

    /** Shows the fragment in the content frame, as NavActivity does, until its list holds that many rows. */
    RecyclerView show(Fragment fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** The row's name, and its price and stock where the row has them. */
    static String row(RecyclerView list, int i) {
        View row = list.getChildAt(i);
        StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.txtName)).getText());
        for (int id : new int[]{R.id.txtPrice, R.id.txtStock}) {
            TextView view = row.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) text.append(" | ").append(view.getText());
        }
        return text.toString();
    }

    /** The latest form dialog still open. */
    Dialog form() {
        Dialog form = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Dialog && d.isShowing()) form = (Dialog) d;
        return form;
    }

    void type(int id, String text) {
        ((EditText) form().findViewById(id)).setText(text);
    }

    /** Taps the row whose name starts with the text, then the bottom-sheet action with this title. */
    void option(RecyclerView list, String name, String action) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (row(list, i).startsWith(name)) list.getChildAt(i).findViewById(R.id.card).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    static boolean tap(View v, String text) {
        TextView view = text(v, text);
        return view != null && view.performClick();
    }

    /** The TextView showing this text in the view tree, or null. */
    static TextView text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView view = text(((ViewGroup) v).getChildAt(i), text);
            if (view != null) return view;
        }
        return null;
    }

    /** Taps the row with this text in the list of the dialog shown last (a Select or a picker). */
    void pick(String text) throws Exception {
        android.widget.ListView[] list = {null};
        waitFor(() -> ShadowDialog.getLatestDialog() != null && (list[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView())) != null
                && list[0].getChildCount() > 0);
        for (int i = 0; i < list[0].getChildCount(); i++)
            if (text(list[0].getChildAt(i), text) != null) list[0].performItemClick(list[0].getChildAt(i), i, i);
    }

    static android.widget.ListView find(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    void confirmYes() {
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    /** Answers the image picker (album or camera) the form just opened with a picture file. */
    void pickImage() throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
