package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalmetia.util.Constants;

/**
 * Plays the recording whose path comes under Constants.EXTRA_VIDEO_PATH, with the framework's
 * play, pause and seek controls.
 */
public class VideoPlayer extends Activity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra(Constants.EXTRA_VIDEO_PATH));
        videoView.start();
    }
}
