/*
 * Tests FileUtils' bitmap cache and string file round trips, and HashUtils' MD5. Bitmaps go into
 * the context's cache directory under the given name. A missing bitmap loads as null, and a
 * missing string file gives the caller's default.
 */
package com.symetec.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bitmapSavedToTheCacheLoadsBackAndRemoveDeletesIt() {
        // The file does not exist yet, so loading gives null rather than throwing.
        assertNull(FileUtils.loadBitmapFromCache("tile.png", context));
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileUtils.saveBitmapToCache("tile.png", bitmap, context);
        Bitmap loaded = FileUtils.loadBitmapFromCache("tile.png", context);
        assertEquals(12, loaded.getWidth());
        // A pixel read back as red shows the content came back, not only the size.
        assertEquals(Color.RED, loaded.getPixel(3, 3));

        // The bitmap is stored directly in the cache directory under the name given.
        File file = new File(context.getCacheDir(), "tile.png");
        assertTrue(file.exists());
        FileUtils.removeWhenExist(file.getPath());
        assertFalse(file.exists());
    }

    @Test
    public void stringSavedLoadsBackAndAMissingFileGivesTheDefault() {
        FileUtils.saveStringToFile("events.json", "[{\"eid\":1}]", context);
        assertEquals("[{\"eid\":1}]", FileUtils.loadStringFromFile("events.json", "", context));
        // A missing file returns the default passed in, here "none".
        assertEquals("none", FileUtils.loadStringFromFile("missing.json", "none", context));
    }

    @Test
    public void md5IsTheStandardHexDigest() {
        // The digests are compared as 32 lower-case hex characters for two known inputs.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new HashUtils().md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new HashUtils().md5("abc"));
    }
}
