/*
 * Drives the mobile-number login through the real screens and then checks both the UI and what the
 * backend object from StandInTest recorded. An unknown number must lead to ChildSignUpActivity.
 * Once a child is named and a grade chosen there, it must go on to HomepageActivity with one child
 * stored for the parent. A known number goes straight home with its children loaded into
 * CommonData. The last test walks the form checks, where a short number, a wrong OTP and an
 * incomplete child form must each be refused with a message and no navigation.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.ChildSignUpActivity;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileLoginTest extends StandInTest {
    @Test
    public void newNumberSignsUpParentWithFirstChild() throws Exception {
        Activity login = StandIn.loginFromLauncher(backend, "9123456780");
        Activity signUp = StandIn.next(login);
        assertEquals(ChildSignUpActivity.class, signUp.getClass());

        // A click on a grade before its listener is attached would do nothing, so the test waits
        // for the listener first.
        StandIn.await(() -> signUp.findViewById(R.id.tv_grade3).hasOnClickListeners());
        StandIn.type(signUp, R.id.tiEt_childName, "Diya");
        StandIn.click(signUp, R.id.tv_grade3);
        StandIn.click(signUp, R.id.btn_startTrial);
        // The home page is not started by the click itself, so the test waits for the started
        // intent instead of reading it at once.
        StandIn.await(() -> shadowOf(signUp).peekNextStartedActivity() != null);

        // getNextStartedActivity consumes the intent that was only peeked at in the wait above.
        assertEquals(HomepageActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        JSONArray children = backend.childrenOfParent("9123456780");
        assertEquals(1, children.length());
        assertEquals("Diya", children.getJSONObject(0).getString("first_name"));
        assertEquals(6, children.getJSONObject(0).getInt("grade_id"));
    }

    @Test
    public void knownNumberLogsInWithItsChildren() throws Exception {
        Activity login = StandIn.loginFromLauncher(backend, "9876500002");
        assertEquals(HomepageActivity.class, StandIn.next(login).getClass());

        // The two children are expected in the backend's order, and the first of them must be the
        // current child in StorageManager.
        List<ChildDetail> children = CommonData.getChildDetail(login);
        assertEquals(2, children.size());
        assertEquals("Kavya", children.get(0).getFirstName());
        assertEquals("Arjun", children.get(1).getFirstName());
        assertEquals(children.get(0).getChildId(), StorageManager.getInstance(login).getCurrentChildId());
    }

    @Test
    public void formChecksRefuseBadInput() throws Exception {
        Activity login = StandIn.launch();
        StandIn.type(login, R.id.tiEt_mobileNumber, "912345678");
        // A nine-digit number is refused on the device: the field shows the error and the backend
        // never issues an OTP for it.
        StandIn.click(login, R.id.generateOTP);
        assertEquals("Phone number not valid", ((TextInputLayout) login.findViewById(R.id.ti_mobileNumber)).getError());
        assertNull(backend.otpFor("912345678"));

        StandIn.type(login, R.id.tiEt_mobileNumber, "9123456780");
        StandIn.click(login, R.id.generateOTP);
        StandIn.await(() -> backend.otpFor("9123456780") != null);
        // Picks a code that cannot match the issued one: if the backend happened to issue 000000,
        // then 111111 is typed instead.
        String wrong = backend.otpFor("9123456780").equals("000000") ? "111111" : "000000";
        StandIn.type(login, R.id.tiEt_otp, wrong);
        StandIn.click(login, R.id.btn_login);
        StandIn.await(() -> ((TextInputLayout) login.findViewById(R.id.ti_otp)).getError() != null);
        assertEquals("Incorrect OTP", ((TextInputLayout) login.findViewById(R.id.ti_otp)).getError());
        // A refused OTP must not start any screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The sign-up screen is built directly, without a login, to check its own validation
        // order: the name is checked before the grade.
        Activity signUp = org.robolectric.Robolectric.buildActivity(ChildSignUpActivity.class).setup().get();
        StandIn.click(signUp, R.id.btn_startTrial);
        assertEquals("Enter child's name!", StandIn.lastToast());
        StandIn.type(signUp, R.id.tiEt_childName, "Diya");
        // The looper is moved on a second between the two clicks, and lastToast then reads the
        // message raised by the second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.click(signUp, R.id.btn_startTrial);
        assertEquals("Select grade!", StandIn.lastToast());
    }
}
