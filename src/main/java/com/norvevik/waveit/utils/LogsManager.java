package com.norvevik.waveit.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to the app's log file, in its external files folder, or in its
 * internal one when there is no external storage.
 */
public class LogsManager {

    public static final String LOG_FILE_NAME = "waveit_logs.txt";

    public static void generateLogsOnSD(Context context, String message) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(folder, LOG_FILE_NAME), true)) {
            writer.append(time).append(" ").append(message).append("\n");
        } catch (IOException e) {
            Log.e("LogsManager", "Could not write the log: " + e.getMessage());
        }
    }
}
