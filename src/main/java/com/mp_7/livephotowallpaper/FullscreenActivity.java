/*
 * Shows the wallpaper's settings form, filled from the default shared preferences, and writes it
 * back when Save is pressed. Adding a photo launches the system content picker. The result comes
 * back through onActivityResult, which copies the chosen image into private storage and appends
 * its absolute path to the JSON array kept under "fileNames". The photo count label is refreshed
 * from that array at startup and after each add. Saving and adding photos write separately, so
 * Save never touches "fileNames".
 */
package com.mp_7.livephotowallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;

/**
 * The app's screen: adds photos to "fileNames" and saves the settings that LiveQuotesWallpaper and
 * BootCompleteStartSensorService read.
 */
public class FullscreenActivity extends Activity {
    /**
     * Request code that links the picker launch to its result in onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static final int PICK_IMAGE = 1;
    private SharedPreferences prefs;
    private TextView photoCount;
    private EditText wallpaperRotation;
    private EditText editTextScreenDimStart;
    private EditText editTextScreenDimStop;
    private CheckBox checkBoxPause;
    private CheckBox startAtBootUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        // The wallpaper and the boot receiver read this same preferences file, so the key strings
        // used below must stay spelled exactly as they are.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        photoCount = findViewById(R.id.photoCount);
        wallpaperRotation = findViewById(R.id.wallpaperRotation);
        editTextScreenDimStart = findViewById(R.id.editTextScreenDimStart);
        editTextScreenDimStop = findViewById(R.id.editTextScreenDimStop);
        checkBoxPause = findViewById(R.id.checkBoxPause);
        startAtBootUp = findViewById(R.id.startAtBootUp);

        // The defaults are the readers' own.
        wallpaperRotation.setText(String.valueOf(prefs.getInt("wallpaperRotation", 60)));
        editTextScreenDimStart.setText(String.valueOf(prefs.getInt("editTextScreenDimStart", 2)));
        editTextScreenDimStop.setText(String.valueOf(prefs.getInt("editTextScreenDimStop", 6)));
        checkBoxPause.setChecked(prefs.getBoolean("checkBoxPause", false));
        startAtBootUp.setChecked(prefs.getBoolean("startAtBootUp", false));
        // A stored "fileNames" value that is not a JSON array throws here; the error is only
        // printed, and the count label keeps its layout text.
        try {
            showPhotoCount(new JSONArray(prefs.getString("fileNames", "[]")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.addPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five values go into one editor and one apply(), so they are published
                // together; apply() updates the in-memory preferences at once and writes to disk
                // later.
                SharedPreferences.Editor editor = prefs.edit();
                // A field that fails to parse is skipped, so one bad entry does not stop the other
                // fields from being saved.
                putInt(editor, "wallpaperRotation", wallpaperRotation);
                putInt(editor, "editTextScreenDimStart", editTextScreenDimStart);
                putInt(editor, "editTextScreenDimStop", editTextScreenDimStop);
                editor.putBoolean("checkBoxPause", checkBoxPause.isChecked());
                editor.putBoolean("startAtBootUp", startAtBootUp.isChecked());
                editor.apply();
            }
        });
    }

    /**
     * Trims the text before parsing, so " 30 " is stored as 30, while text such as "abc" also
     * leaves the key untouched.
     */
    private static void putInt(SharedPreferences.Editor editor, String key, EditText field) {
        try {
            editor.putInt(key, Integer.parseInt(field.getText().toString().trim()));
        } catch (NumberFormatException e) {
            // An empty or too long number keeps the saved value.
        }
    }

    private void showPhotoCount(JSONArray fileNames) {
        // The photo_count string receives the array length as its format argument.
        photoCount.setText(getString(R.string.photo_count, fileNames.length()));
    }

    /**
     * The wallpaper reads file paths, and the picker hands a content Uri: the image is copied into
     * the app's own storage and its path appended to "fileNames".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri return early and leave
        // the preferences unchanged.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // createTempFile adds a unique part between "photo" and ".img", so repeated picks
            // never overwrite each other's copies.
            File photo = File.createTempFile("photo", ".img", getFilesDir());
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read() reports the end. Try-with-resources closes
                // both streams before the path is recorded.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Re-reads the list from preferences instead of keeping a copy, so the new path is
            // appended to whatever is stored now.
            JSONArray fileNames = new JSONArray(prefs.getString("fileNames", "[]"));
            fileNames.put(photo.getAbsolutePath());
            prefs.edit().putString("fileNames", fileNames.toString()).apply();
            showPhotoCount(fileNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
