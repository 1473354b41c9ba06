package com.symetec.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.symetec.android.R;
import com.symetec.android.utility.LogUtils;

public class SyneraFacebookActivity extends AppCompatActivity {
    /**
     * Put into the result intent under "ID" by finishWithResult.
     */
    public static final int ACTIVITY_ID = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        final String uid = intent.getStringExtra("uid");
        final String email = intent.getStringExtra("email");
        final String facebookToken = intent.getStringExtra("token");
        WebView webview = findViewById(R.id.web_view);
        // Initial scale 1, together with overview mode and wide viewport, opens the page zoomed
        // out to fit the screen width.
        webview.setInitialScale(1);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.LOGD("Synera Traffic WebView", String.format("Load URL:%s", url));
                // The part after the prefix is split on "/", with the first segment as the member
                // and the second as the email token; e.g. a remainder abc/xyz gives member abc and
                // token xyz.
                if (url.startsWith("ldtraffic://login/")) {
                    url = url.replace("ldtraffic://login/", "");
                    String[] token = url.split("/");
                    String member = token[0];
                    String emailToken = token[1];
                    finishWithResult(member, emailToken, uid, email, facebookToken);
                }
                else {
                    // Other addresses keep loading in this same WebView.
                    view.loadUrl(url);
                }
                return false;
            }
        });
        // Each value is URL-encoded before going into the query; the socialtoken field joins fb,
        // uid and the token with colons.
        String url = String.format("https://secure.maker.example/iregister/social.php?email=%s&client=longdotrafficappandroid&socialtoken=fb:%s:%s",
                Uri.encode(email),
                Uri.encode(uid),
                Uri.encode(facebookToken));
        webview.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void finishWithResult(
            String username,
            String token,
            String uid,
            String email,
            String facebookToken) {
        // The keys username, token, uid, email and facebookToken carry the result alongside the ID
        // extra.
        Bundle conData = new Bundle();
        conData.putString("username", username);
        conData.putString("token", token);
        conData.putString("uid", uid);
        conData.putString("email", email);
        conData.putString("facebookToken", facebookToken);
        Intent intent = new Intent();
        intent.putExtra("ID", ACTIVITY_ID);
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);

        finish();
    }
}
