/*
 * Runs the parent's entry screen: a login/sign-up tab switch, a Facebook login path, and
 * background tasks that check whether an email is registered, sign the parent in and choose the
 * next screen. The tab choice and most session values live in the shared storageManager, so later
 * screens and a recreated activity read the same state. A Facebook login goes from onClick through
 * onActivityResult into the callback manager, then onSuccess reads the profile and loginOrSignUp
 * passes the email to SignUpCheckAsync. That task either starts the sign-up path or, for an
 * existing social user on the login tab, feeds a marker PIN into pinEntryListener, which runs
 * SignInAsynch. The isShowingLoader flag guards showProgress so the loader is shown at most once
 * until a completion path hides it.
 */
package com.evvalor.playablo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.CustomDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself both as the click listener for its tabs and buttons and as the Facebook login
 * callback, so the three FacebookCallback methods below receive the outcome that onActivityResult
 * forwards.
 */
public class ActivityLoginParent extends BaseActivity implements OnClickListener, FacebookCallback<LoginResult> {

    /**
     * Request code matched in onActivityResult for the gPlus result; any result that arrives while
     * gPlusClicked is set takes the same branch.
     */
    private static final int RC_SIGN_IN = 9001;
    LinearLayout signupLoginText;
    LinearLayout fbgplusbtn;
    /**
     * Request code sent with the storage permission request in checkPermission and matched in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    private RelativeLayout loginTitleLayout;
    private RelativeLayout signUpTitleLayout;
    private TextView loginTitleTextView;
    private TextView signUpTitleTextView;
    private ImageView divider_login_signup_imageView;
    private ImageView divider_login_signup_imageViewLogin;
    TextView playabloVideoLink;
    ImageView playabloIcon;
    private Button gPlusBotton;
    private Button fbButton;
    private TextView socialOptionsHint;
    private CallbackManager fbCallbackManager;
    /**
     * fbClicked and gPlusClicked record which social button was pressed last, so onActivityResult
     * can route a result even when its request code is not the expected one; each is cleared once
     * its result is handled.
     */
    private boolean fbClicked = false;
    private boolean gPlusClicked = false;
    /**
     * True while the progress dialog is up; each showProgress call is guarded by it and each hide
     * clears it, so overlapping callbacks do not show a second dialog.
     */
    private boolean isShowingLoader = false;
    private ImageView signMeUpButton;
    private View tvForgotPassword;
    private TextView signupEmailError;
    /**
     * Set after a Facebook profile is read; SignUpCheckAsync then records the login type of a new
     * account as 'Fb'.
     */
    private boolean isFB;
    private boolean isGplus;
    private PinEntryEditText loginPinEntry;
    private LinearLayout loginLayout;
    private LinearLayout signupLayout;
    /**
     * Email taken from the Facebook profile in onSuccess; pinEntryListener signs in with it, so it
     * has to be set before that listener runs.
     */
    String emailId;
    /**
     * Last PIN passed to pinEntryListener; SignInAsynch saves it as the parent's PIN only after a
     * full sign-in succeeds.
     */
    private String correctPin;
    /**
     * Login type chosen for a new account in SignUpCheckAsync and sent along with the sign-up
     * mail.
     */
    private String user_flag;

    /**
     * Target screen named by the launching intent; it forces the login tab, is forwarded to the
     * sign-up and user-id screens, picks the destination after sign-in, and is then cleared.
     */
    String screenName = "";

    /**
     * Starts a sign-in for the stored emailId with the given PIN. SignUpCheckAsync also calls it
     * directly with a marker string for social users, so it does not depend on any PIN view.
     */
    private PinEntryEditText.PinEntryListener pinEntryListener = new PinEntryEditText.PinEntryListener() {

        @Override
        public void onPinEntryCompleted(String pinEntered) {

            // Without a connection nothing is sent and no loader is shown, so the caller gets no
            // further callback.
            boolean isConnected = NetworkUtils.isConnected(mContext, true);

            if (!isConnected) {
                return;
            }

            // Captured once so the task keeps this email even if emailId changes before it runs.
            final String mEmailId = emailId;

            // An empty email ends the attempt here, before any loader or request.
            if (mEmailId.isEmpty()) {
                return;
            }

            // Kept in the field because SignInAsynch reads correctPin, not its own pinEntered,
            // when it saves the parent's PIN.
            correctPin = pinEntered;
            if (!isShowingLoader) {
                isShowingLoader = true;
                showProgress("Please wait", false);
            }

            // Stores the login tab as the current mode before the request, which is what
            // onRequestPermissionsResult checks when sign-in waits on permission.
            storageManager.setLoginMode("loginMode");
            AsyncTaskExecutor.executeConcurrently(new SignInAsynch(mEmailId, pinEntered), new Void[] {});

        }
    };

    /**
     * Initialises the Facebook SDK before the layout and init(), because init() builds the
     * callback manager and registers the login callback. It then resumes an interrupted setup and,
     * unless the parent logged out or the activity came from sign-up, restarts the intro sound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login_parent);
        init();

        // An interrupted setup resumes only when a 5-character passcode was saved on back press
        // and the parent has not logged out. A saved grade other than -1 goes straight to profile
        // setup; otherwise shouldOpenSetup decides. Example: passcode '12345', grade -1, mode
        // 'NORMAL' and a valid sign-up email open profile setup 2 with that email.
        if (!TextUtils.isEmpty(storageManager.getPasscodeOnBackPressed()) && storageManager.getPasscodeOnBackPressed().length() == 5 && !storageManager.isParentLogout()) {
            if (storageManager.getGradeOnBackPressed() != -1) {

                Intent gradeScreenGotoItent = new Intent(mContext, ActivityProfileSetup2.class);
                mContext.startActivity(gradeScreenGotoItent);

            } else if (shouldOpenSetup()) {

                // Any setup mode other than 'NORMAL', including none, takes the prepaid path with
                // the last login email.
                if ("NORMAL".equals(storageManager.getSetupMode())) {
                    if (StringUtils.isValidEmailAddress(storageManager.getSignUpEmail())) {
                        ActivityInvoker.launchActivityProfileSetup2(mContext, storageManager.getSignUpEmail());
                    }
                } else {
                    ActivityInvoker.launchActivityPrepaidUserSetup(mContext, storageManager.getLastLoginEmail());
                }
            }

        }

        // FROM_SIGN_UP defaults to false, so a plain launch plays the intro unless the parent is
        // logged out.
        boolean fromSignUp = getIntent().getBooleanExtra("FROM_SIGN_UP", false);
        if (!storageManager.isParentLogout() && !fromSignUp) {

            // The player under this key is released before it is prepared again, so the intro
            // starts over each time this screen is created.
            SoundFactory.getInstance(mContext).release("applaunch.main");
            SoundFactory.getInstance(mContext).preparePlayer("applaunch.main", R.raw.sound_intro_to_game, true, null);
        }
        // The returned connection state is not used here.
        NetworkUtils.isConnected(mContext, true);
    }

    /**
     * True when the parent is not logged out and either a sign-up email is stored or the mode is
     * 'PREPAID' with a stored last login email. Example: empty sign-up email, mode 'PREPAID', a
     * last login email and no logout give true; the same with mode 'NORMAL' gives false.
     */
    private boolean shouldOpenSetup() {
        return ((!TextUtils.isEmpty(storageManager.getSignUpEmail()) || ("PREPAID".equals(storageManager.getSetupMode()) && !TextUtils.isEmpty(storageManager.getLastLoginEmail()))) && !storageManager.isParentLogout());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the sign-up tab when 'signUpMode' is stored on return to this screen; the
        // login tab is not reapplied here.
        if (!TextUtils.isEmpty(storageManager.getLoginMode()) && storageManager.getLoginMode().equals("signUpMode")) {
            setSignUpMode();
        }

        // Clears a stored OTP success flag on each return to this screen.
        if (storageManager.isOTPSuccess()) {
            storageManager.setOTPSuccess(false);
        }
    }

    @Override
    public void onBackPressed() {

        // Back ends the whole process instead of returning to an earlier screen; System.exit is
        // reached only if the kill has not already ended it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Binds views and listeners, starts the grade/board fetch and two school-details fetches, and
     * picks the tab to show; onCreate calls it after setContentView because every lookup here
     * needs the layout.
     */
    private void init() {
        GetGradeAndBoardAysnc getGradeAndBoardAysnc = new GetGradeAndBoardAysnc(mContext);
        AsyncTaskExecutor.executeConcurrently(getGradeAndBoardAysnc, new Void[]{});

        signupLoginText = (LinearLayout) findViewById(R.id.layoutloginsignup);
        fbgplusbtn = (LinearLayout) findViewById(R.id.socialOptions);

        loginTitleLayout = (RelativeLayout) findViewById(R.id.loginTitleLayout);
        signUpTitleLayout = (RelativeLayout) findViewById(R.id.signUpTitleLayout);
        loginTitleTextView = (TextView) findViewById(R.id.loginTitleTextView);
        signUpTitleTextView = (TextView) findViewById(R.id.signUpTitleTextView);
        divider_login_signup_imageView = (ImageView) findViewById(R.id.divider_login_signup_imageView);
        divider_login_signup_imageViewLogin = (ImageView) findViewById(R.id.divider_login_signup_imageView1);
        playabloVideoLink = (TextView) findViewById(R.id.playabloVideoLink);
        playabloIcon = (ImageView) findViewById(R.id.playabloIcon);

        playabloIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLoginParent.this, ActivityPlayabloVideo.class);
                startActivity(intent);
            }
        });
        playabloVideoLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLoginParent.this, ActivityPlayabloVideo.class);
                startActivity(intent);
            }
        });

        fbButton = (Button) findViewById(R.id.fbButton);
        gPlusBotton = (Button) findViewById(R.id.gPlusButton);
        socialOptionsHint = (TextView) findViewById(R.id.socialOptionsHint);

        socialOptionsHint.setOnClickListener(this);

        loginTitleLayout.setOnClickListener(this);
        signUpTitleLayout.setOnClickListener(this);

        // The callback manager made here is the one onActivityResult feeds, so the Facebook result
        // reaches onSuccess, onCancel or onError on this activity.
        fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbCallbackManager, this);
        // Removes any compound drawables from the Facebook button.
        fbButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

        fbButton.setOnClickListener(this);
        gPlusBotton.setOnClickListener(this);

        // With no screenName extra the stored mode is restored, and neither tab is styled when
        // none is stored; any non-empty screenName forces the login tab.
        screenName = getIntent().getStringExtra("screenName");
        if (TextUtils.isEmpty(screenName)) {
            if ("signUpMode".equals(storageManager.getLoginMode())) {
                setSignUpMode();
            } else if ("loginMode".equals(storageManager.getLoginMode())) {
                setLoginMode();
            }
        } else {
            setLoginMode();
        }

        // School details are fetched twice, with 1 and then 2 as the third argument; both run
        // concurrently with the grade/board task.
        GetSchoolDetailsTask schoolBoardAsyncTask = new GetSchoolDetailsTask(mContext, null, 1, false);
        AsyncTaskExecutor.executeConcurrently(schoolBoardAsyncTask, new Void[] {});

        schoolBoardAsyncTask = new GetSchoolDetailsTask(mContext, null, 2, false);
        AsyncTaskExecutor.executeConcurrently(schoolBoardAsyncTask, new Void[] {});

    }

    /**
     * Stores the mode both as the 'signUpMode' string, read by onClick and onResume, and as the
     * isLoginMode boolean, read by SignUpCheckAsync, then moves the highlight colour, divider and
     * hint to sign-up.
     */
    private void setSignUpMode() {
        storageManager.setLoginMode("signUpMode");
        storageManager.setIsLoginMode(false);
        loginTitleTextView.setTextColor(Color.parseColor("#212121"));
        loginTitleTextView.setTypeface(null, Typeface.NORMAL);

        signUpTitleTextView.setTextColor(Color.parseColor("#fc664d"));
        signUpTitleTextView.setTypeface(null, Typeface.BOLD);

        divider_login_signup_imageView.setVisibility(View.VISIBLE);
        divider_login_signup_imageViewLogin.setVisibility(View.INVISIBLE);
        socialOptionsHint.setText(getString(R.string.signUpHint));

    }

    /**
     * Mirror of setSignUpMode: stores 'loginMode' and true, highlights the login title, shows the
     * other divider and sets the login hint.
     */
    private void setLoginMode() {
        storageManager.setLoginMode("loginMode");
        storageManager.setIsLoginMode(true);

        loginTitleTextView.setTextColor(Color.parseColor("#fc664d"));
        loginTitleTextView.setTypeface(null, Typeface.BOLD);

        signUpTitleTextView.setTextColor(Color.parseColor("#212121"));
        signUpTitleTextView.setTypeface(null, Typeface.NORMAL);

        divider_login_signup_imageView.setVisibility(View.INVISIBLE);
        divider_login_signup_imageViewLogin.setVisibility(View.VISIBLE);
        socialOptionsHint.setText(getString(R.string.loginHint));

    }

    /**
     * Routes a returned result by request code or, failing that, by which social button was
     * pressed. Only the Facebook branch forwards to fbCallbackManager, whose callbacks later hide
     * the loader shown here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gPlus branch only shows the loader and clears its flag.
        if (requestCode == RC_SIGN_IN || gPlusClicked) {
            if (!isShowingLoader) {
                isShowingLoader = true;
                showProgress("Please wait", false);
            }
            gPlusClicked = false;
        } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() || fbClicked) { //Result returned after clicking on Facebook button

            if (!isShowingLoader) {
                isShowingLoader = true;
                showProgress("Please wait", false);
            }
            fbClicked = false;
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tab taps switch the stored mode; the Facebook button starts a native-first login that asks
     * only for the email permission; the hint text opens the next screen for the current mode.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loginTitleLayout) {
            setLoginMode();
        } else if (v.getId() == R.id.signUpTitleLayout) {
            setSignUpMode();

        } else if (v.getId() == R.id.gPlusButton) {
            // Only records the press; onActivityResult relies on this flag.
            gPlusClicked = true;
        } else if (v.getId() == R.id.fbButton) {
            fbClicked = true;
            // Cleared so a pending gPlus flag cannot capture the Facebook result in
            // onActivityResult, which checks the gPlus branch first.
            gPlusClicked = false;
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK).logInWithReadPermissions(this, Collections.singletonList("email"));

        }

        if (v.getId() == R.id.socialOptionsHint) {

            // Any stored mode other than 'signUpMode', including none, opens the user-id login
            // screen; screenName is passed on in both cases.
            if ("signUpMode".equals(storageManager.getLoginMode())) {
                Intent signUpIntent = new Intent(this, ActivitySignUpScreen.class);
                signUpIntent.putExtra("screenName", screenName);
                startActivity(signUpIntent);
            } else {
                Intent loginIntent = new Intent(this, ActivityUserId.class);
                loginIntent.putExtra("screenName", screenName);
                startActivity(loginIntent);
            }
        }
    }

    /**
     * Saves the email as the sign-up email before checking it, so SignUpCheckAsync and later setup
     * screens read the same value.
     */
    private void signUpCheck(String emailId) {
        if (!isShowingLoader) {
            isShowingLoader = true;
            showProgress("Please wait", false);
        }
        storageManager.setSignUpEmail(emailId);
        AsyncTaskExecutor.executeConcurrently(new SignUpCheckAsync(emailId), new Void[] {});

    }

    /**
     * Checks the email that onSuccess stored as the login text after sign-up.
     */
    private void loginOrSignUp() {
        signUpCheck(storageManager.getLoginTextAfterSignUp());

    }

    /**
     * Signs in with the stored parent mobile number and, on success, replaces only the stored
     * children details. The request runs on the calling thread and nothing is reported back; a
     * null response, a failed status or a parse error leaves storage unchanged.
     */
    public static void DoDummySignIn(Context mContext) {

        StorageManager mStorageManager = StorageManager.getInstance(mContext);

        RequestJsonCreator mRequestJsonCreator = new RequestJsonCreator(mContext);

        JSONObject requestJson = mRequestJsonCreator.createLoginUser(mStorageManager.getParentMobileNumber());

        InputStream serverResponse = WebServiceHandler.parentSignIn(mContext, requestJson);

        if (serverResponse != null) {

            String responseStr = StringUtils.convertStreamToString(serverResponse);

            try {

                JSONObject responseJson = new JSONObject(responseStr);

                if (WebServiceUtils.isSuccess(responseJson)) {

                    JSONObject resData = responseJson.getJSONObject("data");

                    JSONArray childrenDetails = resData.getJSONArray("ChildDetails");

                    mStorageManager.setCurrentChildrenDetails(childrenDetails.toString());
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Called once the callback manager accepts a login; asks the Graph API for id, name, email and
     * picture and continues in the completion callback.
     */
    @Override
    public void onSuccess(final LoginResult loginResult) {
        if (!isShowingLoader) {
            isShowingLoader = true;
            showProgress("Please wait", false);
        }
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject json, GraphResponse response) {
                        try {

                            // Marks the session as social first, before any profile field is read,
                            // so SignUpCheckAsync treats this as a social login.
                            storageManager.setIsSocial(true);

                            String parent_name = json.getString("name");
                            storageManager.setCurrentParentname(parent_name);
                            String fbId = json.getString("id");
                            storageManager.setFbId(fbId);
                            // The picture URL sits at picture.data.url; if any level is missing,
                            // getJSONObject throws and the catch below runs.
                            String picUrl = json.getJSONObject("picture").getJSONObject("data").getString("url");
                            storageManager.setFbProfilePicUri(picUrl);
                            // getString throws when the profile has no email, which also ends in
                            // the catch; the empty check covers an email that is present but
                            // blank.
                            String email = json.getString("email");

                            if (TextUtils.isEmpty(email)) {
                                showToast("Unable to signup through FB. Kindly signup through Email id");
                                Intent facebookSignUp = new Intent(ActivityLoginParent.this, ActivitySignUpScreen.class);
                                ActivityLoginParent.this.startActivity(facebookSignUp);
                            } else {
                                // The email is stored both as the text loginOrSignUp checks and as
                                // the current parent email before the check starts.
                                storageManager.setLoginTextAfterSignUp(email);
                                emailId = json.getString("email");
                                storageManager.setCurrentParentEmail(emailId);
                                isFB = true;
                                loginOrSignUp();
                            }

                        } catch (Throwable e) {
                            // Any failure while reading the profile hides the loader and reports a
                            // missing email.
                            if (isShowingLoader) {
                                isShowingLoader = false;
                                hideProgress();
                            }

                            DisplayUtils.showToast(mContext, "Whoops! EmailID not found.");
                        }
                    }
                });
        // The requested fields have to include email, or getString above always throws and the
        // callback falls into the catch.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * A cancelled Facebook login only hides the loader; the tab and stored state stay as they
     * were.
     */
    @Override
    public void onCancel() {

        if (isShowingLoader) {
            isShowingLoader = false;
            hideProgress();
        }
    }

    @Override
    public void onError(FacebookException error) {

        if (isShowingLoader) {
            isShowingLoader = false;
            hideProgress();
        }

        // Compares the whole error text; on this exact message the current Facebook session is
        // logged out and the login starts again with the same behaviour and permission.
        if ("User logged in as different Facebook user.".equals(error.toString())) {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
                    .logInWithReadPermissions(this, Collections.singletonList("email"));

        }else {
            DisplayUtils.showToast(mContext, "Facebook Login Failed, Please try again !");
        }
    }

    /**
     * Asks the server whether this app build is still supported and, back on the main thread,
     * shows an optional or a mandatory update dialog.
     */
    public class AppSupportStatusAsyncTask extends AsyncTask<Void, Void, String> {

        /** Seven days in milliseconds. */
        private static final long CHECK_THRESHOLD = 604800000L;
        private Context mContext;
        private StorageManager mStorageManager;

        String updatemsg;
        CustomDialog dialog = null;
        private boolean isMandatory;
        /**
         * Button 0 opens the store page, closes the dialog and exits; other buttons return false.
         * Cancelling exits only when the dialog is mandatory, so an optional update can be
         * dismissed.
         */
        private CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
            @Override
            public boolean onButtonClick(int which) {

                switch (which) {
                    case 0:
                        openPlayStore();
                        dialog.dismiss();
                        System.exit(0);
                        break;
                }
                return false;
            }

            @Override
            public void onCancelled() {
                if (isMandatory)
                    System.exit(0);
            }
        };

        public AppSupportStatusAsyncTask(Context mContext) {

            this.mContext = mContext;
            this.mStorageManager = StorageManager.getInstance(this.mContext);
        }

        /**
         * Returns 'UP_TO_DATE' unless the response has a data object; then its message becomes the
         * status and its text the dialog body. A null response or a parse error keeps the default.
         */
        @Override
        protected String doInBackground(Void... voids) {

            String status = "UP_TO_DATE";

            mStorageManager.getGCMToken();

            RequestJsonCreator mRequestJsonCreator = new RequestJsonCreator(mContext);

            JSONObject requestJson = mRequestJsonCreator.createAppSupportStatusJson();

            InputStream serverResponse = WebServiceHandler.checkAppSupportStatus(mContext, requestJson);

            if (serverResponse != null) {

                String responseStr = StringUtils.convertStreamToString(serverResponse);
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(responseStr);
                    JSONObject data = responseJson.optJSONObject("data");
                    if(data == null){
                        return status;
                    }
                    status = data.getString("message");
                    updatemsg = data.getString("text");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The check time is recorded only while this activity is alive; if it is
                // finishing, a new login screen is started instead of a dialog.
                if (!isFinishing()) {
                    mStorageManager.setLastAppStatusCheckTime();

                    // Example: 'OBSOLETE_APP' sets isMandatory to true and shows the exit button,
                    // so cancelling closes the app; any status other than the three named ones
                    // shows nothing.
                    if ("UP_TO_DATE".equals(result)) {
                        return;
                    }
                    if ("UPDATE_AVAILABLE".equals(result)) {
                        isMandatory = false;
                        String[] buttonText = new String[]{"Sure", "Maybe Later"};
                        dialog = new CustomDialog(mContext, updatemsg, buttonText, listener);
                        dialog.show();
                    }
                    if ("OBSOLETE_APP".equals(result)) {
                        isMandatory = true;
                        String[] buttonText = new String[]{"Sure", "Exit PlayAblo"};
                        dialog = new CustomDialog(mContext, updatemsg, buttonText, listener);
                        dialog.show();
                    }
                } else {
                    Intent intent = new Intent(ActivityLoginParent.this, ActivityLoginParent.class);
                    startActivity(intent);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Tries the market URI first and falls back to the web page when no activity can handle
         * it.
         */
        private void openPlayStore() {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.example.app")));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.example.app")));
            }
        }

    }

    /**
     * Asks the server whether the email is registered. A new email starts the sign-up path; an
     * existing one either signs a social user straight in or tells the parent to log in.
     */
    private class SignUpCheckAsync extends AsyncTask<Void, Void, Boolean> {
        private String emailId;
        private boolean backToLogin = false;
        private String errorMessage = null;
        private CustomDialog customDialog = null;
        String loginType;
        /**
         * Both dismiss paths act only after the 'already registered' dialog has set backToLogin,
         * and then switch to the login tab.
         */
        private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onCancelled() {

                if (backToLogin) {
                    if (customDialog != null) {
                        customDialog.dismiss();
                        setLoginMode();
                    }
                }
            }

            @Override
            public boolean onButtonClick(int which) {
                if (backToLogin) {
                    if (customDialog != null) {
                        customDialog.dismiss();
                        setLoginMode();
                    }
                }
                return true;
            }
        };

        public SignUpCheckAsync(String emailId) {
            this.emailId = emailId;

        }

        /**
         * Returns true only when data.message is exactly 'User already exists'. errorMessage is
         * preset and cleared only after data, loginType and message are all read, so a null
         * response, missing data or a parse failure ends as a toast rather than as a new user.
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            InputStream serverResponse;
            String responseStr;
            RequestJsonCreator jsonCreator = new RequestJsonCreator(ActivityLoginParent.this.mContext);
            JSONObject requestJson = jsonCreator.createSignUpEmailCheckJson(emailId);

            serverResponse = WebServiceHandler.checkIfEmailExist(mContext, requestJson);
            boolean response = false;
            errorMessage = "Unable to verify email. Please try again!";
            if (serverResponse != null) {
                responseStr = StringUtils.convertStreamToString(serverResponse);
                try {
                    JSONObject responseJson = new JSONObject(responseStr);
                    if (responseJson.has("data")) {
                        JSONObject resData = responseJson.optJSONObject("data");
                        loginType = resData.getString("loginType");
                        response = (resData.getString("message").equals("User already exists"));
                        errorMessage = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean mUserCreated) {
            super.onPostExecute(mUserCreated);

            // Errors stop here, before any stored state changes.
            if (errorMessage != null) {
                if (isShowingLoader) {
                    isShowingLoader = false;
                    hideProgress();
                }
                showToast(errorMessage);
                return;
            }

            // New email: the session is marked logged out and switched to sign-up mode with this
            // email stored.
            if (!mUserCreated) {
                ActivityLoginParent.this.storageManager.setParentLogout(true);
                ActivityLoginParent.this.storageManager.setSignUpEmail(emailId);
                ActivityLoginParent.this.storageManager.setLoginMode("signUpMode");
                // The login type is 'mail' for a non-social login; a Facebook login sets 'Fb', and
                // isGplus sets 'G+' after that, so the last matching flag wins. Example: a social
                // Facebook user skips 'mail' and stores 'Fb'.
                if (!ActivityLoginParent.this.storageManager.isSocial()) {
                    user_flag = "mail";
                    ActivityLoginParent.this.storageManager.setLoginType(user_flag);

                }

                if(isFB){
                    user_flag = "Fb";
                    ActivityLoginParent.this.storageManager.setLoginType(user_flag);
                }

                if(isGplus){
                    user_flag = "G+";
                    ActivityLoginParent.this.storageManager.setLoginType(user_flag);
                }

                String emailId = ActivityLoginParent.this.storageManager.getSignUpEmail();
                String user_flag1 = user_flag;
                // The sign-up mail is sent whether or not the next screen opens.
                AsyncTaskExecutor.executeConcurrently(new sendSignupMail(emailId, user_flag1), new Void[] {});

                GetSchoolDetailsTask schoolBoardAsyncTask = new GetSchoolDetailsTask(mContext, null, 1);
                AsyncTaskExecutor.executeConcurrently(schoolBoardAsyncTask, new Void[] {});

                GetGradeAndBoardAysnc getGradeAndBoardAysnc = new GetGradeAndBoardAysnc(mContext);
                AsyncTaskExecutor.executeConcurrently(getGradeAndBoardAysnc, new Void[]{});

                boolean isConnected = NetworkUtils.isConnected(mContext, true);

                // The phone-number screen opens only when online and storage permission is already
                // held. If checkPermission has to ask, a grant in sign-up mode makes
                // onRequestPermissionsResult run signUpCheck again, which comes back here with the
                // permission in place.
                if (isConnected && checkPermission()) {
                    Intent genrateOTP = new Intent(ActivityLoginParent.this, ActivityPhoneNoOTP.class);
                    ActivityLoginParent.this.startActivity(genrateOTP);
                }

                if (isShowingLoader) {
                    isShowingLoader = false;
                    hideProgress();
                }

                // Only a non-social sign-up that is online closes this screen; social sign-ups
                // keep it open.
                if (isConnected && !ActivityLoginParent.this.storageManager.isSocial())
                    finish();

            } else {
                // Existing email: leftover sign-up data is cleared and the parent counts as logged
                // in.
                ActivityLoginParent.this.storageManager.clearParentSignUpSessionData();
                ActivityLoginParent.this.storageManager.setParentLogout(false);

                // A social login on the login tab signs in directly, passing a fixed marker string
                // as the PIN through pinEntryListener, which uses the emailId field set by
                // onSuccess. The same string is then stored as the current parent PIN.
                if (ActivityLoginParent.this.storageManager.isSocial() && ActivityLoginParent.this.storageManager.isLoginMode()) {

                    pinEntryListener.onPinEntryCompleted("#SOciAL");
                    ActivityLoginParent.this.storageManager.setCurrentParentPin("#SOciAL");
                } else {
                    if (isShowingLoader) {
                        isShowingLoader = false;
                        hideProgress();
                    }

                    // Set before the dialog is shown so either dismiss path returns to the login
                    // tab.
                    backToLogin = true;
                    String[] buttonText = new String[] {"OK"};
                    customDialog = new CustomDialog(ActivityLoginParent.this.mContext, "This email is already registered. Kindly login.", buttonText, dialogListener);
                    customDialog.show();
                }
            }

        }
    }

    /**
     * Returns true when storage write permission is held or the platform is below API 23.
     * Otherwise it starts a request, after an explanation dialog when the system says one is due,
     * and returns false; the answer arrives in onRequestPermissionsResult.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    try {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle("Permission necessary");
                        alertBuilder.setMessage("Read storage permission is necessary to proceed further!!!");
                        alertBuilder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            ActivityCompat.requestPermissions((Activity) mContext,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                } else {
                    ActivityCompat.requestPermissions((Activity) mContext,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                // False even while the request is still pending, so callers have to wait for the
                // result callback before going on.
                return false;
            }
            return true;
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // In login mode this completes a sign-in that waited on permission: the first
                    // stored child becomes current and the leaderboard opens, which assumes at
                    // least one child is stored. In sign-up mode the email check simply runs
                    // again.
                    if (storageManager.getLoginMode().equals("loginMode")) {
                        List<ChildDetail> childData = CommonData.getChildDetail(mContext);
                        storageManager.setCurrentChildId(childData.get(0).getChildId());
                        ActivityInvoker.launchLeaderBoard(mContext);
                        finish();
                    } else {
                        signUpCheck(storageManager.getLoginTextAfterSignUp());
                    }
                }
                return;
            }

        }
    }

    /**
     * Sends the sign-up mail request with the email, the login type and the stored mobile number;
     * the response is not read.
     */
    private class sendSignupMail extends AsyncTask<Void, Void, Void> {

        String emailId;
        String user_flag;

        public sendSignupMail(String email, String user_flag1) {
            this.emailId = email;
            this.user_flag = user_flag1;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            RequestJsonCreator jsonCreator = new RequestJsonCreator(ActivityLoginParent.this.mContext);
            JSONObject requestJson = jsonCreator.createSendSignUpMailJson(emailId, user_flag, storageManager.getParentMobileNumber());
            WebServiceHandler.sendSignUpMail(ActivityLoginParent.this.mContext, requestJson);
            return null;

        }
    }

    /**
     * Signs the parent in with email and PIN, saves the session on success and routes to the next
     * screen on the main thread.
     */
    public class SignInAsynch extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = null;
        private String pinEntered;
        private String emailId;
        private String loginType = null;

        public SignInAsynch(String emailId, String pinEntered) {
            this.emailId = emailId;
            this.pinEntered = pinEntered;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            ActivityLoginParent.this.storageManager.getGCMToken();

            RequestJsonCreator jsonCreator = new RequestJsonCreator(ActivityLoginParent.this.mContext);
            JSONObject requestJson = jsonCreator.createSignInJson(emailId, pinEntered, ActivityLoginParent.this.storageManager.getGCMToken());
            InputStream serverResponse = WebServiceHandler.parentSignIn(mContext, requestJson);
            boolean response = false;

            if (serverResponse != null) {
                String responseStr = StringUtils.convertStreamToString(serverResponse);
                try {
                    JSONObject resData;
                    JSONObject responseJson = new JSONObject(responseStr);
                    // Only a success status can make the result true; a failed status or an
                    // exception returns false with errorMessage still null, which shows the
                    // generic toast.
                    if (WebServiceUtils.isSuccess(responseJson)) {

                        resData = responseJson.optJSONObject("data");

                        // When data is not an object its text becomes the error message; optString
                        // gives an empty string if it is absent.
                        if(resData == null){

                            errorMessage = responseJson.optString("data");

                            return response;
                        }

                        // An absent type reads as an empty string and means a full login with
                        // session data; any other type only records the last login email.
                        loginType = resData.optString("type");

                        if("".equals(loginType)) {
                            //Session Token
                            String sessionToken = resData.getString("SessionToken");
                            ActivityLoginParent.this.storageManager.setParentMobileNumber(resData.getString("mobile_number"));
                            ActivityLoginParent.this.storageManager.setCurrentParentname(resData.getString("parent_name"));
                            StorageManager.getInstance(mContext).setSessionToken(sessionToken);

                            JSONArray childrenDetails = resData.getJSONArray("ChildDetails");
                            String relationship = resData.getString("relationship_id");

                            // Relationship codes 1, 2 and 3 map to Father, Mother and Guardian;
                            // any other code leaves the stored parent as it was.
                            if (relationship.equals("1")) {
                                ActivityLoginParent.this.storageManager.setCurrentParent("Father");
                            } else if (relationship.equals("2")) {
                                ActivityLoginParent.this.storageManager.setCurrentParent("Mother");
                            } else if (relationship.equals("3")) {
                                ActivityLoginParent.this.storageManager.setCurrentParent("Guardian");
                            }
                            ActivityLoginParent.this.storageManager.setCurrentParentEmail(this.emailId);
                            ActivityLoginParent.this.storageManager.setLastLoginEmail(this.emailId);
                            // Uses the correctPin field set by pinEntryListener, not this task's
                            // pinEntered.
                            ActivityLoginParent.this.storageManager.setCurrentParentPin(correctPin);
                            ActivityLoginParent.this.storageManager.setCurrentChildrenDetails(childrenDetails.toString());
                            String parent_id = resData.optString("parent_id");
                            ActivityLoginParent.this.storageManager.setCurrentParentId(parent_id);
                        }
                        else {
                            ActivityLoginParent.this.storageManager.setLastLoginEmail(this.emailId);
                        }
                        response = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // The loader is hidden on every outcome before any routing.
            if (isShowingLoader) {
                isShowingLoader = false;
                hideProgress();
            }

            if (status) {
                ActivityLoginParent.this.storageManager.setParentLogout(false);

                boolean awaitingPermission = false;
                //User registeration is incomplete
                if("temp".equals(loginType)) {
                    // A 'temp' type opens prepaid setup for this email.
                    ActivityInvoker.launchActivityPrepaidUserSetup(mContext, emailId);
                }
                else if("".equals(loginType)) {
                    // If permission has to be requested, routing is skipped and this screen stays
                    // open; onRequestPermissionsResult then opens the leaderboard in login mode,
                    // because screenName is cleared below.
                    awaitingPermission = !checkPermission();
                    if (!awaitingPermission) {
                        if (!TextUtils.isEmpty(screenName)) {
                            int screenNumber = -1;
                            // Looked up before the switch; it can be null when no child matches
                            // the current child id.
                            ChildDetail mChildDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
                            // screenName maps to a destination code: childhome 0, paymentgateway
                            // 1, invitefriends 2, report 3, skillPage 4, anything else -1.
                            // Example: 'report' gives 3, which sets the parent login type and
                            // opens the report screen.
                            switch (screenName) {
                                case "invitefriends":
                                    screenNumber = 2;
                                    break;
                                case "childhome":
                                    screenNumber = 0;
                                    break;
                                case "report":
                                    screenNumber = 3;
                                    break;
                                case "paymentgateway":
                                    screenNumber = 1;
                                    break;
                                case "skillPage":
                                    screenNumber = 4;
                                    break;
                            }
                            switch (screenNumber) {
                                case 0:
                                    // Only the child home destination sets the child login type,
                                    // and it counts a login attempt for the current child when one
                                    // is found.
                                    StorageManager.getInstance(mContext).setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
                                    if (mChildDetail != null) {
                                        ActivityLoginParent.this.storageManager.incrementsChildLoginAttempt(mChildDetail.getChildId());

                                    }
                                    Intent homeActivity = new Intent(ActivityLoginParent.this, HomepageActivity.class);
                                    ActivityLoginParent.this.startActivity(homeActivity);
                                    break;

                                case 1:
                                    Intent paymentIntent = new Intent(ActivityLoginParent.this, com.evvalor.playablo.activities.ActivityPaymentScreen.class);
                                    StorageManager.getInstance(mContext).setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    ActivityLoginParent.this.startActivity(paymentIntent);
                                    break;
                                case 2:
                                    Intent shareIntent = new Intent(ActivityLoginParent.this, com.evvalor.playablo.activities.ShareAppActivity.class);
                                    StorageManager.getInstance(mContext).setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    ActivityLoginParent.this.startActivity(shareIntent);
                                    break;
                                case 3:
                                    Intent reportIntent = new Intent(ActivityLoginParent.this, com.evvalor.playablo.activities.ReportActivity.class);
                                    ActivityLoginParent.this.storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    ActivityLoginParent.this.startActivity(reportIntent);
                                    break;
                                case 4:
                                    Intent skillIntent = new Intent(ActivityLoginParent.this, com.evvalor.playablo.activities.ActivityTopicsSkills.class);
                                    StorageManager.getInstance(mContext).setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    ActivityLoginParent.this.startActivity(skillIntent);
                                    break;
                                default:
                                    // Unknown screen names open the home page only when the
                                    // current child was found; otherwise nothing opens and the
                                    // screen still finishes.
                                    if (mChildDetail != null) {
                                        Intent lastIntent1 = new Intent(ActivityLoginParent.this, HomepageActivity.class);
                                        ActivityLoginParent.this.startActivity(lastIntent1);
                                    }
                                    break;
                            }
                        } else {
                            // With no target screen the first child becomes current and the
                            // leaderboard opens; this assumes the children list is not empty.
                            List<ChildDetail> childData = CommonData.getChildDetail(mContext);
                            storageManager.setCurrentChildId(childData.get(0).getChildId());
                            ActivityInvoker.launchLeaderBoard(mContext);
                        }
                    }
                }
                // Cleared so a later sign-in on this instance uses the default routing.
                screenName = "";
                // Types other than 'temp' and empty also finish here without opening anything.
                if (!awaitingPermission) {
                    ActivityLoginParent.this.finish();
                }
            } else {
                // A server message from the data field is shown when there is one, else the
                // generic text, and any PIN entry view is cleared for another try.
                showToast(errorMessage == null ? "Sign in failed!" : errorMessage);
                if (ActivityLoginParent.this.loginPinEntry != null) {
                    ActivityLoginParent.this.loginPinEntry.clearPassword();
                }
            }
        }
    }

}
