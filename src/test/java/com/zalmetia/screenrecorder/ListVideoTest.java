/*
 * Tests the video list screen with Robolectric. Recordings are created as empty files in the
 * recordings folder and the screen is set up. The test then checks the adapter's rows, the tap
 * that plays a recording and the home button.
 */
package com.zalmetia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetia.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListVideoTest {

    final File folder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);

    @Before
    public void setUp() {
        // The load runs at once, so its result is on the screen when the activity is set up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listsRecordingsNewestFirstAndPlaysTheTappedOne() throws Exception {
        folder.mkdirs();
        File older = new File(folder, "a.1.mp4");
        File newer = new File(folder, "b.2.mp4");
        older.createNewFile();
        newer.createNewFile();
        // A non-.mp4 file in the folder must be skipped, which the count of 2 checks.
        new File(folder, "notes.txt").createNewFile();
        // The newer file also sorts later by name, so the order b then a proves the list is sorted
        // newest first by time and not by name.
        older.setLastModified(1000);
        newer.setLastModified(2000);

        ListVideo list = Robolectric.setupActivity(ListVideo.class);
        // The load's progress dialog was shown and, since the load ran at once, has already been
        // dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        ListView listView = list.findViewById(R.id.lstVideo);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        // The returned row is cast straight to TextView, so the row layout has to be a lone text
        // view.
        TextView row = (TextView) adapter.getView(0, null, listView);
        assertEquals("b.2.mp4", row.getText().toString());

        // Tapping the first row should start VideoPlayer with the newer file's absolute path.
        row.performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), play.getStringExtra(Constants.EXTRA_VIDEO_PATH));

        // The home item finishes the screen.
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());
    }

    @Test
    public void listsNothingWithoutRecordings() {
        // With no recordings created, listVideoFiles yields nothing and the list is empty.
        ListVideo list = Robolectric.setupActivity(ListVideo.class);
        assertEquals(0, ((ListView) list.findViewById(R.id.lstVideo)).getAdapter().getCount());
    }
}
