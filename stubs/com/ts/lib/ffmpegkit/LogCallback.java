// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

/**
 * FFmpegKit passes a Log object here, not a String.
 */
@FunctionalInterface
public interface LogCallback {
    /**
     * @param log a line that ffmpeg printed
     */
    void apply(String log);
}
