/*
 * Runs the app end to end against the stub server and prints what the owner sees after logging in.
 * The server starts on the port given by the port property, and the app's protocolHost preference
 * points at it. Then MainActivity logs in, the started intent is awaited for up to 15 seconds, and
 * NavActivity is built from that intent. After three seconds of idling, the title, the visible
 * content texts, the drawer header and the drawer's group labels are printed, and the server is
 * stopped.
 */
package com.peldetor.id.owner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The program's start (README): the backend replacement, then the app under Robolectric, its host. MainActivity logs
 * in as the seeded owner, NavActivity opens, and what it shows is printed. Not a test of its own (its name keeps it
 * out of `mvn test`); run it with `mvn -B -ntp test -Dtest=StartApp`, and -Dport=8080 to keep a known port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        // Written before MainActivity is built, so the login request already goes to this host.
        new AppPreferences(RuntimeEnvironment.getApplication()).saveString("protocolHost", "http://127.0.0.1:" + server.port() + "/");
        System.out.println("Backend replacement on http://127.0.0.1:" + server.port() + "/");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edtEmail)).setText("owner@example.com");
        ((EditText) main.findViewById(R.id.edtPassword)).setText("owner123");
        main.findViewById(R.id.buttonLogin).performClick();
        Intent next = null;
        // Idles the main looper every 20 ms and stops as soon as the login has started an
        // activity, or after 15 seconds.
        for (long end = System.currentTimeMillis() + 15_000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("login did not reach NavActivity");

        // Passing the captured intent gives NavActivity whatever the login put in it.
        NavActivity nav = Robolectric.buildActivity(NavActivity.class, next).setup().get();
        // Idles for a fixed three seconds with no early exit, giving the screen's requests time to
        // answer before anything is printed.
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== NavActivity: " + nav.getSupportActionBar().getTitle());
        StringBuilder shown = new StringBuilder();
        texts(nav.findViewById(R.id.content), shown);
        System.out.println("-- screen:" + shown);
        ExpandableListView menu = nav.findViewById(R.id.navList);
        StringBuilder drawer = new StringBuilder();
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            // A null convertView makes the adapter build a new row for each group; only group rows
            // are printed, not their children.
            View row = menu.getExpandableListAdapter().getGroupView(g, false, null, menu);
            texts(row, drawer);
        }
        StringBuilder header = new StringBuilder();
        texts(nav.findViewById(R.id.txtTitle), header);
        texts(nav.findViewById(R.id.txtInfo), header);
        texts(nav.findViewById(R.id.txtEmail), header);
        System.out.println("-- drawer header:" + header);
        System.out.println("-- drawer menu:" + drawer);
        server.stop();
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden or gone views are skipped with all their children, so only what is visible gets
        // printed.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
