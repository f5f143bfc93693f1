// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

public class FFprobeKit {

    private FFprobeKit() {
    }

    /**
     * Runs ffprobe on the calling thread and returns its ended session.
     */
    public static FFprobeSession executeWithArguments(String[] arguments) {
        FFprobeSession session = new FFprobeSession(arguments, null);
        session.execute();
        return session;
    }

    public static FFprobeSession executeWithArgumentsAsync(String[] arguments, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(arguments, completeCallback);
        FFmpegKitConfig.executeAsync(session);
        return session;
    }

    /**
     * Runs ffprobe for the format and streams of the file, on the calling thread.
     */
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[]{
                "-hide_banner", "-v", "error", "-of", "json", "-show_format", "-show_streams", path});
        session.execute();
        return session;
    }
}
