/*
 * Lets a parent add a new child profile or edit an existing one by choosing a name, gender, board
 * and one of five grade images, plus an optional city and school picked in a separate list
 * activity. At start it downloads grade ids for each board and stores them as two JSON maps, and
 * when a child id was passed in it fills city and school from cached school details, fetching them
 * at most once if they are missing. A chosen grade is turned into a grade id through
 * storageManager for the current board, so toggling the board looks the id up again and hides
 * grades that board lacks. Submitting checks the name and grade, sends an add or edit request, and
 * on success opens the leaderboard, a fresh add-child screen, or a deep-linked skill flow that
 * chains GetSkillsBySkillId into GetSubjectsAsync. Selection state is kept in activity fields that
 * the listeners and background tasks read and overwrite.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.CustomDialog;
import com.evvalor.playablo.views.HomeHeaderView;
import com.evvalor.playablo.views.TabViews;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.GsonUtils;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfileSettings extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ActivityProfileSettings.class.getSimpleName();
    private TextView tvChildCity, tvChildSchool;
    private EditText tvChildName;
    private View tvStartTrial;
    /**
     * -1 means no city or school chosen yet; these values go into the add or edit request as they
     * are.
     */
    private int selectedCityId = -1, selectedSchoolId = -1;
    /**
     * Null puts the screen in add mode and non-null in edit mode; this decides between the add and
     * edit request in checkAndSubmitSignUp and gates the permission toggles.
     */
    private ChildDetail childDetailToEdit = null;
    public static final String EXTRA_EDIT_CHILD_ID = "extra.edit.child.id", EXTRA_EDIT_CHILD_NUMBER = "extra.edit.child.number";
    /**
     * Request codes passed to launchCitySchoolList and matched again in onActivityResult to tell a
     * city result from a school result.
     */
    private static final int REQ_CITY = 600, REQ_SCHOOL = 601;
    /**
     * errorToast holds the message of the first check that failed in validateForm; screenName
     * comes from the intent and picks where to go after a successful add.
     */
    private String errorToast, screenName;
    /**
     * Written by GetSkillsBySkillId from the skills it parses and read when its onPostExecute
     * starts GetSubjectsAsync.
     */
    private int subjectId, topicId;
    HomeHeaderView headerView;
    private ArrayAdapter<String> adapterGrade, adapterBoard;
    private String childId;
    private TabViews tabs;
    private ImageView profileSetup2Grade1ImageView, profileSetup2Grade2ImageView,
            profileSetup2Grade3ImageView,
            profileSetup2Grade4ImageView,
            profileSetup2Grade5ImageView;
    private ToggleButton genderToggleButton, boardToggleButton;

    /**
     * Backing lists for the adapters that bindSpinnerItems builds.
     */
    private ArrayList<String> arrGradeList = new ArrayList<String>(), arrBoardList = new ArrayList<String>();
    /**
     * Starts as "F", matching an unchecked gender toggle in getGenderSelected; it changes only
     * when the toggle is clicked.
     */
    String childGender = "F";
    CustomDialog dialog = null;
    /**
     * Grade name ("1" to "5") of the chosen image, kept so a board toggle can look up the same
     * grade's id under the new board.
     */
    private String gradeNameSelectd = "";
    /**
     * boradId is -1 until the board toggle is clicked or a submit reads it; gradeId -1 means no
     * grade; currentcityId is the last city taken from the city list, used to detect a change of
     * city.
     */
    int boradId = -1, gradeId = -1, currentcityId = -1;

    /**
     * addChildStatus is true only when the add-child button started the submit, and makes a
     * successful add open another add-child screen.
     */
    boolean boardChange, addChildStatus = false;
    /**
     * Passed in the intent; a value of 3 hides the add-child button in init.
     */
    int childNumber = 1;
    ImageView addChildButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        // childId may be absent, and the ChildDetail looked up for it decides add or edit mode.
        childId = getIntent().getStringExtra(EXTRA_EDIT_CHILD_ID);
        childNumber = getIntent().getIntExtra(EXTRA_EDIT_CHILD_NUMBER, 1);
        screenName = getIntent().getStringExtra("screenName");
        childDetailToEdit = CommonData.getChildDetail(mContext, childId);


        init();
        NetworkUtils.isConnected(mContext, true);
    }

    /**
     * When true, a board toggle also clears the chosen city and school, because the city list is
     * requested for a specific board.
     */
    private boolean notClearCitySchool;

    /**
     * Binds views and listeners and starts the grade download; the listeners later read the grade
     * maps and selection fields that this setup and the tasks fill.
     */
    private void init() {
        tvChildCity = (TextView) findViewById(R.id.tvChildCity);
        tvChildSchool = (TextView) findViewById(R.id.tvChildSchool);
        tvChildName = (EditText) findViewById(R.id.tvChildName);
        tvStartTrial = findViewById(R.id.tvSave);
        headerView = (HomeHeaderView) findViewById(R.id.headerView);
        headerView.setHeaderListener(headerListener);
        genderToggleButton = (ToggleButton) findViewById(R.id.genderToggle);
        boardToggleButton = (ToggleButton) findViewById(R.id.boardToggle);
        profileSetup2Grade1ImageView = (ImageView)
                findViewById(R.id.profileSetup2Grade1ImageView);
        profileSetup2Grade2ImageView = (ImageView)
                findViewById(R.id.profileSetup2Grade2ImageView);
        profileSetup2Grade3ImageView = (ImageView)
                findViewById(R.id.profileSetup2Grade3ImageView);
        profileSetup2Grade4ImageView = (ImageView)
                findViewById(R.id.profileSetup2Grade4ImageView);
        profileSetup2Grade5ImageView = (ImageView)
                findViewById(R.id.profileSetup2Grade5ImageView);
        tvStartTrial.setOnClickListener(onSubmitClick);
        // asynctask for grade and board
        AsyncTaskExecutor.executeConcurrently(new GetBoardGradeAsyn());
        tvChildCity.setOnClickListener(onCityClick);
        tvChildSchool.setOnClickListener(onSchoolClick);
        addChildButton = (ImageView) findViewById(R.id.addChildButton);
        // With three children the button that chains into adding another child is hidden.
        if (childNumber == 3) {
            addChildButton.setVisibility(View.GONE);
        }

        setSubmitButtonStatus();

        profileSetup2Grade1ImageView.setOnClickListener(this);
        profileSetup2Grade2ImageView.setOnClickListener(this);
        profileSetup2Grade3ImageView.setOnClickListener(this);
        profileSetup2Grade4ImageView.setOnClickListener(this);
        profileSetup2Grade5ImageView.setOnClickListener(this);
        addChildButton.setOnClickListener(onAddChildClick);

        Drawable d1 = getResources().getDrawable(R.drawable.report_subject_tick);

        ImageUtils.drawOverlay(d1, Color.BLACK);

        Drawable d2 = getResources().getDrawable(R.drawable.report_subject_tick);
        ImageUtils.drawOverlay(d2, Color.BLACK);

        // The gender is read from the toggle on each click, not on submit.
        genderToggleButton.setOnClickListener(view -> {
            childGender = getGenderSelected();

        });
        // Shows or hides the grade images for the board the toggle starts on.
        setViewBoardFilter();

        // Grade ids differ between boards, so the same grade name is looked up again: grade "3"
        // picked under board 1, then a toggle to board 2, makes gradeId the result of
        // getGradeId("3", 2).
        boardToggleButton.setOnClickListener(view -> {
            boradId = getBoardSelected();
            boardChange = true;
            setViewBoardFilter();

            // Skipped while no grade has been picked, so gradeId stays -1 and validation still
            // asks for a grade.
            if (gradeNameSelectd != null && !gradeNameSelectd.isEmpty()) {
                gradeId = storageManager.getGradeId(gradeNameSelectd, getBoardSelected());
            }
            // The old city and school ids came from the other board's list, so they are reset to
            // -1 along with their labels.
            if (notClearCitySchool) {
                tvChildSchool.setText("");
                tvChildCity.setText("");
                selectedSchoolId = -1;
                selectedCityId = -1;

            }

        });

    }

    /**
     * A checked toggle means "M" and an unchecked one "F"; before the toggle is bound it answers
     * "M".
     */
    private String getGenderSelected() {
        if (genderToggleButton == null) {
            return "M";
        }
        return genderToggleButton.isChecked() ? "M" : "F";
    }

    /**
     * Each view using this listener must carry a "photo" or "sound" tag, because
     * getTag().toString() throws on a missing tag. Nothing happens in add mode. For sound, checked
     * means not muted: unchecking stores mute true and sends setting 3 with the flag true to the
     * server.
     */
    private CompoundButton.OnCheckedChangeListener onCheckChange = (compoundButton, b) -> {
        final String id = compoundButton.getTag().toString();
        if (childDetailToEdit != null) {
            if (id.equals("photo")) {
                storageManager.setIsPhotoEditAllowed(childDetailToEdit.getChildId(), b);
            } else if (id.equals("sound")) {
                storageManager.setIsMute(childDetailToEdit.getChildId(), !b);
                AsyncTaskExecutor.executeConcurrently(new UpdateChildPermissionAsync(3, !b));
            }
        }
    };

    /**
     * In add mode, any tab click calls setButtonStatus(true, 0) on the tabs view.
     */
    private TabViews.TabListener onTabChange = new TabViews.TabListener() {
        @Override
        public void onTabClick(int index) {
            if (childDetailToEdit == null)
                tabs.setButtonStatus(true, 0);

        }
    };

    /**
     * A checked toggle gives board 1 and an unchecked one board 2; before binding it answers 1.
     * Board 2 is the board whose grades setViewBoardFilter checks against the stored map.
     */
    private int getBoardSelected() {
        if (boardToggleButton == null) {
            return 1;
        }
        return boardToggleButton.isChecked() ? 1 : 2;
    }

    /**
     * Opens the list at the top level (parent id -1) for the current board and returns with
     * REQ_CITY.
     */
    private View.OnClickListener onCityClick = view -> {
        ActivityInvoker.launchCitySchoolList(ActivityProfileSettings.this, -1, REQ_CITY, getBoardSelected());
    };
    /**
     * Schools can only be listed once a city is chosen, since the city id is what the list uses to
     * show that city's schools.
     */
    private View.OnClickListener onSchoolClick = view -> {
        if (selectedCityId != -1)
            ActivityInvoker.launchCitySchoolList(ActivityProfileSettings.this, selectedCityId, REQ_SCHOOL, getBoardSelected());
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks leave the current selection as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CITY) {
                selectedCityId = intent.getIntExtra("id", -1);
                tvChildCity.setText(intent.getStringExtra("name"));

                // A different city invalidates the school: choosing city 5 and then city 7 clears
                // the school, while picking 7 again keeps it.
                if (selectedCityId != currentcityId) {
                    tvChildSchool.setText("");
                    selectedSchoolId = -1;
                }
                currentcityId = selectedCityId;
            } else if (requestCode == REQ_SCHOOL) {
                // Only a school pick refreshes the submit button here; a city pick leaves it as it
                // was.
                selectedSchoolId = intent.getIntExtra("id", -1);
                tvChildSchool.setText(intent.getStringExtra("name"));
                setSubmitButtonStatus();
            }

        }
    }


    /**
     * Re-runs validation when the name field gains or loses focus; it is attached by
     * setFormFieldListener only after grade data loads.
     */
    private View.OnFocusChangeListener onEditFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            setSubmitButtonStatus();
        }
    };


    private void setFormFieldListener() {


        tvChildName.setOnFocusChangeListener(onEditFocusChange);
    }

    /**
     * Each grade image looks up its grade id for the current board and records its name, then
     * setView redraws the highlight. Two separate if chains are used, but the view ids differ, so
     * at most one branch runs per click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.profileSetup2Grade1ImageView) {
            gradeId = storageManager.getGradeId("1", getBoardSelected());
            gradeNameSelectd = "1";

            setView();
        } else if (id == R.id.profileSetup2Grade2ImageView) {
            gradeId = storageManager.getGradeId("2", getBoardSelected());
            gradeNameSelectd = "2";

            setView();
        }

        if (id == R.id.profileSetup2Grade3ImageView) {
            gradeId = storageManager.getGradeId("3", getBoardSelected());
            gradeNameSelectd = "3";

            setView();
        } else if (id == R.id.profileSetup2Grade4ImageView) {
            gradeId = storageManager.getGradeId("4", getBoardSelected());
            gradeNameSelectd = "4";

            setView();
        } else if (id == R.id.profileSetup2Grade5ImageView) {
            gradeId = storageManager.getGradeId("5", getBoardSelected());
            gradeNameSelectd = "5";

            setView();
        }

    }

    /**
     * Compares gradeId with the ids of grades "1" to "5" for the current board in that order and
     * highlights the first match. With gradeId -1, or an id from the other board, no branch
     * matches and the images keep their current state.
     */
    private void setView() {
        if (gradeId == storageManager.getGradeId("1", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_active);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
        } else if (gradeId == storageManager.getGradeId("2", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_active);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
        } else if (gradeId == storageManager.getGradeId("3", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_active);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
        } else if (gradeId == storageManager.getGradeId("4", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_active);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
        } else if (gradeId == storageManager.getGradeId("5", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_active);
        }
        setSubmitButtonStatus();


    }

    /**
     * Same highlight mapping as setView, but driven by the stored child's grade id, and it records
     * the matching grade name. childDetailToEdit must be non-null, and a match needs the board
     * toggle to be on the child's board.
     */
    private void setforEditChildGradeView() {

        if (childDetailToEdit.getGradeId() == storageManager.getGradeId("1", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_active);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

            gradeNameSelectd = "1";
        } else if (childDetailToEdit.getGradeId() == storageManager.getGradeId("2", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_active);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
            gradeNameSelectd = "2";
        } else if (childDetailToEdit.getGradeId() == storageManager.getGradeId("3", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_active);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
            gradeNameSelectd = "3";
        } else if (childDetailToEdit.getGradeId() == storageManager.getGradeId("4", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_active);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
            gradeNameSelectd = "4";
        } else if (childDetailToEdit.getGradeId() == storageManager.getGradeId("5", getBoardSelected())) {
            profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
            profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
            profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
            profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
            profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_active);
            gradeNameSelectd = "5";
        }

    }


    /**
     * validateForm(false) hides every error label and sets errorToast as side effects, so each
     * call here clears labels left from an earlier submit. The button background is then repainted
     * with a tinted overlay.
     */
    private void setSubmitButtonStatus() {
        boolean isFormValid = validateForm(false);
        Log.d(TAG, "isForm valid=" + isFormValid);
        Drawable d = getDrawableImg(R.drawable.sign_up_btn_bg);
        ImageUtils.drawOverlay(d, Color.parseColor("#aafd664d"));
        ImageUtils.setBackgroundDrawable(tvStartTrial, d);
    }


    /**
     * Built from the two lists once GetBoardGradeAsyn succeeds.
     */
    private void bindSpinnerItems() {
        adapterGrade = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrGradeList);
        adapterGrade.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapterBoard = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrBoardList);
        adapterBoard.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * For board 2, a grade image is shown only when its name is a key in the stored second grade
     * map; INVISIBLE keeps its space, so the other images do not shift. For example, a map with
     * keys "1" to "3" hides images 4 and 5. Any other board shows all five.
     */
    public void setViewBoardFilter() {

        if (getBoardSelected() == 2) {
            if (storageManager.getICSEGradeMap().get("1") == null) {
                profileSetup2Grade1ImageView.setVisibility(View.INVISIBLE);
            } else {
                profileSetup2Grade1ImageView.setVisibility(View.VISIBLE);
            }
            if (storageManager.getICSEGradeMap().get("2") == null) {
                profileSetup2Grade2ImageView.setVisibility(View.INVISIBLE);
            } else {
                profileSetup2Grade2ImageView.setVisibility(View.VISIBLE);
            }
            if (storageManager.getICSEGradeMap().get("3") == null) {
                profileSetup2Grade3ImageView.setVisibility(View.INVISIBLE);
            } else {
                profileSetup2Grade3ImageView.setVisibility(View.VISIBLE);
            }

            if (storageManager.getICSEGradeMap().get("4") == null) {
                profileSetup2Grade4ImageView.setVisibility(View.INVISIBLE);
            } else {
                profileSetup2Grade4ImageView.setVisibility(View.VISIBLE);
            }
            if (storageManager.getICSEGradeMap().get("5") == null) {
                profileSetup2Grade5ImageView.setVisibility(View.INVISIBLE);
            } else {
                profileSetup2Grade5ImageView.setVisibility(View.VISIBLE);
            }
        } else {

            profileSetup2Grade1ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade2ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade3ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade4ImageView.setVisibility(View.VISIBLE);
            profileSetup2Grade5ImageView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Fills city and school in edit mode from the cached school JSON, matching the child's city id
     * and then its school id inside that city. If the cache or city id is missing,
     * GetSchoolDetailsTask is started, and its callback calls this method again.
     */
    private void bindCityAndSchool() {
        boolean isSchoolFound = false;

        // Uses the child's board in edit mode and board 1 otherwise.
        String cities = storageManager.getSchoolDetailsJsonArrStr(childDetailToEdit != null ? childDetailToEdit.getBoardId() : 1);
        // Once a cache exists and the child has a non-zero city id, this counts as found even when
        // no city or school id matches, so no new fetch starts.
        if (cities != null && childDetailToEdit != null && childDetailToEdit.getCityId() != 0) {
            isSchoolFound = true;
            ActivityCitySchoolList.CityData selectedCity = null;
            ArrayList<ActivityCitySchoolList.DataProxy> arrCitySchool = ActivityCitySchoolList.parseData(cities);
            if (arrCitySchool != null)
                for (int i = 0; i < arrCitySchool.size(); i++) {
                    if (arrCitySchool.get(i).getId() == childDetailToEdit.getCityId()) {
                        // The casts assume that parseData returns CityData at the top level and
                        // SchoolData inside each city.
                        selectedCity = (ActivityCitySchoolList.CityData) arrCitySchool.get(i);
                        selectedCityId = arrCitySchool.get(i).getId();
                        tvChildCity.setText(arrCitySchool.get(i).getName());
                        break;
                    }
                }
            // A school is searched for only inside the matched city.
            ArrayList<ActivityCitySchoolList.DataProxy> arrSchools = selectedCity != null ? selectedCity.getArrSchoolDetails() : null;
            if (arrSchools != null)
                for (int i = 0; i < arrSchools.size(); i++) {
                    ActivityCitySchoolList.SchoolData si = (ActivityCitySchoolList.SchoolData) arrSchools.get(i);
                    if (si.getId() == childDetailToEdit.getSchoolId()) {
                        selectedSchoolId = si.getId();
                        tvChildSchool.setText(si.getName());
                        setSubmitButtonStatus();
                        break;
                    }
                }

        }
        // The counter allows one fetch: the first miss raises it to 1 and fetches, and a miss
        // after the callback raises it to 2 and stops. This breaks the loop between this method
        // and the callback.
        if (!isSchoolFound) {
            cityWebserviceCallCount++;
            if (cityWebserviceCallCount < 2) {
                int boardId = childDetailToEdit != null ? childDetailToEdit.getBoardId() : 1;
                AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, callBack, boardId));
            }
        }
    }


    /**
     * Selects the first position whose id equals selectedId, without animation; arrIds must be in
     * the same order as the spinner items, and with no match the selection is left unchanged.
     */
    private void setSpinnerSelectedItem(int selectedId, ArrayList<Integer> arrIds, Spinner spinner) {
        for (int i = 0; i < arrIds.size(); i++) {
            if (selectedId == arrIds.get(i)) {
                spinner.setSelection(i, false);
                break;
            }
        }
    }

    private int cityWebserviceCallCount = 0;
    /**
     * Set after the first bind from GetBoardGradeAsyn so that city and school are bound only once
     * from there.
     */
    private boolean isCitySchoolDone = false;
    /**
     * Reruns bindCityAndSchool only when the cache for boradId has data after the download.
     */
    private GetSchoolDetailsTask.GetSchoolDetailsTaskListener callBack = new GetSchoolDetailsTask.GetSchoolDetailsTaskListener() {
        @Override
        public void onSchoolDetailTaskComplete() {
            String cities = storageManager.getSchoolDetailsJsonArrStr(boradId);
            if (cities != null) {
                bindCityAndSchool();
            }
        }
    };

    /**
     * Hides the error labels, then checks in order: a name that is not empty after trimming, then
     * a grade id other than -1 or 0. It returns false at the first failure with errorToast set,
     * and shows a label only when isFormSubmit is true. City and school are not required.
     */
    private boolean validateForm(boolean isFormSubmit) {

        findViewById(R.id.tvEmailError).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvGenderError).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvCityError).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvSchoolError).setVisibility(View.INVISIBLE);

        ArrayList<ChildDetail> childDetailsList = CommonData.getChildDetail(mContext);
        boolean isAddChild = childDetailToEdit == null;
        if (!isAddChild) {
            childDetailsList.size();
        }
        //check child name
        String childName = tvChildName.getText().toString().trim();


        // A name of only spaces trims to "" and fails here, so the grade is not checked on that
        // call.
        if (childName.equals("")) {
            if (isFormSubmit) {
                if (isFormSubmit) {
                    findViewById(R.id.tvEmailError).setVisibility(View.VISIBLE);

                }
            }
            errorToast = "Please enter Child Name";
            return false;
        }

        if (gradeId == -1 || gradeId == 0) {
            if (isFormSubmit)
                findViewById(R.id.tvGradeError).setVisibility(View.VISIBLE);
            errorToast = "Please select a grade";
            return false;
        }


        return true;
    }

    /**
     * Both buttons are disabled by the click handlers before this runs, so every failure path here
     * enables them again so the user can retry.
     */
    private void checkAndSubmitSignUp(View view) {
        if (!NetworkUtils.isConnected(mContext, true)) {
            tvStartTrial.setEnabled(true);
            addChildButton.setEnabled(true);
            return;
        }

        boolean isValidForm = validateForm(true);

        hideProgress();
        if (!isValidForm) {
            showToast(errorToast);
            tvStartTrial.setEnabled(true);
            addChildButton.setEnabled(true);
        } else {
            // The board is read from the toggle at submit time, so the request uses the board
            // currently shown.
            boradId = getBoardSelected();
            if (isValidForm) {
                String childname = tvChildName.getText().toString().trim();
                // The family id for the request comes from the ChildDetail that CommonData returns
                // for 0.
                ChildDetail childDetail = CommonData.getChildDetail(mContext, 0);
                int familyId = childDetail.getFamilyId();
                // Add mode sends createAddChildJson, and edit mode sends createEditChildJson with
                // the existing child id; both pass null and empty strings for the trailing fields.
                if (childDetailToEdit == null) {
                    JSONObject object = new RequestJsonCreator(mContext).createAddChildJson(childname, null, childGender, boradId, gradeId, familyId,
                            selectedCityId, selectedSchoolId, "", "", "", "");
                    AsyncTaskExecutor.executeConcurrently(new AddChildAsynch(), object);
                } else {
                    JSONObject object = new RequestJsonCreator(mContext).createEditChildJson(childDetailToEdit.getChildId(), childname, null,
                            childGender, boradId, gradeId, familyId, selectedCityId, selectedSchoolId, "", "", "", "");
                    AsyncTaskExecutor.executeConcurrently(new UpdateChildAsynch(false), object);
                }
            } else {
                showToast("Invalid form values!");
            }
        }
    }

    /**
     * Back always opens the leaderboard and closes this screen instead of returning to the
     * previous one.
     */
    @Override
    public void onBackPressed() {
        ActivityInvoker.launchLeaderBoard(mContext);
        finish();
    }

    /**
     * Downloads all grades, splits them into two name-to-id maps by board and stores both as JSON;
     * storageManager.getGradeId and setViewBoardFilter read these maps.
     */
    private class GetBoardGradeAsyn extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            hideProgress();
            // Runs before the success check, so edit-mode city and school binding happens once
            // even when the grade download fails.
            if (childId != null && !childId.isEmpty() && !isCitySchoolDone) {
                bindCityAndSchool();
                isCitySchoolDone = true;
            }
            // On failure the screen closes, because grade ids are needed to submit.
            if (success) {
                bindSpinnerItems();
                setFormFieldListener();
            } else {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            InputStream is = WebServiceHandler.getBoardAndGrade(mContext);

            if (is != null) {
                String jsonString = StringUtils.convertStreamToString(is);

                try {

                    JSONObject object = new JSONObject(jsonString);
                    // A null stream, a non-success reply or a parse error all leave result false.
                    if (WebServiceUtils.isSuccess(object)) {
                        object = object.getJSONObject("data");

                        JSONArray jsonArray = object.getJSONArray("Grade");
                        Map<String, Integer> mCBSE_MAP = new HashMap<>(), mICSE_MAP = new HashMap<>();

                        for (int i = 0; i < (jsonArray != null ? jsonArray.length() : 0); i++) {
                            object = jsonArray.getJSONObject(i);
                            String key = object.getString("grade_name").trim();
                            int value = object.getInt("grade_id");
                            int boardId = object.getInt("board_id");

                            // Entries with board_id 4 go into the map saved by setGradeMap and all
                            // others into the one saved by setICSEGradeMap, keyed by the trimmed
                            // name: a grade_name of " 3" with grade_id 12 and board_id 4 becomes
                            // key "3" with value 12 in the first map.
                            if (boardId == 4) {
                                mCBSE_MAP.put(key, value);

                            } else
                                mICSE_MAP.put(key, value);
                        }



                        storageManager.setGradeMap(GsonUtils.getGson().toJson(mCBSE_MAP));

                            storageManager.setICSEGradeMap(GsonUtils.getGson().toJson(mICSE_MAP));


                        result = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Handles a finished PIN entry: it clears focus, hides the keyboard, moves focus to the child
     * name after the confirm PIN, and re-checks the form.
     */
    private class PinEntryHandler implements PinEntryEditText.PinEntryListener {
        private PinEntryEditText pinView;
        private boolean isConfirmPin = false;

        public PinEntryHandler(PinEntryEditText pinView, boolean isConfirmPin) {
            this.pinView = pinView;
            this.isConfirmPin = isConfirmPin;
        }

        @Override
        public void onPinEntryCompleted(String pin) {
            pinView.clearFocus();
            HardWareUtils.hideKeyBoard(pinView.getTextFieldAt(0));
            if (isConfirmPin)
                tvChildName.requestFocus(); // once the confirm pin is entered, move focus to the child name
            setSubmitButtonStatus();
        }
    }


    /**
     * Sends either a passcode update or a detail update, depending on isPasswordReset, and closes
     * the screen whatever the outcome.
     */
    private class UpdateChildAsynch extends AsyncTask<JSONObject, Void, Boolean> {
        private boolean isPasswordReset;

        public UpdateChildAsynch(boolean isPasswordReset) {
            this.isPasswordReset = isPasswordReset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(JSONObject... objects) {
            boolean result = false;
            InputStream is = isPasswordReset ? WebServiceHandler.updateChildPasscode(mContext, objects[0]) : WebServiceHandler.updateChildDetail(mContext, objects[0]);
            if (is != null) {
                String jsonResult = StringUtils.convertStreamToString(is);
                try {
                    JSONObject object = new JSONObject(jsonResult);
                    if (WebServiceUtils.isSuccess(object)) {
                        // Runs before data is read, so if data is not a boolean the exception
                        // leaves result false after this sign-in call has already run.
                        ActivityLoginParent.DoDummySignIn(mContext);
                        object.getBoolean("data");
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideProgress();
            // After a successful passcode update the form is submitted again before the screen
            // finishes.
            if (aBoolean) {
                if (isPasswordReset)
                    checkAndSubmitSignUp(null);
            } else {
                showToast("Unable to update child!");
            }
            finish();
        }
    }

    /**
     * Sends the add-child request and picks the next screen from addChildStatus and screenName.
     */
    private class AddChildAsynch extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(JSONObject... objects) {
            boolean result = false;
            InputStream is = WebServiceHandler.addChild(mContext, objects[0]);

            if (is != null) {
                String jsonString = StringUtils.convertStreamToString(is);
                try {
                    JSONObject object = new JSONObject(jsonString);

                    if (WebServiceUtils.isSuccess(object)) {
                        // A data field that is not a JSON object throws here and counts as
                        // failure.
                        object = object.getJSONObject("data");
                        ActivityLoginParent.DoDummySignIn(mContext);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideProgress();
            if (aBoolean) {
                // The add-child button path opens a fresh add screen (no child id) with child
                // number 3, which hides the add-child button there.
                if (addChildStatus) {
                    ActivityInvoker.launchChildProfileSettingsWithChildNumber(mContext, null, 3);
                } else if (!TextUtils.isEmpty(screenName)) {
                    // Only the "skillPage" entry point goes on to the deep-linked skill id; any
                    // other screen name, or none, opens the leaderboard.
                    if (screenName.equals("skillPage")) {
                        new GetSkillsBySkillId().execute(storageManager.getDeepLinkSkillId());
                    } else {
                        ActivityInvoker.launchLeaderBoard(mContext, true);
                    }
                } else {
                    ActivityInvoker.launchLeaderBoard(mContext, true);
                }
            } else {
                // The screen stays open on failure, with both buttons enabled again for another
                // try.
                showToast("Error in adding child!");
                tvStartTrial.setEnabled(true);
                addChildButton.setEnabled(true);
            }
        }
    }

    /**
     * Sends one child setting to the server; childDetailToEdit must be non-null, which holds
     * because onCheckChange starts it only in edit mode.
     */
    private class UpdateChildPermissionAsync extends AsyncTask<Void, Void, Boolean> {

        private int settingsId;
        private boolean isEnabled;

        public UpdateChildPermissionAsync(int settingsId, boolean isEnabled) {
            this.settingsId = settingsId;
            this.isEnabled = isEnabled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            JSONObject object = new RequestJsonCreator(mContext).createUpdateSettingsJson(storageManager.getCurrentParentId(),
                    isEnabled, settingsId, childDetailToEdit.getChildId());
            InputStream is = WebServiceHandler.updatePermission(mContext, object);
            if (is != null) {
                String jsonStr = StringUtils.convertStreamToString(is);
                try {
                    object = new JSONObject(jsonStr);
                    // The result only hides the progress; the mute flag stored in onCheckChange
                    // stays as set even if this request fails.
                    result = WebServiceUtils.isSuccess(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideProgress();
        }
    }

    /**
     * Clears addChildStatus and disables both buttons so a second tap cannot send a duplicate
     * request while this one runs.
     */
    private View.OnClickListener onSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addChildStatus = false;
            tvStartTrial.setEnabled(false);
            addChildButton.setEnabled(false);
            checkAndSubmitSignUp(view);
        }
    };

    /**
     * Same as submit, but sets addChildStatus so that a successful add opens another add-child
     * screen.
     */
    private View.OnClickListener onAddChildClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addChildStatus = true;
            tvStartTrial.setEnabled(false);
            addChildButton.setEnabled(false);
            checkAndSubmitSignUp(view);
        }
    };

    /**
     * Button 0 dismisses the dialog, which must already be assigned; returning false leaves any
     * other handling to CustomDialog.
     */
    private CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
        @Override
        public boolean onButtonClick(int buttonIndex) {
            if (buttonIndex == 0) {

                dialog.dismiss();
            }


            return false;
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Starts GetGradeAndBoardAysnc on every resume and hides the header's slide menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        AsyncTaskExecutor.executeConcurrently(new GetGradeAndBoardAysnc(mContext));
        headerView.getSlideMenuView().setVisibility(View.INVISIBLE);
    }


    private ChildDetail childDetailPasswordSet = null;

    /**
     * Takes topicId, subjectId and gradeId in that order, finds the matching subject and topic in
     * the subjects reply, and opens the skills screen with them.
     */
    private class GetSubjectsAsync extends AsyncTask<Integer, Void, String> {

        private String subjectType;
        private String subjectName;
        private String topicName;
        private int remainingDaysForTopic;
        private int unlockLevelForTopic;
        private String skillArray;
        private int topicPrice;

        @Override
        protected String doInBackground(Integer... integers) {

            int topicId = integers[0];
            int subjectId = integers[1];
            int gradeId = integers[2];
            String childId = null;
            // The loop does not break, so the last stored child with this grade id supplies
            // childId; with no match childId stays null and is still sent.
            String currentChildData = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray currentChildModelArray = new JSONArray(currentChildData);
                for (int i = 0; i < currentChildModelArray.length(); i++) {
                    JSONObject currentChildDataObject = currentChildModelArray.getJSONObject(i);
                    int currentGradeId = currentChildDataObject.getInt("grade_id");
                    if (currentGradeId == gradeId) {
                        childId = currentChildDataObject.getString("child_id");
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            JSONObject parentObject = new RequestJsonCreator(mContext)
                    .createGetSubjectJson(childId, gradeId);
            InputStream s = WebServiceHandler.getSubjects(mContext, parentObject);
            if (s != null) {
                String subjectResult = StringUtils.convertStreamToString(s);
                try {
                    JSONObject subjectObject = new JSONObject(subjectResult);
                    if (WebServiceUtils.isSuccess(subjectObject)) {
                        JSONArray jsonArray = subjectObject.getJSONObject("data").getJSONArray("subjects");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataObject = jsonArray.getJSONObject(i);
                            if (dataObject.getInt("subject_id") == subjectId) {
                                subjectType = dataObject.getString("SubjectType");
                                subjectName = dataObject.getString("subject_name");
                                JSONArray array = dataObject.getJSONArray("Topic");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject subjectInnerObject = array.getJSONObject(j);
                                    if (subjectInnerObject.getInt("topic_id") == topicId) {
                                        topicName = subjectInnerObject.getString("topic_name");
                                        unlockLevelForTopic = subjectInnerObject.getInt("unlocked_level");
                                        remainingDaysForTopic = subjectInnerObject.getInt("remainingDays");
                                        // The price with tax is rounded to the nearest whole
                                        // number, so 149.5 becomes 150.
                                        topicPrice = (int) Math.round(subjectInnerObject.getDouble("TopicPriceWithTax"));
                                        skillArray = subjectInnerObject.getJSONArray("skills").toString();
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

            // Null when the subject or topic was not found, and the skills screen is still
            // launched with null fields.
            return skillArray;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // topicId here is the activity field set by GetSkillsBySkillId, not the local variable
            // inside doInBackground.
            ActivityInvoker.launchSkillsActivity(mContext, subjectName, subjectType, topicName, s, topicId,
                    unlockLevelForTopic, remainingDaysForTopic, topicPrice, true, true);
            finish();
        }
    }

    /**
     * Grade id of the last parsed deep-link skill, which decides whether GetSubjectsAsync runs.
     */
    private int mGradeId;

    /**
     * Looks up a skill id, collects its details, and routes to the subject flow only when a
     * current child has the skill's grade.
     */
    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData>> {
        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... integers) {
            ArrayList<DeepLinkSkillData> deepLinkSkillData = new ArrayList<>();
            JSONObject jsonObject = new RequestJsonCreator(mContext)
                    .createGetSkillsBySkillId(integers[0]);
            InputStream inputStream = WebServiceHandler.getSkillsBySkillId(mContext, jsonObject);
            if (inputStream != null) {
                String skillsApiResponse = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject subjectObject = new JSONObject(skillsApiResponse);
                    // A reply without data returns an empty list and leaves subjectId, topicId and
                    // mGradeId as they were.
                    if (subjectObject.has("data")) {
                        JSONArray dataArray = subjectObject.getJSONObject("data").getJSONArray("skilldetails");
                        if (dataArray != null && dataArray.length() > 0) { //if skill data exists
                            for (int i = 0; i < dataArray.length(); i++) {
                                int skillId;
                                String skillName;
                                double skillPrice;
                                String subjectName;
                                String topicName;
                                String gradeName;
                                String skillPageName;
                                JSONObject jsonObject1 = dataArray.getJSONObject(i);
                                skillId = jsonObject1.getInt("SkillId");
                                skillName = jsonObject1.getString("SkillName");
                                skillPrice = jsonObject1.getDouble("PackagePrice");
                                // These assignments write activity fields, so after the loop they
                                // hold the values of the last skill in the array.
                                subjectId = jsonObject1.getInt("SubjectId");
                                subjectName = jsonObject1.getString("SubjectName");
                                topicId = jsonObject1.getInt("TopicId");
                                topicName = jsonObject1.getString("Topicname");
                                gradeName = jsonObject1.getString("gradename");
                                mGradeId = jsonObject1.getInt("gradeid");
                                skillPageName = jsonObject1.getString("SkillFunName");
                                DeepLinkSkillData dataObject = new DeepLinkSkillData(skillId, skillName, skillPrice,
                                        subjectId, subjectName, topicId, topicName, gradeName, mGradeId, skillPageName);
                                deepLinkSkillData.add(dataObject);
                            }
                        } else {
                            // On an empty array the first child becomes the current child and the
                            // leaderboard is opened from the background thread; onPostExecute
                            // still runs afterwards.
                            Log.e(TAG, "GetSkillsBySkillId has empty array");
                            List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
                            storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                            ActivityInvoker.launchLeaderBoard(mContext);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return deepLinkSkillData;
        }

        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> data) {
            // check whether a current child has the selected grade id
            boolean isValidGradeId = false;
            // Any stored child whose grade_id equals mGradeId makes the grade valid.
            String currentChildData = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray currentChildModelArray = new JSONArray(currentChildData);
                for (int i = 0; i < currentChildModelArray.length(); i++) {
                    JSONObject currentChildDataObject = currentChildModelArray.getJSONObject(i);
                    int currentGradeId = currentChildDataObject.getInt("grade_id");
                    if (currentGradeId == mGradeId) {
                        isValidGradeId = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Arguments follow GetSubjectsAsync's order of topic, subject and grade.
            if (isValidGradeId) {
                new GetSubjectsAsync().execute(topicId, subjectId, mGradeId);
            } else {
                ActivityInvoker.launchLeaderBoard(mContext, true);
            }
            // This screen finishes at once; GetSubjectsAsync then launches the skills screen from
            // its own onPostExecute.
            finish();
        }
    }

    /**
     * The header's back button takes the same path as the system back key; returning true marks it
     * handled.
     */
    private HomeHeaderView.HomeHeaderViewListener headerListener = new HomeHeaderView.HomeHeaderViewListener() {
        @Override
        public boolean onBackButtonPress() {
            onBackPressed();
            return true;
        }
    };
}
