/*
 * Tests the settings screen: the countdown dialog and the number it stores, the player switch that
 * RecordService reads, and the delete-all dialog, using a real recordings folder. Each dialog is
 * reached as the latest one shown. Its buttons are pressed and the main looper is then idled.
 */
package com.zalmetia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmetia.util.Constants;
import com.zalmetia.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Settings settings;

    @Before
    public void setUp() {
        settings = Robolectric.setupActivity(Settings.class);
    }

    AlertDialog tapRow(int id) {
        settings.findViewById(id).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling runs any work the click posted, such as dismissing the dialog, before the test checks
     * the results.
     */
    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void enterCountdown(String text) {
        AlertDialog dialog = tapRow(R.id.btnCountdown);
        // The number field is the first child of the dialog's custom-view frame from appcompat.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    String startAfter() {
        return ((TextView) settings.findViewById(R.id.txtStartAfter)).getText().toString();
    }

    @Test
    public void countdownDialogStoresTheNumberAndKeepsItWhenEmpty() {
        // With nothing stored, the label shows the default of 10 seconds.
        assertEquals("Start recording after 10 seconds", startAfter());
        enterCountdown("3");
        assertEquals(3, FileUtils.getSharedInt(settings, Constants.PREF_COUNTDOWN, 10));
        assertEquals("Start recording after 3 seconds", startAfter());
        // An empty entry leaves the stored 3 in place instead of writing 0.
        enterCountdown("");
        assertEquals(3, FileUtils.getSharedInt(settings, Constants.PREF_COUNTDOWN, 10));
    }

    @Test
    public void playerRowFlipsTheSwitchThatRecordServiceReads() {
        // The switch starts on and one tap turns it off. Reading back with a default of true gives
        // false, which proves false was stored.
        settings.findViewById(R.id.btnInternalMedia).performClick();
        assertFalse(settings.internalPlayerSwitch.isChecked());
        assertFalse(FileUtils.getSharedBoolean(settings, Constants.PREF_USE_INTERNAL_PLAYER, true));
    }

    @Test
    public void clearDeletesAllRecordingsOnlyWhenConfirmed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);
        folder.mkdirs();
        new File(folder, "a.1.mp4").createNewFile();
        new File(folder, "b.2.mp4").createNewFile();
        // Cancel keeps both files; OK removes every file in the folder.
        press(tapRow(R.id.btnClear), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, folder.list().length);
        press(tapRow(R.id.btnClear), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, folder.list().length);
    }
}
