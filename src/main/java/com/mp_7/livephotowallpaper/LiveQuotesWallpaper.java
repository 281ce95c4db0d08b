/*
 * Runs a live wallpaper that shows a random image from a list of file paths, centred on the
 * screen, and swaps it on a timer. onCreateEngine loads the path list from the "fileNames" JSON
 * array in default preferences, or from a Quotes folder on external storage when one can be
 * listed, records the display size, and returns the engine. Each draw() in the engine rereads the
 * list and keeps only files that exist. It then gets a bitmap from loadImage, which returns a
 * black image during the configured dim hours and otherwise a random file decoded at reduced size.
 * The service and engine share FilePathStrings, bmp and currentFileDisplayed, and draw() reposts
 * itself through a Handler while the wallpaper is visible and not paused.
 */
package com.mp_7.livephotowallpaper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;

public class LiveQuotesWallpaper extends WallpaperService {
    public static final String SHARED_PREFS_NAME = "livewallpapersettings";
    File file;
    private SharedPreferences mPreferences;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Holds the bitmap last shown; draw() recycles it before loading the next one, so nothing may
     * keep using it across draws.
     */
    private Bitmap bmp;
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    private File[] listFile;
    private JSONArray fileNames;
    /**
     * Index into FilePathStrings of the last random pick, used to make an immediate repeat less
     * likely; starts at 0.
     */
    private int currentFileDisplayed = 0;
    /**
     * Delay between redraws in milliseconds, set by draw() from the "wallpaperRotation" setting in
     * seconds.
     */
    private int totatTimeUpdaterTimer;
    /**
     * Display size measured in onCreateEngine and used as the target size for every image decode.
     */
    private int screenWidth;
    private int screenHeight;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public Engine onCreateEngine() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        try {
            // The preference holds a JSON array of absolute path strings; a missing key parses as
            // an empty array, which gives an empty list.
            fileNames = new JSONArray(prefs.getString("fileNames", "[]"));
            FilePathStrings = new String[fileNames.length()];
            for (int i = 0; i < fileNames.length(); i++) {
                FilePathStrings[i] = fileNames.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Error! No SDCARD Found!",
                    Toast.LENGTH_LONG).show();

        } else {
            // When storage is mounted and the folder can be listed, this listing replaces the list
            // read from preferences. Each draw() reads the preference list again.
            file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Quotes");
            file.mkdirs();
            Log.d("Quotes", "" + file.getPath());
            Log.d("Quotes", String.valueOf(file.listFiles() == null ? 0 : file.listFiles().length));
            if (file.isDirectory() && file.listFiles() != null) {
                Log.d("Quotes", String.valueOf(file.listFiles().length));
                listFile = file.listFiles();
                // Create a String array for FilePathStrings
                FilePathStrings = new String[listFile.length];
                // Create a String array for FileNameStrings
                FileNameStrings = new String[listFile.length];

                for (int i = 0; i < listFile.length; i++) {
                    // Get the path of the image file
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    // Get the name image file
                    FileNameStrings[i] = listFile[i].getName();
                }
            }
        }

        // The size is measured once per engine creation, so later rotation or display changes do
        // not update the decode target.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        return new DemoWallpaperEngine();
    }

    protected Bitmap loadImage() {
        Bitmap toReturn;
        // An empty list makes this return null, and draw() then shows the built-in black image
        // instead.
        if (FilePathStrings.length > 0) {
            Calendar c = Calendar.getInstance();
            TimeZone tz = c.getTimeZone();
            Date date = c.getTime();
            // "HH" gives hour 00 to 23 in the device's current time zone.
            SimpleDateFormat df = new SimpleDateFormat("HH");
            df.setTimeZone(TimeZone.getTimeZone(tz.getID()));
            String strDate = df.format(date);
            double degreeStart;
            double degreeStop;
            double degreeCurrent;
            // Hours are placed at 30 degrees each, so hour 3 becomes 90 degrees and hour 15 450.
            // With the defaults 2 and 6, the morning dim window runs from 02:00 up to 05:59.
            if (Integer.valueOf(strDate) < 12) {
                degreeStart = (prefs.getInt("editTextScreenDimStart", 2)) * 30 * Math.PI / 180;
                degreeStop = (prefs.getInt("editTextScreenDimStop", 6)) * 30 * Math.PI / 180;
                degreeCurrent = ((Integer.valueOf(strDate) % 12) * 30 * Math.PI / 180);
            } else {
                degreeStart = (prefs.getInt("editTextScreenDimStart", 2)) * 30 * Math.PI / 180;
                degreeStop = (prefs.getInt("editTextScreenDimStop", 6)) * 30 * Math.PI / 180;
                degreeCurrent = ((Integer.valueOf(strDate)) * 30 * Math.PI / 180);
            }
            // The start is included and the stop excluded. In the afternoon branch hours 12 to 23
            // map to 360 to 690 degrees, so settings 14 and 18 (420 to 540) dim hours 14 to 17,
            // while morning hours only reach 330 degrees.
            if (degreeCurrent >= degreeStart && degreeCurrent < degreeStop) {
                toReturn = BitmapFactory.decodeResource(this.getResources(), R.drawable.black_image_web);
            } else {
                Random r = new Random();
                int min = 0;
                int max = (FilePathStrings.length) - 1;
                // This yields an index from 0 to length - 1; with 3 files it is 0, 1 or 2.
                int currentfile = r.nextInt((max - min) + 1) + min;
                // On a repeat it draws just once more, and only when there are at least two files,
                // so the second pick can still match.
                if (currentfile == currentFileDisplayed) {
                    if (FilePathStrings.length > 1) {
                        currentfile = r.nextInt((max - min) + 1) + min;
                    }
                }
                currentFileDisplayed = currentfile;
                String filepath = FilePathStrings[currentfile];
                // This is also stored in bmp so the next draw() recycles this bitmap.
                toReturn = decodeSampledBitmapFromResource(filepath, screenWidth, screenHeight);
                bmp = toReturn;
            }
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    public static Bitmap decodeSampledBitmapFromResource(String filename,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes at 1/inSampleSize per side and returns null if the file cannot
        // be decoded; draw() then shows the black image.
        return BitmapFactory.decodeFile(filename, options);
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images over 2000 pixels on both sides start at 2 whatever the screen size, so they are
        // always at least halved.
        if (width > 2000 && height > 2000) {
            inSampleSize = 2;
            Log.d("LivePhotoWallpaper", "Changing Current InSampleSize" + inSampleSize);
        }

        if (height > reqHeight || width > reqWidth) {

            // Half of the image's height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
                Log.d("LivePhotoWallpaper", "Current InSampleSize" + inSampleSize);
            }
        }
        Log.d("LivePhotoWallpaper", "Returning Current InSampleSize" + inSampleSize);
        return inSampleSize;
    }

    private class DemoWallpaperEngine extends Engine implements OnSharedPreferenceChangeListener {
        private final Handler mHandler = new Handler();
        private final Runnable mUpdateDisplay = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean mVisible = false;

        /**
         * Refreshes the path list, paints one frame, then schedules the next call; every redraw,
         * timed or triggered by a lifecycle event, goes through here.
         */
        private void draw() {
            try {
                fileNames = new JSONArray(prefs.getString("fileNames", "[]"));
                FilePathStrings = new String[fileNames.length()];
                for (int i = 0; i < fileNames.length(); i++) {
                    FilePathStrings[i] = fileNames.getString(i);
                }
                ArrayList<String> tmp = new ArrayList<String>();
                // Paths whose files no longer exist are dropped, so deleted images are never
                // picked.
                for (int i = 0; i < FilePathStrings.length; i++) {
                    File file = new File(FilePathStrings[i]);
                    if (file.exists()) {
                        tmp.add(FilePathStrings[i]);
                    }
                }
                FilePathStrings = new String[tmp.size()];
                for (int i = 0; i < tmp.size(); i++) {
                    FilePathStrings[i] = tmp.get(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Converts seconds to milliseconds; the default of 60 gives 60000.
            totatTimeUpdaterTimer = prefs.getInt("wallpaperRotation", 60) * 1000;

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            mPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            // This registers on the separately named preferences file and then calls the handler
            // once with a null key; the handler's body is empty here.
            mPreferences.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(mPreferences, null);
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    // Clearing first keeps the previous image from showing around a smaller new
                    // one.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (bmp != null) {
                        // This frees the old pixels before the next decode, and bmp is reassigned
                        // on the next line.
                        bmp.recycle();
                    }
                    bmp = loadImage();
                    if (bmp != null) {
                        // The shift halves the leftover space to centre the image; a 1500-wide
                        // bitmap on a 1080 canvas gives -210, cropping both sides equally.
                        int midx = (c.getWidth() - bmp.getWidth()) >> 1;
                        int midy = (c.getHeight() - bmp.getHeight()) >> 1;
                        Paint paint = new Paint();
                        paint.setColor(Color.parseColor("#00bcf0"));
                        c.drawBitmap(bmp, midx, midy, null);
                    } else {
                        // This runs when loadImage returns null, meaning an empty list or a file
                        // that failed to decode.
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.black_image_web);
                        int midx = (c.getWidth() - bmp.getWidth()) >> 1;
                        int midy = (c.getHeight() - bmp.getHeight()) >> 1;
                        Paint paint = new Paint();
                        paint.setColor(Color.parseColor("#00bcf0"));
                        c.drawBitmap(bmp, midx, midy, null);
                    }
                }
            } finally {
                // The finally block posts the locked canvas even if decoding throws, so the
                // surface is not left locked.
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            // Removing first keeps at most one update pending, even when several events call
            // draw() close together.
            mHandler.removeCallbacks(mUpdateDisplay);
            // When the wallpaper is hidden or paused, nothing is posted and rotation stops until
            // the next visibility or surface change calls draw().
            if (mVisible && !prefs.getBoolean("checkBoxPause", false)) {
                mHandler.postDelayed(mUpdateDisplay, totatTimeUpdaterTimer);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // Becoming visible redraws at once and restarts the timer; hiding only cancels the
            // pending update.
            if (visible) {
                draw();
            } else {
                mHandler.removeCallbacks(mUpdateDisplay);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            // This redraws for the new surface size even while hidden, but draw() reposts only
            // when mVisible is true.
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag stops any draw() still running from posting another update to a
            // surface that is gone.
            mVisible = false;
            mHandler.removeCallbacks(mUpdateDisplay);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mVisible = false;
            mHandler.removeCallbacks(mUpdateDisplay);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }
    }
}
