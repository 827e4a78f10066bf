/*
 * Provides an Android form view for adding or editing one child's profile: name, gender and board
 * toggles, five grade image buttons, a city and school picker, and a mute-sound checkbox. The
 * constructor reads a numeric index from the view's tag, looks that child up in the cached child
 * list and, if found, switches the form into edit mode. A background fetch of boards and grades
 * stores two grade maps through StorageManager; the grade buttons, the board filter and edit mode
 * all turn grade labels into ids through those stored maps. Saving checks the network, validates
 * the form, then posts either an add or an edit request in the background; a successful add sends
 * the local broadcast "child.added.removed". City and school are chosen in a separate list
 * activity started for a result, and the public setters and getters let outside code store the
 * chosen ids and fill the labels.
 */
package com.evvalor.playablo.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.ActivityLoginParent;
import com.evvalor.playablo.activities.ActivityProfileSettings;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.cyterix.decider.base.config.StorageManager;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the five grade image views; the other widgets get their own
 * listener fields below.
 */
public class ChildEditOverlay extends RelativeLayout implements View.OnClickListener {

    public static final String EXTRA_EDIT_CHILD_ID = "extra.edit.child.id";
    private static final String TAG = ActivityProfileSettings.class
            .getSimpleName();
    private View tvStartTrial;
    private TextView tvChildCity;
    private TextView tvChildSchool;
    private EditText tvChildName;
    /**
     * Set only in the constructor, and only when the tag index falls inside the cached child list;
     * null or empty means add mode, and configEditModeView and GetBoardGradeAsyn.onPostExecute
     * both check it.
     */
    private String childId;
    Context mContext;
    /**
     * Request codes passed to the city/school list activity, so whatever receives the result can
     * tell a city pick from a school pick.
     */
    private static final int REQ_CITY = 600;
    private static final int REQ_SCHOOL = 601;
    private TextView tvDateOfBirth;
    private ImageView ivChildIcon;

    private Spinner spinnerChildBoard, spinnerChildGrade;
    private ToggleButton boardToggleButton, genderToggleButton;
    private ArrayAdapter<String> adapterBoard, adapterGrade;
    private CheckBox cbMuteSound;

    private TabViews tabs;
    private TabViews.TabListener onTabChange = new TabViews.TabListener() {

        @Override
        public void onTabClick(int index) {
            if (childDetailToEdit == null) {
            }
        }
    };
    /**
     * A value of -1 means no city has been chosen yet; while it stays -1 the school picker will
     * not open, and switching boards in edit mode resets it to -1.
     */
    private int selectedCityId = -1;
    /**
     * Sent as the school id on submit; -1 means none, and it is reset together with the city on a
     * board switch in edit mode.
     */
    private int selectedSchoolId = -1;
    /**
     * Stays null in add mode; in edit mode configEditModeView fills it from the cached list, and
     * it decides between the add and edit requests and which board's school JSON is read.
     */
    private ChildDetail childDetailToEdit = null;
    private ArrayList<String> arrCbseGradeList = new ArrayList<String>();
    private ArrayList<String> arrIcseGradeList = new ArrayList<String>();
    private ArrayList<String> arrGradeList = new ArrayList<String>();
    private ArrayList<String> arrBoardList = new ArrayList<String>();
    private ArrayList<Integer> arrBoardListId = new ArrayList<Integer>();
    private ArrayList<Integer> arrCbseGradeListId = new ArrayList<Integer>();
    private ArrayList<Integer> arrIcseGradeListId = new ArrayList<Integer>();
    private ArrayList<Integer> arrGradeListId = new ArrayList<Integer>();
    /**
     * Holds "M" or "F" and starts as "F"; it is refreshed from the toggle on every gender click
     * and is sent as-is in the add and edit requests.
     */
    String childGender = "F";
    CustomDialog dialog = null;
    StorageManager storageManager;
    private ImageView profileSetup2Grade1ImageView;
    private ImageView profileSetup2Grade2ImageView;
    private ImageView profileSetup2Grade3ImageView;
    private ImageView profileSetup2Grade4ImageView;
    private ImageView profileSetup2Grade5ImageView;
    /**
     * The grade label, "1" to "5", that was last picked or matched in edit mode; it is kept so a
     * board switch can look up the id for the same label on the new board.
     */
    private String gradeNameSelectd = "";
    /**
     * Refreshed from the board toggle on each board click and again at submit, so the request
     * carries the toggle's current state.
     */
    int boradId = -1;
    /**
     * The id of the chosen grade on the current board, not its label; -1 means nothing chosen, and
     * validateForm rejects both -1 and 0.
     */
    int gradeId = -1;
    /**
     * Copied from the edited child's city in configEditModeView and otherwise only read or written
     * through its getter and setter.
     */
    int currentcityId = -1;
    private OnClickListener onCityClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes -1 in the city slot, whereas the school picker passes the chosen city id;
            // both also pass the current board and this overlay's child index.
            ActivityInvoker.launchCitySchoolList((Activity) getContext(),
                    -1, REQ_CITY, getBoardSelected(), childNumber);
        }
    };
    private OnClickListener onSchoolClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectedCityId == -1) {// not selected yet, then cant select from schools
                return;
            }
            ActivityInvoker.launchCitySchoolList((Activity) getContext(),
                    selectedCityId, REQ_SCHOOL, getBoardSelected(), childNumber);
        }
    };
    /**
     * The index of this overlay's child in the cached child list, parsed from the view tag; it is
     * also forwarded to the city/school picker.
     */
    int childNumber;
    private CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // The checkbox means "sound on", so the mute flag is its inverse; unchecking gives
            // isChecked false, stores mute true for this child, and sends setting id 3 with
            // enabled true.
            String tagStr = checkBox.getTag().toString();
            if (tagStr.equals("sound")) {
                String childId = ChildEditOverlay.this.childId;
                // The local mute flag is written before, and independently of, the server request,
                // so the stored value follows the checkbox whatever the request returns.
                storageManager.setIsMute(childId, !isChecked);
                AsyncTaskExecutor.executeConcurrently(new UpdateChildPermissionAsync(3, !isChecked));
            }
        }
    };
    private OnFocusChangeListener onEditFocusChange = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }
    };
    /**
     * Set after the first city/school binding that GetBoardGradeAsyn performs; it guards only that
     * call.
     */
    private boolean isCitySchoolDone = false;
    private int cityWebserviceCallCount = 0;
    /**
     * Becomes true only in configEditModeView, so the city and school are cleared on a board
     * switch in edit mode but not in add mode.
     */
    private boolean notClearCitySchool;
    boolean boardChange;
    boolean cityChange;
    private GetSchoolDetailsTask.GetSchoolDetailsTaskListener callBack = new GetSchoolDetailsTask.GetSchoolDetailsTaskListener() {

        @Override
        public void onSchoolDetailTaskComplete() {
            // Falls back to board 1 in add mode and binds only when school JSON for that board is
            // already stored.
            int boardId = childDetailToEdit != null ? childDetailToEdit.getBoardId() : 1;
            String jsonString = storageManager.getSchoolDetailsJsonArrStr(boardId);
            if (jsonString != null) {
                bindCityAndSchool();
            }

        }
    };
    private OnClickListener onSubmitClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button is disabled first so a second tap cannot send a duplicate request;
            // checkAndSubmitSignUp re-enables it on a network or validation failure, and
            // AddChildAsynch re-enables it on a failed add.
            v.setEnabled(false);
            checkAndSubmitSignUp(v);
        }
    };
    private CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {

        @Override
        public boolean onButtonClick(int index) {
            // Button index 0 dismisses the dialog; returning false is passed back to CustomDialog
            // for every button.
            if (index == 0) {
                dialog.dismiss();
            }
            return false;
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Meant for inflation from XML: the View constructor reads android:tag from the attributes, so
     * the layout must give a numeric tag, or parseInt throws.
     */
    public ChildEditOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(
                R.layout.sample_child_edit_overlay, this);
        storageManager = StorageManager.getInstance(mContext);
        ArrayList<ChildDetail> list = CommonData.getChildDetail(mContext);
        // Example: tag "1" with two cached children selects the second child's id; with only one
        // cached child, childId stays null and the form stays in add mode.
        childNumber = Integer.parseInt((String) getTag());
        if (list != null && list.size() > childNumber) {
            String childId = list.get(childNumber).getChildId();
            this.childId = childId;
        }
        // init must run after childId is resolved, because the configEditModeView call inside it
        // reads childId.
        init();
    }

    private void init() {
        tvChildCity = (TextView) findViewById(R.id.tvChildCity1);
        tvChildSchool = (TextView) findViewById(R.id.tvChildSchool1);

        tvChildName = (EditText) findViewById(R.id.tvChildName1);
        tvStartTrial = findViewById(R.id.tvSave);
        tvStartTrial.setOnClickListener(onSubmitClick);
        cbMuteSound = (CheckBox) findViewById(R.id.cbMuteSound1);

        genderToggleButton = (ToggleButton) findViewById(R.id.genderToggle1);
        boardToggleButton = (ToggleButton) findViewById(R.id.boardToggle1);
// grade mapping
        profileSetup2Grade1ImageView = (ImageView) findViewById(R.id.profileSetup2Grade1ImageView1);
        profileSetup2Grade2ImageView = (ImageView) findViewById(R.id.profileSetup2Grade2ImageView1);
        profileSetup2Grade3ImageView = (ImageView) findViewById(R.id.profileSetup2Grade3ImageView1);
        profileSetup2Grade4ImageView = (ImageView) findViewById(R.id.profileSetup2Grade4ImageView1);
        profileSetup2Grade5ImageView = (ImageView) findViewById(R.id.profileSetup2Grade5ImageView1);

        // The fetch starts before the listeners are wired, but its onPostExecute runs on the main
        // thread after this view code returns, so every view is bound by then.
        AsyncTaskExecutor.executeConcurrently(new GetBoardGradeAsyn());

        tvChildCity.setOnClickListener(onCityClick);
        tvChildSchool.setOnClickListener(onSchoolClick);

        profileSetup2Grade1ImageView.setOnClickListener(this);
        profileSetup2Grade2ImageView.setOnClickListener(this);
        profileSetup2Grade3ImageView.setOnClickListener(this);
        profileSetup2Grade4ImageView.setOnClickListener(this);
        profileSetup2Grade5ImageView.setOnClickListener(this);

        // The tag must be set before the listener is attached, because onCheckChange acts only on
        // the tag "sound".
        cbMuteSound.setTag("sound");

        Drawable chkTick = ImageUtils.drawOverlay(getResources().getDrawable(R.drawable.report_subject_tick), Color.BLACK);
        Drawable chkTick1 = ImageUtils.drawOverlay(getResources().getDrawable(R.drawable.report_subject_tick), Color.BLACK);
        // The checkbox shows a black-tinted tick drawable on its left side.
        cbMuteSound.setCompoundDrawablesWithIntrinsicBounds(chkTick1, null, null, null);

        cbMuteSound.setOnCheckedChangeListener(onCheckChange);

        genderToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                childGender = getGenderSelected();
            }
        });
        // Edit mode is applied before the first board filter, so the filter sees the board
        // restored on the toggle rather than the layout default.
        configEditModeView();
        setViewBoardFilter();
        boardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Board click flow: read the new board, refilter the grade buttons, then look up
                // the id for the same grade label on the new board.
                boradId = getBoardSelected();

                boardChange = true;

                setViewBoardFilter();
                if (gradeNameSelectd != null && !gradeNameSelectd.isEmpty()) {
                    // Example: grade "3" picked on board 1, then a switch to board 2 gives gradeId
                    // = getGradeId("3", 2), which can differ from the board 1 id.
                    gradeId = storageManager.getGradeId(gradeNameSelectd, getBoardSelected());
                }

                // In edit mode the city and school are cleared, because they were picked for the
                // previous board, and the user must pick them again.
                if (notClearCitySchool == true) {
                    tvChildSchool.setText("");
                    tvChildCity.setText("");
                    selectedSchoolId = -1;
                    selectedCityId = -1;
                }
            }
        });
    }

    /**
     * Returns "M" when the toggle is checked and "F" otherwise; before the toggle is bound it
     * falls back to "M".
     */
    private String getGenderSelected() {
        if (genderToggleButton == null) {
            return "M";
        }
        return genderToggleButton.isChecked() == true ? "M" : "F";
    }

    /**
     * Returns board 1 when checked and 2 when unchecked (1 if the toggle is not bound yet); board
     * 2 is the one that setViewBoardFilter filters against the ICSE grade map.
     */
    private int getBoardSelected() {
        if (boardToggleButton == null) {
            return 1;
        }
        return boardToggleButton.isChecked() == true ? 1 : 2;
    }

    private void setFormFieldListener() {
        tvChildName.setOnFocusChangeListener(onEditFocusChange);
    }

    @Override
    public void onClick(View clickView) {
        // Each grade image maps to a label from "1" to "5", whose id is looked up for the current
        // board before the highlight is redrawn; the ids are distinct, so only one branch of the
        // two if-chains runs per click.
        int viewId = clickView.getId();
        if (viewId == R.id.profileSetup2Grade1ImageView1) {
            gradeId = storageManager.getGradeId("1", getBoardSelected());
            gradeNameSelectd = "1";
            setView();
        } else if (viewId == R.id.profileSetup2Grade2ImageView1) {
            gradeId = storageManager.getGradeId("2", getBoardSelected());
            gradeNameSelectd = "2";
            setView();
        }
        if (viewId == R.id.profileSetup2Grade3ImageView1) {
            gradeId = storageManager.getGradeId("3", getBoardSelected());
            gradeNameSelectd = "3";
            setView();
        } else if (viewId == R.id.profileSetup2Grade4ImageView1) {
            gradeId = storageManager.getGradeId("4", getBoardSelected());
            gradeNameSelectd = "4";
            setView();
        } else if (viewId == R.id.profileSetup2Grade5ImageView1) {
            gradeId = storageManager.getGradeId("5", getBoardSelected());
            gradeNameSelectd = "5";
            setView();
        }
    }

    /**
     * The highlight follows gradeId: it is compared with each label's id for the current board in
     * order, and the first match wins; if nothing matches, for example at -1, the images stay
     * unchanged.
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
    }


    /**
     * Works like setView but matches the edited child's stored grade id and also sets
     * gradeNameSelectd, so a later board switch can look up the same label; childDetailToEdit must
     * not be null here.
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
     * After the board and grade maps are stored, this builds the adapters and runs
     * configEditModeView again, so the edit-mode grade highlight is matched against the freshly
     * stored maps.
     */
    private void bindSpinnerItems() {
        adapterGrade = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, arrGradeList);
        adapterGrade
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapterBoard = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, arrBoardList);
        adapterBoard
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        configEditModeView();
    }

    /**
     * Runs from init and again from bindSpinnerItems; in add mode it does nothing.
     */
    private void configEditModeView() {
        if (childId == null || childId.isEmpty()) {
            return;
        }
        // The listener is detached while the stored mute state is restored, so restoring it does
        // not send a server update.
        cbMuteSound.setOnCheckedChangeListener(null);
        cbMuteSound.setChecked(!storageManager.isMute(childId));
        cbMuteSound.setOnCheckedChangeListener(onCheckChange);
        ArrayList<ChildDetail> childDetails = CommonData.getChildDetail(mContext);
        // The childId must be in the cached list; on the first call, with no match,
        // childDetailToEdit is still null when the name is set below.
        for (ChildDetail details : childDetails) {
            if (details.getChildId().equals(childId)) {
                childDetailToEdit = details;
                break;
            }
        }

        tvChildName.setText(childDetailToEdit.getFirstName());

        notClearCitySchool = true;
        // Board 1 checks the toggle; any other board id leaves it unchecked, which
        // getBoardSelected reads back as 2.
        if (childDetailToEdit.getBoardId() == 1) {
            boardToggleButton.setChecked(true);
        } else {
            boardToggleButton.setChecked(false);
        }
        // The grade id is copied before the highlight is drawn, so a later submit without touching
        // the grade still sends the child's current grade.
        gradeId = childDetailToEdit.getGradeId();
        setforEditChildGradeView();

        if (childDetailToEdit.getGender() == EnumGender.MALE) {
            genderToggleButton.setChecked(true);
        } else {
            genderToggleButton.setChecked(false);
        }

        // Records the edited child's city for the public getter; the city label itself is filled
        // later by bindCityAndSchool.
        currentcityId = childDetailToEdit.getCityId();
    }

    /**
     * Posts either a passcode update or a detail update, depending on the flag given at
     * construction, and reports success as a Boolean.
     */
    private class UpdateChildAsynch extends AsyncTask<JSONObject, Void, Boolean> {

        private boolean isPasswordReset;

        public UpdateChildAsynch(boolean isPasswordReset) {
            this.isPasswordReset = isPasswordReset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(JSONObject... jsonObjects) {
            boolean flag = false;

            InputStream stream;
            if (isPasswordReset) {
                stream = WebServiceHandler.updateChildPasscode(mContext, jsonObjects[0]);
            } else {
                stream = WebServiceHandler.updateChildDetail(mContext, jsonObjects[0]);
            }

            if (stream != null) {
                // A response that fails to parse, or that lacks a boolean "data" field, is caught
                // here and leaves the result false.
                String jsonStr = StringUtils.convertStreamToString(stream);
                try {
                    JSONObject jsonData = new JSONObject(jsonStr);
                    if (WebServiceUtils.isSuccess(jsonData)) {
                        // On success, DoDummySignIn runs on the background thread before the
                        // result is returned.
                        ActivityLoginParent.DoDummySignIn(mContext);
                        boolean data = jsonData.getBoolean("data");
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a successful passcode reset continues into the save flow; a detail update's
            // result is not acted on here.
            if (result && isPasswordReset) {//password was reset
                checkAndSubmitSignUp(null);
            }
        }
    }

    /**
     * Once a PIN is fully entered, clears focus and hides the keyboard; for the confirmation field
     * it also moves focus to the name field.
     */
    private class PinEntryHandler implements PinEntryEditText.PinEntryListener {


        private PinEntryEditText pinView;
        private boolean isConfirmPin = false;

        public PinEntryHandler(PinEntryEditText pinView, boolean isConfirmPin) {
            this.pinView = pinView;
            this.isConfirmPin = isConfirmPin;
        }

        @Override
        public void onPinEntryCompleted(String value) {
            pinView.clearFocus();
            HardWareUtils.hideKeyBoard(pinView.getTextFieldAt(0));
            if (isConfirmPin) {
                tvChildName.requestFocus();
            }
        }
    }

    /**
     * For board 2, each grade button is shown only when the stored ICSE grade map has its label as
     * a key; INVISIBLE keeps the button's space, so the others do not shift.
     */
    public void setViewBoardFilter() {
        if (getBoardSelected() == 2) {

            // Example: an ICSE map with keys "1", "2" and "3" leaves buttons 4 and 5 hidden; board
            // 1 shows all five buttons.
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
     * Fills the city and school labels for the edited child from the stored school JSON of its
     * board; it returns early when no JSON is stored or in add mode.
     */
    private void bindCityAndSchool() {
        int boardId = childDetailToEdit != null ? childDetailToEdit.getBoardId() : 1;
        String jsonString = storageManager.getSchoolDetailsJsonArrStr(boardId);
        if (jsonString == null) {
            return;
        }
        if (childDetailToEdit == null) {
            return;
        }
        // The parsed list is treated as a list of cities, each holding its schools; the casts
        // below require those entry types.
        ArrayList<ActivityCitySchoolList.DataProxy> arrList = ActivityCitySchoolList.parseData(jsonString);
        ActivityCitySchoolList.CityData itemData = null;
        if (arrList != null) {
            for (int i = 0; i < arrList.size(); i++) {
                // Matches on the child's stored city id; if no city matches, the school scan below
                // is skipped and both selected ids keep their values.
                if (arrList.get(i).getId() == childDetailToEdit.getCityId()) {
                    itemData = (ActivityCitySchoolList.CityData) arrList.get(i);
                    selectedCityId = arrList.get(i).getId();
                    tvChildCity.setText(itemData.getName());
                    break;
                }
            }
        }
        ArrayList<ActivityCitySchoolList.DataProxy> schoolList = null;
        if (itemData != null) {
            schoolList = itemData.getArrSchoolDetails();
        }
        if (schoolList != null) {
            for (int i = 0; i < schoolList.size(); i++) {
                ActivityCitySchoolList.SchoolData schoolData = (ActivityCitySchoolList.SchoolData) schoolList.get(i);
                // The first school in the matched city with the child's school id sets
                // selectedSchoolId and the school label.
                if (schoolData.getId() == childDetailToEdit.getSchoolId()) {
                    selectedSchoolId = schoolData.getId();
                    tvChildSchool.setText(schoolData.getName());
                    break;
                }
            }
        }
    }

    /**
     * Searches the id list in order and selects the first matching position without animation;
     * with no match, the spinner's selection is left as it is.
     */
    private void setSpinnerSelectedItem(int item, ArrayList<Integer> arrItems, Spinner spinner) {
        for (int i = 0; i < arrItems.size(); i++) {
            if (item == arrItems.get(i)) {
                spinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * With validateError false it only checks and returns the outcome; with true it also shows the
     * matching error labels. It returns true when valid.
     */
    private boolean validateForm(boolean validateError) {
        boolean isError = false;
        View tvEmailError = findViewById(R.id.tvEmailError);
        View tvGenderError = findViewById(R.id.tvGenderError);
        View tvCityError = findViewById(R.id.tvCityError);
        View tvSchoolError = findViewById(R.id.tvSchoolError);
        // All four error labels are hidden first, so errors shown on an earlier attempt clear
        // before the checks run.
        tvEmailError.setVisibility(View.INVISIBLE);
        tvGenderError.setVisibility(View.INVISIBLE);
        tvCityError.setVisibility(View.INVISIBLE);
        tvSchoolError.setVisibility(View.INVISIBLE);
        ArrayList<ChildDetail> childDetailsList = CommonData
                .getChildDetail(mContext);
        if (childDetailToEdit != null) {
            int index = childDetailsList.size() == 3 ? 2 : 3;
        }
        boolean nameOk = true;
        String name = tvChildName.getText().toString().trim();
        // A name that is empty after trimming is an error and shows the label with id
        // tvEmailError.
        if (name.equals("")) {
            isError = true;
            nameOk = false;
        }
        if (!nameOk && validateError) {
            tvEmailError.setVisibility(View.VISIBLE);
        }
        // The grade check rejects both -1, the initial value, and 0.
        if (gradeId == -1 || gradeId == 0) {
            if (validateError) {
                View tvGradeErrorTxt = findViewById(R.id.tvGradeError);
                tvGradeErrorTxt.setVisibility(View.VISIBLE);
            }
            isError = true;
        }

        return !isError;
    }

    private void checkAndSubmitSignUp(View view) {
        // Without a connection the button is re-enabled and nothing is sent; the second argument
        // is passed through to NetworkUtils.
        if (!NetworkUtils.isConnected(mContext, true)) {
            view.setEnabled(true);
            return;
        }

        boolean isValid = validateForm(true);
        if (!isValid) {
            view.setEnabled(true);
            return;
        }

        // These locals shadow the fields of the same name; gradeId is copied from the field below.
        int gradeId = -1;
        int familyId = -1;
        int citySelected = -1;
        int schoolSelected = -1;
        String profileImage = "";
        // The board is read from the toggle at submit time, so the request matches what the user
        // sees even if the board was never clicked.
        boradId = getBoardSelected();
        if (isValid) {//validated success
            String name = tvChildName.getText().toString().trim();

            String testDriveLevel = "";
            gradeId = this.gradeId;
            citySelected = this.selectedCityId;
            schoolSelected = this.selectedSchoolId;
            String deviceId = "1111";
            String doB = "";
            // At least one cached child must exist, because the family id is always taken from the
            // first cached child.
            ChildDetail firstChild = CommonData.getChildDetail(mContext, 0);
            familyId = firstChild.getFamilyId();

            // The choice between an add request and an edit request carrying the child's id
            // depends only on whether edit mode found a child.
            if (childDetailToEdit == null) {
                RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
                JSONObject object = jsonCreator.createAddChildJson(name, deviceId,
                        childGender, boradId, gradeId, familyId,
                        citySelected, schoolSelected, testDriveLevel,
                        profileImage, doB, doB);

                AsyncTaskExecutor.executeConcurrently(new AddChildAsynch(), object);

            } else {
                RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
                JSONObject object = jsonCreator.createEditChildJson(
                        childDetailToEdit.getChildId(), name, deviceId,
                        childGender, boradId, gradeId, familyId,
                        citySelected, schoolSelected, testDriveLevel,
                        profileImage, doB, doB);
                AsyncTaskExecutor.executeConcurrently(new UpdateChildAsynch(false), object);
            }
        }
    }

    /**
     * Posts a new child; success requires both a success status and a "data" object in the
     * response.
     */
    private class AddChildAsynch extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(JSONObject... jsonObjects) {
            boolean flag = false;

            InputStream stream = WebServiceHandler.addChild(mContext, jsonObjects[0]);
            if (stream != null) {
                String jsonStr = StringUtils.convertStreamToString(stream);

                try {
                    JSONObject jsonData = new JSONObject(jsonStr);
                    if (WebServiceUtils.isSuccess(jsonData)) {
                        // If "data" is missing, getJSONObject throws, so DoDummySignIn is skipped
                        // and the result stays false.
                        JSONObject jObj = jsonData.getJSONObject("data");
                        ActivityLoginParent.DoDummySignIn(mContext);
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A successful add sends the local broadcast "child.added.removed" on the main thread;
            // a failure re-enables the save button so the user can retry.
            if (result) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("child.added.removed"));
            } else {
                tvStartTrial.setEnabled(true);
            }
        }
    }

    /**
     * Stores a city id chosen elsewhere; any value except -1 unlocks the school picker.
     */
    public void setSelectedCityId(int cityId) {
        this.selectedCityId = cityId;
    }

    public int getSelectedCityId() {
        return selectedCityId;
    }

    /**
     * Stores a school id chosen elsewhere; it is sent unchanged on submit and is not checked
     * against the selected city.
     */
    public void setSelectedSchoolId(int schoolId) {
        this.selectedSchoolId = schoolId;
    }

    public int getSelectedSchoolId() {
        return selectedSchoolId;
    }

    /**
     * Exposes the city label so a chosen city name can be shown in it.
     */
    public TextView getTvChildCity() {
        return tvChildCity;
    }

    /**
     * Exposes the school label so a chosen school name can be shown in it.
     */
    public TextView getTvChildSchool() {
        return tvChildSchool;
    }

    public int getCurrentcityId() {
        return currentcityId;
    }

    public void setCurrentcityId(int currentcityId) {
        this.currentcityId = currentcityId;
    }

    public ToggleButton getBoardToggleButton() {
        return boardToggleButton;
    }

    public EditText getTvChildName() {
        return tvChildName;
    }

    public ToggleButton getGenderToggleButton() {
        return genderToggleButton;
    }

    /**
     * Returns null in add mode.
     */
    public ChildDetail getChildDetailToEdit() {
        return childDetailToEdit;
    }

    /**
     * Returns the chosen grade id for the current board, or -1 if none has been chosen.
     */
    public int getGradeId() {
        return gradeId;
    }

    private ChildDetail childDetailPasswordSet = null;

/**
 * Fetches every grade, splits them into two label-to-id maps by board, and stores both as JSON
 * through StorageManager; the grade lookups elsewhere in this class read these maps.
 */
private class GetBoardGradeAsyn extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InputStream stream = WebServiceHandler.getBoardAndGrade(mContext);
        boolean flag = false;
        if (stream != null) {
            String jsonStr = StringUtils.convertStreamToString(stream);

            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject(jsonStr);
                if (WebServiceUtils.isSuccess(jsonData)) {
                    JSONObject jsonObject = jsonData
                            .getJSONObject("data");
                    JSONArray array = jsonObject.getJSONArray("Grade");

                    Map<String, Integer> gradeMap = new HashMap<String, Integer>();
                    Map<String, Integer> icseGradeMap = new HashMap<String, Integer>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject gradeObject = array.getJSONObject(i);
                        // Labels are trimmed so they match the exact keys "1" to "5" used by the
                        // grade buttons and the board filter.
                        String gradeName = "" + gradeObject.getString("grade_name").trim();
                        int gradeId = gradeObject.getInt("grade_id");
                        int board_id = gradeObject.getInt("board_id");

                        // 4 is the constant for cbse board
                        if (board_id == 4) {
                            // A repeated grade_name for the same map overwrites the earlier id, so
                            // the last entry in the array wins.
                            gradeMap.put(gradeName, gradeId);
                        } else {
                            // Grades of any board_id other than 4 go into the ICSE map, which the
                            // board 2 filter reads.
                            icseGradeMap.put(gradeName, gradeId);
                        }
                    }
                    // Both maps are stored only after the whole array parses; an exception part
                    // way through leaves the previously stored maps in place and the result false.
                    storageManager.setGradeMap(GsonUtils.getGson().toJson(gradeMap));
                    storageManager.setICSEGradeMap(GsonUtils.getGson().toJson(icseGradeMap));
                    flag = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return flag;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // This runs even when the fetch failed, using whatever school JSON is already stored, and
        // only once per overlay in edit mode.
        if (childId != null && !childId.isEmpty() && isCitySchoolDone == false) {
            bindCityAndSchool();
            isCitySchoolDone = true;
        }

        // Adapters and the re-run of edit mode wait for a successful fetch, so the grade ids can
        // come from the new maps.
        if (result) {
            bindSpinnerItems();
            setFormFieldListener();
        }
    }
}


    /**
     * Sends one child setting change, a setting id with an enabled flag, to the server in the
     * background.
     */
    private class UpdateChildPermissionAsync extends AsyncTask<Void, Void, Boolean> {

        private int settingsId;
        private boolean isEnabled;

        public UpdateChildPermissionAsync(int settingId, boolean isEnable) {
            this.settingsId = settingId;
            this.isEnabled = isEnable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            // childId is read from the enclosing view when the task runs, and the request also
            // carries the parent id stored by StorageManager.
            JSONObject parentObj = jsonCreator.createUpdateSettingsJson(storageManager.getCurrentParentId(), isEnabled, settingsId, childId);
            InputStream stream = WebServiceHandler.updatePermission(mContext, parentObj);
            boolean flag = false;
            if (stream != null) {
                String jsonStr = StringUtils.convertStreamToString(stream);
                try {
                    JSONObject jsonData = new JSONObject(jsonStr);
                    // Only a response with a success status yields true; network or parse failures
                    // yield false, and onPostExecute ignores the value.
                    if (WebServiceUtils.isSuccess(jsonData)) {
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
