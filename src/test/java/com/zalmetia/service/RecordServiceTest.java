/*
 * Tests RecordService with Robolectric from countdown to result. A projection from Capture.grant
 * goes into the service's static field, and the service starts with size, bitrate and file-prefix
 * extras. The test then drives the main looper through the countdown and waits on the real
 * recording thread for the file. It stops the recording through ButtonService and checks the
 * result notification. Further tests cover a stop during the countdown, a restart with no intent,
 * a start with no extras, the external-player choice and an unknown button action.
 */
package com.zalmetia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;

import com.zalmetia.Capture;
import com.zalmetia.screenrecorder.VideoPlayer;
import com.zalmetia.util.Constants;
import com.zalmetia.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final File folder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);

    /**
     * The service's flags are static and would otherwise carry over to the next test.
     */
    @After
    public void tearDown() {
        RecordService.isRecording = false;
        RecordService.isCountingDown = false;
    }

    ServiceController<RecordService> startRecording() {
        // The real MediaProjectionManager builds the projection from the granted intent, and it
        // reaches the service through RecordService's static field.
        RecordService.mediaProjection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, Capture.grant());
        // Asks for 320x480 at bitrate 8 with prefix clip; the portrait and audio extras are left
        // out.
        Intent intent = new Intent(app, RecordService.class).putExtra(Constants.EXTRA_WIDTH, 320)
                .putExtra(Constants.EXTRA_HEIGHT, 480).putExtra(Constants.EXTRA_BITRATE, 8)
                .putExtra(Constants.EXTRA_FILE_PREFIX, "clip");
        return Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    }

    Notification resultNotification() {
        // The result notification is posted under id 2.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    /** Gives the file a frame, so that the result notification's thumbnail is found at once. */
    static void addThumbnail(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // Duration 0 and one frame at time 0 give the retriever a thumbnail to return for this
        // path.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void countsDownRecordsAndStopActionFinishesTheFile() throws Exception {
        // Stores a countdown of 3 seconds in place of the default.
        FileUtils.putSharedInt(app, Constants.PREF_COUNTDOWN, 3);
        ServiceController<RecordService> controller = startRecording();
        RecordService service = controller.get();
        assertEquals("Waiting to record", text(shadowOf(service).getLastForegroundNotification()));
        // Right after the start, the notification says it is waiting and the first toast already
        // reads 2.
        assertEquals("Recording in 2...", ShadowToast.getTextOfLatestToast());

        // Three seconds of main-thread time are not yet enough; recording begins within the next
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(RecordService.isRecording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(RecordService.isRecording);
        File file = service.outputFile;
        assertEquals(folder, file.getParentFile());
        // The file name is the prefix, a dot, a number and .mp4.
        assertTrue(file.getName().matches("clip\\.\\d+\\.mp4"));
        // The recording thread, not the main looper, creates the file, so the test polls up to 100
        // times at 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file.exists());

        Notification recording = shadowOf(service).getLastForegroundNotification();
        assertEquals("Touch to stop", text(recording));
        // The first action of the foreground notification carries the stop intent, and handing it
        // to ButtonService makes ButtonService stop RecordService.
        Intent stop = shadowOf(recording.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(ButtonService.class).create().get().onHandleIntent(stop);
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        String path = file.getAbsolutePath();
        controller.destroy();
        assertFalse(RecordService.isRecording);
        // The thumbnail is waited for off the main thread: destroy returns before the result.
        assertNull(resultNotification());
        // Only now does the path get a frame, so the waiting thread can build the notification;
        // the loop polls until it appears.
        addThumbnail(path);
        for (int i = 0; i < 100 && resultNotification() == null; i++) {
            Thread.sleep(50);
        }
        Notification result = resultNotification();
        assertEquals(path, text(result));
        Intent open = shadowOf(result.actions[0].actionIntent).getSavedIntent();
        assertEquals(VideoPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(path, open.getStringExtra(Constants.EXTRA_VIDEO_PATH));
        Intent share = shadowOf(result.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + path, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void stopDuringCountdownLeavesNoFileAndNoResult() {
        ServiceController<RecordService> controller = startRecording();
        // Destroys the service before the countdown ends; 15 more seconds of idling show that no
        // delayed start fires afterwards.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(RecordService.isRecording || RecordService.isCountingDown);
        assertNull(controller.get().outputFile);
        assertNull(resultNotification());
        // The second broadcast sent is the stopped action.
        assertEquals(Constants.ACTION_RECORDING_STOPPED, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void restartWithoutIntentOrStopWithoutSizeShowsNoResult() {
        RecordService restarted = Robolectric.buildService(RecordService.class).create().get();
        // A null intent, as a restart by the system delivers, makes the service stop itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class,
                new Intent(app, RecordService.class)).create().startCommand(0, 1);
        // With no extras, 11 seconds passes the default 10-second countdown before the stop, and
        // still no result notification follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        controller.destroy();
        assertNull(resultNotification());
    }

    @Test
    public void openUsesAnExternalPlayerWhenTheSwitchIsOff() {
        FileUtils.putSharedBoolean(app, Constants.PREF_USE_INTERNAL_PLAYER, false);
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        addThumbnail("/sdcard/clip.mp4");
        // Called directly, without any recording, to check only how the open action is built.
        service.showResultNotification(new File("/sdcard/clip.mp4"));
        Intent open = shadowOf(resultNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // With the switch off, open is a plain view intent on the file URI, handled by whatever
        // player is installed.
        assertEquals("file:///sdcard/clip.mp4", open.getDataString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void buttonServiceRejectsOtherActions() {
        // An action ButtonService does not know is rejected with IllegalArgumentException.
        Robolectric.buildService(ButtonService.class).create().get().onHandleIntent(new Intent("action_other"));
    }
}
