// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

public class FFmpegKit {

    private FFmpegKit() {
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        return executeWithArgumentsAsync(arguments, completeCallback, null, null);
    }

    /**
     * Starts ffmpeg with the arguments on a background thread and returns its session at once.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(arguments, completeCallback, logCallback, statisticsCallback);
        FFmpegKitConfig.executeAsync(session);
        return session;
    }

    public static void cancel(long sessionId) {
        for (Session session : FFmpegKitConfig.getSessions()) {
            if (session.getSessionId() == sessionId) {
                session.cancel();
            }
        }
    }

    public static void cancel() {
        for (Session session : FFmpegKitConfig.getSessions()) {
            session.cancel();
        }
    }
}
