/*
 * Streams the video at the "URL" extra into a VideoView with media controls, and shows a progress
 * bar until the player is prepared. Playback starts in onPrepared, finishing the video closes the
 * screen, and an error hides the bar and shows a toast but keeps the screen open.
 */
package com.evvalor.playablo.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.BaseActivity;

/**
 * Plays a Learning Vault video streamed from its URL (extras "TITLE" and "URL").
 */
public class StreamVideoActivity extends BaseActivity {

    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_video);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("TITLE"));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        videoView = (VideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // setVideoURI prepares the stream asynchronously, so start waits for this callback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                showToast("Unable to play this video");
                // Returning true marks the error as handled, so the completion listener is not
                // called and the activity does not finish.
                return true;
            }
        });

        String url = getIntent().getStringExtra("URL");
        // With a missing or blank URL the activity ends before any URI is set, so none of the
        // listeners above ever fire.
        if (url == null || url.trim().isEmpty()) {
            showToast("Video Not Found");
            finish();
            return;
        }
        videoView.setVideoURI(Uri.parse(url.trim()));
        videoView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback while the screen is not in the foreground.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the player when the activity is destroyed.
        videoView.stopPlayback();
    }
}
