package com.symetec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.synera.api.Layer;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher would, under Robolectric, and prints what its screen shows.
 * Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(main, launch).setup().get();

        Map map = ((MapGLSurfaceView) activity.findViewById(R.id.map_view)).getRenderer().map;
        StringBuilder overlays = new StringBuilder();
        for (Layer layer : map.layers) {
            overlays.append(overlays.length() == 0 ? "" : ", ").append(layer.id);
        }
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(items.length() == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
        }
        MapLocation centre = map.getLocation();
        System.out.println("Activity: " + main.getSimpleName());
        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        System.out.println("Menu:     " + items);
        System.out.println("Base:     " + map.base.id + " " + map.base.url);
        System.out.println("Overlays: " + overlays);
        System.out.printf("Centre:   lon %.5f, lat %.5f%n", centre.lon, centre.lat);
        System.out.println("Zoom:     " + map.zoomLevel);
    }
}
