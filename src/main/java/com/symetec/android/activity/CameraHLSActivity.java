/*
 * Plays a camera's HLS stream in a VideoView, taking the camera from the static cameraInfo set
 * before launch. onCreate sets the stream URI, loads a banner image with Glide and fills the text
 * views and action bar. onResume starts playback and onPause stops it. The menu offers sharing the
 * camera's title and share link.
 */
package com.symetec.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.symetec.android.R;
import com.symetec.android.data.CameraData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHLSActivity extends AppCompatActivity {
    /**
     * Set by the launching screen; onCreate reads hlsUrl, the overlay file name and the text
     * fields from it.
     */
    public static CameraData cameraInfo = new CameraData();

    private VideoView playerView;
    private ImageView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_hls);

        TextView title;
        TextView sponserTxt;
        TextView lastUpdate;

        playerView = findViewById(R.id.camera_hls_player);
        playerView.requestFocus();

        playerView.setVideoURI(Uri.parse(cameraInfo.hlsUrl));

        title = findViewById(R.id.camera_title);
        sponserTxt = findViewById(R.id.camera_detail);
        lastUpdate = findViewById(R.id.camera_lastupdate);
        banner = findViewById(R.id.camera_banner);

        String overlayImgURL = "https://camera.maker.example/feed/images/banner_empty.jpg";
        String overlayFile = cameraInfo.overlayfile;
        // A null overlay name, or one of two characters or fewer, keeps the empty banner; e.g.
        // "ab" falls back, while "abc.jpg" is appended to the feed images path.
        if (overlayFile != null && overlayFile.length() > 2){
            overlayImgURL = "https://camera.maker.example/feed/images/" + overlayFile;
        }
        Glide.with(this).load(overlayImgURL).into(banner);
        title.setText(cameraInfo.title);
        sponserTxt.setText(cameraInfo.sponserText);
        lastUpdate.setText(cameraInfo.lastUpdate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.ENGLISH);
        // Replaces the camera's lastUpdate text with the current time, seconds fixed at 00; a
        // clock at 14:37:52 is shown as 14:37:00 after the date.
        lastUpdate.setText(sdf.format(new Date()));

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the title is only
        // set when one exists.
        if (actionBar != null) {
            actionBar.setTitle(cameraInfo.title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    protected void onPause(){
        // Playback stops on pause, and onResume opens the stream and starts it again.
        playerView.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onResume(){
        // resume reopens the stream after the stopPlayback in onPause, then start begins playback.
        playerView.resume();
        playerView.start();
        super.onResume();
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
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, cameraInfo.title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", cameraInfo.title,  cameraInfo.getShareLink()));

                startActivity(Intent.createChooser(sendIntent, getString(R.string.chare_camera_using)));

                // After sharing, control falls through to the superclass, so its return value is
                // what the menu receives.
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
