/*
 * Collects a child's grade, board, name, gender, city, school and an optional referral code, then
 * registers the parent and child with the web service and signs the parent straight in. onCreate
 * restores whatever onBackPressed last saved into storageManager. After that, grade taps, the
 * board and gender toggles and the city/school picker results update shared fields such as
 * gradeSelected, boradId, cityId and schoolId. Both submit buttons validate the form, build a
 * sign-up JSON and run SignUpAsynch, whose success starts SignInAsynch. That task opens child
 * profile settings or the leaderboard, or, for a skill-page deep link, runs GetSkillsBySkillId and
 * then GetSubjectsAsync to open a skills screen.
 */
package com.evvalor.playablo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.MEditText;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.Navigator;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every AsyncTask below reads and writes this activity's fields and storageManager from
 * onPostExecute, which runs on the UI thread.
 */
public class ActivityProfileSetup2 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ActivityProfileSetup2";

    /**
     * Request codes passed to launchCitySchoolList and matched again in onActivityResult to tell a
     * city result from a school result.
     */
    public final static int REQ_CITY = 600;
    public final static int REQ_SCHOOL = 601;
    private TextView profileSetup2SelectGradeTextView;
    private TextView profileSetup2NameTextView;
    private TextView profileSetup2CityTextView;
    private TextView profileSetup2SchoolTextView;
    private TextView profileSetup2GenderTextView;
    private TextView profileSetup2CourseTextView;
    private TextView tvChildCity, tvChildSchool;
    private ToggleButton boardToggleButton;
    private ToggleButton genderToggleButton;
    private ImageView profileSetup2Grade1ImageView;
    private ImageView profileSetup2Grade2ImageView;
    private ImageView profileSetup2Grade3ImageView;
    private ImageView profileSetup2Grade4ImageView;
    private ImageView profileSetup2Grade5ImageView;
    private EditText profileSetup2ChildNameEditText;
    private ImageView profileSetup2StartFreeTrialImageView;
    /**
     * Set to true by the add-child button and to false by the start button;
     * SignInAsynch.onPostExecute reads it to choose the next screen.
     */
    private boolean addChild = false;
    /**
     * Grade label "1" to "5" of the last tapped grade image, kept so the board toggle can look up
     * the same label's id under the new board.
     */
    private String gradeNameSelectd = "";
    private String childName = "";
    /**
     * Starts as "M", the same value getGenderSelected returns for a checked toggle or before the
     * toggle is bound.
     */
    private String childGender = "M";
    private String childCity = "";
    private String childSchool = "";
    private String signupEmail = null;
    /**
     * Read from the PIN extra again on every submit, so the social default assigned during a
     * submit is recomputed each time.
     */
    private String passCode = "";
    private String community_code = null;
    private String parentName = null;
    private String mobileNo = null;
    private String referralCode = "";
    private String screenName = "";
    private Context context;
    public static ArrayList<String> newSchoolList;
    public static ArrayAdapter<String> schoolAdapter;
    /**
     * -1 means no city has been picked; onSchoolClick ignores taps while it stays -1, and sign-up
     * sends it as is.
     */
    private int cityId = -1;
    public static int[] schoolIds;
    private int schoolId = -1;
    /**
     * Board id as returned by getBoardSelected: 1 when the board toggle is checked, 2 otherwise.
     */
    private int boradId = 1;
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "signupEmail";
    public static final String PIN = "pin";
    /**
     * Holds the board-specific grade id from storageManager.getGradeId, not the grade label; -1
     * means no grade is chosen yet.
     */
    private int gradeSelected = -1;
    private MEditText referCodeEdit;
    private Button applyReferCode;
    /**
     * City id from the previous picker result, compared with each new result to decide whether the
     * chosen school must be cleared.
     */
    private int currentcityId = -1;
    private TextView tvCityError, tvSchoolError;
    private TextView referSuccessMessage;
    /**
     * These three ids are written by GetSkillsBySkillId.doInBackground from the last skill record
     * and read by its onPostExecute and by GetSubjectsAsync.
     */
    private int subjectId;
    private int topicId;
    private int gradeId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile_setup2);
        super.onCreate(savedInstanceState);

        storageManager.setSetupMode("NORMAL");

        context = this;

        // A missing extra gives null here; signupEmail then flows unchanged into the sign-up and
        // referral requests.
        signupEmail = getIntent().getStringExtra(EMAIL);
        passCode = getIntent().getStringExtra(PIN);
        mobileNo = getIntent().getStringExtra(mobileNo);
        parentName = getIntent().getStringExtra(NAME);
        // Replaced with an empty string so the later screenName.equals("skillPage") check cannot
        // hit null.
        screenName = getIntent().getStringExtra("screenName");
        if (screenName == null)
            screenName = "";

        // Views must be bound before the restore below, which writes into the toggle, the grade
        // images and the text fields.
        init();

        // -1 means nothing was saved. The board is restored first: any saved board other than 2
        // checks the toggle, so a saved 2 leaves it unchecked and the grade filter then hides
        // grades missing from the ICSE map.
        if (storageManager.getGradeOnBackPressed() != -1) {
            gradeSelected = storageManager.getGradeOnBackPressed();
            if (storageManager.getBoardOnBackPressed() != -1) {
                // The toggle has to be set before setView, because setView compares ids computed
                // through getBoardSelected.
                boardToggleButton.setChecked(storageManager.getBoardOnBackPressed() != 2);
                setViewBoardFilter();
            }
            setView();
            if (storageManager.getBoardOnBackPressed() != -1) {
                boradId = storageManager.getBoardOnBackPressed();
                // The name, city and school are restored only when a board was saved and the saved
                // name is non-empty.
                if (!TextUtils.isEmpty(storageManager.getChildNameOnBackPressed())) {
                    childName = storageManager.getChildNameOnBackPressed();
                    profileSetup2ChildNameEditText.setText(storageManager.getChildNameOnBackPressed());
                    if (!TextUtils.isEmpty(storageManager.getCityNameOnBackPressed())) {
                        tvChildCity.setText(storageManager.getCityNameOnBackPressed());
                        // currentcityId is not restored, so the next city pick differs from -1 and
                        // clears the school even when it is the same city.
                        cityId = storageManager.getCityOnBackPressed();
                    }
                    if (!TextUtils.isEmpty(storageManager.getSchoolNameOnBackPressed())) {
                        tvChildSchool.setText(storageManager.getSchoolNameOnBackPressed());
                        schoolId = storageManager.getSchoolOnBackPressed();
                    }
                }


            }
        }

    }

    private void init() {

        profileSetup2SelectGradeTextView = (TextView) findViewById(R.id.profileSetup2SelectGradeTextView);
        profileSetup2NameTextView = (TextView) findViewById(R.id.profileSetup2NameTextView);
        profileSetup2CityTextView = (TextView) findViewById(R.id.profileSetup2CityTextView);
        profileSetup2SchoolTextView = (TextView) findViewById(R.id.profileSetup2SchoolTextView);
        tvChildCity = (TextView) findViewById(R.id.tvChildCity);
        tvChildSchool = (TextView) findViewById(R.id.tvChildSchool);
        boardToggleButton = (ToggleButton) findViewById(R.id.boardToggle);
        genderToggleButton = (ToggleButton) findViewById(R.id.genderToggle);
        profileSetup2Grade1ImageView = (ImageView) findViewById(R.id.profileSetup2Grade1ImageView);
        profileSetup2Grade2ImageView = (ImageView) findViewById(R.id.profileSetup2Grade2ImageView);
        profileSetup2Grade3ImageView = (ImageView) findViewById(R.id.profileSetup2Grade3ImageView);
        profileSetup2Grade4ImageView = (ImageView) findViewById(R.id.profileSetup2Grade4ImageView);
        profileSetup2Grade5ImageView = (ImageView) findViewById(R.id.profileSetup2Grade5ImageView);
        // Runs after the five grade images are looked up, because it changes their visibility
        // based on the toggle's current state.
        setViewBoardFilter();
        profileSetup2ChildNameEditText = (EditText) findViewById(R.id.profileSetup2ChildNameEditText);
        profileSetup2StartFreeTrialImageView = (ImageView) findViewById(R.id.profileSetup2StartFreeTrialImageView);
        TextView tvTermsAndCondition = (TextView) findViewById(R.id.tvTermsAndCondition);
        customTextView(tvTermsAndCondition);
        ImageView addChildButton = (ImageView) findViewById(R.id.addChildButton);

        profileSetup2Grade1ImageView.setOnClickListener(this);
        profileSetup2Grade2ImageView.setOnClickListener(this);
        profileSetup2Grade3ImageView.setOnClickListener(this);
        profileSetup2Grade4ImageView.setOnClickListener(this);
        profileSetup2Grade5ImageView.setOnClickListener(this);
        tvChildCity.setOnClickListener(onCityClick);
        tvChildSchool.setOnClickListener(onSchoolClick);

        referCodeEdit = (MEditText) findViewById(R.id.referCode);
        applyReferCode = (Button) findViewById(R.id.applyReferCode);
        applyReferCode.setOnClickListener(onApplyReferCodeClick);
        profileSetup2StartFreeTrialImageView.setOnClickListener(this);
        referSuccessMessage = (TextView) findViewById(R.id.referSuccessMessage);

        addChildButton.setOnClickListener(this);

        // Changing the board refilters the grade images, re-maps a tapped grade label to its id on
        // the new board and clears the city and school, whose picker lists are requested per
        // board.
        boardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boradId = getBoardSelected();
                setViewBoardFilter();
                // For example, if label "3" was tapped under board 1, toggling to board 2 replaces
                // gradeSelected with getGradeId("3", 2) and saves that id for back navigation.
                if (gradeNameSelectd != null && !gradeNameSelectd.isEmpty()) {
                    gradeSelected = storageManager.getGradeId(gradeNameSelectd, getBoardSelected());
                    storageManager.setGradeOnBackPressed(gradeSelected);
                }
                // Only the views and ids are reset here; childCity and childSchool keep their old
                // text and are read only by the all-empty check on submit.
                tvChildSchool.setText("");
                tvChildCity.setText("");
                cityId = -1;
                schoolId = -1;
            }
        });

        genderToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gender is saved at once, so it is kept even without leaving through
                // onBackPressed.
                childGender = getGenderSelected();
                storageManager.setGenderOnBackPressed(childGender);
            }
        });


    }

    /**
     * Falls back to 1 while the toggle is not yet bound; a checked toggle means board 1 and an
     * unchecked one means board 2.
     */
    private int getBoardSelected() {
        if (boardToggleButton == null)
            return 1;

        return (boardToggleButton.isChecked()) ? 1 : 2;
    }

    /**
     * A checked toggle means "M" and an unchecked one "F"; "M" is also the fallback before the
     * toggle is bound.
     */
    private String getGenderSelected() {
        if (genderToggleButton == null)
            return "M";

        return (genderToggleButton.isChecked()) ? "M" : "F";
    }

    /**
     * Builds the agreement sentence with two tappable ranges. Each span starts at the current
     * length minus the text just appended: the prefix is 63 characters and "Terms & Conditions" is
     * 18, so the first span covers 63 to 81.
     */
    private void customTextView(TextView textView) {
        String s = "By clicking on the 'Start Playing' button below I agree to the ";
        String termsAndConditionText = "Terms & Conditions";
        String andText = " and the ";
        String privacyPolicyText = "Privacy Policy";
        String playAbloText = " of PlayAblo";

        SpannableStringBuilder ssb = new SpannableStringBuilder(s);

        ssb.append(termsAndConditionText);
        ssb.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View arg0) {
                // Opens the terms page through Navigator using the base activity's mContext.
                Navigator.launchBrowserIntent(mContext, "www.learnapp.example/tandc.html");
            }
        }, ssb.length()
                - termsAndConditionText.length(), ssb.length(), 0);

        ssb.append(andText);
        ssb.append(privacyPolicyText);
        ssb.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View arg0) {
                Navigator.launchBrowserIntent(mContext, "www.learnapp.example/privacy.html");
            }
        }, ssb.length() - privacyPolicyText.length(), ssb.length(), 0);

        ssb.append(playAbloText);

        // LinkMovementMethod is required for taps to reach the ClickableSpans; without it the
        // ranges would be plain text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb, TextView.BufferType.SPANNABLE);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored, and the code expects data to be present whenever the
        // result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CITY) {
                // A missing id extra gives -1, which then blocks the school picker in the same way
                // as having no city.
                cityId = data.getIntExtra("id", -1);
                tvChildCity.setText(data.getStringExtra("name"));
                childCity = data.getStringExtra("name");

                // A school belongs to one city: picking city 12 twice keeps the school, while
                // moving from 12 to 15 clears it and resets schoolId to -1.
                if (cityId != currentcityId) {
                    tvChildSchool.setText("");
                    schoolId = -1;
                }
                currentcityId = cityId;
            } else if (requestCode == REQ_SCHOOL) {
                // A missing id extra leaves schoolId at -1, which is sent as is in the sign-up
                // JSON.
                schoolId = data.getIntExtra("id", -1);
                tvChildSchool.setText(data.getStringExtra("name"));

                childSchool = data.getStringExtra("name");

            }
        }
    }

    private PinEntryEditText.PinEntryListener pinEntryListener = new PinEntryEditText.PinEntryListener() {

        @Override
        public void onPinEntryCompleted(String completePin) {

        }
    };

    /**
     * Saves the form into storageManager's back-pressed slots so that onCreate can restore it on
     * return, then opens parent login and closes this screen. Empty fields are skipped, so any
     * earlier saved value for them stays in storage.
     */
    @Override
    public void onBackPressed() {

        if (gradeSelected != -1) {
            storageManager.setGradeOnBackPressed(gradeSelected);
        }

        if (boradId != -1) {
            storageManager.setBoardOnBackPressed(boradId);
        }

        if (!TextUtils.isEmpty(profileSetup2ChildNameEditText.getText().toString().trim())) {
            storageManager.setChildNameOnBackPressed(profileSetup2ChildNameEditText.getText().toString().trim());
        }
        if (!TextUtils.isEmpty(childGender)) {
            storageManager.setGenderOnBackPressed(childGender);
        }

        // The city name and id are saved together so that a later restore brings back both the
        // label and the id the school picker needs.
        if (!TextUtils.isEmpty(tvChildCity.getText().toString().trim())) {
            storageManager.setCityNameOnBackPressed(tvChildCity.getText().toString().trim());
            storageManager.setCityOnBackPressed(cityId);
        }


        if (!TextUtils.isEmpty(tvChildSchool.getText().toString().trim())) {
            storageManager.setSchoolNameOnBackPressed(tvChildSchool.getText().toString().trim());
            storageManager.setSchoolOnBackPressed(schoolId);
        }
        // Parent login is launched before finish so the user lands there rather than on whatever
        // is below this activity.
        ActivityInvoker.launchParentLogin(mContext, false);

        finish();
    }

    /**
     * Highlights the image whose grade id matches either the saved back-pressed grade or
     * gradeSelected, comparing against getGradeId(label, current board). The first matching branch
     * wins, and when nothing matches the images are left as they are. onClick saves the grade
     * before calling this, so both sides hold the same id.
     */
    private void setView() {
        // Highlight the selected grade, leave the others normal
        if (storageManager.getGradeOnBackPressed() == storageManager.getGradeId("1", getBoardSelected())
                || gradeSelected == storageManager.getGradeId("1", getBoardSelected())) {

            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_active);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

        } else if (storageManager.getGradeOnBackPressed() == storageManager.getGradeId("2", getBoardSelected())
                || gradeSelected == storageManager.getGradeId("2", getBoardSelected())) {

            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_active);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

        } else if (storageManager.getGradeOnBackPressed() == storageManager.getGradeId("3", getBoardSelected())
                || gradeSelected == storageManager.getGradeId("3", getBoardSelected())) {

            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_active);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

        } else if (storageManager.getGradeOnBackPressed() == storageManager.getGradeId("4", getBoardSelected())
                || gradeSelected == storageManager.getGradeId("4", getBoardSelected())) {

            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_active);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

        } else if (storageManager.getGradeOnBackPressed() == storageManager.getGradeId("5", getBoardSelected())
                || gradeSelected == storageManager.getGradeId("5", getBoardSelected())) {

            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_active);

        }

    }

    /**
     * On board 2, each grade whose label has no entry in the ICSE grade map is hidden; any other
     * board shows all five grades.
     */
    public void setViewBoardFilter() {
        if (getBoardSelected() == 2) {
            // INVISIBLE keeps the hidden image's space, so the remaining grade buttons stay in
            // their positions.
            if (storageManager.getICSEGradeMap().get("1") == null)
                profileSetup2Grade1ImageView.setVisibility(View.INVISIBLE);
            else
                profileSetup2Grade1ImageView.setVisibility(View.VISIBLE);
            if (storageManager.getICSEGradeMap().get("2") == null)
                profileSetup2Grade2ImageView.setVisibility(View.INVISIBLE);
            else
                profileSetup2Grade2ImageView.setVisibility(View.VISIBLE);
            if (storageManager.getICSEGradeMap().get("3") == null)
                profileSetup2Grade3ImageView.setVisibility(View.INVISIBLE);
            else
                profileSetup2Grade3ImageView.setVisibility(View.VISIBLE);
            if (storageManager.getICSEGradeMap().get("4") == null)
                profileSetup2Grade4ImageView.setVisibility(View.INVISIBLE);
            else
                profileSetup2Grade4ImageView.setVisibility(View.VISIBLE);
            if (storageManager.getICSEGradeMap().get("5") == null)
                profileSetup2Grade5ImageView.setVisibility(View.INVISIBLE);
            else
                profileSetup2Grade5ImageView.setVisibility(View.VISIBLE);
        } else {
            profileSetup2Grade1ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade2ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade3ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade4ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade5ImageView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener onCityClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // -1 is passed as the parent id for the city list, and the list is requested for the
            // board currently selected.
            ActivityInvoker.launchCitySchoolList(ActivityProfileSetup2.this, -1, REQ_CITY, getBoardSelected());

        }
    };

    private View.OnClickListener onApplyReferCodeClick = new View.OnClickListener() {

        public void onClick(View v) {
            // An empty field only shows a toast; otherwise the code is stored now and then kept or
            // cleared by validateReferralCode.onPostExecute.
            if (TextUtils.isEmpty(referCodeEdit.getText())) {
                showToast("Please enter your referral code");
            } else {
                referralCode = String.valueOf(referCodeEdit.getText());
                AsyncTaskExecutor.executeConcurrently(new validateReferralCode(signupEmail, referralCode));
            }
        }
    };

    private View.OnClickListener onSchoolClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Schools are listed by city, so the tap does nothing until a city id is known;
            // boradId is kept in step with the toggle by its click handler.
            if (cityId != -1)
                ActivityInvoker.launchCitySchoolList(ActivityProfileSetup2.this, cityId, REQ_SCHOOL, boradId);
        }
    };


    /**
     * Grade taps map a label to the board-specific id, save it for back navigation and
     * re-highlight. The two submit buttons validate the form and start the same sign-up request.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.profileSetup2Grade1ImageView) {
            gradeSelected = storageManager.getGradeId("1", getBoardSelected());
            storageManager.setGradeOnBackPressed(gradeSelected);
            gradeNameSelectd = "1";
            setView();
        } else if (v.getId() == R.id.profileSetup2Grade2ImageView) {
            gradeSelected = storageManager.getGradeId("2", getBoardSelected());
            storageManager.setGradeOnBackPressed(gradeSelected);
            gradeNameSelectd = "2";
            setView();
        }
        // This starts a second if-chain, so a tap on grade 1 or 2 is also tested here and simply
        // matches none of these branches.
        if (v.getId() == R.id.profileSetup2Grade3ImageView) {
            gradeSelected = storageManager.getGradeId("3", getBoardSelected());
            storageManager.setGradeOnBackPressed(gradeSelected);
            gradeNameSelectd = "3";
            setView();
        } else if (v.getId() == R.id.profileSetup2Grade4ImageView) {
            gradeSelected = storageManager.getGradeId("4", getBoardSelected());
            storageManager.setGradeOnBackPressed(gradeSelected);
            gradeNameSelectd = "4";
            setView();
        } else if (v.getId() == R.id.profileSetup2Grade5ImageView) {
            gradeSelected = storageManager.getGradeId("5", getBoardSelected());
            storageManager.setGradeOnBackPressed(gradeSelected);
            gradeNameSelectd = "5";
            setView();
        } else if (v.getId() == R.id.addChildButton) {
            addChild = true;
            childName = profileSetup2ChildNameEditText.getText().toString().trim();
            passCode = getIntent().getStringExtra(PIN);

            // A completely blank form gets one general toast first. After that, grade, name and
            // gender are checked in that order; city and school are optional and may be sent as
            // -1.
            if (gradeSelected == -1 && TextUtils.isEmpty(childName) && childGender.equals("") && TextUtils.isEmpty(childCity) && TextUtils.isEmpty(childSchool)) {
                showToast("Enter valid data and Start Free Trial!");
                return;
            }

            if (gradeSelected == -1) {
                showToast("Select grade!");
                return;
            }

            if (TextUtils.isEmpty(childName)) {
                showToast("Enter child's name!");
                return;
            }

            if (childGender.equals("")) {
                showToast("Select child's gender!");
                return;
            }

            // The progress dialog stays up through the sign-up request and is hidden in
            // SignUpAsynch.onPostExecute.
            showProgress("Please wait", false);

            // The board is stored before the request, whatever the request's outcome.
            storageManager.setBoardId(boradId);
            // Here '09876' pass code is for the social login.
            if (passCode == null && storageManager.isSocial()) {
                passCode = "09876";
            }

            // cityId and schoolId may still be -1 here, and referralCode is empty unless
            // validateReferralCode accepted a code.
            JSONObject object = new RequestJsonCreator(mContext).createSignUpJson(signupEmail,
                    storageManager.getCurrentParentname(), passCode, 1, storageManager.getParentMobileNumber(), childName,
                    childGender, boradId, gradeSelected, community_code, cityId, schoolId, storageManager.getLoginType(), referralCode);

            // SignUpAsynch adds the device token to this JSON before posting it.
            AsyncTaskExecutor.executeConcurrently(new SignUpAsynch(), object);
        } else if (v.getId() == R.id.profileSetup2StartFreeTrialImageView) {
            addChild = false;
            childName = profileSetup2ChildNameEditText.getText().toString().trim();
            passCode = getIntent().getStringExtra(PIN);

            if (gradeSelected == -1 && TextUtils.isEmpty(childName) && childGender.equals("") && TextUtils.isEmpty(childCity) && TextUtils.isEmpty(childSchool)) {
                showToast("Enter valid data and Start Free Trial!");
                return;
            }

            if (gradeSelected == -1) {
                showToast("Select grade!");
                return;
            }

            if (TextUtils.isEmpty(childName)) {
                showToast("Enter child's name!");
                return;
            }

            if (childGender.equals("")) {
                showToast("Select child's gender!");
                return;
            }

            showProgress("", false);
            sendBroadcast(new Intent("finish_activity"));

            storageManager.setBoardId(boradId);
            // Here '09876' pass code is for the social login.
            if (passCode == null && storageManager.isSocial()) {
                passCode = "09876";
            }

            JSONObject object = new RequestJsonCreator(mContext).createSignUpJson(signupEmail,
                    storageManager.getCurrentParentname(), passCode, 1, storageManager.getParentMobileNumber(), childName,
                    childGender, boradId, gradeSelected, community_code, cityId, schoolId, storageManager.getLoginType(), referralCode);

            AsyncTaskExecutor.executeConcurrently(new SignUpAsynch(), object);

        }
    }

    /**
     * Posts the sign-up JSON. On success it stores the session token, children, email and parent
     * id, then starts SignInAsynch with the same email and passCode; if the email already exists
     * it shows a dialog leading to parent login.
     */
    private class SignUpAsynch extends AsyncTask<JSONObject, Void, Boolean> {
        /**
         * Tells dialogListener which login screen to open; it is set to true before the dialog is
         * shown.
         */
        private boolean backToLogin = false;

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            boolean isSuccess = false;
            JSONObject jsonObject = params[0];

            // A failure to add the token is only logged, and the request is still sent.
            try {
                jsonObject.put("device_token", storageManager.getGCMToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            InputStream inputStream = WebServiceHandler.parentSignUp(mContext, jsonObject);
            // A null stream, a JSON parse error or any missing key leaves isSuccess false, even if
            // the session token was already stored.
            if (inputStream != null) {
                String jsonString = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jObjectData = new JSONObject(jsonString);

                    if (WebServiceUtils.isSuccess(jObjectData)) {
                        jObjectData = jObjectData.getJSONObject("data");
                        String sessionToken = jObjectData.getString("SessionToken");
                        StorageManager.getInstance(mContext).setSessionToken(sessionToken);

                        JSONArray jArray = jObjectData.getJSONArray("ChildDetails");

                        // Save and move on..
                        storageManager.setCurrentChildrenDetails(jArray.toString());

                        storageManager.setCurrentParentEmail(signupEmail);
                        storageManager.setSignedUpEmail(signupEmail);
                        storageManager.setCurrentParent("Father");
                        // The pin is stored unless it equals the literal "#####".
                        if (!passCode.equals("#####"))
                            storageManager.setCurrentParentPin(passCode);

                        String parent_id = jObjectData.optString("parent_id");
                        storageManager.setCurrentParentId(parent_id);
                        isSuccess = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();

            // On success, the sign-up and login session data are cleared before signing in again
            // with the same email and passCode. The progress dialog is hidden here although the
            // sign-in request is still running.
            if (result) {

                backToLogin = true;
                storageManager.clearParentSignUpSessionData();
                storageManager.clearParentLoginSession();

                AsyncTaskExecutor.executeConcurrently(new SignInAsynch(signupEmail, passCode));
            } else {
                // WebServiceUtils.ifEmailExist decides between the already-registered dialog and a
                // generic failure toast; the dialog is not shown once the activity is finishing.
                if (WebServiceUtils.ifEmailExist()) {
                    backToLogin = true;

                    storageManager.clearParentSignUpSessionData();
                    try {
                        if (!((Activity) mContext).isFinishing()) {
                            CustomDialog custom = new CustomDialog(
                                    mContext,

                                    "This ID is already registered with us. Kindly login!",
                                    new String[]{"OK"},
                                    dialogListener);
                            custom.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    showToast("Sign up failed!");
                }
            }

        }

        /**
         * Closes this screen, clears the login session, records the sign-up email for the login
         * screen and opens ActivityLoginScreen with flags that clear activities above it and leave
         * no history entry.
         */
        private void finishApp() {
            finish();

            storageManager.clearParentLoginSession();

            storageManager.setLoginMode("loginMode");
            storageManager.setLoginTextAfterSignUp(signupEmail);
            Intent mIntent = new Intent(mContext, ActivityLoginScreen.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(mIntent);
        }

        /**
         * Cancel and button taps both open ActivityLoginParent with FROM_SIGN_UP when backToLogin
         * is set; only the button path also adds NEW_TASK, CLEAR_TOP and NO_HISTORY.
         */
        CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onCancelled() {
                if (backToLogin) {

                    finish();

                    storageManager.setLoginMode("loginMode");
                    storageManager.setLoginTextAfterSignUp(signupEmail);
                    Intent mIntent = new Intent(mContext, ActivityLoginParent.class);
                    mIntent.putExtra("FROM_SIGN_UP", true);
                    startActivity(mIntent);
                } else {
                    finishApp();
                }
            }

            @Override
            public boolean onButtonClick(int which) {
                if (backToLogin) {
                    finish();

                    storageManager.setLoginMode("loginMode");
                    storageManager.setLoginTextAfterSignUp(signupEmail);
                    Intent mIntent = new Intent(mContext, ActivityLoginParent.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mIntent.putExtra("FROM_SIGN_UP", true);
                    startActivity(mIntent);
                } else {
                    finishApp();
                }
                return true;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grade and board data task is started again on every resume, including the first one
        // right after onCreate.
        AsyncTaskExecutor.executeConcurrently(new GetGradeAndBoardAysnc(mContext));
    }

    /**
     * Signs in with the email and pin just used for sign-up, then stores the parent and child
     * details needed by the next screen.
     */
    public class SignInAsynch extends AsyncTask<Void, Void, Boolean> {

        private String emailId;
        private String pinEntered;
        /**
         * Holds the server's own text when the call reports success but "data" is not an object,
         * so the failure toast can show it.
         */
        private String errorMessage = null;

        public SignInAsynch(String emailId, String pinEntered) {
            this.emailId = emailId;
            this.pinEntered = pinEntered;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;

            String gcmToken = storageManager.getGCMToken();
            JSONObject inputJSON = new RequestJsonCreator(mContext).createSignInJson(emailId, pinEntered, gcmToken);

            InputStream inputStream = WebServiceHandler.parentSignIn(mContext, inputJSON);
            if (inputStream != null) {
                String jsonString = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jObject = new JSONObject(jsonString);
                    if (WebServiceUtils.isSuccess(jObject)) {
                        JSONObject responseObject = jObject;
                        // When "data" is a plain string rather than an object, that string becomes
                        // the error message and the call counts as failed.
                        jObject = jObject.optJSONObject("data");

                        if (jObject == null) {
                            errorMessage = responseObject.optString("data");
                            return isSuccess;
                        }
                        String sessionToken = jObject.getString("SessionToken");
                        StorageManager.getInstance(mContext).setSessionToken(sessionToken);

                        // Set essential Parent details.
                        storageManager.setParentMobileNumber(jObject.getString("mobile_number"));
                        storageManager.setCurrentParentname(jObject.getString("parent_name"));

                        // Set the childrens details.
                        JSONArray childArray = jObject.getJSONArray("ChildDetails");

                        // Ids "1", "2" and "3" map to Father, Mother and Guardian; any other id
                        // leaves the "Father" value set during sign-up.
                        String relationshipId = jObject.getString("relationship_id");
                        if (relationshipId.equals("1"))
                            storageManager.setCurrentParent("Father");
                        else if (relationshipId.equals("2"))
                            storageManager.setCurrentParent("Mother");
                        else if (relationshipId.equals("3"))
                            storageManager.setCurrentParent("Guardian");

                        // These writes use the activity's signupEmail and passCode, which match
                        // emailId and pinEntered because the task is created with them.
                        storageManager.setCurrentParentEmail(signupEmail);
                        storageManager.setLastLoginEmail(signupEmail);
                        storageManager.setCurrentParentPin(passCode);
                        storageManager.setCurrentChildrenDetails(childArray.toString());
                        String parent_id = jObject.optString("parent_id");
                        storageManager.setCurrentParentId(parent_id);

                        isSuccess = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            hideProgress();

            if (result) {
                List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);

                // With exactly one child, that child becomes current without asking the user to
                // choose.
                if (childDetailList != null && childDetailList.size() == 1) {
                    ActivityProfileSetup2.this.storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                }

                ActivityProfileSetup2.this.storageManager.setParentLogout(false);
                // Add-child goes to child profile settings; otherwise a skill-page entry fetches
                // the deep-linked skill, and any other entry makes the first child current and
                // opens the leaderboard.
                if (addChild) {
                    ActivityInvoker.launchChildProfileSettings(mContext, null, screenName);
                    finish();
                } else {
                    if (screenName.equals("skillPage")) {
                        // Plain execute runs the deep-link chain on AsyncTask's serial executor
                        // rather than through AsyncTaskExecutor.
                        new GetSkillsBySkillId().execute(storageManager.getDeepLinkSkillId());
                    } else {
                        storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                        ActivityInvoker.launchLeaderBoard(mContext);
                    }
                    finish();
                }

            } else {
                showToast(errorMessage == null ? "Sign in failed!" : errorMessage);
            }
        }
    }

    /**
     * Checks a referral code with the server. The code counts as valid when the returned "data"
     * text is anything other than the fixed invalid-code message, compared without regard to case.
     */
    private class validateReferralCode extends AsyncTask<Void, Void, Boolean> {
        String email;
        String referCode;
        String data;


        private validateReferralCode(String email, String referCode) {
            this.email = email;
            this.referCode = referCode;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // A valid code locks the field by removing the input type, focus and key listener,
            // disables the apply button and shows the server text in green. An invalid code shows
            // it in red and clears referralCode, so sign-up sends an empty code.
            if (aBoolean) {
                referCodeEdit.setInputType(InputType.TYPE_NULL);
                referCodeEdit.setTypeface(Typeface.DEFAULT_BOLD);
                referCodeEdit.setFocusable(false);
                referCodeEdit.setKeyListener(null);
                applyReferCode.setEnabled(false);
                referSuccessMessage.setTextColor(Color.parseColor("#31a939"));
                referSuccessMessage.setText(data);
                referralCode = referCode;
            } else {
                referSuccessMessage.setTextColor(Color.RED);
                referSuccessMessage.setText(data);
                referralCode = "";
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccess = false;

            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject inputJson = jsonCreator.validateReferCodeJSON(email, referCode);

            InputStream inputStream = WebServiceHandler.validateReferCode(mContext, inputJson);

            if (inputStream != null) {
                String jsonString = StringUtils.convertStreamToString(inputStream);

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // A missing "data" key throws here, so the result is false and data stays
                    // null.
                    data = jsonObject.getString("data");

                    isSuccess = !data.equalsIgnoreCase("Invalid referral code. Please try again.");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return isSuccess;
        }
    }

    /**
     * Fetches the deep-linked skill's records and turns each one into a DeepLinkSkillData. The
     * subject, topic and grade ids of the last record are left in the activity fields for
     * onPostExecute.
     */
    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData>> {

        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... integers) {
            ArrayList<DeepLinkSkillData> deepLinkSkillList = new ArrayList<>();

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(context);
            JSONObject jsonObject = requestJsonCreator.createGetSkillsBySkillId(integers[0]);

            InputStream inputStream = WebServiceHandler.getSkillsBySkillId(context, jsonObject);

            if (inputStream != null) {
                String jsonString = StringUtils.convertStreamToString(inputStream);

                try {
                    JSONObject object = new JSONObject(jsonString);

                    // A response without "data" returns an empty list and the ids keep their
                    // earlier values.
                    if(object.has("data")) {
                        JSONObject dataObject = object.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("skilldetails");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                int skillId = jsonObject1.getInt("SkillId");
                                String skillName = jsonObject1.getString("SkillName");
                                double packagePrice = jsonObject1.getDouble("PackagePrice");
                                subjectId = jsonObject1.getInt("SubjectId");
                                String subjectName = jsonObject1.getString("SubjectName");

                                topicId = jsonObject1.getInt("TopicId");
                                String topicName = jsonObject1.getString("Topicname");
                                String gradeName = jsonObject1.getString("gradename");
                                gradeId = jsonObject1.getInt("gradeid");
                                String skillFunName = jsonObject1.getString("SkillFunName");

                                DeepLinkSkillData skillData = new DeepLinkSkillData(skillId, skillName, packagePrice, subjectId, subjectName, topicId, topicName, gradeName, gradeId, skillFunName);

                                deepLinkSkillList.add(skillData);

                            }
                        } else {
                            // With no skill records, the task opens the leaderboard and closes
                            // this screen itself.
                            Log.e(TAG, "GetSkillsBySkillId has empty array");
                            ActivityInvoker.launchLeaderBoard(context);
                            finish();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return deepLinkSkillList;
        }

        /**
         * Searches the stored children for one whose grade matches the skill's grade. If one is
         * found, GetSubjectsAsync opens the topic; otherwise the first child becomes current and
         * the leaderboard opens. In both cases this screen is finished.
         */
        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> deepLinkSkillData) {
            boolean containChild = false;
            String childDetail = storageManager.getCurrentChildrenDetails();

            try {
                JSONArray jsonArray = new JSONArray(childDetail);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object1 = jsonArray.getJSONObject(i);
                    int gradeId = object1.getInt("grade_id");

                    // The local gradeId shadows the field, so the field is reached through
                    // ActivityProfileSetup2.this.
                    if(gradeId == ActivityProfileSetup2.this.gradeId) {
                        containChild = true;
                    }

                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

            if(containChild) {
                // The argument order topicId, subjectId, gradeId must match the order
                // GetSubjectsAsync.doInBackground reads them.
                new GetSubjectsAsync().execute(topicId,subjectId,gradeId);
            }else {
                List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
                ActivityProfileSetup2.this.storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                ActivityInvoker.launchLeaderBoard(mContext);
            }

            finish();
        }
    }

    /**
     * Finds the child in the skill's grade, requests that child's subjects, and picks out the
     * subject and topic matching the deep link. It keeps their name, type, unlock level, remaining
     * days, price and skills JSON for launching the skills screen.
     */
    private class GetSubjectsAsync extends AsyncTask<Integer, Void, String> {

        private String subjectType;
        private String subjectName;
        private String topicName;
        private int unlockLevelForTopic;
        private int remainingDaysForTopic;
        private int topicPrice;
        private String skillArray;

        @Override
        protected String doInBackground(Integer... integers) {
            // The parameter positions follow the execute call in GetSkillsBySkillId.onPostExecute.
            int topicId = integers[0];
            int subjectId = integers[1];
            int gradeId = integers[2];
            String childId = null;

            String childDetail = storageManager.getCurrentChildrenDetails();

            try {
                JSONArray jsonArray = new JSONArray(childDetail);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object1 = jsonArray.getJSONObject(i);
                    int grade_id = object1.getInt("grade_id");

                    // If several children share the grade, the last one wins; if none match,
                    // childId stays null in the request.
                    if(grade_id == gradeId) {
                        childId = object1.getString("child_id");
                    }

                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject subjectJson = jsonCreator.createGetSubjectJson(childId, gradeId);
            InputStream inputStream = WebServiceHandler.getSubjects(mContext, subjectJson);

            if (inputStream != null) {
                String jsonString = StringUtils.convertStreamToString(inputStream);

                try {
                    JSONObject jObject = new JSONObject(jsonString);

                    if (WebServiceUtils.isSuccess(jObject)) {
                        JSONObject subjectObject = jObject.getJSONObject("data");
                        JSONArray jsonArray = subjectObject.getJSONArray("subjects");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject subjectJsonObject = jsonArray.getJSONObject(i);
                            int getSubjectId = subjectJsonObject.getInt("subject_id");

                            // The subject and topic details are overwritten for every matching
                            // entry, so the last matching subject and topic provide the values.
                            if(getSubjectId == subjectId) {
                                subjectType = subjectJsonObject.getString("SubjectType");
                                subjectName = subjectJsonObject.getString("subject_name");
                                JSONArray topicJsonArray = subjectJsonObject.getJSONArray("Topic");

                                for (int k = 0; k < topicJsonArray.length(); k++) {
                                    JSONObject topicJsonObject = topicJsonArray.getJSONObject(k);
                                    int getTopicId = topicJsonObject.getInt("topic_id");

                                    if(getTopicId == topicId) {
                                        topicName = topicJsonObject.getString("topic_name");
                                        unlockLevelForTopic = topicJsonObject.getInt("unlocked_level");
                                        remainingDaysForTopic = topicJsonObject.getInt("remainingDays");
                                        // The price including tax is rounded to the nearest whole
                                        // number, for example 99.5 becomes 100 and 99.4 becomes
                                        // 99.
                                        topicPrice = (int) Math.round(topicJsonObject.getDouble("TopicPriceWithTax"));
                                        skillArray = topicJsonObject.getJSONArray("skills").toString();
                                    }
                                }

                            }
                        }

                    } else {
                        Log.d(TAG, "GetSubjectsAsync: Failed");
                    }
                } catch (Exception e) {
                    Log.wtf(TAG, "GetSubjectsAsync: ", e);
                }
            }

            // This is null when no topic matched; onPostExecute launches the skills screen with
            // whatever the fields hold.
            return skillArray;
        }

        @Override
        protected void onPostExecute(String skillArray) {
            super.onPostExecute(skillArray);

            // topicId here is the activity field set by GetSkillsBySkillId, because the same-named
            // local in doInBackground is not visible here.
            ActivityInvoker.launchSkillsActivity(context, subjectName, subjectType, topicName, skillArray, topicId, unlockLevelForTopic, remainingDaysForTopic, topicPrice, true, true);

            finish();
        }
    }

    /**
     * When the pin is fully entered, it drops the pin view's focus, hides the keyboard through its
     * first field and moves focus to the city field.
     */
    private class PinEntryHandler implements PinEntryEditText.PinEntryListener {
        private PinEntryEditText pinView;

        public PinEntryHandler(PinEntryEditText pinView) {
            this.pinView = pinView;
        }

        @Override
        public void onPinEntryCompleted(String completePin) {
            pinView.clearFocus();
            HardWareUtils.hideKeyBoard(pinView.getTextFieldAt(0));
            tvChildCity.requestFocus();
        }
    }
}
