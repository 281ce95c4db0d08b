/*
 * Checks the boot receiver under Robolectric. When "startAtBootUp" is on, a BOOT_COMPLETED
 * broadcast launches FullscreenActivity in a new task. When the flag is off, or the action is a
 * different one, nothing is launched.
 */
package com.mp_7.livephotowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteStartSensorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit() writes synchronously, so the receiver already sees the flag. Idling the main looper
     * delivers the broadcast, and the result is the next started activity, or null if none was
     * started.
     */
    private Intent boot(boolean startAtBootUp) {
        LiveQuotesWallpaperTest.prefs().edit().putBoolean("startAtBootUp", startAtBootUp).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheScreenInANewTask() {
        Intent started = boot(true);
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK; the mask
        // checks only that bit.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void nothingStartsWhenTurnedOffOrForAnotherAction() {
        assertNull(boot(false));
        LiveQuotesWallpaperTest.prefs().edit().putBoolean("startAtBootUp", true).commit();
        // Calls onReceive directly, without broadcast delivery, so only the receiver's own check
        // of the action keeps ACTION_SCREEN_ON from starting anything.
        new BootCompleteStartSensorService().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
