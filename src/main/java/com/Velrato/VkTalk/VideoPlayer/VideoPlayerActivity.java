/*
 * Plays the video whose identifier arrives in the launching intent under "uid_vid". The first
 * press of the play button requests stream URLs through VideoGet. On success the callback hides
 * the spinner, picks a URL and starts the VideoView on the UI thread; on failure it clears
 * isStarted so a later press retries. After that, presses switch between start and pause using
 * isPlaying and swap the button icon. Buffering updates drive the seek bar and the elapsed and
 * remaining time labels, and completion resets them.
 */
package com.Velrato.VkTalk.VideoPlayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.VkApi.Method.VideoGet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoPlayerActivity extends Activity {

    private VideoView videoView;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView timeFromStartTitle;
    private TextView timeToEndTitle;
    private ImageButton playButton;
    /**
     * Request parameters for VideoGet, filled once in onCreate and reused by each playVideo call.
     */
    HashMap<String, String> params = new HashMap<String, String>();
    /**
     * True while the video should be playing; decides whether a press pauses or resumes.
     */
    private boolean isPlaying = false;
    /**
     * Set on the first press so later presses resume instead of fetching URLs again; it is cleared
     * again when the fetch fails.
     */
    private boolean isStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);

        videoView = (VideoView) findViewById(R.id.video);
        progressBar = (SeekBar) findViewById(R.id.progress);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        timeFromStartTitle = (TextView) findViewById(R.id.timeFromStart);
        timeToEndTitle = (TextView) findViewById(R.id.timeToEnd);
        playButton = (ImageButton) findViewById(R.id.playButton);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three cases: not started fetches URLs, started but paused resumes, and
                // playing pauses.
                if (!isPlaying) {
                    if (!isStarted) {
                        isStarted = true;
                        playVideo();
                    } else {
                        isPlaying = true;
                        videoView.start();
                        playButton.setImageResource(R.drawable.audio_pause);
                    }
                } else {
                    isPlaying = false;
                    videoView.pause();
                    playButton.setImageResource(R.drawable.audio_play);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The next press plays the video again.
                isPlaying = false;
                playButton.setImageResource(R.drawable.audio_play);
                progressBar.setSecondaryProgress(0);
                progressBar.setProgress(0);
                // Shows 00:00 elapsed and the full duration as remaining.
                setTime(0, mp.getDuration());
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        int max = mp.getDuration();
                        // Keeps the seek bar range equal to the media duration in milliseconds, so
                        // the current position can be used directly as progress.
                        if (progressBar.getMax() != max)
                            progressBar.setMax(max);
                        int pos = mp.getCurrentPosition();
                        progressBar.setProgress(pos);
                        float f = (float) percent / 100;
                        // The buffered percentage is mapped onto the same range: 40 percent of a
                        // 120000 ms video gives a secondary progress of 48000.
                        int sp = (int) (progressBar.getMax() * f);
                        progressBar.setSecondaryProgress(sp);
                        setTime(mp.getCurrentPosition(), mp.getDuration());
                    }
                });
            }
        });


        // The intent value becomes the "videos" request parameter.
        params.put("videos", getIntent().getStringExtra("uid_vid"));
    }

    private void setTime(int pos, int duration) {
        // A zero duration shows both labels as 00:00 instead of computing the remaining time.
        if (duration == 0) {
            timeFromStartTitle.setText("00:00");
            timeToEndTitle.setText("00:00");
        } else {
            timeFromStartTitle.setText(formatDuration(pos / 1000));
            // Remaining time is the millisecond difference truncated to whole seconds, so 90500
            // minus 30000 shows 01:00.
            timeToEndTitle.setText(formatDuration((duration - pos) / 1000));
        }
    }

    private static String format2Digit(int digit) {
        // Pads values below 10 with a leading zero, so 7 becomes "07".
        return (digit < 10) ? ("0" + digit) : ("" + digit);
    }

    /**
     * Takes seconds and formats them as mm:ss below an hour and as h:mm:ss from an hour up, with
     * the hours not padded: 75 gives 01:15 and 3725 gives 1:02:05.
     */
    private String formatDuration(int time) {
        if (time < 60) {
            return "00:" + format2Digit(time);
        } else if (time < 60 * 60) {
            return format2Digit(time / 60) + ":" + format2Digit(time % 60);
        } else {
            return time/3600 + ":" + format2Digit((time%3600)/60)  + ":" + format2Digit(time % 60);
        }
    }

    protected void playVideo() {
        // The spinner stays visible until URLs arrive; a failed request hides it, and the next
        // press asks again.
        loadingView.setVisibility(View.VISIBLE);

        new VideoGet(params).setCallback(new VideoGet.Callback() {

            @Override
            public void success(final HashMap<String, String> videoUrls) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        loadingView.setVisibility(View.INVISIBLE);
                        isPlaying = true;
                        playButton.setImageResource(R.drawable.audio_pause);
                        try {
                            // Prefer the 360p stream, otherwise take the last one
                            String url = "";
                            // HashMap iteration order is unspecified. The first key containing
                            // "360" wins, and if none matches before the final entry, that final
                            // entry is taken without checking its key. An empty map leaves the URL
                            // empty.
                            Iterator it = videoUrls.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pairs = (Map.Entry) it.next();
                                if (!it.hasNext()) {
                                    url = (String) pairs.getValue();
                                    break;
                                } else {
                                    if (((String) pairs.getKey()).contains("360")) {
                                        url = (String) pairs.getValue();
                                        break;
                                    }
                                }
                            }
                            videoView.setVideoPath(url);
                            videoView.start();
                            videoView.requestFocus();
                        } catch (Exception e) {
                            // Any exception while choosing or starting the stream stops playback.
                            if (videoView != null) {
                                videoView.stopPlayback();
                            }
                        }
                    }
                });
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadingView.setVisibility(View.INVISIBLE);
                        isStarted = false;
                    }
                });
            }
        }).execAsync();
    }

}
