/*
 * Shows one web page, passed as the "url" intent extra, in a WebView with a progress bar. onCreate
 * finishes at once when that extra is missing or empty. Otherwise webOpen enables DOM storage and
 * JavaScript, hides the WebView and loads the URL. extWebViewClient keeps link navigation inside
 * the same WebView and shows a bundled error page when a load fails. It also shows the progress
 * bar when a page starts and reveals the WebView when a page finishes.
 */
package com.peldetor.id.owner.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.R;

/**
 * WebActivity Class extends Activity
 *
 */
public class WebActivity extends Activity {

    Context mContext = null;

    private WebView webView;
    String hostUrl = "";

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mContext = this;

        Bundle mIns = getIntent().getExtras();
        if(mIns != null ) {
            // A missing key yields "", and the length check below then closes the activity.
            hostUrl = mIns.getString("url", "");
        }

        setContentView(R.layout.web_activity);

        // From API level 35, the content view is padded by the top and bottom system bar insets.
        if(Build.VERSION.SDK_INT>=35){
            final View content = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                int insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int insetBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), insetTop, v.getPaddingRight(), insetBottom);
                return insets;
            });
        }

        if(hostUrl.length() > 0) {
            webOpen(hostUrl);
        }else{
            finish();
        }
    }

    /**
     * Define extWebViewClient Class extends WebViewClient
     *
     */
    private class extWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            MimeTypeMap.getFileExtensionFromUrl(url.toString());
            // Loading the URL in this view and returning true keeps navigation here instead of
            // passing it to another app.
            view.loadUrl( url );

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error replaces the page with the error.html asset.
            view.loadUrl("file:///android_asset/error.html");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // This only shows the bar; the WebView keeps whatever visibility it already has.
            loadingShow();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Because webOpen starts the WebView INVISIBLE, the first finished page is what makes
            // it visible.
            splashHide();
        }

    }

    private void webOpen(String url) {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setBackgroundColor(Color.parseColor("#ffffff"));

        // The WebView stays hidden until onPageFinished calls splashHide.
        webView.setVisibility(View.INVISIBLE);

        webView.loadUrl(url);

        webView.setWebViewClient(new extWebViewClient());
    }

    @Override protected void onPause() {
        super.onPause();
    }
    @Override protected void onDestroy(){
        super.onDestroy();
    }

    public void splashShow() {
        WebView webView = (WebView) findViewById(R.id.webView);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }
    /**
     * Makes the page visible and hides the progress bar.
     */
    public void splashHide() {
        WebView webView = (WebView) findViewById(R.id.webView);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

    }
    public void loadingShow() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);

    }
    public void loadingHide() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.INVISIBLE);
    }
}
