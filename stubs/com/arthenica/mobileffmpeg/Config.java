// Stand-in for MobileFFmpeg (com.arthenica.mobileffmpeg), written for this project.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public final class Config {

    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static final String TAG = "mobile-ffmpeg";
    private static volatile String lastCommandOutput = "";

    private Config() {
    }

    /** Logs what the last FFmpeg.execute reported, at the given android.util.Log priority. */
    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, TAG, lastCommandOutput);
    }

    static void setLastCommandOutput(String output) {
        lastCommandOutput = output == null ? "" : output;
    }
}
