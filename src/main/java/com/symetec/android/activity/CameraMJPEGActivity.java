/*
 * Shows a camera's live video page in a WebView, using the static cameraInfo set before launch.
 * onCreate configures the WebView and loads the camera's video URL. After each page finishes
 * loading, it injects a viewport tag. It also fills the action bar and text views and logs a
 * Camera/Video event through AnalyticsService. The menu offers sharing the camera's title and
 * share link.
 */
package com.symetec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.symetec.android.R;
import com.symetec.android.data.CameraData;
import com.symetec.android.service.AnalyticsService;

public class CameraMJPEGActivity extends AppCompatActivity {

    private static final double VIDEO_RATIO = 1.2467532467532467;

    /**
     * Set by the launching screen before startActivity; onCreate finishes at once if a caller has
     * assigned null here.
     */
    public static CameraData cameraInfo = new CameraData();
    private WebView wvCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cameraInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_camera_mjpeg);

        TextView title = findViewById(R.id.camera_title);
        TextView detail = findViewById(R.id.camera_detail);
        TextView lastUpdate = findViewById(R.id.camera_lastupdate);

        wvCamera = findViewById(R.id.wvCamera);
        wvCamera.setWebViewClient(new WebViewClient());
        WebSettings webSettings = wvCamera.getSettings();
        // JavaScript must be on for the javascript: URL run in onPageFinished; wide viewport with
        // overview mode scales the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        wvCamera.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Appends a viewport meta tag to the loaded page's head so it lays out at device
                // width with scale 1; this runs after every finished page load.
                wvCamera.loadUrl("javascript:(function() { " +
                        "var meta = document.createElement('meta'); " +
                        "meta.name='viewport'; " +
                        "meta.content='width=device-width, initial-scale=1.0';" +
                        " document.getElementsByTagName('head')[0].appendChild(meta);" +
                        "})()");
            }
        });
        wvCamera.loadUrl(cameraInfo.getVdoURL());


        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(cameraInfo.getTitle());
        actionBar.setSubtitle(cameraInfo.getCamID());
        actionBar.setDisplayHomeAsUpEnabled(true);

        title.setText(cameraInfo.getTitle());
        detail.setText(cameraInfo.getSponserText());
        lastUpdate.setText(cameraInfo.getLastUpdate());

        createView();
    }

    private void createView(){
        createMjpegView();
        // Logs a Camera/Video event tagged with the camera ID.
        AnalyticsService.hitEventTracker("Camera", "Video", cameraInfo.getCamID(), this);
    }

    private void createMjpegView(){

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_mjpeg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_item_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // ใส่ Subject และ Text ที่จะแชร์
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, cameraInfo.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", cameraInfo.getTitle(), cameraInfo.getShareLink()));

                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_camera)));
                AnalyticsService.hitEventTracker("Share", "Click", String.format("Camera: %s", cameraInfo.getCamID()), this);
                // After sharing, break leaves the return value to the superclass; unrecognised
                // items take the default branch, which returns the same thing.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
