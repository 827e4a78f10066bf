/*
 * Streams one audio URL and shows its progress. onCreate reads the "TITLE" and "URL" extras, quits
 * with a toast on a blank URL, then builds a MediaPlayer and prepares it in the background. The
 * prepared listener sets the seek bar range, enables the play/pause button and starts playback.
 * From then on, a Handler-posted runnable refreshes the seek bar and the time label every 500 ms.
 * The prepared flag keeps seeks and progress updates away from the player until preparation has
 * finished, onPause pauses a playing player, and onDestroy stops the updater and releases the
 * player.
 */
package com.evvalor.playablo.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.BaseActivity;

import java.util.Locale;

/**
 * Plays a Learning Vault audio streamed from its URL (extras "TITLE" and "URL"), with play/pause and a
 * seek bar.
 */
public class StreamAudioActivity extends BaseActivity {

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private ImageButton btnPlayPause;
    private SeekBar seekBar;
    private TextView tvTime;
    private ProgressBar progressBar;
    private final Handler handler = new Handler();

    /**
     * Keeps rescheduling itself every 500 ms while the player exists and is prepared, paused or
     * not; it stops once onDestroy removes it or sets mediaPlayer to null.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                tvTime.setText(format(mediaPlayer.getCurrentPosition()) + " / " + format(mediaPlayer.getDuration()));
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_audio);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("TITLE"));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        tvTime = (TextView) findViewById(R.id.tvTime);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays disabled until the prepared listener enables it, so a tap cannot call start or
        // isPlaying on a player that is still preparing.
        btnPlayPause.setEnabled(false);

        String url = getIntent().getStringExtra("URL");
        // Returning here leaves mediaPlayer null, which is why onPause and onDestroy check it
        // before using it.
        if (url == null || url.trim().isEmpty()) {
            showToast("Audio Not Found");
            finish();
            return;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            progressBar.setVisibility(View.GONE);
            seekBar.setMax(mp.getDuration());
            btnPlayPause.setEnabled(true);
            play();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            seekBar.setProgress(0);
            // Rewinding on completion makes the next tap on play start from the beginning.
            mp.seekTo(0);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            showToast("Unable to play this audio");
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(url.trim());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Unable to play this audio");
            finish();
            return;
        }

        btnPlayPause.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by progressUpdater, so only
                // drags by the user turn into seeks.
                if (fromUser && prepared) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private void play() {
        mediaPlayer.start();
        btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        // Removing the updater before posting it again keeps repeated play calls from running
        // several updaters at once.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void pause() {
        mediaPlayer.pause();
        btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }

    private static String format(int millis) {
        // Negative values are clamped to zero; for example, 75,400 ms becomes 75 s and is shown as
        // "1:15".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updater is removed before the release so that it can no longer query a released
        // player.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
