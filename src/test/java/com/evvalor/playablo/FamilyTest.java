/*
 * Robolectric tests of the family screens: adding and editing children, editing the parent's name
 * and PIN, adding a school the picker lacks, and the toasts that refuse incomplete forms. Each
 * test starts from the home page that setUp opens after logging in through StandIn, then walks
 * where a user would, through the drawer's Account Settings item, the child form and the city or
 * school picker. Activities started by a click are either built fully with open or fetched with
 * StandIn.next, and picker results are handed back by hand. Assertions check both the screens and
 * the records kept by the backend inherited from StandInTest.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;
import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.ActivityEditProfileParent;
import com.evvalor.playablo.activities.AddEditChildActivity;
import com.evvalor.playablo.activities.ProfileSettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends StandInTest {
    /**
     * Login number of the family most tests use; the backend's parent and children records are
     * looked up by it.
     */
    private static final String MOBILE = "9876500002";
    private ActivityController<?> homePage;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // open builds the activity the login left started, so homePage is the home page and home
        // is the activity the drawer helpers click on.
        homePage = open(StandIn.loginFromLauncher(backend, MOBILE));
        home = homePage.get();
    }

    @Test
    public void addsChildWithGradeCityAndSchoolFromLists() throws Exception {
        ActivityController<?> settings = accountSettings();
        StandIn.click(settings.get(), R.id.btn_addChild);
        Activity add = childForm(settings.get());
        StandIn.type(add, R.id.tiEt_childName, "Meena");
        StandIn.click(add, R.id.tv_grade4);
        pick(add, R.id.tvChildCity, "Hyderabad");
        pick(add, R.id.tvChildSchool, "Lake View School");
        StandIn.click(add, R.id.btn_addEdit);
        // The assertions below read the backend only after the form has closed.
        StandIn.until(add::isFinishing);

        // The family already has two children, so the new one is the third record, index 2, which
        // is also its row in the settings list.
        JSONObject child = backend.childrenOfParent(MOBILE).getJSONObject(2);
        assertEquals("Meena", child.getString("first_name"));
        // Tapping the grade 4 label is expected to store grade_id 7; grade 5 gives 8 in the next
        // test.
        assertEquals(7, child.getInt("grade_id"));
        assertEquals("Hyderabad", child.getString("city"));
        assertEquals("Lake View School", child.getString("school"));
        // Pausing and resuming the settings screen makes it show the saved child; rowTexts then
        // reads name, grade, city and school from that row.
        settings.pause().resume();
        assertTrue(rowTexts(settings.get(), 2).containsAll(List.of("Meena", "4", "Hyderabad", "Lake View School")));
        // back on the home page the drawer lists the other children, Arjun and her, and so does the Child Switch menu
        homePage.pause().resume();
        RecyclerView drawer = home.findViewById(R.id.childList);
        StandIn.until(() -> drawer.getChildCount() == 2);
        assertEquals("Meena", ((TextView) drawer.getChildAt(1).findViewById(R.id.tvChildName)).getText().toString());
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The toolbar submenu under item 104 lists every child, so it must reach three entries, in
        // the order checked below.
        StandIn.until(() -> menu.findItem(104).getSubMenu().size() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.findItem(104).getSubMenu().size(); i++) {
            names.add(menu.findItem(104).getSubMenu().getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Kavya", "Arjun", "Meena"), names);
    }

    @Test
    public void editsChildsGradeAndSchool() throws Exception {
        ActivityController<?> settings = accountSettings();
        // Row 0 is the first child, and the form opens filled with her current name.
        Activity edit = editChild(settings.get(), 0);
        assertEquals("Kavya", ((TextView) edit.findViewById(R.id.tiEt_childName)).getText().toString());
        StandIn.click(edit, R.id.tv_grade5);
        pick(edit, R.id.tvChildCity, "Hyderabad");
        pick(edit, R.id.tvChildSchool, "Lake View School");
        StandIn.click(edit, R.id.btn_addEdit);
        StandIn.until(edit::isFinishing);

        JSONObject kavya = backend.childrenOfParent(MOBILE).getJSONObject(0);
        assertEquals(8, kavya.getInt("grade_id"));
        // The picked school is stored by id under SchoolId, not only by name.
        assertEquals(2, kavya.getInt("SchoolId"));
        settings.pause().resume();
        assertTrue(rowTexts(settings.get(), 0).containsAll(List.of("Kavya", "5", "Hyderabad", "Lake View School")));
    }

    @Test
    public void editsParentNameAndChangesPin() throws Exception {
        Activity profile = parentProfile();
        StandIn.type(profile, R.id.etParentName, "Anil Kumar");
        StandIn.click(profile, R.id.btnSaveProfile);
        // The test waits for the success toast before reading the backend record.
        StandIn.until(() -> "Profile updated".equals(StandIn.lastToast()));
        assertEquals("Anil Kumar", backend.parent(MOBILE).getString("parent_name"));

        // a wrong current PIN is refused; after the mobile login the app's PIN is the one it set, 11111
        StandIn.type(profile, R.id.etCurrentPin, "99999");
        StandIn.type(profile, R.id.etNewPin, "24680");
        StandIn.click(profile, R.id.btnChangePin);
        // The refusal is checked at once, and signsIn confirms the new PIN was not taken.
        assertEquals("Current PIN is not correct!", StandIn.lastToast());
        assertFalse(signsIn("24680"));

        // Only the current PIN is retyped; the new PIN field still holds the value typed before.
        StandIn.type(profile, R.id.etCurrentPin, "11111");
        StandIn.click(profile, R.id.btnChangePin);
        StandIn.until(() -> "PIN changed".equals(StandIn.lastToast()));
        // signsIn asks the server directly, so these lines prove it now accepts the new PIN and
        // refuses the old one.
        assertTrue(signsIn("24680"));
        assertFalse(signsIn("11111"));
    }

    @Test
    public void addsSchoolMissingFromTheList() throws Exception {
        ActivityController<?> settings = accountSettings();
        Activity edit = editChild(settings.get(), 1);
        StandIn.click(edit, R.id.tvChildSchool);
        Activity schools = StandIn.next(edit);
        ListView list = schools.findViewById(R.id.lvList);
        // The picker's list for that child's city starts with a single school.
        StandIn.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        StandIn.type(schools, R.id.tvSearchField, "Sunrise Public School");
        // After typing a name the list lacks, the test waits for schoolTools to show; its Done
        // button returns the typed name.
        StandIn.until(() -> schools.findViewById(R.id.schoolTools).getVisibility() == View.VISIBLE);
        StandIn.click(schools, R.id.btnDone);
        StandIn.until(schools::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so the picker's
        // result intent is handed to the form's onActivityResult here.
        shadowOf(edit).receiveResult(schools.getIntent(), Activity.RESULT_OK, shadowOf(schools).getResultIntent());
        assertEquals("Sunrise Public School", ((TextView) edit.findViewById(R.id.tvChildSchool)).getText().toString());

        StandIn.click(edit, R.id.btn_addEdit);
        StandIn.until(edit::isFinishing);
        JSONObject arjun = backend.childrenOfParent(MOBILE).getJSONObject(1);
        assertEquals("Sunrise Public School", arjun.getString("school"));
        // The city is unchanged, so the new school is filed under the child's existing city.
        assertEquals("Hyderabad", arjun.getString("city"));
        // the list the app fetches again now has it for Hyderabad
        StandIn.click(edit, R.id.tvChildSchool);
        Activity again = StandIn.next(edit);
        ListView list2 = again.findViewById(R.id.lvList);
        // A fresh picker fetches again and now lists two schools, the old one and the added one.
        StandIn.until(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
    }

    @Test
    public void formsRefuseMissingDetails() throws Exception {
        ActivityController<?> settings = accountSettings();
        StandIn.click(settings.get(), R.id.btn_addChild);
        Activity add = childForm(settings.get());
        StandIn.click(add, R.id.btn_addEdit);
        // With nothing filled in the form gives a general refusal; once a grade is chosen but the
        // name is still empty, it asks for the name.
        StandIn.await(() -> "Enter valid data!".equals(StandIn.lastToast()));
        StandIn.click(add, R.id.tv_grade2);
        StandIn.click(add, R.id.btn_addEdit);
        StandIn.await(() -> "Enter child's name!".equals(StandIn.lastToast()));
        StandIn.click(settings.get(), R.id.btn_addChild);
        // A second, fresh form checks the case of a name without a grade.
        Activity add2 = childForm(settings.get());
        StandIn.type(add2, R.id.tiEt_childName, "Meena");
        StandIn.click(add2, R.id.btn_addEdit);
        StandIn.await(() -> "Select grade!".equals(StandIn.lastToast()));
        // No refused form added a child: the family still has two.
        assertEquals(2, backend.childrenOfParent(MOBILE).length());
        Activity edit = editChild(settings.get(), 0);
        StandIn.type(edit, R.id.tiEt_childName, "");
        StandIn.click(edit, R.id.btn_addEdit);
        StandIn.await(() -> "Enter child's name!".equals(StandIn.lastToast()));
        // Clearing the name on an edit is refused and the stored name is unchanged.
        assertEquals("Kavya", backend.childrenOfParent(MOBILE).getJSONObject(0).getString("first_name"));

        Activity profile = parentProfile();
        // A name of a single space counts as empty.
        StandIn.type(profile, R.id.etParentName, " ");
        StandIn.click(profile, R.id.btnSaveProfile);
        assertEquals("Enter your name!", StandIn.lastToast());
        StandIn.type(profile, R.id.etCurrentPin, "11111");
        // A three-digit PIN is refused because the new PIN must have 5 digits.
        StandIn.type(profile, R.id.etNewPin, "246");
        StandIn.click(profile, R.id.btnChangePin);
        assertEquals("Enter a new PIN of 5 digits!", StandIn.lastToast());
        // After both refusals the backend record keeps its original name and PIN.
        assertEquals("Anil", backend.parent(MOBILE).getString("parent_name"));
        assertEquals("1234", backend.parent(MOBILE).getString("pin"));
    }

    /** A child with no city or school shows none, also after the list is bound again (Ravi: Tara has none, Dev has a city). */
    @Test
    public void rowsShowOnlyTheirOwnChildsDetails() throws Exception {
        // Logs in as another family, replacing the home page setUp opened.
        homePage = open(StandIn.loginFromLauncher(backend, "9876500021"));
        home = homePage.get();
        ActivityController<?> settings = accountSettings();
        // Index 2 of rowTexts is the city column.
        assertEquals("Bengaluru", rowTexts(settings.get(), 1).get(2));
        settings.pause().resume();
        // After rebinding, the first row must show empty city and school rather than values left
        // from another row.
        assertEquals(List.of("Tara", "3", "", ""), rowTexts(settings.get(), 0));
    }

    // ---- the way there, as the user goes ----

    /** The drawer's Account Settings item. */
    private ActivityController<?> accountSettings() throws Exception {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_navigation_drawer_toogle, 0);
        // After the drawer toggle above, the Account Settings item is tapped, and open builds the
        // activity that tap started.
        StandIn.click(home, R.id.accountsettingsLayout);
        ActivityController<?> settings = open(home);
        assertEquals(ProfileSettingActivity.class, settings.get().getClass());
        assertEquals("Account Settings", ((TextView) settings.get().findViewById(R.id.toolbarName)).getText().toString());
        return settings;
    }

    private Activity parentProfile() throws Exception {
        Activity settings = accountSettings().get();
        StandIn.click(settings, R.id.btn_editParent);
        Activity profile = StandIn.next(settings);
        assertEquals(ActivityEditProfileParent.class, profile.getClass());
        return profile;
    }

    private static Activity childForm(Activity settings) throws Exception {
        Activity form = StandIn.next(settings);
        assertEquals(AddEditChildActivity.class, form.getClass());
        // Waiting until the first grade label has a click listener lets later taps on grade labels
        // take effect.
        StandIn.await(() -> form.findViewById(R.id.tv_grade1).hasOnClickListeners());
        return form;
    }

    private static Activity editChild(Activity settings, int row) throws Exception {
        // Tapping the row's edit icon starts the form for that child.
        row(settings, row).findViewById(R.id.iv_editChild).performClick();
        return childForm(settings);
    }

    private static List<String> rowTexts(Activity settings, int row) throws Exception {
        View item = row(settings, row);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.childName, R.id.childGrade, R.id.childCity, R.id.childSchool}) {
            texts.add(((TextView) item.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The row of the Account Settings' child list, scrolled to and laid out. */
    private static View row(Activity settings, int row) throws Exception {
        RecyclerView list = settings.findViewById(R.id.rv_childDetails);
        // RecyclerView builds holders only for rows it lays out, so the row is scrolled into view
        // and the test waits for its holder.
        list.scrollToPosition(row);
        StandIn.until(() -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the city or school field and picks that name from the list the stand-in served. */
    private static void pick(Activity form, int field, String name) throws Exception {
        StandIn.click(form, field);
        Activity picker = StandIn.next(form);
        ListView list = picker.findViewById(R.id.lvList);
        // The list loads later, so the wait lasts until the adapter exists and holds the name.
        StandIn.until(() -> list.getAdapter() != null && position(list, name) >= 0);
        // performItemClick fires the item listener with no view and id 0; the picker finishes
        // itself in response.
        list.performItemClick(null, position(list, name), 0);
        assertTrue(picker.isFinishing());
        // As in addsSchoolMissingFromTheList, the result is delivered by hand, after which the
        // field must show the picked name.
        shadowOf(form).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(name, ((TextView) form.findViewById(field)).getText().toString());
    }

    /**
     * Linear search of the adapter's items by name; returns -1 when absent, which keeps pick
     * waiting.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ActivityCitySchoolList.DataProxy) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static ActivityController<?> open(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is opened once; with none started it returns null and the next line throws.
        Intent started = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // Builds the activity from the same intent, and setup() takes it through create, start,
        // resume and visible.
        return Robolectric.buildActivity(type, started).setup();
    }

    /** The e-mail sign-in the app makes (the e-mail the app knows the parent by, and a PIN). */
    private boolean signsIn(String pin) throws Exception {
        // Sends the app's own sign-in request with the stored e-mail and the given PIN and reports
        // whether the server answered with success; no screen is involved.
        String email = StorageManager.getInstance(home).getCurrentParentEmail();
        InputStream answer = WebServiceHandler.parentSignIn(home, new RequestJsonCreator(home).createSignInJson(email, pin, ""));
        return WebServiceUtils.isSuccess(new JSONObject(StringUtils.convertStreamToString(answer)));
    }
}
