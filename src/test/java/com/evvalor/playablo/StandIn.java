package com.evvalor.playablo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.playablo.webservice.WebServiceUtils;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Test helper: the server stand-in, the app started from its manifest, and waiting on the main looper. */
public final class StandIn {
    private StandIn() {
    }

    /**
     * Starts a fresh stand-in and points the app's server setting at it; forgets the last test's storage and
     * sets up WorkManager, which the manifest's androidx-startup provider does on a device (Robolectric starts
     * no providers, and its process would count as a secondary one). Its stop() first awaits the background work.
     */
    public static Backend start() throws Exception {
        // Background work is awaited before the server stops, so late requests still get an
        // answer.
        Backend backend = new Backend(0) {
            @Override
            public void stop() {
                awaitBackgroundWork();
                super.stop();
            }
        };
        // The property is set before any screen starts, so the app's first request goes to this
        // backend.
        System.setProperty(WebServiceUtils.SERVER_URL_PROPERTY, backend.url());
        // Clears the StorageManager singleton, so the next getInstance builds a new one and
        // nothing carries over from the last test.
        setStatic(StorageManager.class, "instance", null);
        WorkManagerTestInitHelper.initializeTestWorkManager(context(), new Configuration.Builder().build());
        // frames run only as the looper's clock moves on (the home page re-prepares its menu on every frame)
        ShadowChoreographer.setPaused(true);
        // Robolectric decodes no media: every sound the app plays counts as a short clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return backend;
    }

    /**
     * Waits (at most 10 s) until the app's background threads (AsyncTask, coroutines, WorkManager) are idle, so
     * what they post to the main looper lands in this test, which Robolectric clears, and not in the next one.
     */
    private static void awaitBackgroundWork() {
        long end = System.currentTimeMillis() + 10000;
        // The check needs three quiet looks in a row, 10 ms apart, and any busy look starts the
        // count over. At the deadline it returns without failing.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; LockSupport.parkNanos(10_000_000)) {
            // Only RUNNABLE threads count, so idle pool threads that are waiting or parked do not
            // hold the wait.
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE
                    && t.getName().matches("AsyncTask #.*|DefaultDispatcher-worker.*|androidx\\.work-.*"));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest declares, as the device's home screen would. */
    public static Activity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts, resumes and shows the activity.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background work and the stand-in answer meanwhile). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 20 s of wall time, then the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads and the backend time to answer between idles.
            Thread.sleep(10);
        }
        // One more idle after the condition holds, so work posted meanwhile runs before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moving (frames, posted delays) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // Each look moves the looper's clock 100 ms, so posted delays elapse faster than wall
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The activity the given one started last, created and shown. */
    public static Activity next(Activity from) {
        // This takes the intent off the queue; a second call returns the one started after it, or
        // null.
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the text field with that id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view with that id and lets the main looper run what it posted. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last toast the app showed (its toasts carry a custom view, base R.id.message). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(com.cyterix.decider.base.R.id.message)).getText().toString();
    }

    /**
     * Logs in from the launcher as the user would: the mobile number, Generate OTP, the code the stand-in
     * sent, Login. Returns the launcher activity; the screen it opens is next(launcher).
     */
    public static Activity loginFromLauncher(Backend backend, String mobile) throws Exception {
        Activity login = launch();
        type(login, R.id.tiEt_mobileNumber, mobile);
        click(login, R.id.generateOTP);
        await(() -> backend.otpFor(mobile) != null);
        type(login, R.id.tiEt_otp, backend.otpFor(mobile));
        click(login, R.id.btn_login);
        // The started intent is only peeked and left queued for next(login).
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** The texts and hints a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts and hints a user sees in that view (a screen's, a dialog's), in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout) {
            TextInputLayout field = (TextInputLayout) view;
            texts.add("[" + field.getHint() + "]");
            if (field.getEditText() != null && field.getEditText().length() > 0) {
                texts.add(field.getEditText().getText().toString());
            }
            if (field.getError() != null) {
                texts.add(field.getError().toString());
            }
            // Returns early so the field's own EditText is not collected a second time.
            return;
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
