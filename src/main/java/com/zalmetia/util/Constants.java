package com.zalmetia.util;

/**
 * Keys shared by the screens and RecordService: intent extras, broadcast actions and preferences.
 */
public class Constants {

    public static final String ACTION_RECORDING_STARTED = "com.zalmetia.action.RECORDING_STARTED";
    public static final String ACTION_RECORDING_STOPPED = "com.zalmetia.action.RECORDING_STOPPED";

    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_BITRATE = "bitrate";
    public static final String EXTRA_PORTRAIT = "portrait";
    public static final String EXTRA_AUDIO = "audio";
    public static final String EXTRA_FILE_PREFIX = "file_prefix";
    public static final String EXTRA_VIDEO_PATH = "video_path";

    public static final String PREF_COUNTDOWN = "countdown";
    public static final String PREF_USE_INTERNAL_PLAYER = "use_internal_player";

    /** The folder under external storage that recordings are written to. */
    public static final String FOLDER_NAME = "ScreenRecords";
}
