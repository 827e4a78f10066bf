package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.MobileLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {
    @Test
    public void launcherShowsMobileLoginWithTheServersGrades() throws Exception {
        Activity activity = StandIn.launch();
        assertEquals(MobileLoginActivity.class, activity.getClass());

        StorageManager storage = StorageManager.getInstance(activity);
        StandIn.await(() -> !storage.getGradeMap().isEmpty() && !storage.getICSEGradeMap().isEmpty());
        assertEquals(Integer.valueOf(6), storage.getGradeMap().get("3"));
        assertEquals(Integer.valueOf(23), storage.getICSEGradeMap().get("3"));

        List<String> texts = StandIn.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Generate OTP"));
        assertTrue(texts.toString(), texts.contains("Login"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Mobile")));
    }
}
