/*
 * Covers the info fragment's list and search, and the route from an "info" push to
 * InfoViewActivity. titles forces a measure and layout of the RecyclerView so its row views exist,
 * then reads each row's title. push uses reflection to build a OneSignal notification and hand it
 * to the remote-notification handler the library registered, after checking that handler is the
 * app's NotificationServiceExtension. The handler's effect is read back from the info_uxid_open
 * preference and the posted notification. InfoViewActivity is then launched to see whether it
 * shows the info, reports it missing or finishes.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gentatekno.myutils.StringFunc;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.NotificationServiceExtension;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.InfoViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Info: the outlet's infos listed and searched, and an "info" push opening the pushed info. */
public class InfoTest extends AppTest {

    private List<String> titles(FragmentInfo info) {
        // An exact 480px width and an unspecified height let the list measure to its full content
        // height. The layout then creates a child for every adapter item, so getChildCount covers
        // the whole list.
        info.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        info.recyclerView.layout(0, 0, 480, info.recyclerView.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < info.recyclerView.getChildCount(); i++)
            titles.add(((TextView) info.recyclerView.getChildAt(i).findViewById(R.id.txtInfoTitle)).getText().toString());
        return titles;
    }

    @Test
    public void listsAndSearchesTheOutletsInfos() throws Exception {
        login();
        FragmentInfo info = new FragmentInfo();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        // Waits for the adapter to hold the two infos the server returns for the logged-in outlet.
        waitFor(() -> info.infoRecyclerAdapter.getCount() == 2);
        assertEquals(List.of("Pembayaran layanan", "Selamat datang di Peldetor"), titles(info));

        // Submitting the query, true as the second argument, makes the fragment search again; only
        // one info matches.
        info.searchView.setQuery("#layanan", true);
        waitFor(() -> info.infoRecyclerAdapter.getCount() == 1);
        assertEquals(List.of("Pembayaran layanan"), titles(info));
    }

    /** Hands the push to the handler OneSignal takes from the manifest, built as OneSignal's notification worker builds it. */
    private void push(JSONObject data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The custom entry is itself a JSON string holding a push id under "i" and the push data
        // under "a".
        JSONObject payload = new JSONObject().put("alert", data.optString("text")).put("title", data.optString("title"))
                .put("custom", new JSONObject().put("i", "push-1").put("a", data).toString());
        Class<?> controllerClass = Class.forName("com.onesignal.OSNotificationController");
        Method setup = controllerClass.getDeclaredMethod("setupNotificationServiceExtension", Context.class);
        setup.setAccessible(true);
        // The static setup receives the application context and registers the handler that the
        // check further down reads from OneSignal's field.
        setup.invoke(null, app);

        Constructor<OSNotification> notification = OSNotification.class.getDeclaredConstructor(List.class, JSONObject.class, int.class);
        notification.setAccessible(true);
        OSNotification n = notification.newInstance(null, payload, 1);
        Constructor<?> controller = controllerClass.getDeclaredConstructor(Context.class, OSNotification.class, JSONObject.class,
                boolean.class, boolean.class, Long.class);
        controller.setAccessible(true);
        Constructor<OSNotificationReceivedEvent> event = OSNotificationReceivedEvent.class.getDeclaredConstructor(controllerClass, OSNotification.class);
        event.setAccessible(true);
        Field handler = OneSignal.class.getDeclaredField("remoteNotificationReceivedHandler");
        handler.setAccessible(true);
        // Confirms the registered handler is the app's extension, so the call below runs the app's
        // own push code.
        assertTrue(handler.get(null) instanceof NotificationServiceExtension);
        ((OneSignal.OSRemoteNotificationReceivedHandler) handler.get(null)).remoteNotificationReceived(app,
                event.newInstance(controller.newInstance(app, n, payload, false, true, System.currentTimeMillis() / 1000), n));
    }

    @Test
    public void infoPushOpensThePushedInfo() throws Exception {
        login();
        String otl = server.db.all("owner").get(0).getString("otl_uxid");
        server.db.add("info", new JSONObject().put("info_id", 50).put("info_uxid", "promo1").put("info_title", "Promo akhir tahun")
                .put("info_text", StringFunc.encodeString("Diskon 50% paket tahunan")).put("info_timestamp", 1700000000).put("otl_uxid", otl));
        push(new JSONObject().put("type", "info").put("uxid", "promo1").put("title", "Promo akhir tahun").put("text", "Diskon"));
        // The handler stores the pushed uxid for the view activity to open.
        assertEquals("promo1", prefs.getString("info_uxid_open", ""));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Promo akhir tahun", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));

        InfoViewActivity view = Robolectric.buildActivity(InfoViewActivity.class).setup().get();
        TextView text = view.findViewById(R.id.txtInfoText);
        waitFor(() -> text.getText().toString().equals("Diskon 50% paket tahunan"));
        assertEquals("Diskon 50% paket tahunan", text.getText().toString());
        assertEquals("Promo akhir tahun", ((TextView) view.findViewById(R.id.txtInfoTitle)).getText().toString());
        // Opening the info clears the preference to an empty string. The default "x" tells that
        // apart from a key that was never written.
        assertEquals("", prefs.getString("info_uxid_open", "x"));
    }

    @Test
    public void otherPushesAndUnknownInfosOpenNothing() throws Exception {
        login();
        push(new JSONObject().put("type", "order").put("uxid", "o1").put("title", "Pesanan baru").put("text", "1 pesanan"));
        // A push of another type leaves nothing pending.
        assertEquals("", prefs.getString("info_uxid_open", ""));
        // With nothing pending, the view activity finishes at once.
        assertTrue(Robolectric.buildActivity(InfoViewActivity.class).setup().get().isFinishing());

        push(new JSONObject().put("type", "info").put("uxid", "gone").put("title", "Info lama").put("text", "dihapus"));
        InfoViewActivity view = Robolectric.buildActivity(InfoViewActivity.class).setup().get();
        // An info push whose uxid has no stored row still sets the preference, but the view
        // activity reports the info missing and finishes.
        assertEquals("Info tidak ditemukan", waitForToast("Info tidak ditemukan"));
        assertTrue(view.isFinishing());
    }
}
