/*
 * Shows one camera's latest animation. onCreate reads the static cameraInfo that the launching
 * screen sets, fills the action bar and text views from it, then builds a WebView that shows the
 * image inside a small HTML page. A pre-draw listener makes the WebView height follow its measured
 * width. A long press hands the same camera to CameraPlaybackActivity through that activity's
 * static field. The menu offers reload, with a toast, and share, which is logged through
 * AnalyticsService.
 */
package com.symetec.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.symetec.android.R;
import com.symetec.android.data.CameraData;
import com.symetec.android.service.AnalyticsService;

public class CameraGIFActivity extends AppCompatActivity{
    /**
     * Width-to-height ratio for the image area; createWebView divides the measured width by it,
     * e.g. 1000 px wide gives a height of 818 px after the int cast.
     */
    private static final double PICTURE_RATIO = 1.2222222222222223;
    /**
     * Set by the launching screen before startActivity; it starts as an empty CameraData, so the
     * null check in onCreate only finishes the activity when a caller has assigned null.
     */
    public static CameraData cameraInfo = new CameraData();

    Context mContext;
    private WebView wvPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cameraInfo == null){
            finish();
            return;
        }
        mContext=this;
        setContentView(R.layout.activity_camera_gif);

        TextView title = findViewById(R.id.camera_title);
        TextView detail = findViewById(R.id.camera_detail);
        TextView lastUpdate = findViewById(R.id.camera_lastupdate);
        wvPlayer = findViewById(R.id.wv_player);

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
        createWebView();
        AnalyticsService.hitEventTracker("Camera", "Image", cameraInfo.getCamID(), this);

        wvPlayer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // CameraPlaybackActivity reads its camera from this static field, so it has to be
                // set before startActivity.
                CameraPlaybackActivity.cameraInfo = cameraInfo;
                Intent intent = new Intent(mContext, CameraPlaybackActivity.class);
                startActivity(intent);
                // Returning false leaves the long press unconsumed, so default long-press handling
                // can still run after playback opens.
                return false;
            }
        });
    }

    private void createWebView(){
        wvPlayer.setVisibility(View.VISIBLE);

        // Runs before every draw, recomputing the height from the current width; returning true
        // lets that draw go ahead.
        wvPlayer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int finalWidth = wvPlayer.getMeasuredWidth();
                ViewGroup.LayoutParams params = wvPlayer.getLayoutParams();

                params.height = (int) (finalWidth / PICTURE_RATIO);

                return true;
            }
        });

        String img = String.format("https://camera.maker.example/feed/index.php?command=showlastanimation&camcode=%s", cameraInfo.getCamID());
        // Camera IDs containing "BMAMI" skip the feed address and use the camera's own image URL
        // instead.
        if (cameraInfo.getCamID().contains("BMAMI")){
            img = cameraInfo.getImgURL();
        }
        // Alpha 00 makes the WebView background fully transparent, so the layout behind shows
        // around the image.
        wvPlayer.setBackgroundColor(Color.parseColor("#00ffffff"));

        wvPlayer.setVerticalScrollBarEnabled(false);
        wvPlayer.setHorizontalScrollBarEnabled(false);
        // Zero margin and width 100% make the image fill the WebView width, which matches the
        // height set from PICTURE_RATIO.
        String data = "<html><body style=\"margin:0;padding:0;\"><img src=\"" + img + "\" width=\"100%\" /></body></html>";
        wvPlayer.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_gif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
                // Reload calls createWebView again, which rebuilds the HTML and loads the image
                // URL once more.
                case R.id.menu_item_reload:
                    createWebView();
                    Toast.makeText(CameraGIFActivity.this, getResources().getString(R.string.reloaded), Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.menu_item_share:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // ใส่ Subject และ Text ที่จะแชร์
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, cameraInfo.getTitle());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", cameraInfo.getTitle(), cameraInfo.getShareLink()));

                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_camera)));
                    // Logs the share under the Share/Click event with the camera ID in the label.
                    AnalyticsService.hitEventTracker("Share", "Click", String.format("Camera: %s", cameraInfo.getCamID()), this);
                    return true;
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
