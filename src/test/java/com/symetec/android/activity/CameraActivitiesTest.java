package com.symetec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.symetec.android.R;
import com.symetec.android.data.CameraData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CameraActivitiesTest {

    static CameraData camera(String camID) {
        CameraData camera = new CameraData();
        camera.camID = camID;
        camera.title = "Rama IV / Sathorn";
        camera.sponserText = "Sponsored by the city";
        camera.lastUpdate = "2026-12-18 08:00:00";
        camera.imgURL = "https://img.example/" + camID + ".jpg";
        camera.vdoURL = "https://video.example/" + camID;
        camera.hlsUrl = "https://hls.example/" + camID + ".m3u8";
        camera.shareLink = "https://share.example/" + camID;
        return camera;
    }

    static ShadowWebView web(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent sharedIntent(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void gifScreenShowsTheFeedAnimationReloadsSharesAndOpensPlayback() {
        CameraGIFActivity.cameraInfo = camera("cam42");
        AppCompatActivity activity = Robolectric.setupActivity(CameraGIFActivity.class);
        assertEquals("Rama IV / Sathorn", activity.getSupportActionBar().getTitle());
        assertEquals("cam42", activity.getSupportActionBar().getSubtitle());
        assertEquals("Sponsored by the city", text(activity, R.id.camera_detail));
        assertEquals("2026-12-18 08:00:00", text(activity, R.id.camera_lastupdate));
        String page = web(activity, R.id.wv_player).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("command=showlastanimation&camcode=cam42"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_reload);
        assertEquals("Reloaded", ShadowToast.getTextOfLatestToast());

        Intent send = sharedIntent(activity, R.id.menu_item_share);
        assertEquals("Rama IV / Sathorn", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Rama IV / Sathorn\nhttps://share.example/cam42", send.getStringExtra(Intent.EXTRA_TEXT));

        web(activity, R.id.wv_player).getOnLongClickListener().onLongClick(activity.findViewById(R.id.wv_player));
        assertEquals(CameraPlaybackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(CameraGIFActivity.cameraInfo, CameraPlaybackActivity.cameraInfo);
    }

    @Test
    public void gifScreenShowsTheCameraOwnImageForBmamiCameras() {
        CameraGIFActivity.cameraInfo = camera("BMAMI007");
        Activity activity = Robolectric.setupActivity(CameraGIFActivity.class);
        String page = web(activity, R.id.wv_player).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src=\"https://img.example/BMAMI007.jpg\""));
    }

    static Object bannerModel(CameraData camera) throws Exception {
        CameraHLSActivity.cameraInfo = camera;
        Activity activity = Robolectric.setupActivity(CameraHLSActivity.class);
        Object request = activity.findViewById(R.id.camera_banner).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    @Test
    public void hlsScreenPlaysTheStreamWhileResumedAndShares() {
        CameraHLSActivity.cameraInfo = camera("cam7");
        ActivityController<CameraHLSActivity> controller = Robolectric.buildActivity(CameraHLSActivity.class).setup();
        CameraHLSActivity activity = controller.get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.camera_hls_player));
        assertEquals("https://hls.example/cam7.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Rama IV / Sathorn", text(activity, R.id.camera_title));
        assertEquals("Rama IV / Sathorn", activity.getSupportActionBar().getTitle());

        Intent send = sharedIntent(activity, R.id.menu_item_share);
        assertEquals("Rama IV / Sathorn\nhttps://share.example/cam7", send.getStringExtra(Intent.EXTRA_TEXT));

        controller.pause();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void hlsBannerIsTheOverlayFileOnlyWhenItsNameIsLongerThanTwo() throws Exception {
        CameraData camera = camera("cam7");
        assertEquals("https://camera.maker.example/feed/images/banner_empty.jpg", bannerModel(camera));
        camera.overlayfile = "ab";
        assertEquals("https://camera.maker.example/feed/images/banner_empty.jpg", bannerModel(camera));
        camera.overlayfile = "abc.png";
        assertEquals("https://camera.maker.example/feed/images/abc.png", bannerModel(camera));
    }

    @Test
    public void mjpegScreenLoadsTheVideoPageAndShares() {
        CameraMJPEGActivity.cameraInfo = camera("cam9");
        AppCompatActivity activity = Robolectric.setupActivity(CameraMJPEGActivity.class);
        assertEquals("https://video.example/cam9", web(activity, R.id.wvCamera).getLastLoadedUrl());
        assertEquals("cam9", activity.getSupportActionBar().getSubtitle());
        assertEquals("Sponsored by the city", text(activity, R.id.camera_detail));
        Intent send = sharedIntent(activity, R.id.menu_item_share);
        assertEquals("Rama IV / Sathorn", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void gifAndMjpegScreensFinishWhenThereIsNoCamera() {
        CameraGIFActivity.cameraInfo = null;
        assertTrue(Robolectric.setupActivity(CameraGIFActivity.class).isFinishing());
        CameraMJPEGActivity.cameraInfo = null;
        assertTrue(Robolectric.setupActivity(CameraMJPEGActivity.class).isFinishing());
    }

    static void pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.bt_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    static String shownDate(AppCompatActivity activity) {
        String date = text(activity, R.id.bt_date);
        assertEquals(date, activity.getSupportActionBar().getSubtitle());
        return date;
    }

    @Test
    public void playbackShowsTodayAndMovesByDayAcrossMonthAndYearEnds() {
        CameraPlaybackActivity.cameraInfo = camera("cam3");
        AppCompatActivity activity = Robolectric.setupActivity(CameraPlaybackActivity.class);
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("%02d/%02d/%04d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.YEAR)), shownDate(activity));
        String url = web(activity, R.id.wv_playback).getLastLoadedUrl();
        assertTrue(url.startsWith("https://camera.maker.example/feed/index.php?command=viewset&camcode=cam3&year=" + today.get(Calendar.YEAR)));

        pickDate(activity, 2024, Calendar.JANUARY, 1);
        assertEquals("01/01/2024", shownDate(activity));
        activity.findViewById(R.id.ib_back).performClick();
        assertEquals("31/12/2023", shownDate(activity));
        assertTrue(web(activity, R.id.wv_playback).getLastLoadedUrl().contains("year=2023&month=12&day=31&"));
        activity.findViewById(R.id.ib_next).performClick();
        assertEquals("01/01/2024", shownDate(activity));

        pickDate(activity, 2024, Calendar.FEBRUARY, 28);
        activity.findViewById(R.id.ib_next).performClick();
        assertEquals("29/02/2024", shownDate(activity));
        activity.findViewById(R.id.ib_next).performClick();
        assertEquals("01/03/2024", shownDate(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
