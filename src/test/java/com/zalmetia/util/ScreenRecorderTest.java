/*
 * Runs a ScreenRecorder against a Robolectric media projection, queues one marked buffer into its
 * encoder, then stops it and checks that the marker bytes reached the output file.
 */
package com.zalmetia.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.projection.MediaProjectionManager;

import com.zalmetia.Capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    @Test
    public void writesTheEncodersFramesToTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");
        ScreenRecorder recorder = new ScreenRecorder(320, 480, 8000000, 1,
                RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class)
                        .getMediaProjection(Activity.RESULT_OK, Capture.grant()),
                file.getAbsolutePath());
        recorder.start();
        // Polls at most 100 times at 50 ms, about five seconds, until the recorder has created the
        // file, before the encoder is touched.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        // Robolectric's encoder passes a queued input buffer through as an output frame.
        int index = recorder.encoder.dequeueInputBuffer(1000000);
        ByteBuffer input = recorder.encoder.getInputBuffer(index);
        byte[] frame = "frame-1".getBytes(StandardCharsets.US_ASCII);
        input.put(frame);
        recorder.encoder.queueInputBuffer(index, 0, frame.length, 1000, 0);
        // Gives the recorder time to take the frame from the encoder before quit is called.
        Thread.sleep(500);
        recorder.quit();
        // The five-second bound keeps a stuck recorder from hanging the test.
        recorder.join(5000);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).contains("frame-1"));
    }
}
