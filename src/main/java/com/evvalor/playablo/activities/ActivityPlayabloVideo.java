/*
 * Plays a video bundled as a raw resource in a VideoView with playback controls. Playback starts
 * once the player is prepared, and the screen closes when the video ends or the user taps the
 * surrounding background. The inner layout swallows taps so that only touches outside the video
 * area dismiss the screen.
 */
package com.evvalor.playablo.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.BaseActivity;

public class ActivityPlayabloVideo extends BaseActivity {
    VideoView playabloVideo;
    LinearLayout videoLayout;
    LinearLayout videoBackground;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playablo_video);

        playabloVideo = (VideoView) findViewById(R.id.playabloVideo);
        videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
        videoBackground = (LinearLayout) findViewById(R.id.videobkg);

        // Tapping the outer background closes the screen before the video ends.
        videoBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This empty listener consumes clicks on the inner layout, so they never reach the
        // background listener and never end playback.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });

        try {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(playabloVideo);

            // Addresses the raw video through an android.resource URI built from the package name
            // and the resource id.
            Uri video = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.playablo_video);
            playabloVideo.setMediaController(mediaController);
            playabloVideo.setVideoURI(video);

        } catch (Exception e) {
            e.printStackTrace();
        }

        playabloVideo.requestFocus();
        // Playback starts from onPrepared because the player cannot start until the source has
        // been prepared.
        playabloVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playabloVideo.start();
            }
        });
        playabloVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
               finish();
            }
        });

    }
}
