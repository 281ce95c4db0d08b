/*
 * Drives FullscreenActivity under Robolectric. It stands in for the picker by registering byte
 * streams for content Uris and delivering the result, then reads back the preferences and the
 * copied files. The tests cover cancelling versus accepting a pick, saving with an empty field,
 * and a full run in which photos added here are drawn by the wallpaper. Every test gets a fresh
 * activity from the field initializer.
 */
package com.mp_7.livephotowallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the listeners from onCreate
     * are in place before any click.
     */
    private final FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

    /** Picks an image with the given bytes through the system's picker. */
    private void pick(String name, byte[] bytes, int resultCode) {
        activity.findViewById(R.id.addPhoto).performClick();
        // Clicking Add only records the launch instead of showing a picker; the next two checks
        // pin the intent's action and MIME type.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri uri = Uri.parse("content://media/" + name);
        // Registering the stream makes openInputStream on this Uri return exactly these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // receiveResult routes the result into onActivityResult with the request code the activity
        // launched with.
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(uri));
    }

    private JSONArray fileNames() throws Exception {
        return new JSONArray(LiveQuotesWallpaperTest.prefs().getString("fileNames", "[]"));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void pickedPhotosAreCopiedAndAppended() throws Exception {
        // A cancelled result must add nothing, even though a readable stream is registered for its
        // Uri.
        pick("cancelled", new byte[] {9}, Activity.RESULT_CANCELED);
        assertEquals(0, fileNames().length());

        pick("first", new byte[] {1, 2, 3}, Activity.RESULT_OK);
        pick("second", new byte[] {4, 5}, Activity.RESULT_OK);
        JSONArray paths = fileNames();
        assertEquals(2, paths.length());
        // The paths keep the order of the picks, and each file holds a byte-for-byte copy of its
        // source.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(paths.getString(0)).toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(paths.getString(1)).toPath()));
    }

    @Test
    public void saveStoresIntsAndBooleansAndEmptyKeepsTheOldValue() {
        SharedPreferences prefs = LiveQuotesWallpaperTest.prefs();
        // The stored 7 must survive the empty field; neither the default 6 nor an error may
        // replace it.
        prefs.edit().putInt("editTextScreenDimStop", 7).commit();
        type(R.id.wallpaperRotation, "30");
        type(R.id.editTextScreenDimStart, "1");
        type(R.id.editTextScreenDimStop, "");
        ((CheckBox) activity.findViewById(R.id.checkBoxPause)).setChecked(true);
        activity.findViewById(R.id.save).performClick();
        assertEquals(30, prefs.getInt("wallpaperRotation", 0));
        assertEquals(1, prefs.getInt("editTextScreenDimStart", 0));
        assertEquals(7, prefs.getInt("editTextScreenDimStop", 0));
        assertTrue(prefs.getBoolean("checkBoxPause", false));
        // The getter's default of true shows that the unticked box was actually written as false.
        assertFalse(prefs.getBoolean("startAtBootUp", true));
    }

    /** Photos added and a rotation saved here are what the wallpaper draws and waits. */
    @Test
    public void theWallpaperDrawsAnExistingSavedPhotoSampledAndCentredThenRotates() throws Exception {
        // atHour changes the JVM-wide default zone, so the zone is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Hour 9 lies outside the default dim window of 2 to 6, so a photo is drawn instead of
            // the black image.
            LiveQuotesWallpaperTest.atHour(9);
            // One 1000x1000 PNG supplies the bytes for all four picks.
            byte[] png = Files.readAllBytes(LiveQuotesWallpaperTest.png("photo.png", 1000, 1000).toPath());
            for (String name : new String[] {"a", "b", "c", "d"}) {
                pick(name, png, Activity.RESULT_OK);
            }
            JSONArray paths = fileNames();
            // Deletes the third and fourth copies but leaves their paths in the list, so only
            // entries 0 and 1 may ever be drawn.
            assertTrue(new File(paths.getString(2)).delete() && new File(paths.getString(3)).delete());
            // With a saved value of 5, nothing is drawn after 4 seconds and a draw follows at the
            // fifth, so the rotation is counted in seconds.
            type(R.id.wallpaperRotation, "5");
            activity.findViewById(R.id.save).performClick();

            Canvas canvas = LiveQuotesWallpaperTest.show();
            assertDrewAnExistingPhoto(canvas, paths);
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            // An empty description means nothing has been drawn since the last reset.
            assertEquals("", shadowOf(canvas).getDescription());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertDrewAnExistingPhoto(canvas, paths);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void assertDrewAnExistingPhoto(Canvas canvas, JSONArray paths) throws Exception {
        String drawn = shadowOf(canvas).getDescription();
        assertTrue(drawn, drawn.contains(paths.getString(0)) || drawn.contains(paths.getString(1)));
        // On the 320x470 surface, the 1000x1000 photo decodes at sample size 2 to 500x500.
        // Centring places it at (320-500)/2 = -90 and (470-500)/2 = -15.
        assertTrue(drawn, drawn.contains("inSampleSize=2 at (-90,-15)"));
        assertFalse(drawn, drawn.contains(paths.getString(2)) || drawn.contains(paths.getString(3)));
        // Clears the recorded history so the next check sees only later draws.
        shadowOf(canvas).resetCanvasHistory();
    }
}
