/*
 * Shows a learning-vault screen for one skill with four tabs (tips, video, audio, documents) and
 * two buttons that start a quiz in time-trial or practice mode. onCreate reads the skill details
 * from the launching intent, selects the tips tab, and starts two background tasks.
 * MountainLevelsAsyncTask fetches the skill level used when a quiz is launched.
 * GetLearningVaultAsync sorts vault items into three type lists, then greys out and locks each tab
 * whose list stays empty.
 */
package com.evvalor.playablo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.LearningVault;
import com.evvalor.playablo.fragments.AudiosFragment;
import com.evvalor.playablo.fragments.DocumentsFragment;
import com.evvalor.playablo.fragments.TipsFragment;
import com.evvalor.playablo.fragments.VideosFragment;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the video, audio and document fragments, answering each
 * with one of its three vault lists.
 */
public class ChooseModeActivity extends BaseActivity implements VideosFragment.OnFragmentInteractionListener,
                                                                AudiosFragment.OnFragmentInteractionListener,
                                                                DocumentsFragment.OnFragmentInteractionListener{

    public final static String EXTRA_FEEDBACK = "extra.feedback";
    private static final String TAG = ChooseModeActivity.class.getSimpleName();
    private Context context;
    private String subjectType;
    private String subjectName;
    /**
     * 1 selects time trial and 2 selects practice; the value is saved to storage when a quiz
     * button is pressed.
     */
    private int quizMode = 1;
    private String categoryCode;
    /**
     * Filled by MountainLevelsAsyncTask on a background thread and passed to the level screen by
     * buttonPress. It stays 0 if that request fails or reports no success.
     */
    private int skillLevel;
    private String mTip;
    private int skillId;
    private ConstraintLayout linearLayoutVideo;
    private ConstraintLayout linearLayoutAudio;
    private ConstraintLayout linearLayoutDocument;
    private TextView tvTitle;
    /**
     * These three lists are created once and are only ever cleared and refilled, never replaced,
     * so anything holding a reference to them sees later additions.
     */
    private ArrayList<LearningVault> videoLearningVaultList = new ArrayList<>();
    private ArrayList<LearningVault> audioLearningVaultList = new ArrayList<>();
    private ArrayList<LearningVault> documentLearningVaultList = new ArrayList<>();
    private TextView tvVideo;
    private TextView tvAudio;
    private TextView tvDocument;
    private ImageView videoImage;
    private ImageView audioImage;
    private ImageView documentImage;
    private ImageView lockVideo;
    private ImageView lockAudio;
    private ImageView lockDocument;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A WebView is created and destroyed before super.onCreate; nothing else in this class
        // uses it.
        WebView webView=   new WebView(this);
        webView.destroy();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_mode);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.learning_vault);

        // Must run before the tabs are set up, because selecting the tips tab at the end of
        // initializeTabLayout reads mTip.
        getIntentParameters();
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        initializeTabLayout();

        // The task shows a progress message while the skill level is fetched and hides it when the
        // fetch ends.
        AsyncTaskExecutor.executeConcurrently(new MountainLevelsAsyncTask(), new Void[0]);

        TextView timeTrialButton = (TextView) findViewById(R.id.btnTimeTrial);
        TextView practiceButton = (TextView) findViewById(R.id.btnPractice);
        practiceButton.setTypeface(null, Typeface.BOLD);
        timeTrialButton.setTypeface(null, Typeface.BOLD);
        timeTrialButton.setOnClickListener(view -> {
            // Disables the button for one second so a rapid double tap cannot launch the quiz
            // twice; the Handler re-enables it after the delay.
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            // Set before buttonPress, which stores it as the selected quiz mode.
            quizMode = 1;
            buttonPress();
        });
        practiceButton.setOnClickListener(view -> {
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            quizMode = 2;
            buttonPress();
        });

        AsyncTaskExecutor.executeConcurrently(new GetLearningVaultAsync(), new Void[0]);

    }

    @SuppressLint({"NewApi", "SetTextI18n"})
    private void initializeTabLayout() {
        // Tips is kept in a local because only the click listeners below use it; unlike the other
        // three tabs, it is never disabled or locked.
        ConstraintLayout linearLayoutTips = (ConstraintLayout) findViewById(R.id.linearLayoutTips);
        linearLayoutVideo = (ConstraintLayout) findViewById(R.id.linearLayoutVideo);
        videoImage = (ImageView) findViewById(R.id.imageView10);
        tvVideo = (TextView) findViewById(R.id.tvVideo);
        lockVideo = (ImageView) findViewById(R.id.lockVideo);
        linearLayoutAudio = (ConstraintLayout) findViewById(R.id.linearLayoutAudio);
        audioImage = (ImageView) findViewById(R.id.imageView12);
        tvAudio = (TextView) findViewById(R.id.tvAudio);
        lockAudio = (ImageView) findViewById(R.id.lockAudio);
        linearLayoutDocument = (ConstraintLayout) findViewById(R.id.linearLayoutDocument);
        documentImage = (ImageView) findViewById(R.id.imageView13);
        tvDocument = (TextView) findViewById(R.id.tvDocument);
        lockDocument = (ImageView) findViewById(R.id.lockDocument);

        // Each tab listener paints the tapped tab with the selected colour and returns the others
        // to fixed shades (tips and audio dark, video and documents default). It then swaps the
        // matching fragment into frameLayout and sets the title.
        linearLayoutTips.setOnClickListener(view -> {
            linearLayoutTips.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_selected));
            linearLayoutVideo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            linearLayoutAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutDocument.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout, TipsFragment.newInstance(mTip));
            transaction.commit();
            tvTitle.setText(getString(R.string.lv_tips));
        });

        linearLayoutVideo.setOnClickListener(view -> {
            linearLayoutTips.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutVideo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_selected));
            linearLayoutAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutDocument.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Passes the video list as it stands when the tab is tapped, which can still be empty
            // if GetLearningVaultAsync has not finished.
            transaction.replace(R.id.frameLayout, VideosFragment.newInstance(videoLearningVaultList));
            transaction.commit();
            tvTitle.setText(getString(R.string.lv_video));
        });

        linearLayoutAudio.setOnClickListener(view -> {
            linearLayoutTips.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutVideo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            linearLayoutAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_selected));
            linearLayoutDocument.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout, AudiosFragment.newInstance(audioLearningVaultList));
            transaction.commit();
            tvTitle.setText(getString(R.string.lv_audio));
        });

        linearLayoutDocument.setOnClickListener(view -> {
            linearLayoutTips.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutVideo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_default));
            linearLayoutAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_dark));
            linearLayoutDocument.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lv_tab_selected));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout, DocumentsFragment.newInstance(documentLearningVaultList));
            transaction.commit();
            tvTitle.setText(getString(R.string.lv_documents));
        });

        // Selects the tips tab at start, running its listener so the tips fragment and title show
        // before any vault data arrives.
        linearLayoutTips.performClick();
    }

    private void getIntentParameters() {
        Intent intentData = getIntent();
        mTip = intentData.getStringExtra("skills.tip");
        subjectType = intentData.getStringExtra("topics.subject.type");
        subjectName = intentData.getStringExtra("level.subject.name");
        categoryCode = intentData.getStringExtra("extra.category.code");
        // The skill id defaults to 0 when absent; GetLearningVaultAsync requests vault items with
        // it.
        skillId = intentData.getIntExtra("extra.category.id", 0);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only when connected: it stores the quiz mode, opens the level screen when the subject
     * type is NE, and finishes this screen. For any other type it finishes without opening
     * anything.
     */
    private void buttonPress() {
        if (NetworkUtils.isConnected(mContext, true)) {
            storageManager.setSelectedQuizMode(quizMode);
            if (subjectType.equals("NE")) {
                // Most level arguments come straight from the launching intent; skillLevel is
                // whatever MountainLevelsAsyncTask has stored so far, 0 if it has not succeeded.
                ActivityInvoker.launchLevelActivity(mContext, subjectName, categoryCode, getIntent().getIntExtra("extra.category.id", 0),
                        getIntent().getIntExtra("level.unlock.level", 0), getIntent().getStringExtra("topics.topic.name"), getIntent().getStringExtra("topics.skill.name"),
                        getIntent().getBooleanExtra("level.start.quizplay", true), skillLevel);
            }
            finish();
        }
    }

    /**
     * The three update methods return the list fields themselves, so a caller sees items that
     * GetLearningVaultAsync adds later.
     */
    @Override
    public ArrayList<LearningVault> updateDocumentData() {
        return documentLearningVaultList;
    }

    @Override
    public ArrayList<LearningVault> updateVideoData() {
        return videoLearningVaultList;
    }

    @Override
    public ArrayList<LearningVault> updateAudioData() {
        return audioLearningVaultList;
    }

    private class MountainLevelsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the level request starts; onPostExecute hides the
            // message again.
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            // Uses the same extra.category.id value as skillId, read again from the intent.
            JSONObject requestMountain = jsonCreator.createMountainLevelJson(getIntent().getIntExtra("extra.category.id", 0));
            InputStream mountainLevel = WebServiceHandler.getMountainLevel(mContext, requestMountain);
            if (mountainLevel != null) {
                String response = StringUtils.convertStreamToString(mountainLevel);
                try {
                    JSONObject json = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(json)) {
                        // A success response is expected to hold a data object with an integer
                        // level; any missing key or parse error is caught and leaves skillLevel
                        // unchanged.
                        JSONObject json1 = json.getJSONObject("data");
                        skillLevel = json1.getInt("level");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void responseCode) {
            super.onPostExecute(responseCode);
            // Hides the progress message whether or not the level was loaded.
            hideProgress();
        }
    }


    @SuppressLint("SetTextI18n")
    private class GetLearningVaultAsync extends AsyncTask<Void, Void, Void> {
        JSONObject json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the request means a rerun of this task refills the lists instead of
            // appending duplicates.
            videoLearningVaultList.clear();
            audioLearningVaultList.clear();
            documentLearningVaultList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            // The request is built with the video-links JSON shape but sent to the learning-vault
            // endpoint, keyed by skillId.
            JSONObject reqObj = jsonCreator.createVideoLinksJSON(skillId);
            InputStream videoLinksStream = WebServiceHandler.getLearningVaultLinks(mContext, reqObj);

            if (videoLinksStream != null) {
                String res = StringUtils.convertStreamToString(videoLinksStream);
                try {
                    json = new JSONObject(res);
                    if (WebServiceUtils.isSuccess(json)) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String vaultType = jsonObject.getString("VaultType");
                            String videoName = jsonObject.getString("VideoName");
                            // Each item needs VaultType, VideoName and VideoUrl. A missing key
                            // throws JSONException, which stops the loop and keeps the items
                            // sorted so far.
                            String videoUrl = jsonObject.getString("VideoUrl");
                            // Sorts by VaultType, ignoring case. Video and Audio get their own
                            // lists, and any other type, including an empty one, falls through to
                            // documents.
                            if (vaultType.equalsIgnoreCase("Video")) {
                                videoLearningVaultList.add(new LearningVault(videoName, videoUrl, vaultType));
                            } else if (vaultType.equalsIgnoreCase("Audio")) {
                                audioLearningVaultList.add(new LearningVault(videoName, videoUrl, vaultType));
                            } else {
                                documentLearningVaultList.add(new LearningVault(videoName, videoUrl, vaultType));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void responseCode) {
            super.onPostExecute(responseCode);
            // Each empty list disables its tab so that taps no longer reach its listener, greys
            // its icon and label, and shows its lock icon; tabs with items are left enabled.
            if (videoLearningVaultList.isEmpty()) {
                linearLayoutVideo.setEnabled(false);
                videoImage.setColorFilter(ContextCompat.getColor(context, R.color.lv_text_gray));
                tvVideo.setTextColor(ContextCompat.getColor(context, R.color.lv_text_gray));
                lockVideo.setVisibility(View.VISIBLE);
            }
            if (audioLearningVaultList.isEmpty()) {
                linearLayoutAudio.setEnabled(false);
                audioImage.setColorFilter(ContextCompat.getColor(context, R.color.lv_text_gray));
                tvAudio.setTextColor(ContextCompat.getColor(context, R.color.lv_text_gray));
                lockAudio.setVisibility(View.VISIBLE);
            }
            if (documentLearningVaultList.isEmpty()) {
                linearLayoutDocument.setEnabled(false);
                documentImage.setColorFilter(ContextCompat.getColor(context, R.color.lv_text_gray));
                tvDocument.setTextColor(ContextCompat.getColor(context, R.color.lv_text_gray));
                lockDocument.setVisibility(View.VISIBLE);
            }
        }
    }
}
