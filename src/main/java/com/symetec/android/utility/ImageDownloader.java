/*
 * Loads remote images into ImageViews through three layers: an in-memory map of soft references,
 * files in the app cache directory named by the MD5 of the URL, and a download on a fixed pool of
 * 20 threads. loadDrawable tries memory, then disk, and only then shows the placeholder and queues
 * a download. The download may crop the image, writes the bytes to disk, decodes a down-sampled
 * bitmap and adds it to memory. It then posts the bitmap to a Handler that sets it on the view.
 * mImageViews and the view tag record the latest URL requested for each view, so a late result is
 * dropped if the view was reused for another URL.
 */
package com.symetec.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {
    /**
     * Number of strong references kept in mCacheController before the oldest half is dropped.
     */
    public static int MAX_CACHE_SIZE = 50;
    /**
     * Keyed by the MD5 of the URL. Entries are never removed, but their bitmaps may be collected
     * once no strong reference remains, and a lookup then returns null.
     */
    private final Map<String, SoftReference<Bitmap>> mCache = new HashMap<>();
    /**
     * Holds strong references to recently cached bitmaps so their soft references in mCache are
     * not cleared right away.
     */
    private final LinkedList<Bitmap> mCacheController = new LinkedList<>();
    /**
     * Records the last URL requested for each view; weak keys let discarded views be collected.
     */
    private final Map<ImageView, String> mImageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public int THREAD_POOL_SIZE = 20;
    int densityDpi;
    private Context context;
    private String image_path;
    private HashUtils hash;
    /**
     * The pool size is read when this field is initialised, so changing THREAD_POOL_SIZE later
     * does not resize the pool.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    public ImageDownloader(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        this.context = context;
        image_path = context.getCacheDir().getPath();
        hash = new HashUtils();
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, 1500x2000 with a 500x500 request gives halves of 750 and 1000. Factor 1 passes, so
     * the factor becomes 2; then 1000/2 = 500 is not above 500, so 2 is returned. A request of 0
     * in both dimensions means no scaling.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth == 0 && reqHeight == 0)
            return 1;

        if ((reqHeight > 0 && height > reqHeight) || (reqWidth > 0 && width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public void loadDrawable(final String url, final ImageView imageView, Drawable placeholder, int width, int height) {
        loadDrawable(url, imageView, placeholder, width, height, false);
    }

    public void loadDrawable(final String url, final ImageView imageView, Drawable placeholder, int width, int height, boolean isCrop) {
        mImageViews.put(imageView, url);
        Bitmap bitmap = getDrawableFromCache(url);
        if (bitmap == null) {
            // The disk copy is decoded at the requested size, and a hit is promoted to memory so
            // the next call skips the file.
            bitmap = loadBitmapFromCache(url, width, height);
            if (bitmap != null) {
                putDrawableInCache(url, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The tag marks the URL this view now waits for; the handler compares it before
            // applying a result.
            imageView.setTag(url);
            // placeholder
            imageView.setImageDrawable(placeholder);
            queueJob(url, imageView, placeholder, width, height, isCrop);
        }
    }

    private synchronized Bitmap getDrawableFromCache(String url) {
        String key = hash.md5(url);
        if (mCache.containsKey(key)) {
            SoftReference<Bitmap> reference = mCache.get(key);
            return reference.get();
        }
        return null;
    }

    private synchronized void putDrawableInCache(String url, Bitmap bitmap) {
        int pos = mCacheController.size();
        // Once the list holds more than 50, that is at 51, the oldest 25 are removed, because
        // clearing the sub-list view removes them from the backing list. Those bitmaps stay
        // reachable only through their soft references.
        if (pos > MAX_CACHE_SIZE) {
            List<Bitmap> topCopy = mCacheController.subList(0, MAX_CACHE_SIZE / 2);
            topCopy.clear();
        }
        String key = hash.md5(url);
        mCacheController.addLast(bitmap);
        SoftReference<Bitmap> softReference = new SoftReference<>(bitmap);
        mCache.put(key, softReference);
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick inSampleSize, and the second
     * decodes the pixels. A missing file makes decodeFile return null, which loadDrawable treats
     * as a miss. The key is null only when MD5 is unavailable.
     */
    public Bitmap loadBitmapFromCache(String url, int reqWidth, int reqHeight) {
        String key = hash.md5(url);
        if (key != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String path = image_path + "/" + key;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
        return null;
    }

    /**
     * Synchronized, so only one worker writes a cache file at a time.
     */
    private synchronized void saveBitmapToCache(String url, byte[] bitmapData) {
        String key = hash.md5(url);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(image_path + "/" + key);
            fileOutputStream.write(bitmapData);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Rounded corners and crop
    private byte[] cropImageLoader(byte[] bitmapData) {
        // Requires the context to be an Activity, since the screen size comes from its window
        // manager.
        Point screen_size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(screen_size);
        int screen_width = screen_size.x;
        int screen_height = screen_size.y;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Swaps the sides so width is the larger one: 1080x1920 gives diff 840, height 1080 and
        // width 1920.
        if (screen_width < screen_height) {
            // Swap so the screen is treated as landscape
            int diff = screen_height - screen_width;
            screen_height -= diff;
            screen_width = diff + screen_height;
        }
        // The sizes below scale with the image height relative to 380; an image 760 tall gives a
        // ratio of 2.
        double ratio = (double) height / 380;
        double arRate = ((double) screen_width) / (double) screen_height;
        boolean screenView = true;
        // The screen is taller than wide
        if (screen_height > screen_width) {
            arRate = ((double) screen_height) / (double) screen_width;
            screenView = false;
        }
        double img_width = 0;
        double img_height = 0;
        // Narrower aspect rates fix the width, and wider ones fix the height. For example, with
        // ratio 2 on a 1920x1080 screen, arRate is about 1.78, so the height is 642 and the width
        // about 1141, each capped at the image size.
        if (arRate < 1.61803398875) {
            img_width = 517 * ratio;
            if (img_width > width)
                img_width = width;
            img_height = img_width / arRate;
            if (!screenView)
                img_height = img_width * arRate;
        } else {
            img_height = 321 * ratio;
            if (img_height > height)
                img_height = height;
            img_width = img_height * arRate;
            if (!screenView)
                img_width = img_height / arRate;
        }

        if (img_height > height)
            img_height = height;
        if (img_width > width)
            img_width = width;

        int img_width_int = (int) img_width;
        int img_height_int = (int) img_height;

        Bitmap outputBitmap = Bitmap.createBitmap(img_width_int, img_height_int, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, img_width_int, img_height_int);
        final RectF rectF = new RectF(0, 0, img_width_int, img_height_int);
        final RectF rectF2 = new RectF(0, 0, img_width_int, img_height_int);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawARGB(0, 0, 0, 0);

        // A white rounded rectangle is drawn first, and SRC_IN then keeps image pixels only inside
        // it. This gives rounded corners with transparent edges.
        int radii = (int) (16 * ratio);
        canvas.drawRoundRect(rectF, radii, radii, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offsets that centre the crop window in the source image.
        int startX = (int) (width - img_width) / 2;
        int startY = (int) (height - img_height) / 2;

        Bitmap resized = Bitmap.createBitmap(bitmap, startX, startY, img_width_int, img_height_int);
        canvas.drawBitmap(resized, rect, rectF2, paint);
        bitmap.recycle();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private void queueJob(final String url, final ImageView imageView, final Drawable placeholder, final int width, final int height, final boolean isCrop) {

        // Binds to the calling thread's Looper, so queueJob must run on a thread that has one,
        // normally the UI thread. A result is applied only if the view is still mapped to this
        // URL, its tag still matches and it is shown. A null bitmap restores the placeholder.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String tag = mImageViews.get(imageView);
                if (tag != null && tag.equals(url)) {
                    String imageTag = (String) imageView.getTag();
                    if (imageView.isShown())
                        if (message.obj != null) {
                            if (imageTag != null && imageTag.contentEquals(url))
                                imageView.setImageBitmap((Bitmap) message.obj);
                        } else {
                            imageView.setImageDrawable(placeholder);
                        }
                }
            }
        };

        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = downloadDrawable(url, width, height, isCrop);
                // No message is sent for a hidden view, but the downloaded bitmap is already
                // stored on disk and in memory.
                if (imageView.isShown()) {
                    Message message = Message.obtain();
                    message.obj = bmp;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all the bytes; the stream is not
     * closed here.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    private Bitmap downloadDrawable(String url, int width, int height, boolean isCrop) {
        try (InputStream is = getInputStream(url)) {
            byte[] bitmapData = readBytes(is);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Cropping happens before saving, so the disk copy, and any later load from disk, is
            // already cropped.
            if (isCrop)
                bitmapData = cropImageLoader(bitmapData);
            BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            // The full-resolution bytes are saved, and down-sampling applies only to the decoded
            // bitmap. Later disk loads can therefore decode the file at a different size.
            saveBitmapToCache(url, bitmapData);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
            putDrawableInCache(url, bitmap);
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the URL with caching allowed and sends the Basic Authorization header only for https
     * URLs.
     */
    private InputStream getInputStream(String url) throws IOException {
        final URL aURL = new URL(url);
        final URLConnection conn = aURL.openConnection();
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String authorizationString = "Basic " + Base64.encodeToString(("YOUR_USERNAME" + ":" + "YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);
        if ("https".equals(aURL.getProtocol()))
            conn.setRequestProperty("Authorization", authorizationString);
        conn.setUseCaches(true);
        conn.connect();
        return conn.getInputStream();
    }
}
