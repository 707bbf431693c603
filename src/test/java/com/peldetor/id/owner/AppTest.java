/*
 * Base class for tests that run under Robolectric. Each test starts a stub server, builds a bare
 * activity and points protocolHost at the server; the server is stopped afterwards. HTTP callbacks
 * reach the test through the main looper, so waitFor keeps idling that looper until a condition
 * holds. The toast and dialog helpers read Robolectric's record of the latest toast and dialog.
 * login posts encrypted credentials and stores login_detail from the reply.
 */
package com.peldetor.id.owner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.Header;
import server.StubServer;

/** Runs the app's classes under Robolectric against the backend replacement started on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected AppCompatActivity activity;
    protected AppPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and port() is read back for protocolHost, so the URL always uses
        // whatever port the server reports.
        server = StubServer.start(0);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        prefs = new AppPreferences(activity);
        // The trailing slash is needed because request paths are appended straight after it, as in
        // login below.
        prefs.saveString("protocolHost", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs what the HTTP worker threads posted to the main looper until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The looper is idled once before the first check, so a condition already met by queued
        // tasks returns without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout the loop just ends and waitFor returns without error, so callers must check
        // the result themselves.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until a toast with this text has been shown. */
    protected String waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog dialog() {
        return (Dialog) ShadowDialog.getLatestDialog();
    }

    /** Logs the seeded owner in as the app does, leaving the session cookie and login_detail in the preferences. */
    protected void login() throws Exception {
        final String[] answer = {null};
        AsyncHttpClient client = new AsyncHttpClient();
        // A PersistentCookieStore keeps the session cookie beyond this client object.
        client.setCookieStore(new PersistentCookieStore(activity));
        RequestParams params = new RequestParams();
        params.put("email", Dfin.encrypt("owner@example.com"));
        params.put("password", Dfin.encrypt("owner123"));
        client.post(prefs.getString("protocolHost", "") + "app.example/owner_api_v2/account/account_app_login/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // answer starts as null. A reply, or empty text on failure, sets it and
                        // ends the wait below.
                        answer[0] = new String(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        answer[0] = "";
                    }
                });
        waitFor(() -> answer[0] != null);
        // After a failed request answer is empty, so new JSONObject throws and login fails at this
        // line.
        prefs.saveString("login_detail", new JSONObject(answer[0]).getString("login_detail"));
    }
}
