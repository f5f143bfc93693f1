// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A run of ffmpeg. Its output is what ffmpeg logged; its progress goes to the statistics callback.
 */
public class FFmpegSession extends Session {
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final Map<String, String> progress = new HashMap<>();

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(arguments);
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    List<String> command() {
        // FFmpegKit runs ffmpeg in-process through native code; here each session starts an ffmpeg
        // process, and statistics come from its -progress lines on stdout.
        return new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", FFmpegKitConfig.getLogLevel().ffmpegName(),
                "-progress", "pipe:1"));
    }

    /**
     * ffmpeg's -progress output: key=value lines, each report closed by a "progress" line.
     */
    @Override
    void onStdout(String line) {
        int equals = line.indexOf('=');
        if (equals < 0) {
            return;
        }
        String key = line.substring(0, equals);
        progress.put(key, line.substring(equals + 1));
        if (key.equals("progress") && statisticsCallback != null) {
            statisticsCallback.apply(new Statistics(progress));
        }
    }

    @Override
    void onStderr(String line) {
        appendOutput(line);
        if (logCallback != null) {
            logCallback.apply(line);
        }
    }

    @Override
    void complete() {
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }
}
