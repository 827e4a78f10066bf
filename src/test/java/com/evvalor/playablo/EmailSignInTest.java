/*
 * Drives the email sign-up, email sign-in, prepaid set-up, refused input and forgotten passcode
 * flows through real activities under Robolectric. Each test starts from LoginActivity, reached by
 * logging in by mobile and then logging out from the home screen's drawer. Activities are started
 * by hand from the intents the previous screen recorded. Results are checked both on screen and in
 * the records `backend` holds. The helpers advance the main looper's clock while waiting, hand
 * list results back to forms, and read the OTP screen's private session by reflection.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.ActivityLoginParent;
import com.evvalor.playablo.activities.ActivityLoginScreen;
import com.evvalor.playablo.activities.ActivityLoginWelcomeCoverFlow;
import com.evvalor.playablo.activities.ActivityOTP;
import com.evvalor.playablo.activities.ActivityPlayabloVideo;
import com.evvalor.playablo.activities.ActivityPrepaidUserSetup;
import com.evvalor.playablo.activities.ActivityProfileSetup2;
import com.evvalor.playablo.activities.ActivityUserId;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.LoginActivity;
import com.evvalor.playablo.activities.SignUpActivity;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.views.CustomDialog;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest extends StandInTest {
    @Before
    public void setUp() throws Exception {
        // the user allowed storage when the app first asked (the sign-in screens go on only with it)
        shadowOf((Application) StandIn.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void signUpByEmailWithOtpAndFirstChild() throws Exception {
        // The mobile used to reach the login screen differs from 9123400001, so the parent checked
        // at the end is a separate record from the one used to get here.
        Activity login = loginScreenAfterLogout("9876500002");
        StandIn.click(login, R.id.tvSignUp);
        // The controller is kept so the sign-up screen can be paused and resumed around the OTP
        // screen, as a real activity underneath would be.
        ActivityController<SignUpActivity> signUpController =
                Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Activity signUp = signUpController.get();
        fillSignUp(signUp, "priya@mail.example", "9123400001", "24680", "24680");
        StandIn.click(signUp, R.id.btnSignUp);
        // Peek leaves the intent queued, so StandIn.next can still take it.
        await(() -> shadowOf(signUp).peekNextStartedActivity() != null);

        Activity otp = StandIn.next(signUp);
        assertEquals(ActivityOTP.class, otp.getClass());
        signUpController.pause();   // under the OTP screen; it comes back when that one finishes
        // Both must hold: the backend has recorded an SMS code for this number, and the screen has
        // its session.
        await(() -> backend.smsOtpFor("9123400001") != null && sessionOf(otp) != null);
        // a new code can be asked for, and again once it has come
        Object firstSession = sessionOf(otp);
        StandIn.click(otp, R.id.resend);
        // A resend must bring a different session; the check at 812 shows the button is usable
        // again afterwards.
        await(() -> !firstSession.equals(sessionOf(otp)));
        assertTrue(otp.findViewById(R.id.resend).isEnabled());
        // Types whatever code the backend sent, so the test does not depend on its value.
        StandIn.type(otp, R.id.otp, backend.smsOtpFor("9123400001"));
        StandIn.click(otp, R.id.verify);
        await(otp::isFinishing);
        // Resumed only after the OTP screen finishes, so the sign-up screen can start the profile
        // set-up next.
        signUpController.resume();

        Activity setup = StandIn.next(signUp);
        assertEquals(ActivityProfileSetup2.class, setup.getClass());
        StorageManager storage = StorageManager.getInstance(setup);
        // The grade icons are only meaningful once the grade map has loaded; grade 3 becomes
        // grade_id 6, as asserted below.
        await(() -> !storage.getGradeMap().isEmpty());
        StandIn.type(setup, R.id.profileSetup2ChildNameEditText, "Diya");
        // One tap flips the toggle to "Boy", which the server stores as gender "M".
        StandIn.click(setup, R.id.genderToggle);
        assertEquals("Boy", ((TextView) setup.findViewById(R.id.genderToggle)).getText().toString());
        StandIn.type(setup, R.id.referCode, "NOPE1234");
        StandIn.click(setup, R.id.applyReferCode);
        TextView referAnswer = setup.findViewById(R.id.referSuccessMessage);
        // An unknown referral code shows this message but does not stop the set-up from going on.
        await(() -> referAnswer.isShown() && "Invalid referral code. Please try again.".equals(referAnswer.getText().toString()));
        StandIn.click(setup, R.id.profileSetup2Grade3ImageView);
        // Bengaluru is stored as CityId 1 in the child record checked below.
        pick(setup, R.id.tvChildCity, "Bengaluru");
        pick(setup, R.id.tvChildSchool, "Green Valley School");
        StandIn.click(setup, R.id.profileSetup2StartFreeTrialImageView);
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);

        // getNextStartedActivity takes the intent off the queue, unlike the peek used while
        // waiting.
        assertEquals(HomepageActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        JSONObject parent = backend.parent("9123400001");
        assertEquals("priya@mail.example", parent.getString("email"));
        assertEquals("24680", parent.getString("pin"));
        JSONArray children = backend.childrenOfParent("9123400001");
        assertEquals(1, children.length());
        assertEquals("Diya", children.getJSONObject(0).getString("first_name"));
        assertEquals("M", children.getJSONObject(0).getString("gender"));
        assertEquals(6, children.getJSONObject(0).getInt("grade_id"));
        assertEquals(1, children.getJSONObject(0).getInt("CityId"));
        assertEquals("Green Valley School", children.getJSONObject(0).getString("school"));
        // The new child becomes the current child.
        assertEquals(children.getJSONObject(0).getString("child_id"), storage.getCurrentChildId());
        assertTrue(backend.mailsTo("priya@mail.example").stream().anyMatch(mail -> "sign-up".equals(mail.optString("kind"))));
    }

    @Test
    public void signInWithEmailAndPinThenChooseTheChild() throws Exception {
        // Meera's account has two children, Rohan and Isha. A plain email sign-in makes Rohan
        // current, and the chooser below switches to Isha.
        Activity login = loginScreenAfterLogout("9876500005");
        StandIn.type(login, R.id.tietUsername, "meera@mail.example");
        StandIn.type(login, R.id.tietPasscode, "13579");
        StandIn.click(login, R.id.btnLogin);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomepageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        StorageManager storage = StorageManager.getInstance(login);
        assertEquals("meera@mail.example", storage.getCurrentParentEmail());
        assertEquals("Rohan", CommonData.getChildDetail(login, storage.getCurrentChildId()).getFirstName());

        // the older start: Facebook can't sign anyone in here, then Login with Email, the PIN keypad, the chooser
        Activity start = Robolectric.buildActivity(ActivityLoginParent.class).setup().get();
        StandIn.click(start, R.id.fbButton);
        await(() -> "Facebook Login Failed, Please try again !".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.click(start, R.id.loginTitleLayout);
        StandIn.click(start, R.id.socialOptionsHint);
        Activity userId = StandIn.next(start);
        assertEquals(ActivityUserId.class, userId.getClass());
        StandIn.type(userId, R.id.email, "meera@mail.example");
        StandIn.click(userId, R.id.next);
        Activity keypad = StandIn.next(userId);
        assertEquals(ActivityLoginScreen.class, keypad.getClass());
        // Five key taps enter 13579, the same PIN typed at 854. No extra button is pressed; the
        // fifth digit is enough for the keypad to move on.
        for (int key : new int[]{R.id.one, R.id.three, R.id.five, R.id.seven, R.id.nine}) {
            StandIn.click(keypad, key);
        }
        await(() -> shadowOf(keypad).peekNextStartedActivity() != null);

        Activity chooser = StandIn.next(keypad);
        assertEquals(ActivityLoginWelcomeCoverFlow.class, chooser.getClass());
        RecyclerView children = chooser.findViewById(R.id.rv_child_selection);
        // Waits until both children's rows are bound.
        await(() -> children.getChildCount() == 2);
        // The second row is Isha; clicking it makes her the current child and opens the home
        // screen.
        View isha = children.getChildAt(1);
        assertEquals("Isha", ((TextView) isha.findViewById(R.id.tvChildName)).getText().toString());
        isha.performClick();
        assertEquals(HomepageActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Isha", CommonData.getChildDetail(chooser, storage.getCurrentChildId()).getFirstName());
    }

    @Test
    public void prepaidUserCompletesTheSetUpAndPlays() throws Exception {
        Activity login = loginScreenAfterLogout("9876500002");
        // Taking this intent off the queue leaves only the sign-in's activity for the peek at 898.
        StandIn.click(login, R.id.tvWhatIsPlayablo);
        assertEquals(ActivityPlayabloVideo.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        StandIn.type(login, R.id.tietUsername, "voucher1@mail.example");
        StandIn.type(login, R.id.tietPasscode, "24680");
        StandIn.click(login, R.id.btnLogin);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity setup = StandIn.next(login);
        assertEquals(ActivityPrepaidUserSetup.class, setup.getClass());
        StandIn.type(setup, R.id.profileSetup2EmailEditText, "neelsdad@mail.example");
        ((PinEntryEditText) setup.findViewById(R.id.profileSetup1PasscodeEditText)).setPin("97531");
        StandIn.type(setup, R.id.profileSetup2ChildNameEditText, "Neel");
        StandIn.click(setup, R.id.genderToggle);
        StandIn.click(setup, R.id.profileSetup2Grade3ImageView);
        StandIn.click(setup, R.id.profileSetup2StartFreeTrialImageView);
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);

        Activity home = StandIn.next(setup);
        assertEquals(HomepageActivity.class, home.getClass());
        await(() -> StandIn.visibleTexts(home).contains("Playing as Neel"));
        // The new child is looked up under 9876500009, not under the mobile used to reach the
        // login screen.
        assertEquals("Neel", backend.childrenOfParent("9876500009").getJSONObject(0).getString("first_name"));
    }

    @Test
    public void formsAndServerRefuseWrongInput() throws Exception {
        Activity login = loginScreenAfterLogout("9876500002");
        StandIn.type(login, R.id.tietUsername, "meera@mail");
        // The error appears as soon as the invalid address is typed, before any button is pressed.
        assertEquals("Please enter a valid email address", ((TextInputLayout) login.findViewById(R.id.tilUsername)).getError());
        StandIn.type(login, R.id.tietUsername, "meera@mail.example");
        StandIn.type(login, R.id.tietPasscode, "11111");
        StandIn.click(login, R.id.btnLogin);
        await(() -> "Sign in failed!".equals(StandIn.lastToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused sign-in starts nothing and leaves no parent email stored.
        assertNull(StorageManager.getInstance(login).getCurrentParentEmail());

        StandIn.click(login, R.id.tvSignUp);
        Activity signUp = StandIn.next(login);
        fillSignUp(signUp, "meera@mail.example", "9123400002", "24680", "24681");
        // Mismatched passcodes show their error at once.
        assertEquals("Please enter same passcode", ((TextInputLayout) signUp.findViewById(R.id.tilConfirmPassword)).getError());
        Dialog shown = ShadowDialog.getLatestDialog();
        StandIn.click(signUp, R.id.btnSignUp);
        // With mismatched passcodes, the sign-up button opens no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());

        StandIn.type(signUp, R.id.tiEtConfirmPassword, "24680");
        StandIn.click(signUp, R.id.btnSignUp);
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // Valid passcodes but an email that is already registered bring the server's refusal in a
        // CustomDialog, and no next screen.
        assertEquals("This email is already registered. Kindly login.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDescription)).getText().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());

        StandIn.type(signUp, R.id.tiEtEmailId, "asha@mail.example");
        StandIn.click(signUp, R.id.btnSignUp);
        await(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        Activity otp = StandIn.next(signUp);
        await(() -> backend.smsOtpFor("9123400002") != null && sessionOf(otp) != null);
        // Always types a code different from the one sent: 111111 if the sent code is 000000, else
        // 000000.
        StandIn.type(otp, R.id.otp, backend.smsOtpFor("9123400002").equals("000000") ? "111111" : "000000");
        StandIn.click(otp, R.id.verify);
        await(() -> "OTP Verification Failed".equals(StandIn.lastToast()));
        assertFalse(otp.isFinishing());
        // A failed verification keeps the OTP screen open and creates no parent record.
        assertNull(backend.parent("9123400002"));
    }

    @Test
    public void forgotPasscodeSendsAReminder() throws Exception {
        Activity login = loginScreenAfterLogout("9876500002");
        StandIn.type(login, R.id.tietUsername, "nobody@mail.example");
        StandIn.click(login, R.id.tvForgotPassword);
        await(() -> login.getString(R.string.not_registered_email_id).equals(StandIn.lastToast()));

        StandIn.type(login, R.id.tietUsername, "meera@mail.example");
        StandIn.click(login, R.id.tvForgotPassword);
        await(() -> login.getString(R.string.forgot_password_message).equals(StandIn.lastToast()));
        // The first mail to Meera is the login screen's reminder; the keypad's link below sends a
        // second one.
        assertEquals("passcode reminder", backend.mailsTo("meera@mail.example").get(0).getString("kind"));
        assertTrue(backend.mailsTo("nobody@mail.example").isEmpty());

        // the PIN keypad's own link (ForgotPasscodeHandler), reached through "Signed up with Facebook or Google?"
        StandIn.click(login, R.id.tvExistingSocialUser);
        Activity userId = StandIn.next(login);
        StandIn.type(userId, R.id.email, "meera@mail.example");
        StandIn.click(userId, R.id.next);
        Activity keypad = StandIn.next(userId);
        StandIn.click(keypad, R.id.tvForgotPassword);
        await(() -> backend.mailsTo("meera@mail.example").size() == 2 && ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals(keypad.getString(R.string.forgot_passcode_complete),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDescription)).getText().toString());
    }

    // ---- helpers ----

    /**
     * StandIn.await, letting frames run too: a shown dialog's layout pass holds back the main looper's other
     * messages (AsyncTask results among them) until the next frame, and frames run only as the clock moves.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        StandIn.await(() -> {
            // Moving the clock by 20 ms on each poll lets pending frames and their queued messages
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Every sign-up in these tests uses the name "Priya"; only email, mobile and the two PINs
     * vary.
     */
    private static void fillSignUp(Activity signUp, String email, String mobile, String pin, String pinAgain) {
        StandIn.type(signUp, R.id.tiEtName, "Priya");
        StandIn.type(signUp, R.id.tiEtEmailId, email);
        StandIn.type(signUp, R.id.tiEtMobileNumber, mobile);
        StandIn.type(signUp, R.id.tiEtEnterPassword, pin);
        StandIn.type(signUp, R.id.tiEtConfirmPassword, pinAgain);
    }

    /** LoginActivity as the user reaches it: logged in from the launcher by mobile, then Log out in the home's drawer. */
    private Activity loginScreenAfterLogout(String mobile) throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, mobile));
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The drawer's menu item exists only after the toolbar's menu has been built.
        await(() -> toolbar.getMenu().findItem(R.id.menu_navigation_drawer_toogle) != null);
        toolbar.getMenu().performIdentifierAction(R.id.menu_navigation_drawer_toogle, 0);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        await(() -> {
            // computeScroll advances the drawer's slide animation; without it the drawer never
            // reports open.
            drawer.computeScroll();   // the drawer slides in as frames are drawn
            return drawer.isDrawerOpen(home.findViewById(R.id.navigation_drawer));
        });
        StandIn.click(home, R.id.logoutLayout);
        // Logging out starts LoginActivity from the home screen.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity login = StandIn.next(home);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** Picks the item of that name in the city or school list the form's field opens; the list answers the form. */
    private static void pick(Activity form, int field, String name) throws Exception {
        StandIn.click(form, field);
        // Takes the request that the field's click started for a result.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; taking it here keeps later
        // peeks at the form, such as the one at 833, from seeing it.
        shadowOf(form).getNextStartedActivity();
        // Built with the request's intent, so the list shows cities or schools as the form asked.
        Activity list = Robolectric.buildActivity(ActivityCitySchoolList.class, request.intent).setup().get();
        ListView items = list.findViewById(R.id.lvList);
        // The list's items arrive asynchronously, so this waits until the name is present.
        await(() -> position(items, name) >= 0);
        int at = position(items, name);
        // Clicks with the item's view, position and id, as a tap on that row would.
        items.performItemClick(items.getAdapter().getView(at, null, items), at, items.getAdapter().getItemId(at));
        // Robolectric does not deliver results between activities on its own, so the list's result
        // is handed back to the form here.
        shadowOf(form).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static int position(ListView items, String name) {
        // Returns -1 while the adapter is null or does not yet contain the name; each call builds
        // fresh row views.
        for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
            TextView label = items.getAdapter().getView(i, null, items).findViewById(R.id.tvLabel);
            if (name.equals(label.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The SMS OTP session the OTP screen got from the service (null until its answer arrived). */
    private static Object sessionOf(Activity otp) {
        try {
            // The session is private to ActivityOTP, so it is read by reflection.
            java.lang.reflect.Field field = ActivityOTP.class.getDeclaredField("sessionId");
            field.setAccessible(true);
            return field.get(otp);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test outright instead of returning null, which would leave
            // the waits polling.
            throw new AssertionError(e);
        }
    }
}
