// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

/**
 * A run of ffprobe that printed JSON, with the information parsed from it.
 */
public class MediaInformationSession extends FFprobeSession {
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments) {
        super(arguments, null);
    }

    @Override
    void complete() {
        mediaInformation = MediaInformationJsonParser.from(getOutput());
    }

    /**
     * @return the parsed information, null when the file could not be read
     */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
