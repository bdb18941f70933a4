/*
 * Tests that VideoPlayer passes the path from its intent to its VideoView and starts playback.
 */
package com.zalmetia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalmetia.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playsTheGivenPath() {
        // The path does not have to exist, because the shadow only records it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(Constants.EXTRA_VIDEO_PATH, "/sdcard/clip.mp4");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals("/sdcard/clip.mp4", video.getVideoPath());
        // The START state shows start() ran after the path was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
