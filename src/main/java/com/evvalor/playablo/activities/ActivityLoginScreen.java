/*
 * Collects a five-digit passcode for the email passed in the launching intent and signs the parent
 * in on a background task. The ten keypad buttons add digits to mpinEntered and advance count, and
 * the fifth digit calls signIn(). SignInAsynch then routes the user by the returned login type and
 * by the optional deep-link screenName. A numeric skill deep link chains GetSkillsBySkillId into
 * GetSubjectsAsync, which share topicId, subjectId and gradeId through the activity's fields. The
 * forgot-passcode link first runs SignUpCheckAsync to confirm the account uses mail login.
 */
package com.evvalor.playablo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.evvalor.playablo.quiz.views.ForgotPasscodeHandler;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.CustomDialog;
import com.cyterix.decider.base.customviews.MEditText;
import com.cyterix.decider.base.customviews.PinEntryEditText;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;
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

public class ActivityLoginScreen extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "ActivityLoginScreen";
    /**
     * Intent extra key for the email whose passcode is entered here; onCreate reads it into
     * emailId.
     */
    public static final String EMAIL = "email";
    Button five;
    /**
     * The five ImageViews fiveImg to oneImg are the passcode dots, filled one at a time by
     * changeImage().
     */
    ImageView fiveImg, oneImg, twoImg, threeImg, fourImg, login;
    /**
     * loginBack leaves through onBackPressed(), and loginClear discards the digits typed so far.
     */
    LinearLayout loginBack, loginClear;
    TextView tvForgotPassword;
    Button one;
    Button two;
    Button three;
    Button four;
    Button six;
    Button seven;
    Button eight;
    Button nine;
    Button zero;
    private Context context;
    /**
     * Number of dots already filled, from 0 to 4. The fifth digit triggers sign-in without
     * incrementing it, so it stays at 4 until clearImage() resets it.
     */
    int count = 0;
    /**
     * Digits in the order they were pressed; signIn() sends them as the passcode, and clearImage()
     * replaces the buffer with an empty one.
     */
    private StringBuffer mpinEntered = new StringBuffer();
    /**
     * Written by GetSkillsBySkillId from the skill rows it parses, where the last row wins. They
     * are read again when picking a child and when opening the skills screen.
     */
    private int topicId, subjectId, gradeId;
    String emailId;
    /**
     * Deep-link target taken from the "screenName" extra; null or empty means normal routing after
     * sign-in.
     */
    String screenName;
    MEditText email;
    PinEntryEditText pinEntryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        // Used both for sign-in and for the forgot-passcode check, so it must hold the email
        // chosen on the previous screen.
        emailId = getIntent().getStringExtra(EMAIL);
        context=this;
        init();
        // Only read after sign-in completes, so reading it after init() makes no difference.
        screenName = getIntent().getStringExtra("screenName");
    }

    /**
     * this init method is to initialize views in the login screen activity
     */
    public void init() {
        // The ten digit keys; each one is wired below to this activity as both its click and its
        // touch listener.
        one = (Button) findViewById(R.id.one);
        two = (Button) findViewById(R.id.two);
        three = (Button) findViewById(R.id.three);
        four = (Button) findViewById(R.id.four);
        five = (Button) findViewById(R.id.five);
        six = (Button) findViewById(R.id.six);
        seven = (Button) findViewById(R.id.seven);
        eight = (Button) findViewById(R.id.eight);
        nine = (Button) findViewById(R.id.nine);
        zero = (Button) findViewById(R.id.zero);
        // The tv1 to tv5 ids are the dot images, not text views.
        oneImg = (ImageView) findViewById(R.id.tv1);
        twoImg = (ImageView) findViewById(R.id.tv2);
        threeImg = (ImageView) findViewById(R.id.tv3);
        fourImg = (ImageView) findViewById(R.id.tv4);
        fiveImg = (ImageView) findViewById(R.id.tv5);
        tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The server check runs only for an address that passes local validation;
                // otherwise the user just sees a toast.
                if (StringUtils.isValidEmailAddress(emailId))
                {
                    // SignUpCheckAsync decides whether a passcode-reset request is actually sent
                    // for this email.
                    AsyncTaskExecutor.executeConcurrently(new SignUpCheckAsync(emailId) , new Void[0]);

                } else {
                    DisplayUtils.showToast(mContext,"Invalid email id");
                }
            }
        });
        loginBack = (LinearLayout) findViewById(R.id.loginback);
        loginClear = (LinearLayout) findViewById(R.id.loginclear);
        loginBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the overridden onBackPressed(), so the on-screen back arrow behaves
                // exactly like the hardware back key.
                ActivityLoginScreen.this.onBackPressed();
            }
        });
        loginClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws away every digit entered so far and empties all five dots.
                clearImage();
            }
        });

        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        five.setOnClickListener(this);
        six.setOnClickListener(this);
        seven.setOnClickListener(this);
        eight.setOnClickListener(this);
        nine.setOnClickListener(this);
        zero.setOnClickListener(this);

        // onTouch() returns true for every event, so the touch handler is where each key shows its
        // pressed look and adds its digit on ACTION_DOWN.
        one.setOnTouchListener(this);
        two.setOnTouchListener(this);
        three.setOnTouchListener(this);
        four.setOnTouchListener(this);
        five.setOnTouchListener(this);
        six.setOnTouchListener(this);
        seven.setOnTouchListener(this);
        eight.setOnTouchListener(this);
        nine.setOnTouchListener(this);
        zero.setOnTouchListener(this);

    }

    @Override
    public void onBackPressed() {
        // ActivityUserId is started before super.onBackPressed() finishes this screen, so back
        // always returns to the email step rather than to whatever is below in the back stack.
        Intent i = new Intent(this, ActivityUserId.class);
        startActivity(i);
        super.onBackPressed();
    }

    /**
     * this method is called once the 5 digit pin is entered and starts the
     * sign in in the background
     */
    public void signIn() {

        // The digits are read before the connectivity check; when offline the method returns
        // without clearing them, so the dots stay filled.
        String password = mpinEntered.toString();
        if (!NetworkUtils.isConnected(mContext, true))
            return;

        // The progress dialog is dismissed in SignInAsynch.onPostExecute on both success and
        // failure.
        showProgress("Please wait", false);
        // The login mode is stored before the request is sent, so it is already set when the
        // sign-in result is handled.
        this.storageManager.setLoginMode("loginMode");
        AsyncTaskExecutor.executeConcurrently(new SignInAsynch(emailId, password) , new Void[0]);
    }

    /**
     * Called after each digit is appended and fills the dot at position count + 1. For example,
     * the third digit moves count from 2 to 3 and fills threeImg. At count 4 it fills the fifth
     * dot and starts sign-in without moving count.
     */
    public void changeImage() {
        if (count == 0) {
            oneImg.setImageResource(R.drawable.overlay);
            count++;
        } else if (count == 1) {
            twoImg.setImageResource(R.drawable.overlay);
            count++;
        } else if (count == 2) {
            threeImg.setImageResource(R.drawable.overlay);
            count++;
        } else if (count == 3) {
            fourImg.setImageResource(R.drawable.overlay);
            count++;
        } else if (count==4){
            fiveImg.setImageResource(R.drawable.overlay);
            signIn();
        }
    }

    /**
     * Returns the entry to its start state: no digits, count 0 and all five dots back to the empty
     * outline. It is used by the Clear button and after a failed sign-in.
     */
    public void clearImage(){
        count = 0;
        mpinEntered = new StringBuffer();
        oneImg.setImageResource(R.drawable.circlepinentry);
        twoImg.setImageResource(R.drawable.circlepinentry);
        threeImg.setImageResource(R.drawable.circlepinentry);
        fourImg.setImageResource(R.drawable.circlepinentry);
        fiveImg.setImageResource(R.drawable.circlepinentry);
    }

    /**
     * Maps a key's view id to its digit and advances the dots; this is the same mapping onTouch
     * applies on ACTION_DOWN.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.one) {
            mpinEntered.append("1");
            changeImage();
        } else if (id == R.id.two){
            mpinEntered.append("2");
            changeImage();
        } else if (id == R.id.three) {
            mpinEntered.append("3");
            changeImage();
        } else if (id == R.id.four) {
            mpinEntered.append("4");
            changeImage();
        } else if (id == R.id.five) {
            mpinEntered.append("5");
            changeImage();
        } else if (id == R.id.six) {
            mpinEntered.append("6");
            changeImage();
        } else if (id == R.id.seven) {
            mpinEntered.append("7");
            changeImage();
        } else if (id == R.id.eight) {
            mpinEntered.append("8");
            changeImage();
        } else if (id == R.id.nine) {
            mpinEntered.append("9");
            changeImage();
        } else if (id == R.id.zero) {
            mpinEntered.append("0");
            changeImage();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.one) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                one.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                one.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("1");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                one.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                one.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id ==R.id.two) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                two.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                two.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("2");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                two.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                two.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id ==R.id.three) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                three.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                three.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("3");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                three.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                three.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id ==R.id.four) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                four.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                four.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("4");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                four.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                four.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.five) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                five.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                five.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("5");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                five.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                five.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.six) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                six.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                six.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("6");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                six.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                six.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.seven) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                seven.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                seven.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("7");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                seven.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                seven.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.eight) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                eight.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                eight.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("8");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                eight.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                eight.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.nine) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                nine.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                nine.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("9");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                nine.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                nine.setTextColor(Color.parseColor("#ffffff"));
            }
        } else if (id == R.id.zero) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                zero.setBackground(getResources().getDrawable(R.drawable.pinentrytouch));
                zero.setTextColor(Color.parseColor("#3e726a"));
                mpinEntered.append("0");
                changeImage();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                zero.setBackground(getResources().getDrawable(R.drawable.circlepinentry));
                zero.setTextColor(Color.parseColor("#ffffff"));
            }
        }
        // Claiming every event keeps the rest of the gesture coming to this listener, so the
        // ACTION_UP that restores the key's look is delivered here.
        return true;
    }

    /**
     * Checks the external storage write permission and asks for it when it is missing.
     *
     * @return true if the permission is already granted or not needed on this version
     */
    public boolean checkPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // The rationale flag is true after an earlier denial. In that case a
                // non-cancelable dialog explains the need, and its positive button repeats the
                // request with the same code.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(false);
                        builder.setTitle("Permission necessary");
                        builder.setMessage("Read storage permission is necessary to proceed further!!!");
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //request for storage permission
                                ActivityCompat.requestPermissions((Activity) mContext,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When no rationale is needed, the system prompt is shown directly with code
                    // 123.
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);

                }
            }
        }
        return granted;
    }

    /**
     * Opens the leader board for the first child once the storage permission
     * requested with code 123 is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                List<ChildDetail> list = CommonData.getChildDetail(mContext);
                // Only a null list is skipped here; otherwise the child at index 0 is taken.
                if (list != null)
                    this.storageManager.setCurrentChildId(list.get(0).getChildId());
                ActivityInvoker.launchLeaderBoard(mContext);
                finish();


            }
        }
    }

    /**
     * Takes topic id, subject id and grade id as params in that order. It fetches all subjects for
     * childId's grade and searches them for the matching subject, then for the matching topic. It
     * returns that topic's skills as JSON text and keeps the other topic values in its fields for
     * onPostExecute.
     */
    private class GetSubjectsAsync extends AsyncTask<Integer, Void, String> {
        private int unlockLevelForTopic, remainingDaysForTopic, topicPrice;
        private String subjectType, subjectName, topicName, skillArray;

        private String childId;

        GetSubjectsAsync(String childId)
        {
            this.childId = childId;
        }

        @Override
        protected String doInBackground(Integer... params) {
            int topic_id = params[0];
            int subjectId = params[1];
            int gradeId = params[2];
            InputStream inputStream;

            // Only childId and gradeId go to the server; the subject and topic are picked out of
            // the response on the client side.
            JSONObject jsonObject = (new RequestJsonCreator(mContext)).createGetSubjectJson(childId, gradeId);

            inputStream = WebServiceHandler.getSubjects(mContext, jsonObject);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                JSONObject responseJson;
                JSONObject data;
                JSONArray children;
                try {
                    responseJson = new JSONObject(response);
                    // On a non-success response every field keeps its default, so names stay null,
                    // numbers stay 0 and the returned skill array is null.
                    if (WebServiceUtils.isSuccess(responseJson)) {
                        data = responseJson.getJSONObject("data");
                        children = data.getJSONArray("subjects");

                        for (int i = 0; i < children.length(); i++) {
                            JSONObject subject = children.getJSONObject(i);
                            // The loops keep running after a match, so a later entry with the same
                            // id overwrites values taken from an earlier one.
                            if (subject.getInt("subject_id") == subjectId) {
                                subjectType = subject.getString("SubjectType");
                                subjectName = subject.getString("subject_name");
                                JSONArray topic = subject.getJSONArray("Topic");
                                for (int j = 0; j < topic.length(); j++) {
                                    JSONObject topick = topic.getJSONObject(j);
                                    if (topick.getInt("topic_id") == topic_id) {
                                        topicName = topick.getString("topic_name");
                                        unlockLevelForTopic = topick.getInt("unlocked_level");
                                        remainingDaysForTopic = topick.getInt("remainingDays");
                                        // The price with tax is rounded to the nearest whole unit,
                                        // so 118.5 becomes 119 and 118.49 becomes 118.
                                        topicPrice = (int) Math.round(topick.getDouble("TopicPriceWithTax"));
                                        skillArray = topick.getJSONArray("skills").toString();
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "GetSubjectsAsync: Failed");
                    }
                } catch (Exception e) {
                    Log.wtf(TAG, "GetSubjectsAsync: ",e );
                }
            }

            // Null when there is no stream, the response is not a success, nothing matched or
            // parsing threw.
            return skillArray;
        }

        @Override
        protected void onPostExecute(String skills) {
            super.onPostExecute(skills);
            // The child whose grade matched becomes current before the skills screen opens.
            // topicId here is the activity field set by GetSkillsBySkillId, the same value that
            // was passed as params[0].
            storageManager.setCurrentChildId(childId);
            ActivityInvoker.launchSkillsActivity(context,subjectName,subjectType,topicName, skills ,topicId,unlockLevelForTopic , remainingDaysForTopic ,topicPrice,true,true);
            finish();

        }
    }

    /**
     * Fetches the details of one skill id given as params[0] and builds a DeepLinkSkillData for
     * each returned row. Along the way it overwrites the activity's subjectId, topicId and
     * gradeId. onPostExecute then looks for a child in that grade and either chains into
     * GetSubjectsAsync or falls back to the leader board.
     */
    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData> > {

        /**
         * Set in onPostExecute from the children JSON that SignInAsynch stored, then handed to
         * GetSubjectsAsync.
         */
        String childId;

        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... params) {
            int skillId = params[0];
            ArrayList<DeepLinkSkillData> skillList = new ArrayList<>();
            InputStream inputStream;
            RequestJsonCreator creator = new RequestJsonCreator(context);
            JSONObject jsonObject = creator.createGetSkillsBySkillId(skillId);
            inputStream = WebServiceHandler.getSkillsBySkillId(context, jsonObject);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A response without "data" gives an empty list, and no error is reported to
                    // the user.
                    if (responseJson.has("data")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        JSONArray skilldetails = data.getJSONArray("skilldetails");
                        if (skilldetails != null && skilldetails.length() > 0) {
                            for (int i = 0; i < skilldetails.length(); i++) {
                                JSONObject jsonObject2 = skilldetails.getJSONObject(i);
                                int skillId1 = jsonObject2.getInt("SkillId");
                                String skillName = jsonObject2.getString("SkillName");
                                double packagePrice = jsonObject2.getDouble("PackagePrice");
                                // These writes go to the activity's fields, not to locals. With
                                // two rows, the second row's subject, topic and grade are the ones
                                // used afterwards.
                                subjectId = jsonObject2.getInt("SubjectId");
                                String subjectName = jsonObject2.getString("SubjectName");
                                topicId = jsonObject2.getInt("TopicId");
                                String topicname = jsonObject2.getString("Topicname");
                                String gradeName = jsonObject2.getString("gradename");
                                gradeId = jsonObject2.getInt("gradeid");
                                String SkillFunName = jsonObject2.getString("SkillFunName");
                                skillList.add(new DeepLinkSkillData(skillId1, skillName, packagePrice
                                        , subjectId, subjectName, topicId, topicname, gradeName, gradeId, SkillFunName));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground: I have no idea why this exception happens every time ", e);
                    e.printStackTrace();
                }
            }
            return skillList;
        }

        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> deepLinkSkillDatas) {
            //find the child id against in the child details
            boolean hasChild = false;
            // The ChildDetails array saved as text by SignInAsynch during a full parent login.
            String currentChildrenDetails = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray childArray = new JSONArray(currentChildrenDetails);
                JSONObject child;
                for (int i=0;i< childArray.length();i++){
                    child = childArray.getJSONObject(i);
                    // The first child whose grade_id equals gradeId is chosen. With children in
                    // grades 3 and 5 and gradeId 5, the second child is picked.
                    if (child.getInt("grade_id") == gradeId)
                    {
                        childId = child.getString("child_id");
                        hasChild =true;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A parse failure leaves hasChild false, which leads to the leader-board fallback
                // below.
                e.printStackTrace();
            }

            if (hasChild)
                new GetSubjectsAsync(childId).execute(topicId , subjectId, gradeId);
            else {
                // When no child is in the skill's grade, the first child becomes current and the
                // leader board opens instead of the skill.
                List<ChildDetail> list = CommonData.getChildDetail(mContext);
                storageManager.setCurrentChildId(list.get(0).getChildId());
                ActivityInvoker.launchLeaderBoard(mContext);
                finish();

            }
        }
    }

    /**
     * Async task that checks whether the email uses mail login and, if so,
     * requests the forgotten pass code for it
     */
    private class SignUpCheckAsync extends AsyncTask<Void, Void, Boolean> {
        private CustomDialog customDialog = null;
        private String emailId;
        private boolean backToLogin = false;

        SignUpCheckAsync(String emailId) {
            this.emailId = emailId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            InputStream inputStream;
            JSONObject jsonObject = (new RequestJsonCreator(mContext)).createSignUpEmailCheckJson(emailId);
            inputStream = WebServiceHandler.checkIfUserIsSocial(mContext, jsonObject);
            // A null stream, a response without status_code, or any exception while parsing all
            // leave status false.
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("status_code")) {
                        if (responseJson.has("data"))
                        {
                            JSONObject resp = responseJson.optJSONObject("data");
                            if (resp.getString("loginType").equalsIgnoreCase("Mail") && resp.getString("message").equalsIgnoreCase("Valid"))
                            status= true;
                        }
                        else {
                            status = true;
                        }
                    }
                } catch (Exception e) {
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean isEmailPresent) {
            super.onPostExecute(isEmailPresent);
            hideProgress();
            if (isEmailPresent) {
                // The reset request itself, and any feedback about it, is handled by
                // ForgotPasscodeHandler.
                ForgotPasscodeHandler passcodeHandler = new ForgotPasscodeHandler(mContext);
                passcodeHandler.requestForgotPasscode(emailId);
            } else {
                // This message appears for any false result, which covers network and parse
                // failures as well as accounts that do not use mail login.
                showToast("Use Fb/G+ to login");
            }
        }
    }

    /**
     * Async task for sign in action
     */
    public class SignInAsynch extends AsyncTask<Void, Void, Boolean> {

        private String emailId, pinEntered;
        private String loginType = null;
        private String errorMessage = null;

        SignInAsynch(String emailId, String pinEntered) {
            this.emailId = emailId;
            this.pinEntered = pinEntered;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            InputStream inputStream;
            storageManager.getGCMToken();
            // The request combines the email, the five-digit passcode and the stored push token.
            JSONObject jsonObject = (new RequestJsonCreator(mContext)).createSignInJson(emailId, pinEntered, storageManager.getGCMToken());
            inputStream = WebServiceHandler.parentSignIn(mContext, jsonObject);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(responseJson)) {
                        JSONObject data = responseJson.optJSONObject("data");
                        // A success response whose "data" is not an object passes that text on as
                        // the error message. For example, a data value of "Wrong pin" is what the
                        // toast shows.
                        if (data == null)
                        {
                            errorMessage = responseJson.optString("data");
                            return false;
                        }
                        // optString gives "" when "type" is absent, so a missing type is treated
                        // as a full parent login.
                        loginType = data.optString("type");
                        if ("".equals(loginType))
                        {
                            // A full login stores the session token, the parent's profile, the
                            // children JSON and the first child as the current child.
                            String sessionToken = data.getString("SessionToken");
                            StorageManager.getInstance(mContext).setSessionToken(sessionToken);
                            storageManager.setParentMobileNumber(data.getString("mobile_number"));
                            storageManager.setCurrentParentname(data.getString("parent_name"));
                            JSONArray childDetails = data.getJSONArray("ChildDetails");
                            String relationId = data.getString("relationship_id");
                            String parentId = data.optString("parent_id");

                            // Relationship ids 1, 2 and 3 map to Father, Mother and Guardian; any
                            // other id leaves the previously stored value unchanged.
                            switch (relationId) {
                                case "1":
                                    storageManager.setCurrentParent("Father");
                                    break;
                                case "2":
                                    storageManager.setCurrentParent("Mother");
                                    break;
                                case "3":
                                    storageManager.setCurrentParent("Guardian");
                                    break;
                                default:
                                    break;
                            }
                            storageManager.setCurrentParentEmail(emailId);
                            storageManager.setLastLoginEmail(emailId);
                            storageManager.setCurrentParentPin(pinEntered);
                            // GetSkillsBySkillId.onPostExecute later reads this array to find a
                            // child for a deep-linked skill.
                            storageManager.setCurrentChildrenDetails(childDetails.toString());
                            storageManager.setCurrentParentId(parentId);
                            /**
                             * setting the current children id as first insertion
                             */
                            List<ChildDetail> list = CommonData.getChildDetail(mContext);
                            if (list != null)
                                storageManager.setCurrentChildId(list.get(0).getChildId());
                        } else {
                            // For a non-empty type, only the email is remembered and no session or
                            // child data is stored.
                            storageManager.setLastLoginEmail(emailId);
                        }
                        // Reached for both the full-login branch and the typed-login branch;
                        // onPostExecute tells them apart by loginType.
                        status = true;
                    }
                } catch (Exception e) {


                }

            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            hideProgress();
            if (isSuccess) {
                // The logged-out flag is cleared on every successful sign-in, before routing.
                storageManager.setParentLogout(false);
                Intent intent = null;
                if ("temp".equals(loginType)) {
                    ActivityInvoker.launchActivityPrepaidUserSetup(mContext, emailId);
                } else if (TextUtils.isEmpty(loginType)) {
                    // Looks up the current child set in doInBackground; a null result means the
                    // home routes below start nothing.
                    ChildDetail detail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
                    // When the permission is missing the method returns before finish(), so the
                    // screen stays open and onRequestPermissionsResult carries on from there.
                    if (checkPermission()) {
                        // for deep linking condition check start
                        if (!TextUtils.isEmpty(screenName)) {
                            switch (screenName) {
                                // Child login: the child's login attempts are counted, and the
                                // cover-flow picker opens when there is more than one child,
                                // otherwise the home page.
                                case "childhome":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());

                                    if (detail != null)
                                        storageManager.incrementsChildLoginAttempt(detail.getChildId());

                                    if (detail != null) {
                                        if (CommonData.getChildDetail(mContext).size() > 1) {
                                            intent = new Intent(ActivityLoginScreen.this, ActivityLoginWelcomeCoverFlow.class);
                                        } else {
                                            intent = new Intent(ActivityLoginScreen.this, HomepageActivity.class);
                                        }

                                    }
                                    break;
                                case "paymentgateway":
                                    // The payment screen receives isDeepLink = true, and the
                                    // session is marked as a parent login.
                                    intent = new Intent(ActivityLoginScreen.this, ActivityPaymentScreen.class);
                                    intent.putExtra("isDeepLink", true);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "invitefriends":
                                    intent = new Intent(ActivityLoginScreen.this, ShareAppActivity.class);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                // The two settings targets only set the parent login type; intent
                                // stays null, so nothing starts and the screen just finishes.
                                case "childSetting":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "parentSetting":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "report":
                                    intent = new Intent(ActivityLoginScreen.this, ReportActivity.class);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                default:
                                    // The text after the last '?' and then after its first '=' is
                                    // taken as a skill id. For example, "skill?id=42" has '?' at
                                    // 5, so index is 6, the suffix is "id=42" and the value is
                                    // "42". Without '?', lastIndexOf gives -1 and index is 0.
                                    int index = screenName.lastIndexOf("?") + 1;
                                    if (index > 0) {
                                        String deepLinkSkillName = screenName.substring(index);
                                        String deepLinkSkillNamme = deepLinkSkillName.substring(deepLinkSkillName.indexOf("=") + 1);
                                        if (!TextUtils.isEmpty(deepLinkSkillNamme)) {
                                            try {
                                                // Text that is not a number, such as "abc", is only
                                                // logged, so no screen opens.
                                                int skillId = Integer.parseInt(deepLinkSkillNamme);
                                                storageManager.setDeepLinkSkillId(skillId);
                                                // Once the task is started, this method goes on to
                                                // finish(). The skill screen or the leader board is
                                                // launched later from the task's own callbacks.
                                                GetSkillsBySkillId getSkillsBySkillId = new GetSkillsBySkillId();
                                                getSkillsBySkillId.execute(skillId);
                                            } catch (NumberFormatException e) {
                                                Log.e(TAG, "onPostExecute: invalid skill id", e);
                                            }
                                        }
                                    } else {
                                        // A target with no '?' falls back to the same home routing
                                        // as when there is no deep link.
                                        if (detail != null) {
                                            if (CommonData.getChildDetail(mContext).size() > 1) {
                                                intent = new Intent(ActivityLoginScreen.this, ActivityLoginWelcomeCoverFlow.class);
                                            } else {
                                                intent = new Intent(ActivityLoginScreen.this, HomepageActivity.class);
                                            }
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // With no deep link, a user with several children gets the cover-flow
                            // picker and a user with one child goes straight to the home page.
                            if (detail != null) {
                                if (CommonData.getChildDetail(mContext).size() > 1) {
                                    intent = new Intent(ActivityLoginScreen.this, ActivityLoginWelcomeCoverFlow.class);
                                } else {
                                    intent = new Intent(ActivityLoginScreen.this, HomepageActivity.class);
                                }
                            }
                        }
                        // if intent is not null then go further.
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // setFlags replaces every flag set before it, so the activity starts
                            // with NEW_TASK, REORDER_TO_FRONT and CLEAR_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } else {
                        return;
                    } //end of permission check
                }

                // The deep-link target is consumed once routing is done, just before the screen
                // closes.
                screenName = "";
                finish();
            } else {
                // Shows the server's text when doInBackground captured one, otherwise a generic
                // message. The dots are then cleared so the passcode is entered again from the
                // first digit.
                showToast(errorMessage == null?"Sign in failed!":errorMessage);
                clearImage();
            }

        }

    }

}
