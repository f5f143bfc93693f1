// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import java.util.Locale;

/**
 * ffmpeg's log levels, quietest first.
 */
public enum Level {
    /**
     * Unlike FFmpegKit, no AV_LOG_STDERR value or getValue here.
     */
    AV_LOG_QUIET,
    AV_LOG_PANIC,
    AV_LOG_FATAL,
    AV_LOG_ERROR,
    AV_LOG_WARNING,
    AV_LOG_INFO,
    AV_LOG_VERBOSE,
    AV_LOG_DEBUG,
    AV_LOG_TRACE;

    /**
     * @return the name that ffmpeg's -loglevel takes
     */
    String ffmpegName() {
        return name().substring("AV_LOG_".length()).toLowerCase(Locale.ROOT);
    }
}
