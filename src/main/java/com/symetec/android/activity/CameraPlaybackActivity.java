/*
 * Lets the user browse one camera's archived images day by day in a WebView. year, month and day
 * hold the selected date, starting at today. The back and next buttons move it by one day through
 * shiftDay, and the date button opens a picker. Each change goes through setWebview, which shows a
 * loading text and then loads a feed URL from generateCameraPlaybackURL. That method also writes
 * the date into the button and the action bar subtitle. The camera comes from the static
 * cameraInfo, set before launch.
 */
package com.symetec.android.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gc.materialdesign.views.ButtonFlat;
import com.symetec.android.R;
import com.symetec.android.data.CameraData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CameraPlaybackActivity extends AppCompatActivity{
    /**
     * Set by the launching screen, e.g. the long press in CameraGIFActivity; the camera ID and
     * title are read from it on every reload.
     */
    public static CameraData cameraInfo = new CameraData();

    private WebView wvPlayback;
    private ButtonFlat btDate;
    private ImageButton ibNext, ibBack;
    /**
     * Selected date; month is zero-based as in Calendar, so it is shifted by one wherever it is
     * formatted.
     */
    private int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_playback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wvPlayback = findViewById(R.id.wv_playback);
        btDate = findViewById(R.id.bt_date);
        btDate.setRippleSpeed(45f);
        ibBack = findViewById(R.id.ib_back);
        ibNext = findViewById(R.id.ib_next);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        setWebview(year, month, day);
        initListener();
    }
    private void initListener(){
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar result = shiftDay(-1);

                year = result.get(Calendar.YEAR);
                month = result.get(Calendar.MONTH);
                day = result.get(Calendar.DAY_OF_MONTH);
                setWebview(year, month, day);
            }
        });

        ibNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar result = shiftDay(1);

                year = result.get(Calendar.YEAR);
                month = result.get(Calendar.MONTH);
                day = result.get(Calendar.DAY_OF_MONTH);
                setWebview(year, month, day);
            }
        });
    }

    /**
     * Builds a Calendar by formatting the selected date as yyyy-MM-dd, parsing it back, then
     * adding shift days. Calendar rolls over month and year ends, so day 31 of a 31-day month plus
     * one becomes day 1 of the next month. If parsing fails, the result stays at the current time.
     */
    private Calendar shiftDay(int shift){
        Calendar result = Calendar.getInstance();
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            result.setTime(sdf.parse(String.format("%04d-%02d-%02d", year, month+1, day)));
            result.add(Calendar.DAY_OF_MONTH, shift);
        }catch (ParseException e) {
            e.printStackTrace();
        }
        return result;

    }
    /**
     * Besides returning the URL, this sets the button text and action bar subtitle to dd/MM/yyyy.
     * E.g. day 5 with month 2 shows 05/03 and sends month=03 and day=5, with page fixed at 1 and
     * limit 100.
     */
    private String generateCameraPlaybackURL(int year, int month, int day){
        String command = "https://camera.maker.example/feed/index.php?command=viewset&camcode=%s&year=%4d&month=%02d&day=%d&page=%02d&limit=100";
        btDate.setText(String.format("%02d/%02d/%04d",day, month+1, year));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(cameraInfo.getTitle());
        actionBar.setSubtitle(String.format("%02d/%02d/%04d", day, month+1, year));
        actionBar.setDisplayHomeAsUpEnabled(true);
        return String.format(command, cameraInfo.getCamID(), year, month+1, day, 1);
    }

    private void setWebview(int year, int month, int day){
        wvPlayback.getSettings().setSupportZoom(true);
        // The loading string is shown as HTML until the archive page replaces it.
        wvPlayback.loadData(getResources().getString(R.string.loading), "text/html", "utf-8");
        wvPlayback.loadUrl(generateCameraPlaybackURL(year, month, day));
    }

    public void showDatePickerDialog() {
        // The dialog gets no date listener; the positive button is rewired below instead.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, null, year, month, day);
        datePickerDialog.show();
        // getButton only returns the button after show(), so this call must follow it. The new
        // listener replaces the default close action, which is why dismiss is called by hand.
        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year = datePickerDialog.getDatePicker().getYear();
                month = datePickerDialog.getDatePicker().getMonth();
                day = datePickerDialog.getDatePicker().getDayOfMonth();
                setWebview(year, month, day);
                datePickerDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_playback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
