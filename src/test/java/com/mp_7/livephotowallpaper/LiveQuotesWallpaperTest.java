/*
 * Provides helpers that the other test classes share: setting the wall-clock hour through the
 * default time zone, writing blank PNGs, reaching the default preferences, and bringing up a
 * wallpaper engine with a sized canvas. Its own tests cover the dim window, pausing, an empty
 * photo list, the external-storage check and calculateInSampleSize.
 */
package com.mp_7.livephotowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveQuotesWallpaperTest {
    /**
     * atHour changes the default zone for the whole JVM, so it is saved before each test and
     * restored after it.
     */
    private TimeZone zone;

    @Before
    public void saveZone() {
        zone = TimeZone.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Chooses the wall clock's hour through the default time zone. */
    static void atHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Gives the shift from the current UTC hour to the wanted hour, kept in 0..23. For
        // example, hour 3 at 20 UTC gives ((3-20)%24+24)%24 = 7.
        int offset = ((hour - utc) % 24 + 24) % 24;
        // Offsets above 12 become negative, so hour 9 at 20 UTC gives offset 13, then GMT-11:00,
        // and 20-11 = 9. %+03d always writes a sign and two digits, for example "+07".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    static File png(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new TYPE_INT_RGB image has all-zero pixels, so the written PNG is plain black of the
        // given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Binds the wallpaper as the picker does and gives the engine its surface; returns its canvas. */
    static Canvas show() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine();
        // No window attach happens here, so the engine's private mDrawingAllowed flag is set by
        // reflection to let it draw.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Locks once to attach a 320x470 bitmap; the returned canvas is the one the tests later
        // read draws from.
        Canvas canvas = holder.lockCanvas();
        canvas.setBitmap(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        holder.unlockCanvasAndPost(canvas);
        // The 320x470 surface size is what the sampling and centring checks elsewhere are worked
        // against.
        engine.onSurfaceChanged(holder, 0, 320, 470);
        engine.onVisibilityChanged(true);
        return canvas;
    }

    @Test
    public void dimWindowDrawsTheBlackImage() throws Exception {
        atHour(3);
        String a = png("a.png", 10, 10).getPath();
        prefs().edit().putString("fileNames", new JSONArray().put(a).toString()).commit();
        String drawn = shadowOf(show()).getDescription();
        // Hour 3 falls inside the default 2-to-6 window, so the black image replaces the listed
        // photo.
        assertTrue(drawn, drawn.contains("black_image_web"));
        assertFalse(drawn, drawn.contains(a));

        // Moving the window to 14–18 leaves hour 3 outside it, so the same photo is drawn.
        prefs().edit().putInt("editTextScreenDimStart", 14).putInt("editTextScreenDimStop", 18).commit();
        drawn = shadowOf(show()).getDescription();
        assertTrue(drawn, drawn.contains(a));
    }

    @Test
    public void pauseQueuesNoDrawAndHidingCancelsTheQueuedOne() {
        atHour(9);
        prefs().edit().putBoolean("checkBoxPause", true).commit();
        Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine().onVisibilityChanged(true);
        // A next scheduled time of ZERO means nothing is queued, so a paused engine schedules no
        // redraw.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        prefs().edit().putBoolean("checkBoxPause", false).commit();
        WallpaperService.Engine engine = Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine();
        engine.onVisibilityChanged(true);
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        engine.onVisibilityChanged(false);
        // Hiding the wallpaper must remove the redraw that was queued when it became visible.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void nothingToShowDrawsTheBlackImage() throws Exception {
        atHour(9);
        // With no "fileNames" stored at all, the black image is drawn.
        assertTrue(shadowOf(show()).getDescription().contains("black_image_web"));
    }

    @Test
    public void storageNotMountedToastsAndMountedMakesTheQuotesFolder() throws Exception {
        Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine();
        // With the default storage state the engine only shows this toast.
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File quotes = new File(Environment.getExternalStorageDirectory(), "Quotes");
        quotes.getParentFile().mkdirs();
        // A plain file named Quotes exists for the second engine. It is deleted before the third
        // engine, which must then create Quotes as a directory.
        quotes.createNewFile();
        Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine();
        quotes.delete();
        Robolectric.setupService(LiveQuotesWallpaper.class).onCreateEngine();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Quotes").isDirectory());
    }

    @Test
    public void sampleSizeHalvesPastTheScreen() {
        // The expected values pin calculateInSampleSize: an image smaller than the request stays
        // at 1, and larger images get powers of two.
        assertEquals(2, sampleSize(4000, 3000, 1080, 1920));
        assertEquals(1, sampleSize(100, 100, 1080, 1920));
        assertEquals(4, sampleSize(4000, 3000, 320, 470));
    }

    /**
     * Fills only outWidth and outHeight, the fields a bounds-only decode would set, so no image is
     * decoded.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return LiveQuotesWallpaper.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
