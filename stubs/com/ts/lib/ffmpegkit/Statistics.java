// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import java.util.Map;

/**
 * One progress report of a running ffmpeg, read from its -progress output.
 */
public class Statistics {
    /**
     * Unlike FFmpegKit's Statistics, this stub keeps no session id, video fps or video quality.
     */
    private final int videoFrameNumber;
    private final double time;
    private final long size;
    private final double bitrate;
    private final double speed;

    Statistics(Map<String, String> progress) {
        videoFrameNumber = (int) number(progress.get("frame"));
        time = number(progress.get("out_time_us")) / 1000;
        size = (long) number(progress.get("total_size"));
        bitrate = number(progress.get("bitrate"));
        speed = number(progress.get("speed"));
    }

    /**
     * @return the leading number of a value such as "12", "191.2kbits/s" or "1.5x"; 0 for "N/A"
     */
    private static double number(String value) {
        if (value == null) {
            return 0;
        }
        String digits = value.trim().replaceAll("[^0-9.-].*$", "");
        try {
            return Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /**
     * @return the time written so far, in milliseconds
     */
    public double getTime() {
        return time;
    }

    /**
     * @return the bytes written so far
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the bitrate in kbits/s
     */
    public double getBitrate() {
        return bitrate;
    }

    public double getSpeed() {
        return speed;
    }
}
