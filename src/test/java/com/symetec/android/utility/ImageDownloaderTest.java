/*
 * Tests ImageDownloader against a local server that returns the same 800 x 600 blue PNG for any
 * path and records the Authorization header of the last request. loadDrawable shows the
 * placeholder at once, then the downloaded bitmap. The image is also kept in memory and written to
 * the cache directory under the MD5 of its URL, so it can be shown again after the server stops. A
 * crop flag shortens the image's height.
 */
package com.symetec.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private HttpServer server;
    private String base;
    private Activity activity;
    private ImageView imageView;
    /**
     * Starts as a non-null value, so a null afterwards proves a request arrived without the
     * header.
     */
    private String authorization = "none sent yet";

    /** Serves an 800 x 600 blue PNG at any path. */
    @Before
    public void start() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded once, and every request is answered with the same bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A plain Activity hosts the ImageView so the downloader has a context and a cache
        // directory.
        activity = Robolectric.setupActivity(Activity.class);
        imageView = new ImageView(activity);
        activity.setContentView(imageView);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Bitmap awaitImage() throws InterruptedException {
        // The placeholder is a ColorDrawable, so waiting for a BitmapDrawable tells the downloaded
        // image apart from it. The loop gives up after 500 tries of 10 ms while idling the main
        // looper.
        for (int i = 0; i < 500 && !(imageView.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void placeholderFirstThenTheImageWhichIsCachedInMemoryAndOnDisk() throws Exception {
        ImageDownloader downloader = new ImageDownloader(activity);
        ColorDrawable placeholder = new ColorDrawable(Color.GRAY);
        String url = base + "/cam1.png";
        downloader.loadDrawable(url, imageView, placeholder, 0, 0);
        // The placeholder is set before the call returns, while the download is still pending.
        assertSame(placeholder, imageView.getDrawable());
        Bitmap image = awaitImage();
        assertEquals(800, image.getWidth());
        assertNull(authorization);
        // The disk copy is named by the MD5 of the full URL.
        assertTrue(new File(activity.getCacheDir(), new HashUtils().md5(url)).exists());

        // The server is stopped and the view cleared, so any image shown next must come from a
        // cache.
        server.stop(0);
        imageView.setImageDrawable(null);
        downloader.loadDrawable(url, imageView, placeholder, 0, 0);
        // The very same Bitmap object comes back, which shows it came from memory rather than
        // being decoded again.
        assertSame(image, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
        // A separate downloader reads the disk copy, and its 600 px height shows the full image
        // was stored.
        assertEquals(600, new ImageDownloader(activity).loadBitmapFromCache(url, 0, 0).getHeight());
    }

    @Test
    public void cropModeCutsTheImageToTheScreenShape() throws Exception {
        // The extra true enables crop mode: the width stays 800 while the height must come out
        // below 600.
        new ImageDownloader(activity).loadDrawable(base + "/cam2.png", imageView, new ColorDrawable(Color.GRAY), 0, 0, true);
        Bitmap image = awaitImage();
        assertEquals(800, image.getWidth());
        assertTrue(image.getHeight() < 600);
    }
}
