/*
 * Declares a media-processing API whose operations cover Ogg/Opus and MP3 output, GIF export,
 * cutting, building video from images, MP4 fast start, x264 transcoding, background music and
 * frame grabbing. Each operation returns an FFmpegSession and reports through optional completion
 * and statistics callbacks. Most operations have a variant that writes to a file path and another
 * that takes a Context and writes to a Uri. Start and end times are millisecond values that also
 * accept TIME_UNSET (-1) to leave a bound unset. Session control (cancel, running sessions, log
 * level, debug) and media-information queries complete the interface.
 */
package com.ts.lib.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.ffmpegkit.model.ConcatFile;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public interface Transform {
    /**
     * Log tag shared by implementations; as an interface field it is implicitly public static
     * final, so implementing classes can use it unqualified.
     */
    String TAG = "TS/ffkit";
    long TIME_END_OF_SOURCE = -1;
    long TIME_UNSET = -1;
    /**
     * Unlike the other unset markers this one is 0, not -1, so it cannot be swapped with them.
     */
    int VALUE_UNSET = 0;
    int SCALE_UNSET = -1;

    /**
     * x264 encoder preset names, listed from fastest encoding to slowest; a slower preset spends
     * more encoding time for better compression at the same quality.
     */
    String PRESET_ULTRAFAST = "ultrafast";
    String PRESET_SUPERFAST = "superfast";
    String PRESET_VERYFAST = "veryfast";
    String PRESET_FASTER = "faster";
    String PRESET_FAST = "fast";
    /**
     * The preset x264 uses when none is given.
     */
    String PRESET_MEDIUM_DEFAUT = "medium";
    String PRESET_SLOW = "slow";
    String PRESET_SLOWER = "slower";
    String PRESET_VERYSLOW = "veryslow";
    String PRESET_PLACEBO = "placebo";

    /**
     * Source-retained marker for preset strings: it is dropped at compile time and lists no
     * allowed values, so it documents intent on transcodeByX264 without any check tying callers to
     * the PRESET_ constants.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.LOCAL_VARIABLE, ElementType.FIELD})
    @interface X264Preset {
    }

    /**
     * Path-to-path form with no time window; either callback may be null.
     */
    FFmpegSession toOggByOpusEnc(@NonNull String containerPath, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * Writes into a Uri instead of a path; every Uri-taking overload in this interface also takes
     * a Context.
     */
    FFmpegSession toOggByOpusEnc(@NonNull Context context, @NonNull String containerPath, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * startMs and endMs accept TIME_UNSET as well as any non-negative millisecond value; for
     * example startMs 2000 with endMs -1 passes a 2 s start and an unset end.
     */
    FFmpegSession toOggByOpusEnc(@NonNull String containerPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * The source here is still a String path, named src; only the output is a Uri.
     */
    FFmpegSession toOggByOpusEnc(@NonNull Context context, @NonNull String src, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * MP3 output follows the same four-overload layout as toOggByOpusEnc: path or Uri output, each
     * with or without a time window.
     */
    FFmpegSession videoToMp3(@NonNull String containerPath, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession videoToMp3(@NonNull Context context, @NonNull String containerPath, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession videoToMp3(@NonNull String containerPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession videoToMp3(@NonNull Context context, @NonNull String src, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);


    /**
     * fps shares the TIME_UNSET lower bound, so -1 is accepted alongside any non-negative rate,
     * and no upper bound is declared.
     */
    FFmpegSession videoToGif(@NonNull String containerPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @IntRange(from = TIME_UNSET) int fps, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession videoToGif(@NonNull Context context, @NonNull String containerPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @IntRange(from = TIME_UNSET) int fps, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * cutVideo and cutMedia have the same parameter types in both overloads; only the method name
     * separates them.
     */
    FFmpegSession cutVideo(@NonNull String containerPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession cutVideo(@NonNull Context context, @NonNull String src, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession cutMedia(@NonNull String src, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    FFmpegSession cutMedia(@NonNull Context context, @NonNull String src, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * @param imgSrcPath    必须是图片,抽取其中的一帧
     * @param imageDuration 生成的视频时长
     * @param width         生成视频的宽
     */
    FFmpegSession generateVideoFromImage(@NonNull Context context, @NonNull String imgSrcPath, @IntRange(from = 5, to = 30) int frameRate, @IntRange(from = 1000) long imageDuration, @IntRange(from = TIME_UNSET) int width, @Nullable String externalAudioPath, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * @param imgSrcPath    必须是图片,抽取其中的一帧
     * @param imageDuration 生成的视频时长
     * @param width         生成视频的宽
     */
    FFmpegSession generateVideoFromImage(@NonNull String imgSrcPath, @IntRange(from = 5, to = 30) int frameRate, @IntRange(from = 1000) long imageDuration, @IntRange(from = TIME_UNSET) int width, @Nullable String externalAudioPath, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * @param imageFiles 合成视频的每一个图片
     * @param frameRate  帧率
     * @param width      生成视频的宽
     * @param height     生成视频的高
     */
    FFmpegSession generateVideoFromImage(@NonNull Context context, @NonNull List<ConcatFile> imageFiles, @IntRange(from = 5, to = 30) int frameRate, @IntRange(from = 1) int width, @IntRange(from = 1) int height, @Nullable String externalAudioPath, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * @param imageFiles 合成视频的每一个图片
     * @param frameRate  帧率
     * @param width      生成视频的宽
     * @param height     生成视频的高
     */
    FFmpegSession generateVideoFromImage(@NonNull List<ConcatFile> imageFiles, @IntRange(from = 5, to = 30) int frameRate, @IntRange(from = 1) int width, @IntRange(from = 1) int height, @Nullable String externalAudioPath, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 调节mp4为 fast start
     */
    FFmpegSession fastStart(@NonNull Context context, @NonNull Uri src, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 调节mp4为 fast start
     */
    FFmpegSession fastStart(@NonNull String src, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 调节mp4为 fast start
     */
    FFmpegSession fastStart(@NonNull Context context, @NonNull String src, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 转码
     *
     * @param crf   没值时为-1，取值范围 0~51
     * @param width 没值时为-1，缩放后的宽
     */
    FFmpegSession transcodeByX264(@NonNull Context context, @NonNull String srcPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @X264Preset String x264Preset, @IntRange(from = TIME_UNSET, to = 51) int crf, @IntRange(from = TIME_UNSET) int width, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 转码
     *
     * @param crf   没值时为-1，取值范围 0~51
     * @param width 没值时为-1，缩放后的宽
     */
    FFmpegSession transcodeByX264(@NonNull String srcPath, @IntRange(from = TIME_UNSET) long startMs, @IntRange(from = TIME_UNSET) long endMs, @X264Preset String x264Preset, @IntRange(from = TIME_UNSET, to = 51) int crf, @IntRange(from = TIME_UNSET) int width, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 添加背景音乐
     *
     * @param volume1       背景音量
     * @param volume2       视频其余音量​：[0.0-2.0]
     * @param inputVideo2Ms 引入音频的开始播放时间
     */
    FFmpegSession addBGMusic(@NonNull Context context, @NonNull String inputVideoPath, @NonNull String inputAudioPath, @IntRange(from = TIME_UNSET) long inputVideo2Ms, @FloatRange(from = 0.0, to = 2.0) float volume1, @FloatRange(from = 0.0, to = 2.0) float volume2, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * 添加背景音乐
     *
     * @param volume1       背景音量
     * @param volume2       视频其余音量​：[0.0-2.0]
     * @param inputVideo2Ms 引入音频的开始播放时间
     */
    FFmpegSession addBGMusic(@NonNull String inputVideoPath, @NonNull String inputAudioPath, @IntRange(from = TIME_UNSET) long inputVideo2Ms, @FloatRange(from = 0.0, to = 2.0) float volume1, @FloatRange(from = 0.0, to = 2.0) float volume2, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback);

    /**
     * Frame grabs take only a completion callback, with no StatisticsCallback; in this Context
     * overload q is limited to 0–31 and scale must be 0 or more.
     */
    FFmpegSession getFrameAtTime(@NonNull Context context, @NonNull String srcPath, @IntRange(from = TIME_UNSET) long ms, @IntRange(from = 0) int scale, @IntRange(from = 0, to = 31) int q, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback);

    /**
     * This path overload lets scale be SCALE_UNSET (-1), which the Context overload's range of 0
     * or more excludes.
     */
    FFmpegSession getFrameAtTime(@NonNull String srcPath, @IntRange(from = TIME_UNSET) long ms, @IntRange(from = SCALE_UNSET) int scale, @IntRange(from = 0, to = 31) int q, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback);

    /**
     * Include the original dimension
     *
     * @param index 从不同的关键帧，1s 有几个，就要setKeyFrameInterval
     */
    FFmpegSession getFrameAtIndex(@NonNull Context context, @NonNull String srcPath, @IntRange(from = TIME_UNSET) int index, @IntRange(from = 0) int scaleOfOut, @NonNull Uri toUri, @Nullable FFmpegSessionCompleteCallback completeCallback);

    /**
     * Include the original dimension
     *
     * @param index 从不同的关键帧，1s 有几个，就要setKeyFrameInterval
     */
    FFmpegSession getFrameAtIndex(@NonNull String srcPath, @IntRange(from = TIME_UNSET) int index, @IntRange(from = SCALE_UNSET) int scaleOfOut, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback);

    /**
     * Include the original dimension
     *
     * @param index 从不同的关键帧，1s 有几个，就要setKeyFrameInterval
     * @param q     [0,31]质量系数
     */
    FFmpegSession getFrameAtIndex(@NonNull String srcPath, @IntRange(from = TIME_UNSET) int index, @IntRange(from = SCALE_UNSET) int scaleOfOut, @IntRange(from = 0, to = 31) int q, @NonNull String toFile, @Nullable FFmpegSessionCompleteCallback completeCallback);

    String getVersion();

    /**
     * Takes no session or operation argument, so it is a global switch rather than a per-call
     * setting.
     */
    void enableDebug(boolean enable);

    /**
     * Takes no session id, unlike cancel(long) below, so the caller does not choose which session
     * it targets.
     */
    void cancel();

    /**
     * Takes a single Level value and, like enableDebug, is not tied to any one operation call.
     */
    void setLogLevel(Level logLevel);

    /**
     * Picks out one session by a numeric id instead of acting without one, as the no-argument
     * cancel does.
     */
    void cancel(long sessionId);

    @NonNull
    List<Session> getRunningSessions();

    void getMediaInformationAsync(String srcPath, FFprobeSessionCompleteCallback completeCallback);

    /**
     * Synchronous counterpart that hands back the MediaInformationSession directly instead of
     * reporting through a callback.
     */
    MediaInformationSession getMediaInformation(String mediaPath);

    /**
     * Returns the MediaInformation itself rather than a session that wraps it, for callers that
     * only need the format data.
     */
    MediaInformation getMediaFormat(String srcPath);
}
