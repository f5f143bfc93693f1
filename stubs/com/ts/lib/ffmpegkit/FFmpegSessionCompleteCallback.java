// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
