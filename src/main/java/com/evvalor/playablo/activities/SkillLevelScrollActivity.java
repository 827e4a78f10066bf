/*
 * Shows a skill's levels as mountain markers with name labels over a zoomable track image, and
 * starts a spoken quiz when an unlocked marker is tapped. On each resume, if online, one
 * background request fetches the level descriptions and the level count, and a second then fetches
 * an unlock value. After a one-second delay on the main thread, the unlock position is settled,
 * level records are built and the views are painted. Markers sit at fixed points in a 1772 by 563
 * space, scaled to the map view's current size. Views get ids built from the level count and the
 * level number, so repaints find and update them instead of adding them again.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.customviews.MTextView;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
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

public class SkillLevelScrollActivity extends BaseActivity {

    public static final String EXTRA_START_QUIZ_PLAY = "level.start.quizplay";
    public static final String EXTRA_SKILL_ID = "level.skillId";
    public static final String EXTRA_SUBJECT_NAME = "level.subject.name";
    public static final String EXTRA_LEVEL_NAME_ARRAY = "level.name.array";
    public static final String EXTRA_UNLOCK_LEVEL = "level.unlock.level";
    public static final String LEVEL_CLICK = "level click";



    private ImageView imgViewMap;

    /**
     * Anchor points for markers, as x,y in the track image space held by trackImageDimensions.
     * There are eight of them whatever mLevels is, so paintSkills maps each level onto one of
     * these points.
     */
    public int[][] pointsForLevel = null;
    /**
     * Labels are shifted this many track units left of their marker's anchor point before scaling.
     */
    private static final int offsetSkillNameX = 300;
    /**
     * Per-device shift subtracted from a marker's anchor point; offsetY also pushes phone labels
     * down.
     */
    private int offsetX, offsetY;

    private FrameLayout frameLayout;
    private GestureFrameLayout gesture;
    /**
     * Starts at 8 and is replaced by the server's count when the first request succeeds; it
     * decides how many records and views are made.
     */
    private int mLevels = 8;

    private String topicName;
    private String skillName;
    private String subjectName;

    /**
     * Width and height of the coordinate space that pointsForLevel is written in; getRelativeXY
     * divides by these.
     */
    int[] trackImageDimensions = new int[]{1772, 563};
    int clickedLevelId;
    int levelClick;

    private boolean feedback;
    private int skillId;
    /**
     * Number of unlocked levels, counted from the first: a level index below this value is
     * unlocked, so 3 unlocks levels 1 to 3.
     */
    private int unlockedTillPosition;
    private JSONArray allLevels;
    JSONArray labelArray;

    /**
     * Always rebuilt with exactly mLevels entries by parseSkillData; launchQuiz indexes it by
     * level number minus one.
     */
    private List<SkillLevel> arrayLevel = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_level_scroll);
        // Tablet and phone use different offsets and slightly different anchor points for the same
        // track image.
        if (isTablet()) {
            offsetX = 25;
            offsetY = 30;
            pointsForLevel = new int[][]{{928, 484}, {958, 406}, {240, 386}, {588, 310}, {1200, 233}, {303, 219}, {1122, 150}, {914, 90}};
        } else {
            offsetX = 75;
            offsetY = 25;
            pointsForLevel = new int[][]{{918, 464}, {958, 386}, {240, 366}, {588, 290}, {1200, 253}, {303, 199}, {1122, 130}, {814, 70}};
        }
        initIntent();
        initViews();
    }

    private void initIntent(){
        Intent i = getIntent();
        subjectName = i.getStringExtra(SkillLevelScrollActivity.EXTRA_SUBJECT_NAME);
        topicName = i.getStringExtra("topics.topic.name");
        skillName = i.getStringExtra("topics.skill.name");
        feedback = i.getBooleanExtra("extra.feedback", false);
        skillId = i.getIntExtra(SkillLevelScrollActivity.EXTRA_SKILL_ID, 0);
    }

    private void initViews(){
        imgViewMap = (ImageView) findViewById(R.id.img);
        gesture = (GestureFrameLayout) findViewById(R.id.gesture);
        gesture.getController().getSettings()
                .setDoubleTapZoom(1F)
                .setMaxZoom(2.5F)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setFillViewport(false)
                .setOverscrollDistance(mContext, 0F, 0F)
                .setFitMethod(Settings.Fit.HORIZONTAL)
                .setGravity(Gravity.BOTTOM);
        frameLayout = (FrameLayout) findViewById(R.id.parent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the two requests one after the other on every resume, so returning to the screen
        // refreshes lock state and drawables.
        if (NetworkUtils.isConnected(mContext))
            AsyncTaskExecutor.executeConcurrently(new GetMaxUnlockValueForSkill(), new Void[]{});
        else {
            showToast("Internet Connection not found. Try Again.");
            // Without a connection the screen closes at once, since nothing can be shown without
            // the level data.
            finish();
        }
    }

    /**
     * Builds one record per level from labelArray, then paints. Throws JSONException if an entry
     * lacks its "LevelDescriptions" value.
     */
    private void parseSkillData() throws JSONException {
        allLevels = labelArray;
        arrayLevel.clear();
        // labelArray is still null if the skill request failed or was not a success, and the
        // screen then closes with a message.
        if (allLevels != null) {
            for (int i = 0; i < mLevels; i++) {
                SkillLevel level;
                // Levels past the end of the server's array get an empty name, so a count larger
                // than the array still yields mLevels records.
                if (allLevels.length() > i) {
                    JSONObject idObject = allLevels.getJSONObject(i);
                    String name = idObject.getString("LevelDescriptions");
                    level = new SkillLevel(i + 1, name);
                } else {
                    level = new SkillLevel(i + 1, "");
                }
                arrayLevel.add(level);
            }
            paintSkills();
        } else {
            showToast("Something went wrong. Please try again.");
            finish();
        }
    }


    private void paintSkills() {
        int levels = mLevels;
        for (int level = 0; level < levels; level++) {
            //If the ImageView is already created and placed, it will be available. else it will be null and we have to create it
            ImageView greyView = (ImageView) findViewById(Integer.valueOf("" + levels + (level + 1)));
            boolean bPlaceViews = false;
            if (null == greyView) {
                bPlaceViews = true;
                //create
                greyView = new ImageView(mContext);
                greyView.setTag(("" + levels + (level + 1)));
                greyView.setId(Integer.valueOf("" + levels + (level + 1)));
            }
            //If the TextView is already created and placed, it will be available. else it will be null and we have to create it
            MTextView textView = (MTextView) findViewById((Integer.valueOf("" + levels + (level + 1))) + 1000);
            boolean bPlaceText = false;
            if (null == textView) {
                bPlaceText = true;
                //create
                textView = new MTextView(mContext);
                textView.setTag(("" + levels + (level + 1)));
                textView.setId((Integer.valueOf("" + levels + (level + 1))) + 1000);
                // A label found from an earlier paint keeps its old text; only newly created
                // labels get names.
                textView.setText(arrayLevel.get(level).getLevelName());
                textView.setTextColor(Color.BLACK);
                textView.setBackground(getDrawableImg(R.drawable.textskill));
                textView.setPadding(10, 0, 10, 0);
            }
            // Spreads the levels over the eight anchor points in proportion. With 8 levels, index
            // 3 gives 24/7 = 3 and index 7 gives 56/7 = 8, clamped to 7. With 4 levels the indexes
            // land on points 0, 2, 5 and 7.
            int positionInPoints = 0;
            // Guards the division by levels - 1, which would be zero for a single level; that
            // single level gets point 0.
            if (levels == 1) {
                positionInPoints = (pointsForLevel.length * level) / (levels);
            } else {
                positionInPoints = (pointsForLevel.length * level) / (levels - 1);
            }
            if (positionInPoints >= pointsForLevel.length) {
                positionInPoints = pointsForLevel.length - 1;
            }
            int[] points = pointsForLevel[positionInPoints];

            // Existing markers are re-used here, so their image, enabled state and click listener
            // are refreshed while their position stays fixed.
            if (unlockedTillPosition > level) {
                //Unlock levels
                Drawable drawable = getDrawableImg(getImage(level + 1, false));
                greyView.setImageDrawable(drawable);
                greyView.setOnClickListener(onLevelClick);
                greyView.setEnabled(true);
                if (bPlaceViews)
                    placeView(greyView, drawable, points);
            } else {
                //Lock levels
                Drawable drawable = getDrawableImg(getImage(level + 1, true));
                greyView.setImageDrawable(drawable);
                // A locked marker gets no click listener and is disabled, so taps on it do
                // nothing.
                greyView.setEnabled(false);
                if (bPlaceViews)
                    placeView(greyView, drawable, points);
            }

            if (bPlaceText)
                placeView(textView, points, level);
            // Hides the progress dialog shown before the first request. With mLevels at zero the
            // loop body never runs and this is not reached.
            hideProgress();
        }
    }

    private void placeView(ImageView view, Drawable drawable, int[] points) {
        // The shifted anchor point is converted to screen pixels before the view is added.
        FrameLayout.LayoutParams lp = setAndGetRelativeXY(points[0] - offsetX, points[1] - offsetY, view, drawable);
        frameLayout.addView(view, lp);
    }

    private void placeView(TextView textView, int[] points, int level) {
        textView.setText(arrayLevel.get(level).getLevelName());
        textView.setGravity(Gravity.CENTER);
        // Phone labels use a much smaller text size than tablet labels.
        textView.setTextSize(isTablet() ? 21f : 8f);
        textView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(12),
        });
        // Phones add offsetY to the label's y, placing it lower relative to the marker than on
        // tablets.
        FrameLayout.LayoutParams lp = setAndGetRelativeXYforText(points[0] - offsetSkillNameX, isTablet() ? (points[1]) : points[1] + offsetY, textView);
        frameLayout.addView(textView, lp);
    }


    private FrameLayout.LayoutParams setAndGetRelativeXY(int pos_x, int pos_y, ImageView target, Drawable drawable) {
        // The local names are swapped, but the map's width is passed first and its height second,
        // which is the order getRelativeXY expects.
        int height = imgViewMap.getWidth(), width = imgViewMap.getHeight();
        int[] relPosition = getRelativeXY(height, width, pos_x, pos_y, trackImageDimensions[0], trackImageDimensions[1]);
        // The size given here is replaced just below by the drawable's intrinsic size, halved on
        // phones.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(relPosition[0], relPosition[1] + imgViewMap.getTop());
        lp.leftMargin = relPosition[0];
        // Adding the map view's top places markers relative to the map's own position inside the
        // frame.
        lp.topMargin = relPosition[1] + imgViewMap.getTop();
        lp.width = isTablet() ? drawable.getIntrinsicWidth() : drawable.getIntrinsicWidth() / 2;
        lp.height = isTablet() ? drawable.getIntrinsicHeight() : drawable.getIntrinsicHeight() / 2;
        target.setLayoutParams(lp);
        return lp;
    }

    private FrameLayout.LayoutParams setAndGetRelativeXYforText(int pos_x, int pos_y, TextView target) {
        int height = imgViewMap.getWidth(), width = imgViewMap.getHeight();
        int[] relPosition = getRelativeXY(height, width, pos_x, pos_y, trackImageDimensions[0], trackImageDimensions[1]);
        // Labels get a fixed width of 250 on tablets and 150 on phones, and wrap to their content
        // height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(isTablet()?250:150,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = relPosition[0];
        lp.topMargin = relPosition[1] + imgViewMap.getTop();
        target.setLayoutParams(lp);
        return lp;
    }

    /**
     * Numbers 1 to 9 each have their own coloured drawable; any other number uses a shared
     * unlocked one. Locked levels always use the same locked drawable.
     */
    private int getImage(int levelId, boolean lock) {
        int res_id;
        switch (levelId) {
            case 1:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_1;
                break;
            case 2:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_2;
                break;
            case 3:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_3;
                break;
            case 4:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_4;
                break;
            case 5:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_5;
                break;
            case 6:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_6;
                break;
            case 7:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_7;
                break;
            case 8:
                res_id = lock ? R.drawable.locked_mountain : R.drawable.color_mountain_8;
                break;
            case 9:
                res_id = lock?R.drawable.locked_mountain:R.drawable.color_mountain_9;
                break;
            default:
                res_id = lock?R.drawable.locked_mountain:R.drawable.unlock_mountain;
                break;

        }
        return res_id;
    }

    /**
     * Sets unlockedTillPosition on every path, replacing the value stored by GetMaxUnlockValue.
     * Practice mode unlocks all levels; otherwise a value saved in the shared map for this
     * subject, topic, skill and child is preferred over the intent extra.
     */
    private void setHighLightPositionExtras() {
        if (storageManager.getSelectedQuizMode() == CommonData.QuizModeType.PRACTICE.getId())
            unlockedTillPosition = mLevels;
        else {
            String hashKey = subjectName + topicName + skillName + storageManager.getCurrentChildId();
            if (CommonData.mapTemporaryUnlockedLevels.containsKey(hashKey))
                unlockedTillPosition = Integer.parseInt(CommonData.mapTemporaryUnlockedLevels.get(hashKey));
            else
                unlockedTillPosition = getIntent().getIntExtra(EXTRA_UNLOCK_LEVEL, -1);
            // A stored 0 becomes 1, so the first level is unlocked. The -1 default stays as it is
            // and leaves every level locked.
            unlockedTillPosition = unlockedTillPosition == 0 ? 1 : unlockedTillPosition;
        }
    }

    private View.OnClickListener onLevelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disables the marker for one second so repeated taps cannot launch the quiz twice.
            v.setEnabled(false);
            new Handler().postDelayed(()-> v.setEnabled(true), 1000);
            // Strips the level-count prefix from the tag to recover the level number: with 8
            // levels, tag "83" minus the one-character "8" gives 3, and with 10 levels, tag "1010"
            // minus "10" gives 10.
            int selectLevel = v != null ? Integer.parseInt(((String) v.getTag()).substring(String.valueOf(mLevels).length())) : 0;
            levelClick = selectLevel;
            clickedLevelId = levelClick;
            if (NetworkUtils.isConnected(mContext)) {
                launchQuiz(clickedLevelId);
            } else {
                showToast("No Internet Connection. Please try again later");
            }
        }
    };


    /**
     * Reads category and subject values passed to this screen and forwards them, with the level's
     * name, to the spoken quiz launcher.
     */
    private void launchQuiz(int levelNo) {
        Intent i = getIntent();
        String cCode = i.getStringExtra("extra.category.code");
        int cId = i.getIntExtra("extra.category.id", -1);
        int sId = i.getIntExtra("subject.id", 0);
        // levelNo is 1-based, so this is the record for that level.
        SkillLevel level = arrayLevel.get(levelNo-1);
        int uiPosition = storageManager.getSelectedQuizMode() == 2 ? clickedLevelId : levelNo;
        ActivityInvoker.launchSpokenQuiz(mContext, cCode, cId, uiPosition, subjectName, topicName, skillName, mLevels, levelClick, sId, level.getLevelName());
    }

    /**
     * Scales a point linearly from the track image space to the view's pixels. On a tablet, level
     * 1's x of 928 - 25 = 903 on an 886-pixel-wide map gives 903 / 1772 * 886 = 451.
     */
    private int[] getRelativeXY(int relativeImageWidth, int relativeImageHeight, int absoluteX, int absoluteY, int absoluteWidth, int absoluteHeight) {
        int[] xy = new int[2];

        xy[0] = (int) (((float) absoluteX / absoluteWidth) * relativeImageWidth);
        xy[1] = (int) (((float) absoluteY / absoluteHeight) * relativeImageHeight);

        return xy;
    }

    private class SkillLevel {
        private int levelNo;
        private String levelName;

        public SkillLevel(int levelNo, String levelName) {
            this.levelNo = levelNo;
            this.levelName = levelName;
        }

        public int getLevelNo() {
            return levelNo;
        }

        public String getLevelName() {
            return levelName;
        }
    }

    /**
     * Fetches the unlock value for the skill and the current child, then, after a one-second delay
     * on the main thread, settles the unlock position and paints. JSON errors from parsing are
     * only logged.
     */
    private class GetMaxUnlockValue extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jo = new RequestJsonCreator(mContext).createMaxUnlockValue(skillId, storageManager.getCurrentChildId());
            InputStream is = WebServiceHandler.getMaxUnlockValue(mContext, jo);
            if (is != null) {
                String resp = StringUtils.convertStreamToString(is);
                try {
                    JSONObject rootJson = new JSONObject(resp);
                    if (WebServiceUtils.isSuccess(rootJson)) {
                        // Stored only on success; on failure or an exception the previous value
                        // stays.
                        unlockedTillPosition = rootJson.getInt("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nullVal) {
            super.onPostExecute(nullVal);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setHighLightPositionExtras();
                        parseSkillData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * First request: shows the progress dialog, loads the level descriptions and level count, and
     * then starts GetMaxUnlockValue.
     */
    private class GetMaxUnlockValueForSkill extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait..", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jo = new RequestJsonCreator(mContext).createMaxUnlockValueForSkill(skillId);
            InputStream is = WebServiceHandler.getMaxUnlockValueForSkill(mContext, jo);
            if (is != null) {
                String resp = StringUtils.convertStreamToString(is);
                try {
                    JSONObject rootJson = new JSONObject(resp);
                    if (WebServiceUtils.isSuccess(rootJson)) {
                        // Expects "data" to hold a "LevelDescriptions" array and an "MCount" array
                        // whose first object carries "count".
                        JSONObject data = rootJson.getJSONObject("data");
                        labelArray = data.getJSONArray("LevelDescriptions");
                        JSONArray mLevelsJson = data.getJSONArray("MCount");
                        // If parsing throws before this line, mLevels keeps its previous value,
                        // while labelArray may already hold the new array.
                        mLevels = mLevelsJson.getJSONObject(0).getInt("count");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nullVal) {
            super.onPostExecute(nullVal);
            // Starting the second request only here makes sure labelArray and mLevels are written
            // before it is painted.
            AsyncTaskExecutor.executeConcurrently(new GetMaxUnlockValue(), new Void[]{});
        }
    }

}
