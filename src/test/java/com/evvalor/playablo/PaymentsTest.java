/*
 * Covers buying a full membership and a single topic pack. Each test reaches the purchase screen
 * as a user would, from launcher login through the home page, sets coupons and taps buy, then
 * checks both the screen and the orders and child record that the backend keeps. A payment's
 * outcome is set in advance through PaytmPGService.setNextTransactionStatus, and with no status
 * set the tests expect a failed order. Because the screens load on AsyncTask threads and animate,
 * the tests wait with await, which moves the paused main looper's clock, and with settle, which
 * also needs the AsyncTask pool to be idle. tearDown clears the preset status and restores the
 * default locale.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.activities.ActivityMessageDialog;
import com.evvalor.playablo.activities.ActivityMicroPayment;
import com.evvalor.playablo.activities.ActivityPaymentScreen;
import com.evvalor.playablo.activities.ActivityTopicsSkills;
import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends StandInTest {
    /**
     * Every test logs in as this parent, whose first child, Kavya, is the current child.
     */
    private static final String MOBILE = "9876500002";

    /**
     * Captured when the test instance is created, before any test changes the default, so tearDown
     * can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        PaytmPGService.setNextTransactionStatus(null);
        // One test switches to Locale.GERMANY. Restoring the default here keeps the decimal comma
        // from carrying into later tests.
        Locale.setDefault(locale);
    }

    @Test
    public void membershipPacksAndCouponsComeFromTheStandIn() throws Exception {
        Activity pay = membershipScreen();
        List<String> texts = StandIn.visibleTexts(pay);
        assertTrue(texts.containsAll(List.of("1 Month", "6 Months", "1 Year")));
        // Only the packs the backend offers are drawn.
        assertFalse(texts.contains("Family Year"));
        // the parent's best coupon (Kavya's offer) is applied as the screen opens
        assertEquals("WELCOME10", text(pay, R.id.etCouponCode));
        // Totals are compared as whole strings, including the "Rs." prefix and the asterisk, so
        // any change to how amounts are formatted shows up here.
        await(() -> text(pay, R.id.totalAmount).equals("Rs.317.42*"));
        assertEquals("Rs.30", text(pay, R.id.discountAmount));
        // Cancelling the offer's coupon brings the total back to the full price.
        clearCoupon(pay, R.id.mtvApplyCoupon);
        assertEquals("Rs.353*", text(pay, R.id.totalAmount));

        // SUMMER19 is refused for a membership, and the refusal is shown in a dialog.
        applyCoupon(pay, R.id.etCouponCode, R.id.mtvApplyCoupon, "SUMMER19");
        await(() -> dialogText() != null);
        assertEquals(pay.getString(R.string.coupon_code_incorrect_msg), dialogText());
    }

    @Test
    public void unpaidMembershipLeavesTheChildAsItWas() throws Exception {
        Activity pay = membershipScreen();
        // No status is preset, so the payment comes back as failed.
        StandIn.click(pay, R.id.btnBuyMembership);
        await(() -> !backend.orders().isEmpty() && backend.orders().get(0).optString("status").equals("failed"));
        assertEquals(pay.getString(R.string.payment_failure_msg), message(pay));
        JSONObject kavya = kavya();
        // The child is left as before: still in trial, with 30 days remaining.
        assertEquals(30, kavya.getInt("remaining_days"));
        assertTrue(kavya.getBoolean("in_trial_mode"));
    }

    @Test
    public void paidMembershipReplacesTheTrial() throws Exception {
        Activity pay = membershipScreen();
        ((ViewGroup) pay.findViewById(R.id.llPackageContainer)).getChildAt(2).performClick();
        await(() -> text(pay, R.id.totalAmount).equals("Rs.2653.82*")); // 1 Year, with the coupon checked again
        PaytmPGService.setNextTransactionStatus(PaytmPGService.STATUS_SUCCESS);
        StandIn.click(pay, R.id.btnBuyMembership);
        // The success message opens as a started activity, so waiting for it means the payment
        // result has been handled.
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("Payment successful! Kavya can now play every subject.", message(pay));
        assertEquals("paid", backend.orders().get(0).getString("status"));
        // A year's membership sets 365 days remaining and ends the trial.
        assertEquals(365, kavya().getInt("remaining_days"));
        assertFalse(kavya().getBoolean("in_trial_mode"));
    }

    @Test
    public void unpaidTopicPackStaysLocked() throws Exception {
        Activity skills = topicScreen();
        Activity micro = openTopicPurchase(skills);
        applyCoupon(micro, R.id.etCouponCodeMicro, R.id.mtvApplyCouponMicro, "TOPIC25");
        // TOPIC25 lowers the topic pack from Rs.235 to Rs.175.82.
        await(() -> text(micro, R.id.totalAmount).equals("Rs.175.82*"));

        StandIn.click(micro, R.id.myImageViewText);
        // The purchase screen finishes itself once the payment result is in.
        await(micro::isFinishing);
        assertEquals("failed", backend.orders().get(0).getString("status"));
        assertEquals(micro.getString(R.string.payment_failure_msg), message(micro));
        // Delivers the purchase screen's result to the skills screen, which then reloads.
        returnResult(skills, micro);
        settle(() -> shown(skills.findViewById(R.id.gvTopics), 2));
        // After a failed payment the topic still shows its buy label and its monthly price.
        assertTrue(StandIn.visibleTexts(skills).containsAll(List.of("Buy Numbers @ 235", "Rs. 117 for 1 Month")));
    }

    @Test
    public void paidTopicPackUnlocksTheTopic() throws Exception {
        Activity skills = topicScreen();
        Activity micro = openTopicPurchase(skills);
        PaytmPGService.setNextTransactionStatus(PaytmPGService.STATUS_SUCCESS);
        StandIn.click(micro, R.id.myImageViewText);
        await(micro::isFinishing);
        JSONObject order = backend.orders().get(0);
        assertEquals("paid", order.getString("status"));
        // With no coupon the order goes out at 234.82, while the screen showed Rs.235, so the
        // amount is compared as a number with a 0.001 tolerance.
        assertEquals(234.82, order.getDouble("amount"), 0.001);
        assertEquals("Payment Successful! You have successfully upgraded to premium features!", message(micro));
        returnResult(skills, micro);
        // the list is bound again once the screen's WorkManager status work has ended, which settle doesn't await
        settle(() -> shown(skills.findViewById(R.id.gvTopics), 2) && !StandIn.visibleTexts(skills).contains("Rs. 117 for 1 Month"));
        List<String> texts = StandIn.visibleTexts(skills);
        // Once unlocked, the topic lists its skills and Play All, and the monthly price is gone.
        assertTrue(texts.containsAll(List.of("Play All", "Addition", "Subtraction")));
        assertFalse(texts.contains("Rs. 117 for 1 Month"));
    }

    /** Where a decimal comma is written (German), the coupon's price and the order's amounts still go out as numbers. */
    @Test
    public void paidTopicPackWithACouponInADecimalCommaLocale() throws Exception {
        // Set before any screen is built, so every number those screens format meets the decimal
        // comma.
        Locale.setDefault(Locale.GERMANY);
        Activity skills = topicScreen();
        Activity micro = openTopicPurchase(skills);
        applyCoupon(micro, R.id.etCouponCodeMicro, R.id.mtvApplyCouponMicro, "TOPIC25");
        // The total must still read with a decimal point.
        await(() -> text(micro, R.id.totalAmount).equals("Rs.175.82*"));
        PaytmPGService.setNextTransactionStatus(PaytmPGService.STATUS_SUCCESS);
        StandIn.click(micro, R.id.myImageViewText);
        await(micro::isFinishing);
        JSONObject order = backend.orders().get(0);
        assertEquals("paid", order.getString("status"));
        // The order's amount must still come through as the number 175.82.
        assertEquals(175.82, order.getDouble("amount"), 0.001);
    }

    /** Coupons by kind and date, and a duration change that checks the coupon again at that duration's price. */
    @Test
    public void topicCouponsFollowTheirRules() throws Exception {
        Activity micro = openTopicPurchase(topicScreen());
        // Neither FLAT100 nor SUMMER19 is accepted for a topic pack.
        for (String refused : new String[]{"FLAT100", "SUMMER19"}) {
            applyCoupon(micro, R.id.etCouponCodeMicro, R.id.mtvApplyCouponMicro, refused);
            await(() -> dialogText() != null);
            assertEquals(micro.getString(R.string.coupon_code_incorrect_msg), dialogText());
            // Id 0 is the dialog's button, and pressing it closes the dialog. ShadowDialog.reset
            // then forgets it, so the next dialogText reads only a newly opened dialog.
            ShadowDialog.getLatestDialog().findViewById(0).performClick();
            ShadowDialog.reset();
        }
        applyCoupon(micro, R.id.etCouponCodeMicro, R.id.mtvApplyCouponMicro, "TOPIC25");
        await(() -> text(micro, R.id.totalAmount).equals("Rs.175.82*"));
        ((ViewGroup) micro.findViewById(R.id.llPackageContainermicro)).getChildAt(1).performClick();
        // Choosing the second pack (3 Months) checks TOPIC25 again at that pack's price, which
        // gives Rs.475.54*.
        await(() -> text(micro, R.id.totalAmount).equals("Rs.475.54*"));
    }

    // ---- the screens, as a user reaches them ----

    /** Logs in from the launcher (Kavya is the current child) and waits for the home page's subject cards. */
    private Activity home() throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, MOBILE));
        // Home counts as ready only when its three subject cards are laid out and no background
        // task is running.
        settle(() -> shown(home.findViewById(R.id.subjectCards), 3));
        return home;
    }

    /**
     * Home → the "buy membership" button a child in trial sees (beside "last played": Kavya has played) → after
     * its slide-out, the purchase screen with its packs.
     */
    private Activity membershipScreen() throws Exception {
        Activity home = home();
        View upgrade = home.findViewById(R.id.buyMembership);
        // The button shows only once home has loaded the child's trial state, so the test waits
        // for it instead of clicking at once.
        await(() -> upgrade.getVisibility() == View.VISIBLE);
        upgrade.performClick();
        // The purchase screen starts only after the button's slide-out. await moves the clock on,
        // which lets the slide-out finish.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity pay = StandIn.next(home);
        assertEquals(ActivityPaymentScreen.class, pay.getClass());
        ViewGroup packs = pay.findViewById(R.id.llPackageContainer);
        // Both the packs and a total are needed before the screen's prices can be read.
        settle(() -> packs.getChildCount() > 0 && text(pay, R.id.totalAmount).length() > 0);
        return pay;
    }

    /** Kavya's trial is over; home → Maths → the topic Numbers (its skills and its buy button). */
    private Activity topicScreen() throws Exception {
        // remaining_days is zeroed on Kavya's child record before login, so the screens that load
        // after it see the trial as over.
        kavya().put("remaining_days", 0);
        Activity home = home();
        ((RecyclerView) home.findViewById(R.id.subjectCards)).getChildAt(0).performClick();
        Activity topics = StandIn.next(home);
        // Maths shows two topic cards, and the first is Numbers.
        settle(() -> shown(topics.findViewById(R.id.gvTopics), 2));
        ((RecyclerView) topics.findViewById(R.id.gvTopics)).getChildAt(0).performClick();
        Activity skills = StandIn.next(topics);
        assertEquals(ActivityTopicsSkills.class, skills.getClass());
        settle(() -> shown(skills.findViewById(R.id.gvTopics), 2));
        // A locked topic shows its buy label and its monthly price.
        assertTrue(StandIn.visibleTexts(skills).containsAll(List.of("Buy Numbers @ 235", "Rs. 117 for 1 Month")));
        return skills;
    }

    private Activity openTopicPurchase(Activity skills) throws Exception {
        // For a locked topic, Play All opens the topic purchase screen instead of a quiz.
        StandIn.click(skills, R.id.btnPlayAll);
        Activity micro = StandIn.next(skills);
        assertEquals(ActivityMicroPayment.class, micro.getClass());
        ViewGroup packs = micro.findViewById(R.id.llPackageContainermicro);
        // Four packs are expected, and the next line names them.
        settle(() -> packs.getChildCount() == 4 && text(micro, R.id.totalAmount).length() > 0);
        assertTrue(StandIn.visibleTexts(micro).containsAll(List.of("Numbers", "1 Month", "3 Months", "6 Months", "1 Year")));
        // Any offer coupon the app applied by itself is cancelled, so every caller starts from the
        // base price of Rs.235*.
        clearCoupon(micro, R.id.mtvApplyCouponMicro);
        assertEquals("Rs.235*", text(micro, R.id.totalAmount));
        return micro;
    }

    /** A coupon the app applied by itself (an offer's) is cancelled first, as the user would. */
    private void clearCoupon(Activity activity, int button) {
        // While a coupon is applied, the button's label switches to the cancel text, and clicking
        // it removes the coupon. With any other label the button is not clicked, since a click
        // would apply whatever the field holds.
        if (text(activity, button).equals(activity.getString(R.string.home_cancel_coupon))) {
            StandIn.click(activity, button);
        }
    }

    private void applyCoupon(Activity activity, int field, int button, String code) {
        clearCoupon(activity, button);
        // Typing into the field and then clicking the button applies the code just as a user
        // would.
        StandIn.type(activity, field, code);
        StandIn.click(activity, button);
    }

    /** Hands the finished screen's result back to the screen that started it for one. */
    private void returnResult(Activity to, Activity from) {
        ShadowActivity.IntentForResult started;
        // Skips started activities aimed at other screens until it reaches the one for from's
        // class, whose request code ties the result to that start.
        do {
            started = shadowOf(to).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(from.getClass().getName()));
        int requestCode = started.requestCode;
        // Hands over the result code and intent that from set, then runs the main looper so the
        // caller acts on them.
        shadowOf(to).callOnActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** StandIn.await that also moves the clock on, so a pending frame doesn't hold back the looper's messages. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time, after which the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idleFor moves the paused looper's clock on by 50 ms and runs whatever falls due,
            // such as animation frames and delayed posts. The 10 ms sleep gives background threads
            // real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits until the condition holds with no background task running, three checks in a row. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        int[] calm = {0};
        // calm[0] sits in an array so the lambda can change it. It grows while the pool has no
        // active thread and the condition holds, and drops to 0 otherwise. For example, checks
        // that come out true, true, false, true, true, true count 1, 2, 0, 1, 2, 3, so the wait
        // ends on the sixth check.
        await(() -> (calm[0] = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && condition.getAsBoolean() ? calm[0] + 1 : 0) >= 3);
    }

    /** The list's rows are laid out for its adapter's items (count of them). */
    private static boolean shown(RecyclerView list, int count) {
        // The view at child 0 must also hold adapter position 0, so a list that is scrolled or
        // still showing stale views does not count as shown.
        return list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count
                && !list.isLayoutRequested() && list.getChildViewHolder(list.getChildAt(0)).getAdapterPosition() == 0;
    }

    private JSONObject kavya() throws Exception {
        // Kavya is the first child of MOBILE's family.
        return backend.childrenOfParent(MOBILE).getJSONObject(0);
    }

    /** The message of the ActivityMessageDialog the screen opened last. */
    private static String message(Activity from) {
        Intent last = null;
        // Drains the whole queue of started activities and keeps only the last one, so the earlier
        // starts are consumed too and later getNextStartedActivity calls will not see them.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertEquals(ActivityMessageDialog.class.getName(), last.getComponent().getClassName());
        return last.getStringExtra(ActivityMessageDialog.EXTRA_MSG_TO_SHOW);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was opened, when the last one has been dismissed, or when it
        // has no description view, so a wait on it simply keeps polling.
        TextView description = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tvDescription);
        return description == null ? null : description.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
