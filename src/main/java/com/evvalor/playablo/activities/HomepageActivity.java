/*
 * Runs the child home screen. onCreate wires the views, tap handlers and a wrapping grid of
 * subject cards. Each onResume calls bindData, which reads the current child from storageManager
 * and starts background tasks. GetSubjectsAsynch fills arrSubjectData for SubjectCardAdapter.
 * GetListDataAsynch fetches today's goal and bonus data, which lead to the bonus screen and a
 * delayed goal dialog. GetLastPlayedTask reports to onLastPlayedTaskComplete, which starts
 * UpdradeMembershipStatus, and that task's result drives setCenterImage. Other tasks store
 * notification counts, coupons and app settings through storageManager and Const. Picking a child
 * in the options menu switches storageManager's current child and reruns bindData.
 */
package com.evvalor.playablo.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.ChildHomeSubjectData;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.ChildHomeDataProxy;
import com.evvalor.playablo.data.ChildSubjectData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumCategoryCode;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.fragments.NavigationDrawerFragment;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.tasks.GetLastPlayedTask;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.BonusScreen;
import com.evvalor.playablo.views.CustomDialog;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.GsonUtils;
import com.cyterix.decider.base.utils.MainThread;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.SoundFactory;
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

/**
 * Serves as the GetLastPlayedTask listener and the navigation drawer callback target. Most screen
 * state lives in fields that background tasks write and click handlers read, so the on-screen
 * state depends on which task finished last.
 */
@SuppressWarnings("deprecation")
public class HomepageActivity extends BaseActivity
        implements GetLastPlayedTask.GetLastPlayedTaskListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String TAG = "HomepageActivity";

    /**
     * Shown by NotificationsCountAsynch only when the server's pushCount is above zero; tapping it
     * opens the notifications screen for the current child.
     */
    private ImageView notificationDot;
    /**
     * Shown only when the server's offerCount is above zero; tapping it opens the offer screen for
     * the current child.
     */
    private ImageView offerDot;
    /**
     * displayBonusScreen returns a delay in milliseconds, and showBonusScreen uses it to hold back
     * the goal dialog.
     */
    private BonusScreen bonusScreen;
    private Toolbar toolbar;
    /**
     * Holds the goal-for-today dialog so that onPause can dismiss it while it is still showing.
     */
    private CustomDialog dialog;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Replaced as a whole by onLastPlayedTaskComplete. Only element 0 is read, by
     * onLastPlayedClick and MountainLevelsAsyncTask.
     */
    ArrayList<ChildHomeSubjectData> arrLastPlayed = new ArrayList<>();
    /**
     * Cleared at the start of every GetListDataAsynch run.
     */
    private ArrayList<ChildHomeDataProxy> arrListItems = new ArrayList<>();
    /**
     * The adapter holds this same list instance. GetSubjectsAsynch changes it in place with clear
     * and addAll, because reassigning the field would leave the adapter showing the old list.
     */
    private ArrayList<ChildSubjectData> arrSubjectData = new ArrayList<>();

    private TextView tvChildName;
    /**
     * Set in the background from todays_goal, with 0 when the key is missing. A value of 0 or less
     * means no goal dialog and no second subject reload.
     */
    private int goalForToday = 0;
    /**
     * The first GetListDataAsynch run passes false to showProgress and every later run passes
     * true. The flag flips in onPreExecute.
     */
    private boolean isFirstTimeLoading = true;
    /**
     * Filled from the REFERRAL_2 setting by MiscAsync.
     */
    private String imgUrl = "";
    /**
     * Starts true, so the verification dialog appears only when the server's data field is
     * explicitly false.
     */
    boolean isVerifiedUser = true;

    private SubjectCardAdapter subjectCardAdapter;
    private RecyclerView recyclerViewSubjectCard;

    ImageView buyMembershipButton;
    private ImageView lastPlayedButton;
    private ImageView centerImageView;
    ImageView school_feed;
    /**
     * Filled off the main thread in bindData and used only as the owner id when preparing the cube
     * swipe sound.
     */
    private String childId;
    /**
     * The child id shared by the tasks and sound calls. It is refreshed from storageManager by
     * bindData and GetListDataAsynch, and from the child record by GetSubjectsAsynch.
     */
    private String currentChildId;
    /**
     * Filled by bindData together with childGender and mName. The same index in all three lists
     * refers to one child other than the current one.
     */
    private List<String> childIDs = new ArrayList<>();
    private List<EnumGender> childGender = new ArrayList<>();
    private List<String> mName = new ArrayList<>();
    /**
     * Stays null when the response has no bonus array; it is passed as is to displayBonusScreen.
     */
    private JSONArray jsonArrBonus;
    /**
     * Unlock level returned by getUnlockLevelNo. It is used for both level arguments when a non-SE
     * last-played item is launched.
     */
    private int skillLevel;
    Context mContext;
    /**
     * Reloaded on every bindData. When it is null, the name label keeps its previous text, the
     * school feed opens the subscription screen, and the membership flag is not read from storage.
     */
    ChildDetail childDetail;
    Map<String, String> uuidMap = new HashMap<>();
    HashMap<String, String> sectionMap = new HashMap<>();
    /**
     * Both flags are read together by setCenterImage to pick which of the three center buttons are
     * shown.
     */
    boolean isLastPlayedVisible, isUpgradeMembershipVisible;

    private Dialog mDialog;
    /**
     * Static, so it survives this activity. It is set to true just before the phone OTP screen is
     * launched from here.
     */
    public static boolean fromHomePage;

    /**
     * The keys below name SoundFactory players. Each is prepared for a child id and later played
     * or released under the same key.
     */
    public static final String SOUND_CUBE_SWIPE_KEY = "home.cube.swipe";
    private static final String SOUND_HOME_ITEM_CLICK_KEY = "carousel.click";
    private static final String SOUND_CAROUSEL_SWIPE_KEY = "carousel.swipe";
    protected static final String SOUND_SUBJECT_LIST_SCROLL = "subject.scroll";
    protected static final String SOUND_SUBJECT_LIST_CLICK = "subject.scroll.click";
    public static final String IS_USER_VERIFIED = "is.user.verified";

    public static final String SOUND_HOME_BONUS_SHOW = "home.bonus.show";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, otherwise every lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        mContext = this;
        // Fetches school details in parallel with the view setup. The null listener means nothing
        // here waits for the result.
        AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, null, 1, false));
        configureToolbar();
        lastPlayedButton = (ImageView) findViewById(R.id.lastplyed);
        bonusScreen = (BonusScreen) findViewById(R.id.bonusScreen);
        ImageView leaderBoard = (ImageView) findViewById(R.id.leaderboard);
        ImageView logs = (ImageView) findViewById(R.id.logs);
        ImageView reports = (ImageView) findViewById(R.id.reports);
        school_feed = (ImageView) findViewById(R.id.notification);
        centerImageView = (ImageView) findViewById(R.id.centerImageView);
        offerDot = (ImageView) findViewById(R.id.offerDot);

        notificationDot = (ImageView) findViewById(R.id.notificationDot);
        // The tapped view's left position is passed along with the child id, for the launched
        // screen to use.
        notificationDot.setOnClickListener(v -> ActivityInvoker.launchNotifications(mContext, NotificationActivity.class, storageManager.getCurrentChildId(), v.getLeft()));
        offerDot.setOnClickListener(v -> ActivityInvoker.launchNotifications(mContext, ActivityOfferScreen.class, storageManager.getCurrentChildId(), v.getLeft()));
        tvChildName = (TextView) findViewById(R.id.tvChildName);

        recyclerViewSubjectCard = (RecyclerView) findViewById(R.id.subjectCards);
        // Row direction with wrapping lets subject cards flow into as many centered rows as the
        // width needs.
        FlexboxLayoutManager mFlexboxLayout = new FlexboxLayoutManager(mContext, FlexDirection.ROW, FlexWrap.WRAP);
        mFlexboxLayout.setJustifyContent(JustifyContent.CENTER);
        mFlexboxLayout.setAlignItems(AlignItems.CENTER);

        recyclerViewSubjectCard.setLayoutManager(mFlexboxLayout);
        recyclerViewSubjectCard.setHasFixedSize(true);

        // The adapter gets arrSubjectData itself rather than a copy, which is why later updates
        // only need notifyDataSetChanged.
        subjectCardAdapter = new SubjectCardAdapter(arrSubjectData);
        recyclerViewSubjectCard.setAdapter(subjectCardAdapter);
        // Loads the app settings once here. bindData starts it again only while
        // Const.childReminderCount is still null.
        AsyncTaskExecutor.executeConcurrently(new MiscAsync());

        leaderBoard.setOnClickListener(v -> {
            // Each of these buttons disables itself for 1000 ms, so a quick double tap cannot
            // launch the same screen twice.
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            ActivityInvoker.launchLeaderBoardAchievement(mContext);
        });
        logs.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            ActivityInvoker.launchLogs(mContext);
        });
        reports.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            ActivityInvoker.launchReports(mContext);
        });
        school_feed.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            // The school feed opens when a section id or uuid is non-empty and not the literal
            // text "null". For example, sectionId "null" with an empty uuid leads to the
            // subscription screen instead.
            if (childDetail != null && ((!TextUtils.isEmpty(childDetail.getSectionId()) && !childDetail.getSectionId().equalsIgnoreCase("null")) || (!TextUtils.isEmpty(childDetail.getUuid()) && !childDetail.getUuid().equalsIgnoreCase("null")))) {
                ActivityInvoker.launchSchoolFeed(mContext);
            } else {
                ActivityInvoker.launchSchoolSubscription(mContext);
            }
        });
        buyMembershipButton = (ImageView) findViewById(R.id.buyMembership);
        buyMembershipButton.setOnClickListener(v -> {
            // The side button slides out first. The listener built with this activity receives the
            // animation's callbacks, and the duration is set after the animation has started.
            Animation slideLeftOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out);
            buyMembershipButton.startAnimation(slideLeftOut);
            slideLeftOut.setDuration(300);
            slideLeftOut.setAnimationListener(new HomepageActivityBuyMembershipClosure(this));
        });

        lastPlayedButton.setOnClickListener(v -> {
            Animation slideRightOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
            lastPlayedButton.startAnimation(slideRightOut);
            slideRightOut.setDuration(300);
            slideRightOut.setAnimationListener(new HomepageActivityLastPlayedClosure(this));
        });

        // The last-played side button stays hidden until setCenterImage decides what to show.
        lastPlayedButton.setVisibility(View.INVISIBLE);
        isLastPlayedVisible = false;
        // arrSubjectData is still empty at this point, so this call does nothing; the grid is
        // filled when GetSubjectsAsynch succeeds.
        bindCoverflowAdapter();

        // The returned boolean is discarded here, so only the call's side effects matter.
        NetworkUtils.isConnected(mContext, true);
    }

    /**
     * Installed on the center image by setCenterImage when only the membership upgrade applies.
     * Nothing happens while offline; otherwise a progress indicator appears and the membership
     * details screen opens.
     */
    private View.OnClickListener onBuyMembershipClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            if (!NetworkUtils.isConnected(mContext, true)) {
                return;
            }
            HomepageActivity.this.showProgress("Please wait", true);

            ActivityInvoker.launchMembershipDetails(mContext);
        }
    };

    /**
     * Only acts on a non-empty list. It refreshes the grid and scrolls toward the middle card; for
     * example, 5 subjects scroll to position 2, and 4 subjects also scroll to position 2.
     */
    private void bindCoverflowAdapter() {

        if (arrSubjectData.size() != 0) {
            subjectCardAdapter.notifyDataSetChanged();

            recyclerViewSubjectCard.smoothScrollToPosition(arrSubjectData.size() / 2);
        }
    }

    /**
     * Uses the layout's toolbar as the action bar, with no up arrow and the fixed title Home.
     */
    private void configureToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Home");

    }


    /**
     * async task to get Subjects
     */
    private class GetSubjectsAsynch extends AsyncTask<JSONObject, Void, Boolean> {
        /**
         * Filled in the background and copied into arrSubjectData in onPostExecute, so within this
         * task the adapter's list is changed only on the main thread.
         */
        private final ArrayList<ChildSubjectData> loadedSubjects = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HomepageActivity.this.showProgress("Please wait", false);
            // The old subjects are dropped when loading starts; the list is refilled only when the
            // request succeeds.
            arrSubjectData.clear();
        }

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            boolean success = false;
            try {
                int classId = 0;
                // When no record exists for the stored child id, currentChildId keeps its previous
                // value and classId stays 0 in the request.
                ChildDetail childDetailScoindThird = CommonData.getChildDetail(mContext, storageManager
                        .getCurrentChildId());
                if (childDetailScoindThird != null) {
                    currentChildId = childDetailScoindThird.getChildId();
                }
                if (childDetailScoindThird != null) {
                    classId = childDetailScoindThird.getGradeId();
                }
                JSONObject jsonRequestLogin = new RequestJsonCreator(mContext)
                        .createGetSubjectJson(currentChildId, classId);
                InputStream result = WebServiceHandler.getSubjects(mContext, jsonRequestLogin);

                // Every subject card gets this same color, taken from the selected quiz type.
                int defaultCardColor = CommonData.getCardColorForSelectedQuizType(mContext);
                if (result != null) {
                    String strResult = StringUtils.convertStreamToString(result);

                    JSONObject resultJson = new JSONObject(strResult);
                    if (WebServiceUtils.isSuccess(resultJson)) {
                        // Drops anything from an earlier run of this same task object before the
                        // new subjects are added.
                        loadedSubjects.clear();
                        JSONObject data = resultJson.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("subjects");

                        // pass subject name and subject type in map
                        Map<String, String> subjectListItems = new HashMap<>();
                        // pass subject name and subject id in map
                        Map<String, Integer> subjectList = storageManager.getSubjectIds();
                        // The map from storage is emptied and seeded with "All Subjects" mapped to
                        // 0. The saved map therefore always holds that entry besides the server's
                        // subjects. If two subjects share a name, the later one wins in both maps.
                        subjectList.clear();
                        subjectList.put("All Subjects", 0);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectSubject = jsonArray.getJSONObject(i);
                            int subjectId = jsonObjectSubject.getInt("subject_id");

                            String subjectName = jsonObjectSubject.getString("subject_name");

                            String subjectType = jsonObjectSubject.getString("SubjectType");
                            // Type "SE" is compared without case. If several subjects are SE, the
                            // id of the last one is kept.
                            if (subjectType.equalsIgnoreCase("SE"))
                                storageManager.setSESubjectId(subjectId);
                            String subjectImageUrl = jsonObjectSubject.getString("SubjectUrl");

                            int unlockLevel = jsonObjectSubject.getInt("unlocked_level");
                            // The price including tax is rounded to the nearest whole number; for
                            // example, 99.5 becomes 100 and 99.4 becomes 99.
                            int subjectPrice = (int) Math.round(jsonObjectSubject.getDouble("TotalPriceWithTax"));
                            int subjectRemainingDays = jsonObjectSubject.getInt("remainingDays");

                            JSONArray topicArray = jsonObjectSubject.getJSONArray("Topic");
                            // The topic array is kept as a JSON string. Clicks later either pass
                            // it whole to the topics screen or flatten it into skills.
                            String jsonStringTopic = topicArray.toString();

                            subjectListItems.put(subjectName, subjectType);
                            subjectList.put(subjectName, subjectId);

                            ChildSubjectData objSubjectData = new ChildSubjectData(subjectId,
                                    subjectName, subjectType, subjectImageUrl, defaultCardColor,
                                    jsonStringTopic, unlockLevel, subjectPrice, subjectRemainingDays);
                            loadedSubjects.add(objSubjectData);
                        }
                        // Both maps are saved as Gson JSON only after the whole array parsed. A
                        // missing key in any subject throws into the catch, so nothing is saved
                        // and the method returns false.
                        storageManager.setSubjectListMap(GsonUtils.getGson().toJson(subjectListItems));
                        storageManager.setSubjectIds(GsonUtils.getGson().toJson(subjectList));
                        success = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Skips all UI work once the activity is closing, since the views may be going away.
            if (HomepageActivity.this.isFinishing())
                return;
            HomepageActivity.this.hideProgress();
            if (success) {
                // The old content is replaced only on success, so a failed load leaves the list
                // empty, as cleared in onPreExecute.
                arrSubjectData.clear();
                arrSubjectData.addAll(loadedSubjects);
                // Scroll and click sounds are prepared for the current child before the grid is
                // rebound.
                SoundFactory.getInstance(mContext).preparePlayer(SOUND_SUBJECT_LIST_SCROLL,
                        R.raw.sound_carousel_swipe, currentChildId);
                SoundFactory.getInstance(mContext).preparePlayer(SOUND_SUBJECT_LIST_CLICK,
                        R.raw.sound_home_child_click, currentChildId);
                bindCoverflowAdapter();
            }
        }
    }

    /**
     * Binds arrSubjectData to card views. Each card shows only an image chosen by subject type,
     * and the holder handles taps.
     */
    private class SubjectCardAdapter extends RecyclerView.Adapter<SubjectCardAdapter.MyViewHolder> {
        private ArrayList<ChildSubjectData> mDataset;

        public SubjectCardAdapter(ArrayList<ChildSubjectData> subjectList) {
            mDataset = subjectList;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_card, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            // Type "NE" (exact case) gets one card drawable; every other type gets the other. No
            // subject name or price is drawn on the card.
            if (mDataset.size() != 0) {
                if (mDataset.get(position).getSubjectType().equals("NE")) {
                    Glide.with(mContext).load(R.drawable.evs_subject_card).into(holder.mSubjectImage);

                } else {
                    Glide.with(mContext).load(R.drawable.ce_subject_card).into(holder.mSubjectImage);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView mSubjectImage;

            public MyViewHolder(View itemView) {
                super(itemView);
                mSubjectImage = itemView.findViewById(R.id.ivIcon);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The card is disabled for one second against double taps, and the click sound
                // plays even when nothing is launched.
                view.setEnabled(false);
                new Handler().postDelayed(() -> view.setEnabled(true), 1000);
                // The adapter position indexes arrSubjectData directly, because it is the same
                // list as mDataset.
                int index = getAdapterPosition();
                SoundFactory.getInstance(mContext).playAudio(SOUND_SUBJECT_LIST_CLICK, currentChildId);
                if (!arrSubjectData.isEmpty()) {
                    // When offline, no screen opens.
                    if (NetworkUtils.isConnected(mContext, true)) {

                        ChildSubjectData subjectData = arrSubjectData.get(index);
                        // NE subjects open the topics screen with the full topic JSON. Other types
                        // open the skills screen with only the skills gathered from every topic
                        // and no topic name.
                        if (subjectData.getSubjectType().equals("NE")) {
                            ActivityInvoker.launchSubjectTopicsActivity(mContext, subjectData
                                            .getSubjectName(), subjectData.getSubjectType(),
                                    subjectData.getJsonStringTopic(),
                                    subjectData.getSubjectId(), subjectData.getUnlockLevel(),
                                    subjectData.getSubjectPrice(), subjectData.getSubjectRemainingDays());

                        } else {
                            // pass only skill array
                            String skillJsonArray = getSkillArrayFromTopicForSE(subjectData.getJsonStringTopic());
                            ActivityInvoker.launchSkillsActivity(mContext, subjectData.getSubjectName()
                                    , subjectData.getSubjectType(), null, skillJsonArray, subjectData.getSubjectId()
                                    , subjectData.getUnlockLevel(), subjectData.getSubjectRemainingDays(), subjectData.getSubjectPrice(),
                                    false, false);
                        }
                    }
                } else {
                    NetworkUtils.isConnected(mContext, true);
                }
            }
        }

    }

    /**
     * Flattens the skills of all topics into one array. For example, topics
     * [{skills:[a,b]},{skills:[c]}] give [a,b,c]. On malformed JSON it returns the skills gathered
     * before the error, which is "[]" when none were gathered.
     */
    private String getSkillArrayFromTopicForSE(String jsonStringTopic) {
        JSONArray mainSkillArray = new JSONArray();
        try {
            JSONArray topicArray = new JSONArray(jsonStringTopic);
            for (int i = 0; i < topicArray.length(); i++) {
                JSONArray skillArray = topicArray.getJSONObject(i).getJSONArray("skills");
                for (int j = 0; j < skillArray.length(); j++) {
                    mainSkillArray.put(skillArray.getJSONObject(j));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainSkillArray.toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The goal dialog and progress indicator are removed so they do not outlive the visible
        // screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        hideProgress();
    }

    /**
     * Fetches the player details for the current child, stores today's goal and the bonus array,
     * and then hands over to the bonus screen.
     */
    private class GetListDataAsynch extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load passes false to showProgress and later loads pass true, because the
            // flag is cleared right after use.
            HomepageActivity.this.showProgress("Please wait", !isFirstTimeLoading);
            isFirstTimeLoading = false;
            arrListItems.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Refreshes the shared child id from storage before building the request.
            currentChildId = storageManager.getCurrentChildId();
            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext)
                    .createPlayerDetailsJson(currentChildId);
            InputStream result = WebServiceHandler.getPlayerDetails(mContext, jsonRequestLogin);

            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);
                try {
                    JSONObject resultJsonObj = new JSONObject(strResult);
                    if (WebServiceUtils.isSuccess(resultJsonObj)) {
                        JSONObject data = resultJsonObj.getJSONObject("data");
                        // optInt and optJSONArray do not throw, so a response without these keys
                        // gives a goal of 0 and a null bonus array.
                        goalForToday = data.optInt("todays_goal", 0);
                        jsonArrBonus = data.optJSONArray("bonus");

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (HomepageActivity.this.isFinishing())
                return;
            // Runs whether or not the request succeeded, using whatever goalForToday and
            // jsonArrBonus currently hold.
            HomepageActivity.this.hideProgress();
            SoundFactory.getInstance(mContext).preparePlayer(SOUND_CAROUSEL_SWIPE_KEY,
                    R.raw.sound_carousel_swipe, currentChildId);
            SoundFactory.getInstance(mContext).preparePlayer(SOUND_HOME_ITEM_CLICK_KEY,
                    R.raw.sound_home_child_click, currentChildId);
            // Leads on to the goal dialog after the bonus delay.
            showBonusScreen();
        }
    }

    /**
     * Starts the player details task and the last-played task concurrently. Nothing orders their
     * completion.
     */
    private void bindLastPlayedAdapter() {
        // get list data and bind to adapter
        AsyncTaskExecutor.executeConcurrently(new GetListDataAsynch(), new Void[0]);

        // get last played task
        AsyncTaskExecutor.executeConcurrently(new GetLastPlayedTask(mContext, this, 0, 0));

    }

    @Override
    public void onLastPlayedTaskComplete(ArrayList<ChildHomeSubjectData> arrLastPlayedData) {
        // A null or empty result hides the last-played option.
        arrLastPlayed = arrLastPlayedData;
        if (arrLastPlayed != null && arrLastPlayed.size() > 0) {

            isLastPlayedVisible = true;

        } else {

            isLastPlayedVisible = false;
        }

        hideProgress();
        // The membership task ends by calling setCenterImage, so the center buttons are chosen
        // only after the last-played result is known.
        AsyncTaskExecutor.executeConcurrently(new UpdradeMembershipStatus());
    }

    private void showBonusScreen() {
        // The returned delay makes the goal dialog wait until the bonus display has had its time.
        int delayMillis = bonusScreen.displayBonusScreen(jsonArrBonus);
        showGoalForTodayAdapter(delayMillis);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads all home data, so returning from another screen or switching
        // children refreshes it. invalidateOptionsMenu rebuilds the child switch menu.
        bindData();
        invalidateOptionsMenu();
    }

    /**
     * Reloads the current child, the labels and the child lists, starts every data task, and sets
     * up the drawer. It is called from onResume, updateData and child switching.
     */
    private void bindData() {

        // Looks up the child on a separate thread and then prepares the cube swipe sound on the UI
        // thread for that child's id.
        new Thread(() -> {
            ChildDetail currentChild = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
            if (currentChild != null)
                childId = currentChild.getChildId();
            MainThread.runOnUIThread(() -> SoundFactory.getInstance(mContext).preparePlayer(SOUND_CUBE_SWIPE_KEY,
                    R.raw.sound_cube_swipe, childId));
        }).start();


        currentChildId = storageManager.getCurrentChildId();
        childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
        if (childDetail != null) {

            // Label form is "Playing as <first name>". It is replaced below by a form with the
            // section when a real section name exists.
            tvChildName.setText("Playing as " + childDetail.getFirstName());
        }


        AsyncTaskExecutor.executeConcurrently(new GetGradeAndBoardAysnc(mContext));
        if (childDetail != null) {
            // Reads the membership flag saved by an earlier run. UpdradeMembershipStatus refreshes
            // it later.
            isUpgradeMembershipVisible = storageManager.getUpgradeMembershipStatus();
        }


        // Making the menu
        if (CommonData.getChildDetail(mContext) != null) {
            if (CommonData.getChildDetail(mContext).size() > 1) {
                String currentChildID = storageManager.getCurrentChildId();
                ArrayList<ChildDetail> arraylist = CommonData.getChildDetail(mContext);
                if (arraylist != null) {
                    for (ChildDetail cd : arraylist) {
                        if (!cd.getChildId().equals(currentChildID)) {

                            mName.add(cd.getFirstName());
                            childIDs.add(cd.getChildId());
                            childGender.add(cd.getGender());
                        }
                    }
                }
            }
        }

        if (childDetail != null && (!TextUtils.isEmpty(childDetail.getSectionName()) && !childDetail.getSectionName().equalsIgnoreCase("null"))) {

            // A section name that is empty or the literal "null" keeps the shorter label.
            tvChildName.setText("Playing as " + childDetail.getFirstName() + " of " + childDetail.getSectionName());
        }

        // get list of subjects
        AsyncTaskExecutor.executeConcurrently(new GetSubjectsAsynch(), new JSONObject[0]);
        // bind list data
        bindLastPlayedAdapter();

        // Only offerCount and pushCount from the response affect the screen, through the two dots.
        AsyncTaskExecutor.executeConcurrently(new NotificationsCountAsynch(storageManager.getCurrentChildId(), "Child"));

        storageManager.setNotificationRequestName("Child");

        AsyncTaskExecutor.executeConcurrently(new MaxCouponforChild());
        AsyncTaskExecutor.executeConcurrently(new MaxCouponCodeAsyncTask());

        // Settings are fetched again only while the reminder count has not been loaded into Const.
        if (Const.childReminderCount == null) {
            AsyncTaskExecutor.executeConcurrently(new MiscAsync());
        }

        // This uses the same section id or uuid rule as the school feed click, so the icon matches
        // the screen a tap will open.
        if (childDetail != null && ((!TextUtils.isEmpty(childDetail.getSectionId()) && !childDetail.getSectionId().equalsIgnoreCase("null")) || (!TextUtils.isEmpty(childDetail.getUuid()) && !childDetail.getUuid().equalsIgnoreCase("null")))) {
            school_feed.setImageDrawable(getDrawable(R.drawable.parent_communication));
        } else {
            school_feed.setImageDrawable(getDrawable(R.drawable.parent_communication_subscribe));
        }

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

    }

    /**
     * When today's goal is above zero, it prepares the bonus sound, posts the goal dialog after
     * delayMillis, and reloads subjects. For example, a delay of 3000 with goal 5 shows the
     * goal_for_today text followed by 5 about three seconds later.
     */
    private void showGoalForTodayAdapter(int delayMillis) {

        if (goalForToday <= 0)
            return;

        SoundFactory.getInstance(mContext).preparePlayer(SOUND_HOME_BONUS_SHOW,
                R.raw.sound_comment_sent, true, currentChildId);

        new Handler().postDelayed(() -> {
            // The posted runnable checks the context and finishing state again, because the
            // activity can close during the delay.
            if (mContext == null)
                return;
            if (!HomepageActivity.this.isFinishing()) {
                String msg = getString(R.string.goal_for_today) + goalForToday;
                String[] listItems = {"OK"};
                // The single OK button comes with a null listener, so this code takes no action
                // when it is pressed.
                dialog = new CustomDialog(mContext, msg, listItems, null);
                dialog.show();
            }
        }, delayMillis);


        // This second subject load runs only when a goal exists, because of the early return
        // above.
        AsyncTaskExecutor.executeConcurrently(new GetSubjectsAsynch(), new JSONObject[0]);

    }

    /**
     * Chooses the center layout from isUpgradeMembershipVisible and isLastPlayedVisible. It does
     * nothing while the activity is finishing.
     */
    public void setCenterImage() {
        if (mContext == null)
            mContext = this;
        if (!this.isFinishing()) {
            // With both options, the two side buttons replace the center image.
            if ((isUpgradeMembershipVisible == true) && (isLastPlayedVisible == true)) {
                centerImageView.setVisibility(View.GONE);
                buyMembershipButton.setVisibility(View.VISIBLE);
                lastPlayedButton.setVisibility(View.VISIBLE);
            } else if (isUpgradeMembershipVisible) {
                centerImageView.setVisibility(View.VISIBLE);
                centerImageView.setOnClickListener(onBuyMembershipClick);
                Glide.with(centerImageView.getContext()).load(R.drawable.upgrade_membership_center).into(centerImageView);
                buyMembershipButton.setVisibility(View.INVISIBLE);
                lastPlayedButton.setVisibility(View.INVISIBLE);
            } else if (isLastPlayedVisible) {
                centerImageView.setVisibility(View.VISIBLE);
                centerImageView.setOnClickListener(onLastPlayedClick);
                Glide.with(centerImageView.getContext()).load(R.drawable.last_played_center).into(centerImageView);
                buyMembershipButton.setVisibility(View.INVISIBLE);
                lastPlayedButton.setVisibility(View.INVISIBLE);
            } else {
                // With neither option, all three buttons are hidden.
                buyMembershipButton.setVisibility(View.INVISIBLE);
                lastPlayedButton.setVisibility(View.INVISIBLE);
                centerImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only the cube swipe player; the other sound keys are not released here.
        SoundFactory.getInstance(mContext).release(SOUND_CUBE_SWIPE_KEY);
        hideProgress();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resets this static flag every time the home screen becomes visible again.
        ActivityResult.cleared_last_level = false;
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation. Yes finishes the activity and System.exit(0) ends the
        // whole process; No only closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set alert dialog message
        alertDialogBuilder.setMessage("Are you sure you want to exit?");
        alertDialogBuilder.setPositiveButton("Yes", (arg0, arg1) -> {
            finish();
            System.exit(0);
        });
        alertDialogBuilder.setNegativeButton("No", null);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert dialog
        if (!HomepageActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);

        return true;
    }

    /**
     * Removes item 104 first so that each preparation adds the "Child Switch" submenu only once.
     * Children get ids 300 plus their index, so three children get 300, 301 and 302.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(104);
        ArrayList<ChildDetail> arrListChild = CommonData.getChildDetail(mContext);

        // Child Switcher - START
        SubMenu childmenu = menu.addSubMenu(200, 104, 0, "Child Switch");
        childmenu.setIcon(R.drawable.child_switch);
        // The submenu's icon is always shown in the toolbar instead of the overflow menu.
        menu.findItem(104).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (arrListChild != null) {
            for (int i = 0; i < arrListChild.size(); i++) {
                if (menu.findItem(i + 200) == null) { // this is made to
                    // overcome selected item
                    childmenu.add(200, i + 300, 0,
                            arrListChild.get(i).getFirstName());
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids 300, 301 and 302 switch to the children at list positions 0, 1 and 2. A higher id,
        // from a fourth child, matches no branch.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_navigation_drawer_toogle) {
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                mNavigationDrawerFragment.closeDrawer();
            } else {
                mNavigationDrawerFragment.openDrawer();
            }
        } else if (id == 300) {
            // Child Switcher Changes
            storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
            ArrayList<ChildDetail> arrListChild = CommonData.getChildDetail(mContext);
            ChildDetail tempChildDetail = null;

            if (arrListChild != null) {
                tempChildDetail = arrListChild.get(0);
            }
            if (!storageManager.getCurrentChildId().equals(tempChildDetail.getChildId())) {
                if (tempChildDetail != null) {
                    EnumGender gender = tempChildDetail.getGender();
                    storageManager.setCurrentChildgender(gender.getGenderName());
                    storageManager.setCurrentChildId(tempChildDetail.getChildId());
                    storageManager.incrementsChildLoginAttempt(tempChildDetail.getChildId());

                    SoundFactory.getInstance(mContext).preparePlayer(SOUND_CUBE_SWIPE_KEY,
                            R.raw.sound_cube_swipe, tempChildDetail.getChildId());
                }
                bindData();
            }
        } else if (id == 301) {
            // Same switch steps as above, applied to the child at list position 1.
            storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
            ArrayList<ChildDetail> arrListChild = CommonData.getChildDetail(mContext);
            ChildDetail tempChildDetail = null;

            if (arrListChild != null) {
                tempChildDetail = arrListChild.get(1);
            }
            if (!storageManager.getCurrentChildId().equals(tempChildDetail.getChildId())) {
                if (tempChildDetail != null) {
                    EnumGender gender = tempChildDetail.getGender();
                    storageManager.setCurrentChildgender(gender.getGenderName());
                    storageManager.setCurrentChildId(tempChildDetail.getChildId());
                    storageManager.incrementsChildLoginAttempt(tempChildDetail.getChildId());

                    SoundFactory.getInstance(mContext).preparePlayer(SOUND_CUBE_SWIPE_KEY,
                            R.raw.sound_cube_swipe, tempChildDetail.getChildId());
                }
                bindData();
            }
        } else if (id == 302) {
            // Child Switcher Changes
            storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
            ArrayList<ChildDetail> arrListChild = CommonData.getChildDetail(mContext);
            ChildDetail tempChildDetail = null;

            if (arrListChild != null) {
                tempChildDetail = arrListChild.get(2);
            }
            if (!storageManager.getCurrentChildId().equals(tempChildDetail.getChildId())) {
                if (tempChildDetail != null) {
                    EnumGender gender = tempChildDetail.getGender();
                    storageManager.setCurrentChildgender(gender.getGenderName());
                    storageManager.setCurrentChildId(tempChildDetail.getChildId());
                    storageManager.incrementsChildLoginAttempt(tempChildDetail.getChildId());

                    SoundFactory.getInstance(mContext).preparePlayer(SOUND_CUBE_SWIPE_KEY,
                            R.raw.sound_cube_swipe, tempChildDetail.getChildId());
                }
                bindData();
            }
        }


        // Returns true for every item, including ones that matched no branch.
        return true;
    }

    @Override
    public void showLoader() {
        // Shows the shared progress indicator with an empty message, the false flag matching the
        // other plain loading calls.
        showProgress("", false);
    }

    @Override
    public void hideLoader() {
        hideProgress();
    }

    @Override
    public void updateData() {
        // A data refresh request reruns the whole bindData load.
        bindData();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    /**
     * Async task to check whether the parent's number is verified
     */
    private class OTPForExistingUserAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPostExecute, and dismissed by the listener when the user agrees.
         */
        CustomDialog dialog = null;

        private CustomDialog.CustomDialogListener mobilelistener = new CustomDialog.CustomDialogListener() {
            @Override
            public boolean onButtonClick(int btnNo) {
                // Button 0 ("Sure") sets fromHomePage, opens the phone OTP screen with
                // IS_USER_VERIFIED set to true, and returns true. Any other button returns false.
                if (btnNo == 0) {//sure
                    dialog.dismiss();
                    fromHomePage = true;
                    Intent intent = new Intent(HomepageActivity.this, ActivityPhoneNoOTP.class);
                    intent.putExtra(IS_USER_VERIFIED, true);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onCancelled() {
                // Cancelling the dialog ends the whole process.
                System.exit(0);
            }
        };

        @Override
        protected Void doInBackground(Void... params) {
            // Asks whether the current parent email is verified. The data field, when present, is
            // read as a boolean.
            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext).createOTPforExistingJson(storageManager.getCurrentParentEmail());
            InputStream result = WebServiceHandler.getIsUserVerified(mContext, jsonRequestLogin);
            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);
                try {
                    JSONObject jsonobj = new JSONObject(strResult);
                    if (jsonobj.has("data")) {
                        isVerifiedUser = jsonobj.getBoolean("data");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (HomepageActivity.this.isFinishing())
                return;
            // The prompt appears only on an explicit false, because isVerifiedUser starts true and
            // keeps that value when parsing fails.
            if (isVerifiedUser == false) {
                String[] buttonName = {"Sure", "Exit PlayAblo"};
                dialog = new CustomDialog(mContext, "To proceed further you need to verify your number", buttonName, mobilelistener);
                dialog.show();
            }

        }

    }

    /**
     * Async task to check user login type
     */
    private class SignUpCheckAsync extends AsyncTask<Void, Void, Boolean> {
        /**
         * loginType is set from the response when it has a data object, and saved or inspected in
         * onPostExecute.
         */
        private String emailId;
        private String loginType;

        SignUpCheckAsync(String emailId) {
            this.emailId = emailId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext).createSignUpEmailCheckJson(emailId);
            InputStream res = WebServiceHandler.checkIfUserIsSocial(mContext, jsonRequestLogin);
            if (res != null) {
                String strResult = StringUtils.convertStreamToString(res);
                try {

                    JSONObject jsonobj = new JSONObject(strResult);
                    // The result is true when status_code is present and data is absent, or when
                    // data has loginType "Mail" and message "Valid", both compared without case.
                    // It is false when there is no response, no status_code, or a parse error.
                    if (jsonobj.has("status_code")) {
                        if (jsonobj.has("data")) {
                            JSONObject jsonDataObject = jsonobj.optJSONObject("data");
                            loginType = jsonDataObject.getString("loginType");
                            if ((jsonDataObject.getString("loginType")).equalsIgnoreCase("Mail") && (jsonDataObject.getString("message")).equalsIgnoreCase("Valid")) {
                                result = true;
                            }
                        } else {
                            result = true;
                        }
                    }
                } catch (Exception e) {
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // On success, the login type is saved and the user is marked as not social.
                storageManager.setLoginType(loginType);
                if (result) {
                    storageManager.setIsSocial(false);
                } else {
                    storageManager.setIsSocial(true);
                }
            } else if (!loginType.equalsIgnoreCase("MAIL")) {
                // A non-mail login type leads to the social passcode reset screen for the current
                // parent.
                ActivityInvoker.launchSocialPasscodeReset(mContext, storageManager.getCurrentParentEmail(), storageManager.getCurrentParentId());
            } else {
                showToast("Something went wrong");
            }
        }
    }

    /**
     * Getting Max Coupon
     */
    private class MaxCouponCodeAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String currentUserId = storageManager.getCurrentParentId();
            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext)
                    .createMaxCouponIdJson(currentUserId);
            InputStream result = WebServiceHandler.getMaxCoupon(mContext, jsonRequestLogin);
            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);

                try {

                    JSONObject jsonobj = new JSONObject(strResult);
                    if (WebServiceUtils.isSuccess(jsonobj)) {
                        JSONObject jsonDataObject = jsonobj.getJSONObject("data");
                        storageManager.setMaxCouponCode(jsonDataObject
                                .getString("CouponCode"));
                        // MaxCouponforChild also calls setQId, so the stored id comes from
                        // whichever task finishes last.
                        storageManager.setQId(jsonDataObject.getInt("Id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

    }

    /**
     * Async task to get Max Coupon Id for child
     */
    private class MaxCouponforChild extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String currentChildId = storageManager.getCurrentChildId();
            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext).createMicroMaxCouponIdJson(currentChildId);
            InputStream result = WebServiceHandler.getMicroMaxCoupon(mContext, jsonRequestLogin);
            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);
                try {
                    JSONObject jsonobj = new JSONObject(strResult);
                    if (WebServiceUtils.isSuccess(jsonobj)) {
                        JSONObject jsonDataObject = jsonobj.getJSONObject("data");
                        storageManager.setMicroMaxCouponCode(jsonDataObject.getString("CouponCode"));
                        storageManager.setQId(jsonDataObject.getInt("Id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    /**
     * async task to get last level
     */
    class MountainLevelsAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * The category id and the type id (1 subject, 2 topics, 3 other) of the last-played item,
         * sent when asking for its unlock level.
         */
        int categoryId;
        int typeId;

        public MountainLevelsAsyncTask(int categoryId, int typeId) {
            this.categoryId = categoryId;
            this.typeId = typeId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator shown here is hidden in onPostExecute whatever the request
            // returned.
            HomepageActivity.this.showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject jsonRequestLogin = new RequestJsonCreator(mContext).createGetUnlockLevelJson(categoryId,
                    storageManager.getCurrentChildId(), typeId);
            InputStream result = WebServiceHandler.getUnlockLevelNo(mContext, jsonRequestLogin);

            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);
                try {
                    JSONObject jsonobj = new JSONObject(strResult);
                    if (jsonobj.has("data")) {
                        // The data field holds the unlock level as a number; a missing field
                        // leaves the previous skillLevel.
                        skillLevel = jsonobj.getInt("data");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            HomepageActivity.this.hideProgress();
            // The subject type is looked up by name in the stored name-to-type map. SE subjects
            // set quiz mode 1 and open the communicative mountain with the item's own max unlocked
            // level. Other subjects open the level screen using the server's skillLevel.
            if (storageManager.getSubjectTypeFromMap(arrLastPlayed.get(0).getSubjectName()).equalsIgnoreCase("SE")) {
                storageManager.setSelectedQuizMode(1);
                ActivityInvoker.launchCommunicativeMountain(mContext,
                        arrLastPlayed.get(0).getSubjectName(),
                        arrLastPlayed.get(0).getCategoryCode(),
                        arrLastPlayed.get(0).getSkillId(),
                        arrLastPlayed.get(0).getMaxUnlockedLevel(),
                        arrLastPlayed.get(0).getTopicName(),
                        arrLastPlayed.get(0).getSkillName(), false, arrLastPlayed.get(0).getSkillId());
            } else {
                ActivityInvoker.launchLevelActivity(mContext, arrLastPlayed.get(0).getSubjectName(), arrLastPlayed.get(0).getCategoryCode(),
                        arrLastPlayed.get(0).getCategoryId(), skillLevel, arrLastPlayed.get(0).getTopicName(), arrLastPlayed.get(0).getSkillName(),
                        false, skillLevel);
            }

        }
    }

    /**
     * launch last played
     */
    public View.OnClickListener onLastPlayedClick = v -> {
        // Quiz mode 2 is stored for practice items and 1 otherwise. Category codes map to type
        // ids: SUBJECT to 1, TOPICS to 2, anything else to 3. For example, a topic item sends
        // typeId 2 with its category id.
        if (arrLastPlayed != null && arrLastPlayed.size() > 0) {
            int typeId = 2;
            if (arrLastPlayed.get(0).getMode() == CommonData.QuizModeType.PRACTICE) {
                storageManager.setSelectedQuizMode(2);
            } else {
                storageManager.setSelectedQuizMode(1);
            }
            if (arrLastPlayed.get(0).getCategoryCode().equals(EnumCategoryCode.SUBJECT.getCategory())) {
                typeId = 1;
            } else if (arrLastPlayed.get(0).getCategoryCode().equals(EnumCategoryCode.TOPICS.getCategory())) {
                typeId = 2;
            } else {
                typeId = 3;
            }
            AsyncTaskExecutor.executeConcurrently(new MountainLevelsAsyncTask(arrLastPlayed.get(0).getCategoryId(), typeId));
        }
    };

    /**
     * Reads whether the current child may upgrade membership and stores it as a boolean: a data
     * value of 0 gives false and any other number gives true. A failed request leaves the stored
     * value unchanged.
     */
    private class UpdradeMembershipStatus extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HomepageActivity.this.showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String currentChildId = storageManager.getCurrentChildId();
                JSONObject jsonRequestLogin = new RequestJsonCreator(mContext)
                        .createUpdradeMembershipStatusJson(currentChildId);
                InputStream result = WebServiceHandler.getUpdradeMembershipStatus(
                        mContext, jsonRequestLogin);
                if (result != null) {
                    String strResult = StringUtils.convertStreamToString(result);
                    JSONObject jsonObj = new JSONObject(strResult);
                    if (WebServiceUtils.isSuccess(jsonObj)) {
                        int upgradeStatus = jsonObj.getInt("data");
                        if (upgradeStatus == 0) {
                            storageManager.setUpgradeMembershipStatus(false);
                        } else {
                            storageManager.setUpgradeMembershipStatus(true);
                        }
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (HomepageActivity.this.isFinishing())
                return;
            // Re-reads the flag from storage rather than from the response, so a failed request
            // falls back to the last saved value before the center buttons are chosen.
            isUpgradeMembershipVisible = storageManager.getUpgradeMembershipStatus();

            setCenterImage();
            HomepageActivity.this.hideProgress();
        }
    }

    /**
     * Async task to get the notifications Count
     */
    private class NotificationsCountAsynch extends AsyncTask<Void, Void, Void> {

        /**
         * childId and request are fixed at construction; bindData passes the current child and
         * "Child".
         */
        String childId, request;
        /**
         * Holds the response's data object, so that onPostExecute can set both dots from the same
         * counts that were stored.
         */
        JSONObject jsonArrNotification;

        public NotificationsCountAsynch(String childId, String request) {
            this.childId = childId;
            this.request = request;
        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject jsonRequestLogin1 = new RequestJsonCreator(mContext)
                    .createChildNotificationCountJson(childId, request);
            InputStream result1 = WebServiceHandler.getNotificationCount(mContext, jsonRequestLogin1);
            if (result1 != null) {
                String strResult1 = StringUtils.convertStreamToString(result1);
                JSONObject jsonobject = null;
                try {
                    jsonobject = new JSONObject(strResult1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (WebServiceUtils.isSuccess(jsonobject)) {
                    try {
                        jsonArrNotification = jsonobject.getJSONObject("data");
                        // Both counts are saved before the dots are updated on the main thread.
                        storageManager.setOfferCount(jsonArrNotification.getInt("offerCount"));
                        storageManager.setNotificationCount(jsonArrNotification.getInt("pushCount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (HomepageActivity.this.isFinishing())
                return;
            try {
                // Each dot is shown only for a count above zero. For example, pushCount 0 and
                // offerCount 2 hide the notification dot and show the offer dot.
                if (jsonArrNotification != null) {
                    if (jsonArrNotification.getInt("pushCount") > 0) {
                        notificationDot.setVisibility(View.VISIBLE);
                    } else {
                        notificationDot.setVisibility(View.INVISIBLE);
                    }
                    if (jsonArrNotification.getInt("offerCount") > 0) {
                        offerDot.setVisibility(View.VISIBLE);
                    } else {
                        offerDot.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Async task to load the app settings
     */
    private class MiscAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            InputStream result = WebServiceHandler.getSetttings(mContext);

            if (result != null) {
                String strResult = StringUtils.convertStreamToString(result);
                try {
                    JSONObject resultJsonObj = new JSONObject(strResult);

                    if (WebServiceUtils.isSuccess(resultJsonObj)) {

                        JSONArray jsonArrSetting = resultJsonObj.getJSONArray("data");
                        for (int i = 0; i < jsonArrSetting.length(); i++) {
                            JSONObject jsonObjDash = jsonArrSetting.getJSONObject(i);

                            if ("CHILD_INVITEFRIENDS_REMINDER_COUNT".equals(jsonObjDash.getString("setting_name"))) {
                                // Filling this field stops bindData from starting this task again.
                                Const.childReminderCount = jsonObjDash.getString("setting_value");
                            }
                            if ("SHARE_PAGE_CONTENT".equals(jsonObjDash.getString("setting_name"))) {

                                Const.shareMessage = jsonObjDash.getString("display_text");
                                Const.shareUrl = jsonObjDash.getString("setting_value");

                            }
                            if ("SHARE_PAGE_CONTENT_CHILD".equals(jsonObjDash.getString("setting_name"))) {

                                Const.shareChildMessage = jsonObjDash.getString("display_text");
                                Const.shareChildUrl = jsonObjDash.getString("setting_value");

                            }
                            if ("TAX_VALUE".equalsIgnoreCase(jsonObjDash.getString("setting_name"))) {
                                // getLong converts the setting value to a whole number, which is
                                // kept in the static tax field.
                                Const.tax = jsonObjDash.getLong("setting_value");
                            }
                            if ("REFERRAL_2".equals(jsonObjDash.getString("setting_name"))) {
                                imgUrl = jsonObjDash.getString("setting_value");
                            }
                            if ("KlassKlap_M".equalsIgnoreCase(jsonObjDash.getString("setting_name"))) {
                                storageManager.setDisplayPaymentHeader(jsonObjDash.getInt("setting_value"));
                                storageManager.setDisplayPaymentText(jsonObjDash.getString("display_text"));
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Always reports true, even when the request or parsing failed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
