package com.symetec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.symetec.android.Config;
import com.symetec.android.R;
import com.symetec.android.data.EventData;
import com.symetec.android.fragment.FacebookLoginFragment;
import com.symetec.android.helper.AccountHelper;
import com.symetec.android.helper.MapSDKHelper;

/**
 * The launcher: the map with the traffic overlay, refreshed while the screen is resumed. Started
 * from a traffic event notification, it centres on the event and cancels that notification.
 */
public class MapActivity extends AppCompatActivity {

    private MapGLSurfaceView mapView;
    private Map map;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTraffic = new Runnable() {
        @Override
        public void run() {
            MapSDKHelper.refreshTrafficLayer(map);
            refreshHandler.postDelayed(this, Config.TRAFFIC_REFRESH_INTERVAL * 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = findViewById(R.id.map_view);
        map = mapView.getRenderer().map;
        map.setBase(MapSDKHelper.getNormalLayer(this));
        map.addLayer(MapSDKHelper.getTrafficLayer(this));
        showNotificationEvent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotificationEvent(intent);
    }

    private void showNotificationEvent(Intent intent) {
        String data = intent.getStringExtra("NOTIFICATION_DATA");
        if (data == null) {
            return;
        }
        EventData eventData = new Gson().fromJson(data, EventData.class);
        map.setLocation(eventData.coordinate);
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFICATION_ID", eventData.eid));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        refreshHandler.postDelayed(refreshTraffic, Config.TRAFFIC_REFRESH_INTERVAL * 1000L);
    }

    @Override
    protected void onPause() {
        refreshHandler.removeCallbacks(refreshTraffic);
        mapView.onPause();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean loggedIn = AccountHelper.isLoggedIn(this);
        menu.findItem(R.id.menu_item_login).setVisible(!loggedIn);
        menu.findItem(R.id.menu_item_logout).setVisible(loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_login:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.menu_item_logout:
                AccountHelper.setLoggedIn(false, this);
                FacebookLoginFragment.callFacebookLogout(this);
                invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
