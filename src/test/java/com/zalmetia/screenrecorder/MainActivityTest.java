/*
 * Tests the main screen through Robolectric: the drawer rows, the share and rate intents, and the
 * capture-permission round trip that starts RecordService. It also covers how the options lock
 * while a recording runs and reset when it ends, and the back key. Capture.grant supplies the
 * system's permission answer. RecordService's static flags are reset after each test because they
 * outlive the activity.
 */
package com.zalmetia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalmetia.Capture;
import com.zalmetia.service.RecordService;
import com.zalmetia.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * isRecording and isCountingDown are static, so a test that sets them would otherwise leak
     * into the next one.
     */
    @After
    public void tearDown() {
        RecordService.isRecording = false;
        RecordService.isCountingDown = false;
    }

    String recordText() {
        return ((TextView) activity.findViewById(R.id.txtRecord)).getText().toString();
    }

    /**
     * Checks both the default values and that the inputs are enabled, which is the state a
     * finished recording must restore.
     */
    void assertDefaultsUnlocked() {
        assertTrue(activity.portraitRadio.isChecked() && activity.portraitRadio.isEnabled());
        assertFalse(activity.landscapeRadio.isChecked());
        assertEquals("8", activity.bitrateEdit.getText().toString());
        assertFalse(activity.audioCheckBox.isChecked());
        assertEquals("Screen Recording", activity.filenameEdit.getText().toString());
        assertTrue(activity.filenameEdit.isEnabled());
        assertEquals("Start recorder", recordText());
    }

    /**
     * Taps record, answers the permission request the activity started with RESULT_OK and a
     * granted projection, and returns the service start that follows.
     */
    Intent startRecordingGranted() {
        activity.findViewById(R.id.btnRecord).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Capture.grant());
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        assertDefaultsUnlocked();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so its rows can be clicked at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.btnVideos).performClick();
        assertEquals(ListVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAndRateNameTheStorePage() {
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Both the share text and the rate address end in this app's package name,
        // com.zalmetia.screenrecorder.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalmetia.screenrecorder"));
        activity.findViewById(R.id.btnRate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.zalmetia.screenrecorder", rate.getDataString());
    }

    @Test
    public void grantedCaptureStartsRecordingAndLocksTheOptionsUntilStop() {
        // Non-default choices, so the locked state below can be told apart from the defaults.
        activity.landscapeRadio.setChecked(true);
        activity.bitrateEdit.setText("4");
        activity.audioCheckBox.setChecked(true);
        activity.filenameEdit.setText("clip");

        Intent start = startRecordingGranted();
        assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
        assertTrue(RecordService.mediaProjection != null);
        // Landscape makes the requested width larger than the height.
        assertTrue(start.getIntExtra(Constants.EXTRA_WIDTH, 0) > start.getIntExtra(Constants.EXTRA_HEIGHT, 0));
        // The bitrate extra is the number typed, 4.
        assertEquals(4, start.getIntExtra(Constants.EXTRA_BITRATE, 0));

        // Running the service and idling the main looper lets the activity learn of the recording.
        // It then disables the inputs but keeps their values.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.landscapeRadio.isChecked());
        assertFalse(activity.portraitRadio.isChecked() || activity.portraitRadio.isEnabled());
        assertEquals("4", activity.bitrateEdit.getText().toString());
        assertTrue(activity.audioCheckBox.isChecked());
        assertEquals("clip", activity.filenameEdit.getText().toString());
        assertEquals("Stop recorder", recordText());

        // Destroying the service ends the recording; the screen re-enables the inputs and goes
        // back to the defaults, not to the values chosen above.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertDefaultsUnlocked();
    }

    @Test
    public void emptyBitrateRecordsAtTheDefault() {
        // An empty bitrate field falls back to 8, the same as the default.
        activity.bitrateEdit.setText("");
        assertEquals(8, startRecordingGranted().getIntExtra(Constants.EXTRA_BITRATE, 0));
    }

    @Test
    public void declinedCaptureStartsNothing() {
        activity.findViewById(R.id.btnRecord).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A declined request carries no data, so no service starts and the label stays the same.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("Start recorder", recordText());
    }

    @Test
    public void backClosesDrawerThenAsksToExit() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the drawer open, back shows no exit dialog; the drawer is then closed directly
        // before the second press.
        assertNull(ShadowDialog.getLatestDialog());
        drawer.closeDrawer(GravityCompat.START, false);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Only the positive button finishes the activity, once the main looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileRecordingOnlyFinishes() {
        // While recording, back finishes the activity at once, with no dialog.
        RecordService.isRecording = true;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
