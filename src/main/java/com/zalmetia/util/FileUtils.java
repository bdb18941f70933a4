/*
 * Gathers static helpers that the screens and RecordService call directly, keeping no state
 * between calls. Screen size comes from the display's real metrics, and preferences go through the
 * app's default SharedPreferences. The recordings folder is read only through listVideoFiles,
 * which both loadVideos and the delete-all dialog use, so both see the same entries.
 */
package com.zalmetia.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;

import com.zalmetia.model.VideoItem;
import com.zalmetia.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helpers for the screens and RecordService: screen size, preferences, the recordings
 * folder and the share, rate and exit actions.
 */
public class FileUtils {

    static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the whole display, including the system bars, in the current
        // orientation: a 1080x1920 screen held upright reports width 1080, and 1920 once turned.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The text is the app name followed by a store address built from the package name, so it
        // ends in details?id= and the package.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
    }

    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void showExitDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the positive button finishes the activity; the negative button has
                        // no listener and just dismisses the dialog.
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static int getSharedInt(Context context, String key, int defaultValue) {
        // All four preference helpers share the default SharedPreferences, so a value one screen
        // puts under a Constants key is what another reads. The given default comes back when the
        // key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static boolean getSharedBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putSharedInt(Context context, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get straight after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putSharedBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** The recordings' files; none when the folder does not exist. */
    static File[] listVideoFiles() {
        File[] files = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME).listFiles();
        // listFiles returns null when the folder is missing or unreadable; the empty array lets
        // callers loop without a check.
        return files == null ? new File[0] : files;
    }

    /** The recorded .mp4 files, newest first. */
    public static ArrayList<VideoItem> loadVideos(Context context) {
        File[] files = listVideoFiles();
        // All entries are sorted, newest lastModified first, before any filtering: with a.1.mp4 at
        // 1000 and b.2.mp4 at 2000, b.2.mp4 comes first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (File file : files) {
            // Only regular files ending in lower-case .mp4 become items; folders and files such as
            // notes.txt are skipped.
            if (file.isFile() && file.getName().endsWith(".mp4")) {
                videos.add(new VideoItem(file.getName(), file.getAbsolutePath()));
            }
        }
        return videos;
    }

    public static void confirmDeleteAll(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.delete_all_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes every entry the folder lists, not only .mp4 files, and only
                        // after the user presses OK.
                        for (File file : listVideoFiles()) {
                            file.delete();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
