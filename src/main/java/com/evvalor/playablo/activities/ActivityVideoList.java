/*
 * Lists the videos for one skill. onCreate reads the skill name and id from the launching intent
 * and starts GetVideoLinksAsynch. That task requests the video list in the background, drops
 * entries with an empty URL, and then fills the count label and the list adapter on the UI thread.
 * Tapping a row plays the video in the YouTube player when its service is available, otherwise in
 * YoutubeWebActivity through an embed URL, and shows a toast when the row has no video id.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterSkillVideo;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVideoList extends BaseActivity {

    /**
     * Intent extra keys read by this screen; the skill id defaults to 0 when absent.
     */
    public static final String EXTRA_SKILL_ID = "skill.id";
    public static final String EXTRA_SKILL_NAME = "skill.name";
     Context mContext;
      ListView listView;
    TextView videoCount, skillName;
    AdapterSkillVideo adapterSkillVideo;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        videoCount = (TextView) findViewById(R.id.videoCount);
        skillName = (TextView) findViewById(R.id.skillName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("LEARNING VAULT");
        skillName.setText(getIntent().getStringExtra(EXTRA_SKILL_NAME));
        // Set before the task below starts, because doInBackground and the adapter both use this
        // context.
        mContext = this;
        listView = (ListView) findViewById(R.id.recycleView);
        listView.setOnItemClickListener(videoClick);


        AsyncTaskExecutor.executeConcurrently(new GetVideoLinksAsynch(), new Void[0]);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public class GetVideoLinksAsynch extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the stream is
         * null, the response cannot be parsed, or the response is not a success; in that case
         * neither the label nor the list is set.
         */
        JSONArray jsonArray;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(jsonArray!=null )
            {
                if(jsonArray.length()!=0) {
                    // Picks singular or plural text: one entry gives "1 Video", three give "3
                    // Videos".
                    if (jsonArray.length() == 1) {
                        videoCount.setText(jsonArray.length() + " Video");
                    } else {
                        videoCount.setText(jsonArray.length() + " Videos");
                    }
                    adapterSkillVideo = new AdapterSkillVideo(mContext,jsonArray);
                    listView.setAdapter(adapterSkillVideo);
                }else {
                    // An empty list sets the backg view's background to the no-video drawable and
                    // hides the action bar.
                    videoCount.setText("No Videos");
                    getSupportActionBar().hide();

                    findViewById(R.id.backg).setBackground(getResources().getDrawable(R.drawable.novideobackg));
                }
            }

        }


        @Override
        protected Void doInBackground(Void... params) {
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject reqObj = jsonCreator.createVideoLinksJSON(getIntent().getIntExtra(EXTRA_SKILL_ID, 0));
            InputStream videoLinksStream = WebServiceHandler.getVideoLinks(mContext, reqObj);
            JSONObject json;
            if (videoLinksStream != null) {
                String res = StringUtils.convertStreamToString(videoLinksStream);
                try {
                    json = new JSONObject(res);
                    if (WebServiceUtils.isSuccess(json)) {
                        // The filtering loop below edits this same array in place, so
                        // onPostExecute sees only the entries that are kept.
                        jsonArray = json.getJSONArray("data");
                        // Drop entries without a video URL
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String videoUrl = jsonObject.getString("VideoUrl");
                            // Removal happens only on API 19 and above, so on older devices
                            // empty-URL entries stay. A missing VideoUrl key throws JSONException,
                            // which ends the loop and leaves the remaining entries unfiltered.
                            if (TextUtils.isEmpty(videoUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                jsonArray.remove(i);
                                // Steps back because removal shifts the next entry into index i.
                                // With entries a, empty, b: index 1 is removed, i returns to 0,
                                // and the loop's increment then checks b at index 1.
                                i--;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public AdapterView.OnItemClickListener videoClick = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            // adapterSkillVideo is assigned only once rows exist, so it is set whenever a row can
            // be tapped.
            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mContext).equals(YouTubeInitializationResult.SUCCESS)) {
                ActivityInvoker.launchVideoActivity(mContext, adapterSkillVideo.getVideoId(position));
            } else {
                if (!TextUtils.isEmpty(adapterSkillVideo.getVideoId(position))) {
                    String data = "https://www.youtube.com/embed/###?autoplay=1";
                    // Substitutes the video id for the ### placeholder; the autoplay=1 parameter
                    // in the template asks the embed page to start playback on load.
                    data = data.replace("###", adapterSkillVideo.getVideoId(position));
                    Intent activityWebView = new Intent(mContext, YoutubeWebActivity.class);
                    activityWebView.putExtra("youtube.url", data);
                    mContext.startActivity(activityWebView);
                } else {
                    showToast("Video Not Found");
                }
            }

        }
    };


}
