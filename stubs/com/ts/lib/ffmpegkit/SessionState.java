// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

public enum SessionState {
    CREATED,
    RUNNING,
    /** The process could not be run. */
    FAILED,
    /** The process ended; its return code tells how. */
    COMPLETED
}
