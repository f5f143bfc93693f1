// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of ffprobe. Its output is what ffprobe printed; what it logged goes to Android's log.
 */
public class FFprobeSession extends Session {
    private final FFprobeSessionCompleteCallback completeCallback;

    FFprobeSession(String[] arguments, FFprobeSessionCompleteCallback completeCallback) {
        super(arguments);
        this.completeCallback = completeCallback;
    }

    @Override
    List<String> command() {
        return new ArrayList<>(List.of("ffprobe", "-loglevel", FFmpegKitConfig.getLogLevel().ffmpegName()));
    }

    @Override
    void onStdout(String line) {
        appendOutput(line);
    }

    @Override
    void onStderr(String line) {
        Log.w("ffprobe", line);
    }

    @Override
    void complete() {
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }
}
