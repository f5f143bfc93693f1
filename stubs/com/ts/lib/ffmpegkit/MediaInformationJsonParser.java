// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FFmpegKit's fromWithError, which throws rather than returning null, is absent here.
 */
public class MediaInformationJsonParser {

    private MediaInformationJsonParser() {
    }

    /**
     * @param ffprobeJsonOutput what ffprobe printed with -of json
     * @return the information, null when the text holds no format section
     */
    public static MediaInformation from(String ffprobeJsonOutput) {
        try {
            JSONObject all = new JSONObject(ffprobeJsonOutput);
            JSONObject format = all.optJSONObject("format");
            return format == null ? null : new MediaInformation(format, all);
        } catch (JSONException e) {
            return null;
        }
    }
}
