/*
 * Launches the app's launcher activity under Robolectric and checks what it shows. With the seeded
 * settings, it shows the mobile login screen with no dialog once the grade maps have loaded.
 * Raising APP_LATEST_VERSION to 3 makes it offer an optional update, and raising APP_MIN_VERSION
 * to 3 as well turns that into a forced one. Both launches of the second test read the newest
 * dialog through dialogShownAtLaunch.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.MobileLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {
    @Test
    public void launcherShowsMobileLoginWithTheServersGrades() throws Exception {
        Activity activity = StandIn.launch();
        assertEquals(MobileLoginActivity.class, activity.getClass());

        StorageManager storage = StorageManager.getInstance(activity);
        // Both grade maps arrive from the server after launch, and grade "3" maps to id 6 or, in
        // the ICSE map, 23.
        StandIn.await(() -> !storage.getGradeMap().isEmpty() && !storage.getICSEGradeMap().isEmpty());
        assertEquals(Integer.valueOf(6), storage.getGradeMap().get("3"));
        assertEquals(Integer.valueOf(23), storage.getICSEGradeMap().get("3"));
        // The app-status check must have finished before the absence of a dialog means anything.
        StandIn.await(() -> storage.getLastAppStatusCheckTime() != 0);
        assertNull(ShadowDialog.getLatestDialog());   // the seed's app version is the latest

        List<String> texts = StandIn.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Generate OTP"));
        assertTrue(texts.toString(), texts.contains("Login"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Mobile")));
    }

    @Test
    public void launcherSaysWhenTheAppIsOutOfDate() throws Exception {
        backend.setting("APP_LATEST_VERSION").put("setting_value", "3");
        assertEquals(Arrays.asList("A new version of the app is available.", "Sure", "Maybe Later"), dialogShownAtLaunch());

        backend.setting("APP_MIN_VERSION").put("setting_value", "3");
        assertEquals(Arrays.asList("This version of the app is no longer supported. Please update it.", "Sure", "Exit PlayAblo"),
                dialogShownAtLaunch());
    }

    /** The texts of the dialog the launcher shows once the stand-in answered its app-support check. */
    private static List<String> dialogShownAtLaunch() throws Exception {
        // Keeps the earlier dialog, so the second call does not mistake the first launch's dialog
        // for its own.
        Dialog before = ShadowDialog.getLatestDialog();
        StandIn.launch();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return StandIn.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
