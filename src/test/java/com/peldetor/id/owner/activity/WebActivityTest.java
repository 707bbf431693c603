/*
 * Checks that WebActivity loads the URL passed in its "url" extra and keeps the WebView hidden
 * until the page finishes. At that point the WebView is shown and the progress bar is hidden.
 * Without the extra, the activity finishes right away.
 */
package com.peldetor.id.owner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.peldetor.id.owner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebActivity as the drawer's blog entry starts it: an Intent with the "url" extra. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private WebActivity start(Intent intent) {
        // `setup()` runs the activity through create, start and resume, so the load has already
        // been requested when this returns.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheGivenUrlAndShowsItWhenLoaded() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "https://blog.example/");
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), WebActivity.class), 0);
        WebActivity web = start(intent);
        WebView webView = web.findViewById(R.id.webView);
        // The shadow records the last URL passed to loadUrl; no real network request is made.
        assertEquals("https://blog.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // No page actually loads under Robolectric, so the client's onPageFinished is called by
        // hand to drive the visibility switch.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://blog.example/");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.progressBar).getVisibility());
        assertFalse(web.isFinishing());
    }

    @Test
    public void closesWithoutAUrl() {
        // An Intent without the "url" extra makes the activity finish during setup.
        assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)).isFinishing());
    }
}
