/*
 * Starts FullscreenActivity after the device finishes booting, but only when the
 * default-preferences flag "startAtBootUp" is true; otherwise it just logs that it skipped the
 * launch.
 */
package com.mp_7.livephotowallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootCompleteStartSensorService extends BroadcastReceiver {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action reach this receiver but do nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();

            Intent startActivityIntent = new Intent(context, FullscreenActivity.class);
            // NEW_TASK is needed because a receiver's context has no activity task to start the
            // activity in.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A missing key counts as false, so nothing launches until the setting has been turned
            // on.
            if (prefs.getBoolean("startAtBootUp", false)) {
                context.startActivity(startActivityIntent);
                Log.d("LivePhotoWallpaper","Device rebooted ... starting application");
            }  else {
                Log.d("LivePhotoWallpaper","Device rebooted but not starting application");
            }
        }
    }
}
