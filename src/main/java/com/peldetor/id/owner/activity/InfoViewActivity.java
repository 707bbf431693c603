/*
 * Displays one info entry, title and text, whose uxid, title and text are read from app
 * preferences under the *_open keys, then fetches the current copy from the server. If no uxid is
 * stored, the activity finishes. Otherwise the stored title and text show at once, the stored uxid
 * is blanked, and infoView runs, again on each swipe-to-refresh. The text passes through
 * StringFunc.decodeString before it is shown or copied. URLs and phone numbers in it open a
 * browser or the dialer, and an options popup copies the decoded text to the clipboard.
 */
package com.peldetor.id.owner.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Info;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mypopup.MyPopup;
import com.gentatekno.mypopup.MyPopupItem;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoViewActivity extends AppCompatActivity {

    Context mContext;
    AppPreferences appPreferences;
    SwipeRefreshLayout swiperefresh;
    NestedScrollView nestedScrollView;
    ProgressView progressView;

    FontAppCompatTextView txtInfoTitle;
    FontAppCompatTextView txtInfoDate;
    AutoLinkTextView txtInfoText;
    ImageButton buttonOption;

    String mInfoUxid = "";
    String mInfoTitle = "";
    String mInfoText = "";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_act_info_view_activity);
        mContext = this;

        appPreferences = new AppPreferences(mContext);

        // On API 35 and above, the root view gets top and bottom padding equal to the system-bar
        // insets so content is not drawn under the bars.
        if(Build.VERSION.SDK_INT >= 35){
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
                int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
                return windowInsets;
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow closes this screen with finish() rather than starting a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The three *_open preferences carry the entry to show. The empty-string field values are
        // the defaults used when a key is absent.
        mInfoUxid = appPreferences.getString("info_uxid_open", mInfoUxid);
        mInfoTitle = appPreferences.getString("info_title_open", mInfoTitle);
        mInfoText = appPreferences.getString("info_text_open", mInfoText);

        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        progressView = (ProgressView) findViewById(R.id.progressView);
        txtInfoTitle = (FontAppCompatTextView) findViewById(R.id.txtInfoTitle);
        txtInfoDate = (FontAppCompatTextView) findViewById(R.id.txtInfoDate);
        txtInfoText = (AutoLinkTextView) findViewById(R.id.txtInfoText);
        buttonOption = (ImageButton) findViewById(R.id.buttonOption);

        // Without a uxid there is nothing to fetch, so the screen closes. Otherwise the cached
        // values appear first, and the server copy replaces them when it arrives.
        if (TextUtils.isEmpty(mInfoUxid)){
            finish();
        }else{
            updateInfoView();
            infoView(mInfoUxid);
        }

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh reuses the uxid held in the field, which keeps its value even
                    // though updateInfoView has blanked the preference.
                    infoView(mInfoUxid);
                }
            }
        );

    }

    // Setup Info Template
    private void updateInfoView(){

        // Blanking the stored uxid means a later launch finds it empty and closes, unless a new
        // uxid has been saved by then.
        appPreferences.saveString("info_uxid_open", "");

        // The popup is built once, but its items are cleared and added again on every button
        // press, so the copy entry never appears twice.
        final MyPopup myPopupOption = new MyPopup(mContext);
        myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener(){
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String aValue = myPopupItem.getValue();
                // mInfoText is decoded when the item is clicked, so after a refresh the newer
                // server text is what gets copied.
                if(aValue.equals("option_copy_text")){
                    String infoText = StringFunc.decodeString(mInfoText);

                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData aClip = ClipData.newPlainText("Info Text", infoText);
                    clipboard.setPrimaryClip(aClip);

                    Toast.makeText(mContext, "Disalin ke Clipboard!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonOption.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                myPopupOption.clear();

                MyPopupItem menu_option_copy_text = new MyPopupItem(1, "option_copy_text", "Salin teks");
                myPopupOption.addMyPopupItem(menu_option_copy_text);

                myPopupOption.show(v);
            }
        });

        txtInfoText.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                if (autoLinkMode.equals(AutoLinkMode.MODE_URL)) {
                    String uri = matchedText.trim();
                    if (!uri.contains("://")) {
                        uri = "http://" + uri;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);  
                    i.setData(Uri.parse(uri));  
                    startActivity(i);
                }
                if (autoLinkMode.equals(AutoLinkMode.MODE_PHONE)) {
                    String uri = matchedText.trim();
                    // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but
                    // does not place the call.
                    Intent i = new Intent(Intent.ACTION_DIAL);  
                    i.setData(Uri.parse("tel:"+uri));  
                    startActivity(i);
                }
            }
        });

        // Only URL and phone patterns become links, coloured with the text_url and text_phone
        // resources. Tapped links use text_state.
        txtInfoText.addAutoLinkMode(
            AutoLinkMode.MODE_URL, 
            AutoLinkMode.MODE_PHONE);
        txtInfoText.setUrlModeColor(ContextCompat.getColor(mContext, R.color.text_url));
        txtInfoText.setPhoneModeColor(ContextCompat.getColor(mContext, R.color.text_phone));
        txtInfoText.setSelectedStateColor(ContextCompat.getColor(mContext, R.color.text_state));


        txtInfoTitle.setText(mInfoTitle);
        txtInfoText.setText(StringFunc.decodeString(mInfoText));

    }

    /**
     * Posts info_uxid to info_view under the stored protocolHost prefix, with the persistent
     * cookie store sending saved session cookies.
     */
    private void infoView(String aInfoUxid){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("info_uxid", aInfoUxid);

        AppPreferences appPreferences = new AppPreferences(mContext);
        String url = appPreferences.getString("protocolHost", "https://") +
                "shop.example/owner_api_v2/info/info_view/";
        client.post(url, params, new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Both the pull-to-refresh indicator and the progress view are turned off here and
                // in onFailure, whichever way the request ends.
                swiperefresh.setRefreshing(false);
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try{
                    JSONObject jsonObj = new JSONObject(response);
                    // Each key is read in its own try, so a reply may carry any mix of them. A
                    // missing "info" leaves the shown title and text as they were, and a missing
                    // "message" simply shows no toast.
                    try{
                        String info = jsonObj.getString("info");
                        Info mInfo = new Info(info);

                        // The fields are updated along with the views so that later copying uses
                        // the server's title and text, not the cached ones.
                        mInfoTitle = mInfo.getTitle();
                        mInfoText = mInfo.getText();

                        txtInfoTitle.setText(mInfoTitle);
                        txtInfoText.setText(StringFunc.decodeString(mInfoText));

                    }catch(JSONException e){}
                    try{
                        String message = jsonObj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }catch(JSONException e){}
                    
                    // A status of "ERROR" closes the screen after any message toast has been
                    // queued. A missing status or a body that is not JSON is ignored, leaving the
                    // view unchanged.
                    String status = jsonObj.getString("status");
                    if(status.equals("ERROR")){
                        finish();
                    }

                }catch(JSONException e){}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure stops both indicators and nothing more, so the cached content stays on
                // screen.
                swiperefresh.setRefreshing(false);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

}
