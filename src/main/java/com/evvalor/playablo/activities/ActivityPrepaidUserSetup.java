/*
 * Collects a prepaid child profile (grade, board, gender, name, optional city and school, parent
 * email and a five-digit passcode), then registers the parent and signs them in. Grade images, the
 * board and gender toggles, and the city and school pickers fill the activity fields, and picker
 * results arrive in onActivityResult. On Start Free Trial, onClick validates the fields and builds
 * jsonReq, then signUpCheck starts a chain: SignUpCheckAsync checks the email,
 * PrepaidUserSignUpAsynch posts jsonReq, and SignInAsynch signs in and opens the leaderboard.
 * Draft values are copied into storageManager's "OnBackPressed" slots so onCreate can restore
 * them, and the shared isShowingLoader flag keeps one progress dialog across the chained tasks.
 */
package com.evvalor.playablo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.Navigator;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPrepaidUserSetup extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes sent to the city/school list screen; onActivityResult matches them to tell
	 * which pick came back.
	 */
	private static final int REQ_CITY = 600;
	private static final int REQ_SCHOOL = 601;
	public static ArrayAdapter<String> schoolAdapter;
	private EditText profileSetup2ChildNameEditText, profileSetup2EmailEditText;
	private TextView profileSetup2NameTextView, profileSetup2SelectGradeTextView, profileSetup2CityTextView,
			profileSetup2SchoolTextView;
	private TextView profileSetup2GenderTextView, profileSetup2CBSETextView, profileSetup2CourseTextView;
	private TextView tvChildCity, tvChildSchool;
	private TextView tvSchoolError, tvCityError;
	private ImageView profileSetup2Grade1ImageView, profileSetup2Grade2ImageView, profileSetup2Grade3ImageView,
			profileSetup2Grade4ImageView, profileSetup2Grade5ImageView;
	private RelativeLayout profileSetup2CBSELayout;
	private ImageView profileSetup2StartFreeTrialImageView;
	private ToggleButton boardToggleButton;
	private ToggleButton genderToggleButton;
	public static ArrayList<String> newSchoolList1;
	public static int[] schoolIds1;
	private ImageView profileSetup1PasscodeEyeImageView;
	private PinEntryEditText profileSetup2PasscodeEditText;
	/**
	 * Empty strings mean "not chosen yet", and the submit checks in onClick test for exactly that.
	 * gradeNameSelectd keeps the grade label "1" to "5", while gradeSelected keeps the
	 * board-specific id returned by getGradeId.
	 */
	private String gradeNameSelectd = "", childName = "", childGender = "", childCity = "", childSchool = "";
	/**
	 * Read from the form only at submit time; the sign-up and sign-in tasks read these fields
	 * directly when they store the new session.
	 */
	private String signupEmail = null, passCode = null;
	/**
	 * Never assigned in this class, so it goes into the sign-up JSON as null.
	 */
	private String community_code = null;
	/**
	 * Taken from the launching intent's "tempUserId" extra and passed as the first value of the
	 * prepaid sign-up request.
	 */
	private String tempUserId = null;
	/**
	 * Built in onClick before signUpCheck runs, and later handed to PrepaidUserSignUpAsynch by
	 * SignUpCheckAsync, so it must be set before the chain starts.
	 */
	JSONObject jsonReq;

	/**
	 * True while the progress dialog is up. Each task shows the dialog only when this is false,
	 * and whichever step ends the chain hides it and resets the flag.
	 */
	private boolean isShowingLoader = false;

	/**
	 * -1 means no city or school picked. While cityId is -1 the school picker stays disabled, and
	 * a board change resets both ids to -1.
	 */
	private int cityId = -1;
	private int schoolId = -1;
	private int boradId = 1;// 1: cbse 2: icse
	/**
	 * -1 until a grade image is tapped or a saved grade is restored; submit is refused while it
	 * stays -1.
	 */
	private int gradeSelected = -1;

	private View.OnClickListener onCityClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Opens the list under REQ_CITY with -1 for both city and board; the chosen id and
			// name come back through onActivityResult.
			ActivityInvoker.launchCitySchoolList(ActivityPrepaidUserSetup.this, -1, REQ_CITY, -1);
		}
	};
	private View.OnClickListener onSchoolClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Schools are listed per city, so taps before a city is chosen do nothing; the current
			// board id is passed along with the city.
			if (cityId != -1)
				ActivityInvoker.launchCitySchoolList(ActivityPrepaidUserSetup.this, cityId, REQ_SCHOOL, boradId);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_prepaid_user_setup);
		super.onCreate(savedInstanceState);
		// Sets the setup mode before anything else; onBackPressed later copies the email into
		// storage only while the mode is "PREPAID".
		storageManager.setSetupMode("PREPAID");
		tempUserId = getIntent().getStringExtra("tempUserId");
		init();
		// A stored grade other than -1 means the screen is being reopened with a draft. The board
		// toggle is restored first so setViewBoardFilter hides grades the board lacks before
		// setView highlights the saved grade. The toggle is checked for board 1 and unchecked for
		// board 2.
		if (storageManager.getGradeOnBackPressed() != -1) {
			gradeSelected = storageManager.getGradeOnBackPressed();
			if (storageManager.getBoardOnBackPressed() != -1) {
				boardToggleButton.setChecked(storageManager.getBoardOnBackPressed() != 2);
				setViewBoardFilter();
			}
			setView();
			if (storageManager.getBoardOnBackPressed() != -1) {
				// The name is restored only when a board was saved, and the gender only when a
				// name was saved, matching the nesting below.
				boradId = storageManager.getBoardOnBackPressed();
				if (!TextUtils.isEmpty(storageManager.getChildNameOnBackPressed())) {
					childName = storageManager.getChildNameOnBackPressed();
					profileSetup2ChildNameEditText.setText(storageManager.getChildNameOnBackPressed());
					if (!TextUtils.isEmpty(storageManager.getGenderOnBackPressed())) {
						childGender = storageManager.getGenderOnBackPressed();
						if (childGender.equals("M")) {
						} else if (childGender.equals("F")) {
						}
						if (!TextUtils.isEmpty(profileSetup2EmailEditText.getText().toString().trim())
								&& "PREPAID".equals(storageManager.getSetupMode())) {
							storageManager.setSignUpEmail(profileSetup2EmailEditText.getText().toString().trim());
						}
					}
				}
			}
		}
	}

	private void init() {
		storageManager.setIsSocial(false);

		profileSetup2SelectGradeTextView = (TextView) findViewById(R.id.profileSetup2SelectGradeTextView);
		profileSetup2PasscodeEditText = (PinEntryEditText) findViewById(R.id.profileSetup1PasscodeEditText);
		profileSetup2NameTextView = (TextView) findViewById(R.id.profileSetup2NameTextView);

		profileSetup2CityTextView = (TextView) findViewById(R.id.profileSetup2CityTextView);
		profileSetup2SchoolTextView = (TextView) findViewById(R.id.profileSetup2SchoolTextView);
		profileSetup1PasscodeEyeImageView = (ImageView) findViewById(R.id.profileSetup1PasscodeEyeImageView);

		tvChildCity = (TextView) findViewById(R.id.tvChildCity);
		tvChildSchool = (TextView) findViewById(R.id.tvChildSchool);

		profileSetup2Grade1ImageView = (ImageView) findViewById(R.id.profileSetup2Grade1ImageView);
		profileSetup2Grade2ImageView = (ImageView) findViewById(R.id.profileSetup2Grade2ImageView);
		profileSetup2Grade3ImageView = (ImageView) findViewById(R.id.profileSetup2Grade3ImageView);
		profileSetup2Grade4ImageView = (ImageView) findViewById(R.id.profileSetup2Grade4ImageView);
		profileSetup2Grade5ImageView = (ImageView) findViewById(R.id.profileSetup2Grade5ImageView);
		boardToggleButton = (ToggleButton) findViewById(R.id.boardToggle);
		genderToggleButton = (ToggleButton) findViewById(R.id.genderToggle);

		profileSetup2ChildNameEditText = (EditText) findViewById(R.id.profileSetup2ChildNameEditText);
		profileSetup2StartFreeTrialImageView = (ImageView) findViewById(R.id.profileSetup2StartFreeTrialImageView);
		profileSetup2EmailEditText = (EditText) findViewById(R.id.profileSetup2EmailEditText);
		TextView tvTermsAndCondition = (TextView) findViewById(R.id.tvTermsAndCondition);

		// Turns the terms line into text with two tappable links.
		customTextView(tvTermsAndCondition);

		profileSetup2Grade1ImageView.setOnClickListener(this);
		profileSetup2Grade2ImageView.setOnClickListener(this);
		profileSetup2Grade3ImageView.setOnClickListener(this);
		profileSetup2Grade4ImageView.setOnClickListener(this);
		profileSetup2Grade5ImageView.setOnClickListener(this);
		// When all passcode digits are entered, the handler drops focus, hides the keyboard and
		// moves focus to the city field.
		profileSetup2PasscodeEditText.setPinEntryListener(new PinEntryHandler(profileSetup2PasscodeEditText));
		tvChildCity.setOnClickListener(onCityClick);
		tvChildSchool.setOnClickListener(onSchoolClick);
		profileSetup2CBSELayout = (RelativeLayout) findViewById(R.id.profileSetup2CBSELayout);
		profileSetup2CBSELayout.setOnClickListener(this);
		profileSetup2StartFreeTrialImageView.setOnClickListener(this);
		// Press and hold on the eye icon: the passcode shows on finger down and hides on finger
		// up. Returning true consumes the event, so no click is also fired.
		profileSetup1PasscodeEyeImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					profileSetup2PasscodeEditText.hideShowPassword(true);

				if (event.getAction() == MotionEvent.ACTION_UP)
					profileSetup2PasscodeEditText.hideShowPassword(false);

				return true;
			}
		});
		boardToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Grade ids depend on the board, so the grade id is looked up again for the same
				// label under the new board and saved for restore. School details are fetched
				// again for the new board, and city and school are cleared because earlier picks
				// belonged to the old board.
				boradId = getBoardSelected();
				setViewBoardFilter();
				if (gradeNameSelectd != null && !gradeNameSelectd.isEmpty()) {
					gradeSelected = storageManager.getGradeId(gradeNameSelectd, getBoardSelected());
					storageManager.setGradeOnBackPressed(gradeSelected);
				}
				AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, null, boradId),
						new Void[0]);
				tvChildSchool.setText("");
				tvChildCity.setText("");
				cityId = -1;
				schoolId = -1;
			}
		});
		genderToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Saved right away so a back press or a later restore sees the latest gender.
				childGender = getGenderSelected();
				storageManager.setGenderOnBackPressed(childGender);
			}
		});
	}

	/**
	 * Checked means board 1 and unchecked means board 2; before init binds the toggle, it returns
	 * 1.
	 */
	private int getBoardSelected() {
		if (boardToggleButton == null)
			return 1;
		else
			return (!boardToggleButton.isChecked()) ? 2 : 1;
	}

	/**
	 * Checked means "M" and unchecked means "F"; before init binds the toggle, it returns "M".
	 */
	private String getGenderSelected() {
		if (genderToggleButton == null)
			return "M";
		else
			return (!genderToggleButton.isChecked()) ? "F" : "M";
	}

	/**
	 * Each link span covers only the phrase just appended, from length minus phrase length up to
	 * length. The 66-character prefix plus "Terms & Conditions" (18 characters) gives a length of
	 * 84, so that span is 66 to 84. The Privacy Policy span is placed the same way after " and the
	 * " is added.
	 */
	private void customTextView(TextView view) {
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(
				"By clicking on the 'Start Free Trial' button below I agree to the ");
		spanTxt.append("Terms & Conditions");
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Navigator.launchBrowserIntent(mContext, "www.learnapp.example/tandc.html");
			}
		}, spanTxt.length() - "Terms & Conditions".length(), spanTxt.length(), 0);
		spanTxt.append(" and the ");
		spanTxt.append("Privacy Policy");
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Navigator.launchBrowserIntent(mContext, "www.learnapp.example/privacy.html");
			}
		}, spanTxt.length() - "Privacy Policy".length(), spanTxt.length(), 0);
		spanTxt.append(" of PlayAblo");
		// Without LinkMovementMethod the ClickableSpans show but never get taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK, so a cancelled pick leaves the current city and school as they
		// were.
		if (resultCode == -1) {
			if (requestCode == REQ_CITY) {
				// A missing "id" extra gives -1, which keeps the school picker disabled.
				cityId = data.getIntExtra("id", -1);
				tvChildCity.setText(data.getStringExtra("name"));
				childCity = data.getStringExtra("name");

			} else if (requestCode == REQ_SCHOOL) {
				schoolId = data.getIntExtra("id", -1);
				tvChildSchool.setText(data.getStringExtra("name"));
				childSchool = data.getStringExtra("name");
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Saves the draft before leaving so onCreate can rebuild it next time. Only a picked
		// grade, a non-empty name, a non-empty gender and a non-empty email (in PREPAID mode)
		// overwrite stored values.
		if (gradeSelected != -1)
			storageManager.setGradeOnBackPressed(gradeSelected);
		if (boradId != -1)
			storageManager.setBoardOnBackPressed(boradId);
		if (!TextUtils.isEmpty(profileSetup2ChildNameEditText.getText().toString().trim())) {
			storageManager.setChildNameOnBackPressed(profileSetup2ChildNameEditText.getText().toString().trim());
		}
		if (!TextUtils.isEmpty(childGender)) {
			storageManager.setGenderOnBackPressed(childGender);
		}
		if (!TextUtils.isEmpty(profileSetup2EmailEditText.getText().toString().trim())
				&& "PREPAID".equals(storageManager.getSetupMode())) {
			storageManager.setSignUpEmail(profileSetup2EmailEditText.getText().toString().trim());
		}
		
		super.onBackPressed();
	}

	/**
	 * Highlights exactly one grade image: the first label from "1" to "5" whose board-specific id
	 * equals either the stored grade or gradeSelected. For example, if gradeSelected is the id for
	 * "3", the checks for 1 and 2 fail and image 3 becomes active while the others are normal. If
	 * no label matches, the images are left unchanged.
	 */
	private void setView() {
		if (!(storageManager.getGradeOnBackPressed() == storageManager.getGradeId("1", getBoardSelected()))
				&& !(gradeSelected == storageManager.getGradeId("1", getBoardSelected()))) {
			if (!(storageManager.getGradeOnBackPressed() == storageManager.getGradeId("2", getBoardSelected()))
					&& !(gradeSelected == storageManager.getGradeId("2", getBoardSelected()))) {
				if (!(storageManager.getGradeOnBackPressed() == storageManager.getGradeId("3", getBoardSelected()))
						&& !(gradeSelected == storageManager.getGradeId("3", getBoardSelected()))) {
					if (!(storageManager.getGradeOnBackPressed() == storageManager.getGradeId("4", getBoardSelected()))
							&& !(gradeSelected == storageManager.getGradeId("4", getBoardSelected()))) {
						if ((storageManager.getGradeOnBackPressed() == storageManager.getGradeId("5",
								getBoardSelected())) || (gradeSelected == storageManager.getGradeId("5", getBoardSelected()))) {
							profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
							profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
							profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
							profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
							profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_active);

						}
					} else {
						profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
						profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
						profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
						profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_active);
						profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);

					}
				} else {
					profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
					profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
					profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_active);
					profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
					profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
				}
			} else {
				profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_normal);
				profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_active);
				profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
				profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
				profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
			}

		} else {

			profileSetup2Grade1ImageView.setImageResource(R.drawable.class_one_active);
			profileSetup2Grade2ImageView.setImageResource(R.drawable.class_two_normal);
			profileSetup2Grade3ImageView.setImageResource(R.drawable.class_third_normal);
			profileSetup2Grade4ImageView.setImageResource(R.drawable.class_fourth_normal);
			profileSetup2Grade5ImageView.setImageResource(R.drawable.class_fifth_normal);
		}
	}

	/**
	 * Board 2 shows only the grades whose label has an entry in the ICSE grade map. Missing grades
	 * use INVISIBLE rather than GONE, so the remaining images keep their positions. Any other
	 * board shows all five.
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

	@Override
	public void onClick(View view) {
		// The handling is split across two switch statements: the first covers grades 1 and 2, the
		// second covers grades 3 to 5 and the submit button. Each view id matches at most one case
		// across both.
		switch (view.getId()) {
		case R.id.profileSetup2Grade1ImageView:
			// Every grade tap resolves the id for the current board, saves it for restore, and
			// keeps the label so a later board change can look it up again.
			gradeSelected = storageManager.getGradeId("1", getBoardSelected());
			storageManager.setGradeOnBackPressed(gradeSelected);
			gradeNameSelectd = "1";
			setView();
			break;
		case R.id.profileSetup2Grade2ImageView:
			gradeSelected = storageManager.getGradeId("2", getBoardSelected());
			storageManager.setGradeOnBackPressed(gradeSelected);
			gradeNameSelectd = "2";
			setView();
			break;
		}
		switch (view.getId()) {
		case R.id.profileSetup2Grade3ImageView:
			gradeSelected = storageManager.getGradeId("3", getBoardSelected());
			storageManager.setGradeOnBackPressed(gradeSelected);
			gradeNameSelectd = "3";
			setView();
			break;
		case R.id.profileSetup2Grade4ImageView:
			gradeSelected = storageManager.getGradeId("4", getBoardSelected());
			storageManager.setGradeOnBackPressed(gradeSelected);
			gradeNameSelectd = "4";
			setView();
			break;
		case R.id.profileSetup2Grade5ImageView:
			gradeSelected = storageManager.getGradeId("5", getBoardSelected());
			storageManager.setGradeOnBackPressed(gradeSelected);
			gradeNameSelectd = "5";
			setView();
			break;
		case R.id.profileSetup2StartFreeTrialImageView:
			childName = profileSetup2ChildNameEditText.getText().toString().trim();
			signupEmail = profileSetup2EmailEditText.getText().toString().trim();
			passCode = profileSetup2PasscodeEditText.getFullPin();
			// Checks run in this order and the first failure wins: empty passcode, passcode not 5
			// long, everything blank, no grade, no name, no gender, then the email. For example,
			// "1234" shows the 5-digit message whatever else is filled. City and school are not
			// required.
			if (TextUtils.isEmpty(passCode)) {
				showToast("Password must not be empty!");
			} else if (passCode.length() != 5)
				showToast("Enter valid 5 digit password!");
			else if (gradeSelected == -1 && TextUtils.isEmpty(childName) && childGender.equals("")
					&& TextUtils.isEmpty(childCity) && TextUtils.isEmpty(childSchool))
				showToast("Enter valid data and Start Free Trial!");
			else if (gradeSelected == -1)
				showToast("Select grade!");
			else if (TextUtils.isEmpty(childName))
				showToast("Enter child's name!");
			else if (childGender.equals(""))
				showToast("Select child's gender!");
			else {
				// The email is checked last, and failing it returns before any loader appears.
				if (!StringUtils.isValidEmailAddress(signupEmail)) {
					DisplayUtils.showToast(mContext, "Invalid email id");
					return;
				}
				// The loader flag is set here so signUpCheck does not show a second dialog.
				showProgress("Please wait", false);
				isShowingLoader = true;
				sendBroadcast(new Intent("finish_activity"));
				// Board id, grade id, city and school ids go into the request as they stand, which
				// can be -1 for city and school.
				jsonReq = new RequestJsonCreator(mContext).createPrepaidUserSignUpJson(tempUserId, signupEmail, "",
						passCode, 1, childName, childGender, boradId, gradeSelected, community_code, cityId, schoolId);
				signUpCheck(signupEmail);
			}
			break;
		}
	}

	/**
	 * If the stored sign-up email differs from the email field, earlier sign-up session data is
	 * cleared before the new email is recorded. Then the registration check starts. The stored
	 * email is dereferenced, so getSignUpEmail must not return null here.
	 */
	private void signUpCheck(String emailId) {
		if (!isShowingLoader) {
			isShowingLoader = true;
			showProgress("Please wait", false);

		}
		if (!storageManager.getSignUpEmail().equals(profileSetup2EmailEditText.getText().toString().trim()))
			storageManager.clearParentSignUpSessionData();
		storageManager.setSignUpEmail(emailId);
		AsyncTaskExecutor.executeConcurrently(new SignUpCheckAsync(emailId), new Void[0]);
	}

	/**
	 * Moves focus from the passcode to the city field when every digit is entered, hiding the
	 * keyboard of the first digit box.
	 */
	private class PinEntryHandler implements PinEntryEditText.PinEntryListener {

		private PinEntryEditText pinView;

		public PinEntryHandler(PinEntryEditText pinView) {
			this.pinView = pinView;
		}

		@Override
		public void onPinEntryCompleted(String pin) {
			pinView.clearFocus();
			HardWareUtils.hideKeyBoard(pinView.getTextFieldAt(0));
			tvChildCity.requestFocus();
		}
	}

	private PinEntryEditText.PinEntryListener pinEntryListener = new PinEntryEditText.PinEntryListener() {

		@Override
		public void onPinEntryCompleted(String pin) {
			profileSetup2PasscodeEditText.clearFocus();
		}
	};

	/**
	 * Returns true only when the server reports the email as already registered, and that blocks
	 * sign-up. A null stream, a parse error or any other status gives false, and sign-up goes
	 * ahead.
	 */
	private class SignUpCheckAsync extends AsyncTask<Void, Void, Boolean> {

		private String errorMessage = null;
		private String emailId;
		private CustomDialog customDialog = null;

		public SignUpCheckAsync(String emailId) {
			this.emailId = emailId;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean isSuccess = false;
			String gcmToken = storageManager.getGCMToken();
			JSONObject requestJson = new RequestJsonCreator(mContext).createSignUpEmailCheckJson(emailId);
			InputStream inputStream = WebServiceHandler.checkIfEmailExist(mContext, requestJson);
			if (inputStream != null) {
				String response = StringUtils.convertStreamToString(inputStream);
				try {
					JSONObject json = new JSONObject(response);
					boolean b;
					// Status 506 without "data" counts as registered; with "data", only the exact
					// message "User already exists" counts. If "data" is not an object, the call
					// throws, the exception is caught, and the result stays false.
					if (json.has("status_code") && json.getInt("status_code") == 506) {
						// 506: the email is already registered
						b = json.has("data") ? json.optJSONObject("data").getString("message")
								.equals("User already exists") : true;
					} else
						b = false;
					isSuccess = b;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Not registered: the loader stays up, and the prebuilt jsonReq is posted by the
			// sign-up task.
			if (!result) {
				storageManager.setParentLogout(false);
				storageManager.setSignUpEmail(emailId);
				AsyncTaskExecutor.executeConcurrently(new PrepaidUserSignUpAsynch(), new JSONObject[] { jsonReq });
			} else {
				if (isShowingLoader) {
					isShowingLoader = false;
					hideProgress();
				}
				// The dialog listener hides the progress dialog on OK or cancel.
				customDialog = new CustomDialog(mContext,
						"This email is already registered. Please register with another id.", new String[] { "OK" },
						dialogListener);
				customDialog.show();

			}

		}

		private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

			@Override
			public boolean onButtonClick(int index) {

				customDialog.dismiss();
				hideProgress();

				return true;
			}

			@Override
			public void onCancelled() {
				hideProgress();
			}

		};

	}

	/**
	 * Signs in with the given email and pin. On success it stores the session token, the children
	 * list, the parent role and the parent id; the caller then opens the leaderboard and closes
	 * this screen.
	 */
	public class SignInAsynch extends AsyncTask<Void, Void, Boolean> {
		private String errorMessage = null;
		private String emailId;
		private String pinEntered;

		public SignInAsynch(String emailId, String pinEntered) {
			this.emailId = emailId;
			this.pinEntered = pinEntered;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean isSuccess = false;
			String gcmToken = storageManager.getGCMToken();
			JSONObject requestJson = new RequestJsonCreator(mContext).createSignInJson(emailId, pinEntered, gcmToken);
			InputStream inputStream = WebServiceHandler.parentSignIn(mContext, requestJson);
			if (inputStream != null) {
				String response = StringUtils.convertStreamToString(inputStream);
				try {
					JSONObject json = new JSONObject(response);
					// A success status whose "data" is not an object returns false, and the "data"
					// text becomes the toast message.
					if (WebServiceUtils.isSuccess(json)) {

						JSONObject jsonData = json.optJSONObject("data");
						if (jsonData == null) {
							errorMessage = json.optString("data");
							return false;
						}
						String sessionToken = jsonData.getString("SessionToken");
						StorageManager.getInstance(mContext).setSessionToken(sessionToken);
						JSONArray jsonArray = jsonData.getJSONArray("ChildDetails");
						String relationship_id = jsonData.getString("relationship_id");
						// Relationship ids "1", "2" and "3" map to Father, Mother and Guardian;
						// any other value leaves the current parent unchanged.
						if (relationship_id.equals("1")) {
							storageManager.setCurrentParent("Father");
						} else if (relationship_id.equals("2")) {
							storageManager.setCurrentParent("Mother");
						} else if (relationship_id.equals("3")) {
							storageManager.setCurrentParent("Guardian");
						}
						// Uses the activity's signupEmail and passCode, which match the
						// constructor values when started from PrepaidUserSignUpAsynch.
						storageManager.setCurrentParentEmail(signupEmail);
						storageManager.setLastLoginEmail(signupEmail);
						storageManager.setCurrentParentPin(passCode);
						storageManager.setCurrentChildrenDetails(jsonArray.toString());
						// The current child is the first entry of ChildDetails, so the children
						// list must be stored on the line above first.
						storageManager.setCurrentChildId(CommonData.getChildDetail(mContext, 0).getChildId());
						String parentId = jsonData.optString("parent_id");
						storageManager.setCurrentParentId(parentId);

						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			// This is the last step of the success path, so the shared loader is closed here
			// whatever the outcome.
			if (isShowingLoader) {
				isShowingLoader = false;
				hideProgress();
			}
			if (isSuccess) {
				storageManager.setParentLogout(false);
				ActivityInvoker.launchLeaderBoard(mContext, false);
				storageManager.setSetupMode("PREPAID");
				finish();
			} else
				showToast(errorMessage == null ? "Sign in failed!" : errorMessage);
		}
	}

	/**
	 * Posts the prepaid sign-up JSON with the device token added. On success it starts
	 * SignInAsynch with the same email and passcode; on failure it shows a login dialog or a
	 * toast.
	 */
	private class PrepaidUserSignUpAsynch extends AsyncTask<JSONObject, Void, Boolean> {

		private boolean backToLogin = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When started from SignUpCheckAsync the loader is already up, so this only shows it
			// when the task runs on its own.
			if (!isShowingLoader) {
				isShowingLoader = true;
				showProgress("Please wait", false);
			}

		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			boolean isSuccess = false;
			JSONObject requestJson = params[0];
			try {
				// Adds device_token to the shared jsonReq object. If put fails, the error is
				// logged and the request is still sent without it.
				requestJson.put("device_token", storageManager.getGCMToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			InputStream inputStream = WebServiceHandler.prepaidUserSignUp(mContext, requestJson);
			if (inputStream != null) {
				String response = StringUtils.convertStreamToString(inputStream);
				try {
					JSONObject json = new JSONObject(response);
					// A successful sign-up stores the token, children, email, passcode and parent
					// id, and always records the parent as "Father".
					if (WebServiceUtils.isSuccess(json)) {

						JSONObject jsonData = json.getJSONObject("data");
						String sessionToken = jsonData.getString("SessionToken");
						StorageManager.getInstance(mContext).setSessionToken(sessionToken);
						JSONArray jsonArray = jsonData.getJSONArray("ChildDetails");
						storageManager.setCurrentChildrenDetails(jsonArray.toString());
						storageManager.setCurrentParentEmail(signupEmail);
						storageManager.setSignedUpEmail(signupEmail);
						storageManager.setCurrentParent("Father");
						storageManager.setCurrentParentPin(passCode);
						String parentId = jsonData.optString("parent_id");
						storageManager.setCurrentParentId(parentId);

						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			// On success, sign-up and login session data are cleared, then sign-in runs with the
			// same credentials; the loader is left for SignInAsynch to close.
			if (isSuccess) {
				backToLogin = true;
				storageManager.clearParentSignUpSessionData();
				storageManager.clearParentLoginSession();
				AsyncTaskExecutor.executeConcurrently(new SignInAsynch(signupEmail, passCode), new Void[0]);
			} else {
				if (isShowingLoader) {
					isShowingLoader = false;
					hideProgress();
				}
				// When the web-service layer reports the email already exists, the user is sent to
				// login through a dialog. The isFinishing check keeps a dialog from being attached
				// to an activity that is closing, and any exception while showing it is caught and
				// logged.
				if (WebServiceUtils.ifEmailExist()) {
					backToLogin = true;
					storageManager.clearParentSignUpSessionData();
					try {

						if (!((Activity) mContext).isFinishing()) {
							CustomDialog customDialog = new CustomDialog(mContext,
									"This ID is already registered with us. Kindly login!", new String[] { "OK" },
									dialogListener);
							customDialog.show();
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
		 * Closes this screen, clears the login session, sets the login mode and the email to
		 * prefill, and opens the parent login screen as a new, cleared task that is kept out of
		 * history.
		 */
		private void finishApp() {
			finish();
			storageManager.clearParentLoginSession();
			storageManager.setLoginMode("loginMode");
			storageManager.setLoginTextAfterSignUp(signupEmail);
			Intent intent = new Intent(mContext, ActivityLoginParent.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}

		/**
		 * OK opens the login screen with new-task, clear-top and no-history flags. Cancel opens it
		 * with a FROM_SIGN_UP extra and no flags. When backToLogin is false, both fall back to
		 * finishApp.
		 */
		private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

			@Override
			public boolean onButtonClick(int index) {
				if (backToLogin) {
					finish();
					storageManager.setLoginMode("loginMode");
					storageManager.setLoginTextAfterSignUp(signupEmail);
					Intent intent = new Intent(mContext, ActivityLoginParent.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				} else
					finishApp();
				return true;
			}

			@Override
			public void onCancelled() {
				if (backToLogin) {
					finish();
					storageManager.setLoginMode("loginMode");
					storageManager.setLoginTextAfterSignUp(signupEmail);
					Intent intent = new Intent(mContext, ActivityLoginParent.class);
					intent.putExtra("FROM_SIGN_UP", true);
					startActivity(intent);
				} else
					finishApp();
			}

		};
	}
}
