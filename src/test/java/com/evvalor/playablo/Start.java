package com.evvalor.playablo;

import android.app.Activity;

import com.cyterix.decider.base.config.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The app's start here (README): starts the server stand-in, launches the launcher activity from the
 * manifest in Robolectric and prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = StandIn.start();
        try {
            Activity activity = StandIn.launch();
            StorageManager storage = StorageManager.getInstance(activity);
            StandIn.await(() -> !storage.getGradeMap().isEmpty() && !storage.getICSEGradeMap().isEmpty());
            System.out.println("Screen: " + activity.getClass().getName());
            for (String text : StandIn.visibleTexts(activity)) {
                System.out.println("  " + text);
            }
            System.out.println("Grades fetched from the stand-in: " + storage.getGradeMap());
        } finally {
            backend.stop();
        }
    }
}
