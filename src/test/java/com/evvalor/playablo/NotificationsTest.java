/*
 * Exercises the home page's notification and offer dots, the lists they open, and push messages.
 * Tests log in through the launcher and compare the screens with the backend's notification
 * records. A record with a non-empty CouponCode counts as an offer and any other record as a
 * notification, while the read and logged flags show what the app has marked. One helper walks
 * from the offer dot to the membership purchase and is shared by two tests; one of them completes
 * a payment through PaytmPGService with a preset status, which tearDown clears. The push test
 * sends broadcasts the way the push service does and follows the resulting notification's intent
 * to the screen it opens.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evvalor.playablo.activities.ActivityLoginWelcomeCoverFlow;
import com.evvalor.playablo.activities.ActivityOfferScreen;
import com.evvalor.playablo.activities.ActivityPaymentScreen;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.NotificationActivity;
import com.evvalor.playablo.activities.PushNotificationReceiver;
import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends StandInTest {
    @After
    public void tearDown() {
        // Clears any transaction status a test preset, so the next test's payment is not decided
        // by it.
        PaytmPGService.setNextTransactionStatus(null);
    }

    private HomepageActivity home(String mobile) throws Exception {
        return (HomepageActivity) StandIn.next(StandIn.loginFromLauncher(backend, mobile));
    }

    private String childId(String mobile, int index) throws Exception {
        // index is the child's position in the parent's list; for 9876500002 the tests use 0 for
        // Kavya and 1 for Arjun.
        return backend.childrenOfParent(mobile).getJSONObject(index).getString("child_id");
    }

    /** The titles of the child's unread items on the stand-in: notifications, or offers (with a coupon). */
    private List<String> unread(String childId, boolean offers) {
        List<String> titles = new ArrayList<>();
        for (JSONObject n : backend.notificationsOf(childId)) {
            // optString yields "" for a missing CouponCode, so such records count as
            // notifications. With offers true only records with a code are kept, and with false
            // only records without one. Titles keep the backend's order.
            if (!n.optBoolean("read") && n.optString("CouponCode").isEmpty() != offers) {
                titles.add(n.optString("Title"));
            }
        }
        return titles;
    }

    private static boolean shown(Activity activity, int id) {
        // Throws if the layout lacks the view, rather than returning false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void notificationDotListsTheChildsNotificationsNewestFirstAndReadingClearsIt() throws Exception {
        HomepageActivity home = home("9876500002");
        String kavya = childId("9876500002", 0);
        // Kavya has three unread notifications before the list opens, which gives the dot a reason
        // to show.
        assertEquals(3, unread(kavya, false).size());
        StandIn.until(() -> shown(home, R.id.notificationDot));

        StandIn.click(home, R.id.notificationDot);
        Activity list = StandIn.next(home);
        assertEquals(NotificationActivity.class, list.getClass());
        RecyclerView items = list.findViewById(R.id.lvNotifaction);
        // Only Kavya's three notifications are listed.
        StandIn.until(() -> items.getChildCount() == 3);
        List<String> texts = StandIn.visibleTexts(list);
        // newest first; Arjun's notification and Kavya's offer are not among them
        assertTrue(texts.indexOf("Welcome, Kavya!") >= 0 && texts.indexOf("Welcome, Kavya!") < texts.indexOf("New skills")
                && texts.indexOf("New skills") < texts.indexOf("Adding badge"));
        assertTrue(texts.contains("Kavya earned the Adding badge."));
        assertFalse(texts.contains("Fractions badge") || texts.contains("10% off a membership"));
        // Opening the list marks them read on the backend in the background, hence the wait.
        StandIn.until(() -> unread(kavya, false).isEmpty());

        list.onBackPressed();
        // Pausing and resuming home makes it check the dots again. The notification dot must then
        // hide, while the offer dot stays for the still-unread offer.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        StandIn.until(() -> !shown(home, R.id.notificationDot));
        assertTrue(shown(home, R.id.offerDot));
        // Arjun's notifications stay unread, because reading them is tracked per child.
        assertEquals(List.of("Welcome, Arjun!", "Fractions badge"), unread(childId("9876500002", 1), false));
    }

    /** From the home page's offer dot to the membership purchase that Kavya's offer opens. */
    private Activity membershipFromTheOffer(HomepageActivity home, String kavya) throws Exception {
        StandIn.until(() -> shown(home, R.id.offerDot));
        StandIn.click(home, R.id.offerDot);
        Activity offers = StandIn.next(home);
        assertEquals(ActivityOfferScreen.class, offers.getClass());
        // The offer screen is opened for the current child, whose id is passed in EXTRA_CHILD_ID.
        assertEquals(kavya, offers.getIntent().getStringExtra(ActivityOfferScreen.EXTRA_CHILD_ID));
        ListView list = offers.findViewById(R.id.lvNotifaction);
        StandIn.until(() -> list.getChildCount() == 1);
        assertTrue(StandIn.visibleTexts(offers).contains("10% off a membership"));

        // Tapping the only offer opens the payment screen with the offer's code filled in and the
        // field disabled.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity pay = StandIn.next(offers);
        assertEquals(ActivityPaymentScreen.class, pay.getClass());
        EditText coupon = pay.findViewById(R.id.etCouponCode);
        StandIn.until(() -> "WELCOME10".equals(coupon.getText().toString()) && !coupon.isEnabled());
        return pay;
    }

    @Test
    public void offerDotListsTheOffersAndOneOpensTheMembershipWithItsCoupon() throws Exception {
        HomepageActivity home = home("9876500002");
        String kavya = childId("9876500002", 0);
        membershipFromTheOffer(home, kavya);
        // opening the offer reads it; it stays an offer until it is used
        StandIn.until(() -> unread(kavya, true).isEmpty());
        // Opening the offer marks it read, but no record is logged until a paid order uses it.
        assertFalse(backend.notificationsOf(kavya).stream().anyMatch(n -> n.optBoolean("logged")));
    }

    @Test
    public void anOfferUsedForAPaidMembershipMovesToTheLog() throws Exception {
        HomepageActivity home = home("9876500002");
        String kavya = childId("9876500002", 0);
        Activity pay = membershipFromTheOffer(home, kavya);
        // The next payment through PaytmPGService reports success, so the purchase goes through.
        PaytmPGService.setNextTransactionStatus(PaytmPGService.STATUS_SUCCESS);
        StandIn.click(pay, R.id.btnBuyMembership);
        StandIn.until(() -> backend.notificationsOf(kavya).stream().anyMatch(n -> n.optBoolean("logged")));
        // The paid order carries the offer's coupon code.
        assertEquals("WELCOME10", backend.orders().get(0).getString("coupon_code"));

        // After home resumes, the offer dot must hide, because the used offer has moved to the
        // log.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        StandIn.until(() -> !shown(home, R.id.offerDot));
    }

    @Test
    public void aPushOpensTheChildsHomeForOneChildAndTheChildChooserForTwo() throws Exception {
        Context context = StandIn.context();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Granting the c2dm SEND permission to the app lets its own broadcast reach a receiver
        // that requires the sender to hold it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Each case pairs a parent's mobile number with a text expected on the screen the push
        // opens. A one-child family lands on that child's home, and a two-child family lands on
        // the child chooser, which lists Arjun.
        String[][] cases = {{"9876500014", "Playing as Meena"}, {"9876500002", "Arjun"}};
        for (String[] c : cases) {
            home(c[0]);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Time to play")
                    .putExtra("message", "A new level is waiting for " + c[0]);
            context.sendBroadcast(push); // as the push service does, which holds the receiver's permission
            // Waits for the notification whose text names this case's number, so the first case's
            // notification cannot satisfy the second case.
            StandIn.until(() -> shadowOf(manager).getAllNotifications().stream()
                    .anyMatch(n -> ("A new level is waiting for " + c[0]).equals(shadowOf(n).getContentText().toString())));
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Time to play", shadowOf(notification).getContentTitle().toString());
            // The notification must be posted on a channel the app created, which Android 8 and
            // later require before it can be shown.
            assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null);
            // Sending the content intent is what a tap does. The activity it starts is then
            // rebuilt from that intent, so the test can check which screen it opens.
            notification.contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            assertEquals(c[0].equals("9876500014") ? HomepageActivity.class : ActivityLoginWelcomeCoverFlow.class, screen.getClass());
            StandIn.until(() -> StandIn.visibleTexts(screen).contains(c[1]));
        }

        // an image server that never answers: the push still shows, without its image
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Time to play")
                    .putExtra("message", "A picture is on its way").putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/level.png");
            // onReceive runs on a daemon thread through a FutureTask, so a hang is bounded. get
            // throws TimeoutException after 10 seconds, which fails the test, and the daemon flag
            // keeps a stuck thread from holding the JVM open.
            FutureTask<Void> receive = new FutureTask<>(() -> new PushNotificationReceiver().onReceive(context, push), null);
            Thread receiver = new Thread(receive);
            receiver.setDaemon(true);
            receiver.start();
            receive.get(10, TimeUnit.SECONDS);
        }
        // By now the silent server is closed, and the notification must still have been posted
        // with its text.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A picture is on its way", shadowOf(notification).getContentText().toString());
    }
}
