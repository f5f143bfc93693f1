// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import org.json.JSONObject;

/**
 * What ffprobe told of a media file: its format section, and the whole JSON for the rest.
 */
public class MediaInformation {
    /**
     * Unlike FFmpegKit's MediaInformation, this stub has no streams, chapters, tags, filename,
     * long format or start time.
     */
    private final JSONObject format;
    private final JSONObject allProperties;

    MediaInformation(JSONObject format, JSONObject allProperties) {
        this.format = format;
        this.allProperties = allProperties;
    }

    public String getFormat() {
        return format.optString("format_name", null);
    }

    /**
     * @return the duration in seconds, such as "3.000000"
     */
    public String getDuration() {
        return format.optString("duration", null);
    }

    /**
     * @return the size in bytes
     */
    public String getSize() {
        return format.optString("size", null);
    }

    /**
     * @return the bit rate in bits/s
     */
    public String getBitrate() {
        return format.optString("bit_rate", null);
    }

    public JSONObject getAllProperties() {
        return allProperties;
    }
}
