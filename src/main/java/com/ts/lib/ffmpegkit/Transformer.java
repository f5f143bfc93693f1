/*
 * Builds FFmpeg command-line argument arrays for common media jobs (mixing background music into a
 * video, H.264 transcoding, grabbing single frames, extracting audio to Ogg or MP3, making GIFs,
 * cutting clips, building videos from still images, MP4 faststart remuxing), logs them and starts
 * them through FFmpegKit asynchronously, returning the session at once. Every job has a path
 * overload that does the work and a Context/Uri overload that turns the output Uri into a
 * storage-access write parameter and delegates to it. Seek and duration values are milliseconds,
 * and a value of zero or less drops that option. Output paths are matched against extension
 * patterns through Assertions before any command is built. The class keeps no instance state; the
 * probing, cancel and logging methods pass straight through to FFmpegKit, FFprobeKit and static
 * configuration.
 */
package com.ts.lib.ffmpegkit;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.ffmpegkit.model.ConcatFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 单例模式，实现{@link Transform}接口
 */
public class Transformer implements Transform {

    /**
     * The constructor is public, so getInstance is not the only way to get one, but since
     * instances carry no fields, every instance behaves the same.
     */
    public Transformer() {
    }

    /**
     * Returns the holder's instance, which is created when TransformerHolder is first initialised;
     * the JVM initialises a class once.
     */
    public static Transform getInstance() {
        return TransformerHolder.INSTANCE;
    }

    /**
     * Referenced only from getInstance, so the shared instance is not built until something asks
     * for it.
     */
    public static class TransformerHolder {
        public static final Transformer INSTANCE = new Transformer();
    }

    //------------------------------------------------------------------
    //  视频相关配置
    //------------------------------------------------------------------

    @Override
    public FFmpegSession addBGMusic(
            @NonNull String videoPath,
            @NonNull String bgmPath,
            @IntRange(from = -1) long seek,
            @FloatRange(from = 0, to = 2) float videoVolume,
            @FloatRange(from = 0, to = 2) float audioVolume,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        //ffmpeg -i video -ss {seek} -stream_loop -1 -i bgm -shortest -filter_complex [0:a:0]volume={v}[a0];[1:a:0]volume={v}[bgm];[a0][bgm]amix[outa] -map 0:v:0 -c:v copy -map [outa] -y {output}
        ArrayList<String> command = new ArrayList<>();
        // The video is input 0, so its streams are addressed as 0:a:0 and 0:v:0 in the filter and
        // map options below.
        command.addAll(Arrays.asList("-hide_banner", "-i", videoPath));
        // Placed after the video's -i and before the music's -i, this -ss is an input option for
        // the music only; seek 1500 starts the music 1.5 s in, while the video still starts at 0.
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        // -stream_loop -1 repeats the music without end, and -shortest then ends the output with
        // the video, the only finite stream.
        command.addAll(Arrays.asList("-stream_loop", "-1", "-i", bgmPath, "-shortest",
                "-filter_complex"));

        // Labels default to the raw input audio streams; each one is replaced by a filter output
        // label only when that input gets a volume filter.
        StringBuilder filter = new StringBuilder();
        String volume0 = "[0:a:0]", volume1 = "[1:a:0]";
        // A volume of 0.1 or less skips the volume filter and mixes that stream at its original
        // level instead of muting it; videoVolume 0.5 appends "[0:a:0]volume=0.5[a0];".
        if (videoVolume > 0.1F) {
            volume0 = "[a0]";
            filter.append("[0:a:0]").append("volume=").append(videoVolume).append(volume0).append(";");
        }
        if (audioVolume > 0.1F) {
            volume1 = "[bgm]";
            filter.append("[1:a:0]").append("volume=").append(audioVolume).append(volume1).append(";");
        }

        //音频处理
        filter.append(volume0).append(volume1).append("amix[outa]");
        // With volumes 0.5 and 1.2 the filter is
        // "[0:a:0]volume=0.5[a0];[1:a:0]volume=1.2[bgm];[a0][bgm]amix[outa]", and with both at or
        // below 0.1 it is "[0:a:0][1:a:0]amix[outa]"; either way the video must contain an audio
        // stream for 0:a:0 to resolve.
        command.add(filter.toString());

        // The first video stream is copied without re-encoding, so only the audio is encoded; -y
        // overwrites an existing output file.
        command.addAll(Arrays.asList("-map", "0:v:0", "-c:v", "copy", "-map", "[outa]", "-y", outputPath));
        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.addBGMusic-->" + Arrays.toString(args));

        // The null argument leaves out a per-session log callback; progress goes to
        // statisticsCallback and the result to completeCallback.
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, null, statisticsCallback);
    }

    /**
     * getSafParameterForWrite converts the content Uri into an output string FFmpeg can open,
     * which is why a Context is needed here and nowhere in the path overload.
     */
    @Override
    public FFmpegSession addBGMusic(
            @NonNull Context context,
            @NonNull String videoPath,
            @NonNull String bgmPath,
            @IntRange(from = -1) long seek,
            @FloatRange(from = 0, to = 2) float videoVolume,
            @FloatRange(from = 0, to = 2) float audioVolume,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        return addBGMusic(videoPath, bgmPath, seek, videoVolume, audioVolume,
                FFmpegKitConfig.getSafParameterForWrite(context, outputUri),
                completeCallback, statisticsCallback);
    }

    /**
     * The output check is a whole-string match where \S+ forbids whitespace, so a path containing
     * a space fails even with a valid extension; (?i) makes the extension case-insensitive.
     */
    @Override
    public FFmpegSession transcodeByX264(
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = -1) long duration,
            String preset,
            @IntRange(from = -1, to = 51) int crf,
            @IntRange(from = -1) int width,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        /*
         转码
         libx264
        */

        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(mp4|mkv|mov|m4v|ts|flv|avi)$", outputPath), "输出文件必须以 .mp4|mkv|mov|m4v|ts|flv|avi 结尾");

        // Seek and duration are added before -i, so they act on the input: seek 2000 with duration
        // 5000 encodes the source from 2 s to 7 s.
        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        //开始截取
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }

        command.addAll(Arrays.asList("-i", inputPath));

        //缩放压缩
        if (width > 0) {
            // The scale chain has no labels, so FFmpeg connects it to the first video input and
            // sends its result to the output.
            command.add("-filter_complex");
            // A height of -2 keeps the source aspect ratio for the given width, rounded to the even
            // height that libx264 needs.
            command.add("scale=" + width + ":-2");
        }

        //这是控制压缩质量的参数，值越大压缩大，但图像质量和效果越差
        command.addAll(Arrays.asList("-c:v", "libx264", "-preset", preset, "-crf"));
        // A negative crf falls back to 18, and 0 to 51 is passed through unchanged; preset is
        // added as given, without a check.
        if (crf < 0) {
            command.add(String.valueOf(18));
        } else {
            command.add(String.valueOf(crf));
        }
        // Only .mp4 outputs get -movflags faststart, which writes the MP4 index at the front of
        // the file so playback can begin before the whole file is read.
        if (Pattern.matches("\\S+\\.(?i)mp4$", outputPath)) {
            command.addAll(Arrays.asList("-movflags", "faststart"));
        }
        command.addAll(Arrays.asList("-y", outputPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.transcodeByX264-->" + Arrays.toString(args));
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, null, statisticsCallback);
    }

    @Override
    public FFmpegSession transcodeByX264(
            @NonNull Context context,
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = -1) long duration,
            String preset,
            @IntRange(from = -1, to = 51) int crf,
            @IntRange(from = -1) int width,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // The converted Uri string replaces outputPath, so it must still pass the extension check
        // in the path overload.
        String outputPath = FFmpegKitConfig.getSafParameterForWrite(context, outputUri);
        return transcodeByX264(inputPath, seek, duration, preset, crf, width, outputPath, completeCallback, statisticsCallback);
    }

    @Override
    public FFmpegSession getFrameAtIndex(
            @NonNull String inputPath,
            @IntRange(from = -1) int idx,
            @IntRange(from = -1) int width,
            @NonNull String outputFile,
            @Nullable FFmpegSessionCompleteCallback completeCallback
    ) {
        // Passes quality 0, which leaves out the JPEG quality options.
        return getFrameAtIndex(inputPath, idx, width, 0, outputFile, completeCallback);
    }

    @Override
    public FFmpegSession getFrameAtIndex(
            @NonNull String inputPath,
            @IntRange(from = -1) int idx,
            @IntRange(from = -1) int width,
            @IntRange(from = 0, to = 31) int quality,
            @NonNull String outputFile,
            @Nullable FFmpegSessionCompleteCallback completeCallback
    ) {
        // Only .jpg, .jpeg and .png outputs pass, in any letter case.
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(jpg|jpeg|png)$", outputFile), "输出文件必须以 .jpg|jpeg|png 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        // select=eq(n\,idx) keeps the frame whose decoded index n equals idx, counting from 0; the
        // backslash stops the filter parser from reading the comma as a separator between filters.
        command.addAll(Arrays.asList("-i", inputPath, "-vf", "select=eq(n\\," + idx + ")"));
        if (width > 0) {
            // Width replaces the filter string already added instead of adding a second -vf: width
            // 320 with idx 10 gives "select=eq(n\,10),scale=320:-1", where -1 keeps the aspect
            // ratio.
            command.set(command.size() - 1, "select=eq(n\\," + idx + "),scale=" + width + ":-1");
        }
        // PNG outputs ignore quality. Setting -q:v, -qmin and -qmax to one value pins the
        // quantizer, so quality 2 asks for the best JPEG and 31 for the worst.
        if (quality > 0 && Pattern.matches("\\S+\\.(?i)(jpg|jpeg)$", outputFile)) {
            //指定输出jpg图片质量，范围是2-31，其中2是最高质量。
            final String quality_ = String.valueOf(quality);
            command.add("-q:v");
            command.add(quality_);
            command.add("-qmin");
            command.add(quality_);
            command.add("-qmax");
            command.add(quality_);
        }
        // -frames:v 1 stops after the first selected frame, -an drops audio, and the image2 muxer
        // writes that frame as a single image file.
        command.addAll(Arrays.asList("-frames:v", "1", "-an", "-f", "image2", "-y", outputFile));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.getFrameAtIndex-->" + Arrays.toString(args));
        // This overload of executeWithArgumentsAsync takes no statistics callback, so only
        // completion is reported.
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback);
    }

    @Override
    public FFmpegSession getFrameAtIndex(
            @NonNull Context context,
            @NonNull String inputPath,
            @IntRange(from = -1) int idx,
            @IntRange(from = -1) int width,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback
    ) {
        // The Uri overload has no quality parameter and always passes 0.
        final String outputPath = FFmpegKitConfig.getSafParameterForWrite(context, outputUri);
        return getFrameAtIndex(inputPath, idx, width, 0, outputPath, completeCallback);
    }

    /**
     * Unlike getFrameAtIndex, this one positions by time: the input -ss skips to seek milliseconds
     * and the first frame decoded from there is written, so seek at or below 0 gives the opening
     * frame.
     */
    @Override
    public FFmpegSession getFrameAtTime(
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = 0) int width,
            @IntRange(from = 0, to = 31) int quality,
            @NonNull String outputFile,
            @Nullable FFmpegSessionCompleteCallback completeCallback) {
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(jpg|jpeg|png)$", outputFile), "输出文件必须以 .jpg|jpeg|png 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        command.addAll(Arrays.asList("-i", inputPath));
        if (width > 0) {
            // Scaling here goes through -vf because no other video filter is used in this command.
            command.addAll(Arrays.asList("-vf", "scale=" + width + ":-1"));
        }
        // Same JPEG-only quality pinning as getFrameAtIndex.
        if (quality > 0 && Pattern.matches("\\S+\\.(?i)(jpg|jpeg)$", outputFile)) {
            //指定输出jpg图片质量，范围是2-31，其中2是最高质量。
            final String quality_ = String.valueOf(quality);
            command.add("-q:v");
            command.add(quality_);
            command.add("-qmin");
            command.add(quality_);
            command.add("-qmax");
            command.add(quality_);
        }
        // Writes one frame with no audio, using the image2 muxer.
        command.addAll(Arrays.asList("-frames:v", "1", "-an", "-f", "image2", "-y", outputFile));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.getFrameAtTime-->" + Arrays.toString(args));
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback);
    }

    @Override
    public FFmpegSession getFrameAtTime(
            @NonNull Context context,
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = 0) int width,
            @IntRange(from = 0, to = 31) int quality,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback) {
        // Converts the output Uri and passes every other argument through unchanged.
        final String outputPath = FFmpegKitConfig.getSafParameterForWrite(context, outputUri);
        return getFrameAtTime(inputPath, seek, width, quality, outputPath, completeCallback);
    }

    //------------------------------------------------------------------
    //  音频相关配置
    //------------------------------------------------------------------
    @Override
    public FFmpegSession toOggByOpusEnc(
            @NonNull String inputPath,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Passes TIME_UNSET as both seek and duration into the full overload, where each goes
        // through its > 0 check.
        return toOggByOpusEnc(inputPath, TIME_UNSET, TIME_UNSET, outputPath, completeCallback, statisticsCallback);
    }

    @Override
    public FFmpegSession toOggByOpusEnc(
            @NonNull Context context,
            @NonNull String inputPath,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Same as the path overload above, after converting the output Uri.
        return toOggByOpusEnc(inputPath, TIME_UNSET, TIME_UNSET, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);

    }

    /**
     * Only .ogg outputs pass the check; seek and duration are input options as in the other
     * extractors.
     */
    @Override
    public FFmpegSession toOggByOpusEnc(
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = -1) long duration,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        //提取音频为ogg
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)ogg$", outputPath), "输出文件必须以 .ogg 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }
        // "opus" selects FFmpeg's native Opus encoder, which is marked experimental, so -strict -2
        // is needed for FFmpeg to use it; -vn drops video and -f ogg fixes the container.
        command.addAll(Arrays.asList("-i", inputPath, "-c:a", "opus", "-vn", "-strict", "-2", "-f", "ogg", "-y", outputPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.toOggByOpusEnc-->" + Arrays.toString(args));

        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, null, statisticsCallback);
    }

    @Override
    public FFmpegSession toOggByOpusEnc(
            @NonNull Context context,
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = -1) long duration,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Converts the output Uri and delegates to the path overload.
        final String outputPath = FFmpegKitConfig.getSafParameterForWrite(context, outputUri);
        return toOggByOpusEnc(inputPath, seek, duration, outputPath, completeCallback, statisticsCallback);
    }

    @Override
    public FFmpegSession videoToMp3(
            @NonNull String inputPath,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Passes TIME_UNSET as both seek and duration, which then meet the > 0 checks in the full
        // overload.
        return videoToMp3(inputPath, TIME_UNSET, TIME_UNSET, outputPath, completeCallback, statisticsCallback);
    }

    @Override
    public FFmpegSession videoToMp3(
            @NonNull Context context,
            @NonNull String inputPath,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Converts the output Uri before delegating with TIME_UNSET for both times.
        return videoToMp3(inputPath, TIME_UNSET, TIME_UNSET, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * seek and duration carry no range annotations here but get the same > 0 checks, so any value
     * at or below 0 drops the option.
     */
    @Override
    public FFmpegSession videoToMp3(
            @NonNull String inputPath,
            long seek,
            long duration,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        //提取音频为mp3
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)mp3$", outputPath), "输出文件必须以 .mp3 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }
        // libmp3lame does the MP3 encoding and -vn drops any video stream, so a video input yields
        // audio only.
        command.addAll(Arrays.asList("-i", inputPath, "-c:a", "libmp3lame", "-vn", "-f", "mp3", "-y", outputPath));
        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.videoToMp3-->" + Arrays.toString(args));

        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, null, statisticsCallback);
    }

    @Override
    public FFmpegSession videoToMp3(
            @NonNull Context context,
            @NonNull String inputPath,
            long seek,
            long duration,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Converts the output Uri and delegates to the path overload.
        return videoToMp3(inputPath, seek, duration, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * Only .gif outputs pass; seek and duration are input options, so the GIF covers seek to seek
     * + duration milliseconds of the source.
     */
    @Override
    public FFmpegSession videoToGif(
            @NonNull String inputPath,
            @IntRange(from = -1) long seek,
            @IntRange(from = -1) long duration,
            @IntRange(from = -1) int width,
            @NonNull String outputGifPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)gif$", outputGifPath), "输出文件必须以 .gif 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms"));
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }
        command.addAll(Arrays.asList("-i", inputPath));
        // scale=width:-1 keeps the aspect ratio; the chain is unlabeled, so it applies to the
        // first video input.
        if (width > 0) {
            command.add("-filter_complex");
            command.add("scale=" + width + ":-1");
        }
        // No -f is given, so FFmpeg picks the GIF muxer from the output's .gif extension.
        command.addAll(Arrays.asList("-an",   //禁用音频
                "-r", "8",      //设置帧率，默认25
                "-y", outputGifPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.videoToGif-->" + Arrays.toString(args));

        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, null, statisticsCallback);
    }

    /**
     * The annotations here start at 0, not -1, but the values reach the same > 0 checks.
     */
    @Override
    public FFmpegSession videoToGif(
            @NonNull Context context,
            @NonNull String inputPath,
            @IntRange(from = 0) long seek,
            @IntRange(from = 0) long duration,
            @IntRange(from = 0) int width,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Converts the output Uri and passes every other argument through unchanged.
        return videoToGif(inputPath, seek, duration, width, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);

    }

    /**
     * Video is re-encoded with libx264 while audio is copied; the output check accepts mp4, mkv,
     * avi, flv, mov and ts.
     */
    @Override
    public FFmpegSession cutVideo(@NonNull String inputPath, @IntRange(from = -1) long seek, @IntRange(from = -1) long duration, @NonNull String outputPath, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback) {
        //裁剪视频
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(mp4|mkv|avi|flv|mov|ts)$", outputPath), "输出文件必须以 .mp4 结尾");

        // A range with both values negative is only logged; the command is still built without -ss
        // and -t, so the whole input is re-encoded.
        if (seek < 0 && duration < 0) {
            Logger.eF(TAG, "FFmpeg.cutVideo-->剪切时间 Range[%d,%d] 有误", seek, duration);
        }

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            // All three options sit before -i, so they are input options for the source.
            command.addAll(Arrays.asList("-ss", seek + "ms", "-accurate_seek"));   //加-accurate_seek是为了使时间更准确
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }

        command.addAll(Arrays.asList("-i", inputPath));
        command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "superfast", "-crf", "21",   //这是控制压缩质量的参数，值越大压缩大，但图像质量和效果越差
                "-c:a", "copy",     //音频直接复制
                "-y", outputPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.cutVideo-->" + Arrays.toString(args));
        // An empty lambda is passed as the log callback, so this session's log lines are received
        // and dropped.
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, log -> {
        }, statisticsCallback);
    }

    @Override
    public FFmpegSession cutVideo(@NonNull Context context, @NonNull String inputPath, @IntRange(from = -1) long seek, @IntRange(from = -1) long duration, @NonNull Uri outputUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback) {
        return cutVideo(inputPath, seek, duration, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * No output extension is checked, because -c copy keeps every stream's codec and any container
     * that accepts them will do.
     */
    @Override
    public FFmpegSession cutMedia(@NonNull String inputPath, @IntRange(from = -1) long seek, @IntRange(from = -1) long duration, @NonNull String outputPath, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback) {
        //裁剪多媒体
        if (seek < 0 && duration < 0) {
            Logger.eF(TAG, "FFmpeg.cutVideo-->剪切时间 Range[%d,%d] 有误", seek, duration);
        }

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        if (seek > 0) {
            command.addAll(Arrays.asList("-ss", seek + "ms", "-accurate_seek"));   //加-accurate_seek是为了使时间更准确
        }
        if (duration > 0) {
            command.addAll(Arrays.asList("-t", duration + "ms"));
        }

        command.addAll(Arrays.asList("-i", inputPath));
        // -avoid_negative_ts 1 shifts the copied timestamps so none are negative, which a
        // stream-copied cut can otherwise produce when it starts past 0.
        command.addAll(Arrays.asList("-c", "copy", "-avoid_negative_ts", "1", "-y", outputPath));   //-c copy表示音视频均复制，不重新编码，速度会很快

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.cutMedia-->" + Arrays.toString(args));
        // Starts the copy asynchronously, dropping log lines through the empty log callback.
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, log -> {
        }, statisticsCallback);
    }

    @Override
    public FFmpegSession cutMedia(@NonNull Context context, @NonNull String inputPath, @IntRange(from = -1) long seek, @IntRange(from = -1) long duration, @NonNull Uri outputUri, @Nullable FFmpegSessionCompleteCallback completeCallback, @Nullable StatisticsCallback statisticsCallback) {
        return cutMedia(inputPath, seek, duration, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * duration is required here (at least 1000 ms) because the looped image would otherwise
     * produce frames with no end.
     */
    @Override
    public FFmpegSession generateVideoFromImage(
            @NonNull String imgSrcPath,
            @IntRange(from = 5, to = 30) int frameRate,
            @IntRange(from = 1000) long duration,
            @IntRange(from = -1) int width,
            @Nullable String audioPath,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        //从一张静态图生成视频
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(mp4|mkv|avi|flv|mov|ts)$", outputPath), "输出文件必须以 .mp4 结尾");

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");
        // -loop 1 repeats the still image as an endless input 0, and -r before -i sets its frame
        // rate, for example 25 frames per second.
        command.addAll(Arrays.asList("-loop", "1", "-r", String.valueOf(frameRate), "-i", imgSrcPath));
        // The audio becomes input 1 and loops forever; the -t below ends the output at the
        // requested length.
        if (!TextUtils.isEmpty(audioPath)) {
            command.addAll(Arrays.asList("-stream_loop", "-1", "-i", audioPath, "-shortest"));
        }

        command.add("-filter_complex");
        // The width chain has no input label, so it takes the first video input, the image.
        if (width > 0) {
            // trunc(width/2)*2 forces an even width; 721 becomes 720. A height of -2 keeps the
            // aspect ratio, rounded to an even height.
            command.add("setpts=PTS-STARTPTS,scale=trunc(" + width + "/2)*2:-2[v]");   //按指定宽度进行缩放
        } else {
            // Without a width, the image is fitted inside 1920x1080: a 4000x3000 image has ratio
            // 1.33, below 1920/1080, so h=min(3000,1080)=1080 and w=1440, and trunc(.../2)*2 keeps
            // both even.
            command.add("[0:v]setpts=PTS-STARTPTS,scale=w='if(gte(iw/ih,1920/1080),min(iw,1920),-1)':h='if(gte(iw/ih,1920/1080),-1,min(ih,1080))',scale=trunc(iw/2)*2:trunc(ih/2)*2[v]");
        }
        // [v] maps the scaled image alone. -t is in milliseconds; 3000 ends the video after 3 s.
        // yuv420p is the pixel format most players decode for H.264.
        command.addAll(Arrays.asList("-map", "[v]", "-c:v", "libx264", "-t", duration + "ms", "-pix_fmt", "yuv420p"));
        // The audio's first stream is mapped beside [v]; without audio the output has video only.
        if (!TextUtils.isEmpty(audioPath)) {
            command.addAll(Arrays.asList("-map", "1:a:0"));
        }
        // -y overwrites an existing file at outputPath.
        command.addAll(Arrays.asList("-y", outputPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.generateVideoFromImage-->" + Arrays.toString(args));
        // Logs the arguments, then starts the job and drops log lines through the empty callback.
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, log -> {
        }, statisticsCallback);
    }

    @Override
    public FFmpegSession generateVideoFromImage(
            @NonNull Context context,
            @NonNull String imgSrcPath,
            @IntRange(from = 5, to = 30) int frameRate,
            @IntRange(from = 1000) long duration,
            @IntRange(from = -1) int width,
            @Nullable String audioPath,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Converts the output Uri and passes every other argument through unchanged.
        return generateVideoFromImage(imgSrcPath, frameRate, duration, width, audioPath, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * Each ConcatFile supplies an image path and the milliseconds it stays on screen; images
     * become inputs 0 to n-1 and the optional audio becomes input n.
     */
    @Override
    public FFmpegSession generateVideoFromImage(
            @NonNull List<ConcatFile> imageFiles,
            @IntRange(from = 5, to = 30) int frameRate,
            @IntRange(from = 1) int width,
            @IntRange(from = 1) int height,
            @Nullable String audioPath,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        //由多张静态图拼接生成视频
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)(mp4|mkv|avi|flv|mov|ts)$", outputPath), "输出文件必须以 .mp4 结尾");

        // An empty list returns null without starting a session, after the extension check has
        // already run, so callers must handle a null result.
        if (imageFiles.isEmpty()) {
            Logger.e(TAG, "拼接文件列表为 empty");
            return null;
        }

        ArrayList<String> command = new ArrayList<>();
        command.add("-hide_banner");

        for (ConcatFile concat : imageFiles) {
            // -r and -loop 1 come before each -i, so they apply to that image alone and every
            // image loops at the same frame rate.
            command.addAll(Arrays.asList("-r", String.valueOf(frameRate), "-loop", "1", "-i", concat.file));
        }
        if (!TextUtils.isEmpty(audioPath)) {
            // The audio loops without end; the trimmed video sets the output's length.
            command.addAll(Arrays.asList("-stream_loop", "-1", "-i", audioPath, "-shortest"));
        }

        command.add("-filter_complex");
        StringBuilder filterComplex = new StringBuilder();
        StringBuilder outFilter = new StringBuilder();
        // For width 640, height 360 and a 1000x1000 image shown 2000 ms: ratio 1 is below 640/360,
        // so h=min(1000,360)=360 and w=360; pad places it at x=(640-360)/2=140; trim ends it after
        // 2 s as [0out].
        for (int i = 0, length = imageFiles.size(); i < length; i++) {
            final ConcatFile concat = imageFiles.get(i);
            //按目标宽高等比缩放并取偶数尺寸，统一SAR/DAR，再按每张图的时长截取
            filterComplex.append(String.format(Locale.ROOT, "[%1$d:v]setpts=PTS-STARTPTS," +
                            "scale=w='if(gte(iw/ih,%2$d/%3$d),min(iw,%4$d),-1)':" + //"scale=w='if(gte(iw/ih,640/640),min(iw,640),-1)':"
                            "h='if(gte(iw/ih,%5$d/%6$d),-1,min(ih,%7$d))'," + //"h='if(gte(iw/ih,640/640),-1,min(ih,640))',"
                            "scale=trunc(iw/2)*2:trunc(ih/2)*2," +
                            // pad centres the image in width x height, the one size concat takes
                            "pad=%8$d:%9$d:(ow-iw)/2:(oh-ih)/2," +
                            "setsar=sar=1/1," +
                            "setdar=%8$d/%9$d," +   //"setdar=640/640,"
                            "trim=duration=%10$dms[%1$dout];", i,
                    width, height, width, width, height, height, width, height, concat.durationMs));
            // Labels are collected in list order, so concat plays the images in the order given.
            outFilter.append("[").append(i).append("out]");
        }
        // With three images the tail is
        // "[0out][1out][2out]concat=n=3:v=1:a=0,scale=640:360,format=yuv420p[video]", one video
        // stream with no audio, whose length is the sum of the durationMs values.
        filterComplex.append(outFilter).append("concat=n=").append(imageFiles.size());
        filterComplex.append(String.format(Locale.ROOT, ":v=1:a=0,scale=%d:%d,format=yuv420p[video]", width, height));
        command.add(filterComplex.toString());

        // Only the concatenated [video] stream goes to the output, encoded with libx264.
        command.addAll(Arrays.asList("-map", "[video]", "-c:v", "libx264"));
        if (!TextUtils.isEmpty(audioPath)) {
            // The audio input's index equals the number of images, since it comes after every
            // image input.
            command.addAll(Arrays.asList("-map", imageFiles.size() + ":a:0"));
        }
        command.addAll(Arrays.asList("-y", outputPath));

        final String[] args = command.toArray(new String[0]);
        Logger.d(TAG, "FFmpeg.generateVideoFromImage-->" + Arrays.toString(args));
        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, log -> {
        }, statisticsCallback);
    }

    /**
     * Converts the output Uri and delegates to the list overload, which may return null for an
     * empty list.
     */
    @Override
    public FFmpegSession generateVideoFromImage(
            @NonNull Context context,
            @NonNull List<ConcatFile> imageFiles,
            @IntRange(from = 5, to = 30) int frameRate,
            @IntRange(from = 1) int width,
            @IntRange(from = 1) int height,
            @Nullable String audioPath,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        return generateVideoFromImage(imageFiles, frameRate, width, height, audioPath, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    /**
     * Both paths must end in .mp4; streams are copied without re-encoding, and -movflags faststart
     * moves the MP4 index to the front, while -v error limits logging to errors.
     */
    @Override
    public FFmpegSession fastStart(
            @NonNull String inputPath,
            @NonNull String outputPath,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)mp4$", inputPath), "输入文件必须是 mp4 文件");
        Assertions.checkArgument(Pattern.matches("\\S+\\.(?i)mp4$", outputPath), "输出文件必须以 .mp4 结尾");

        final String[] args = {
                "-hide_banner", "-v", "error", "-i", inputPath,
                "-c", "copy", "-movflags", "faststart", "-y", outputPath
        };

        return FFmpegKit.executeWithArgumentsAsync(args, completeCallback, log -> {
        }, statisticsCallback);
    }

    @Override
    public FFmpegSession fastStart(
            @NonNull Context context,
            @NonNull String inputPath,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // Only the output is a Uri here; the input path is used as given.
        return fastStart(inputPath, FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    @Override
    public FFmpegSession fastStart(
            @NonNull Context context,
            @NonNull Uri inputUri,
            @NonNull Uri outputUri,
            @Nullable FFmpegSessionCompleteCallback completeCallback,
            @Nullable StatisticsCallback statisticsCallback
    ) {
        // The input and output Uris are both converted, and the resulting strings then go through
        // the same .mp4 checks as plain paths.
        return fastStart(FFmpegKitConfig.getSafParameterForRead(context, inputUri), FFmpegKitConfig.getSafParameterForWrite(context, outputUri), completeCallback, statisticsCallback);
    }

    //------------------------------------------------------------------
    //  其它
    //------------------------------------------------------------------
    @Override
    public String getVersion() {
        // Reports the version string from FFmpegKitConfig.
        return FFmpegKitConfig.getVersion();
    }

    @Override
    public void setLogLevel(Level level) {
        // Sets the log level globally through FFmpegKitConfig, affecting every session, not only
        // those started here.
        FFmpegKitConfig.setLogLevel(level);
    }

    @Override
    public MediaInformationSession getMediaInformation(String path) {
        // Runs FFprobe through FFprobeKit.getMediaInformation and returns its session.
        return FFprobeKit.getMediaInformation(path);
    }

    @Override
    public MediaInformation getMediaFormat(String path) {
        // Runs ffprobe synchronously on the calling thread, printing only the format section as
        // JSON, so callers should keep this off the main thread.
        final FFprobeSession session = FFprobeKit.executeWithArguments(new String[]{"-hide_banner", "-v", "error", "-of", "json", "-show_format", path});

        // The JSON text in the session output is parsed into a MediaInformation.
        return MediaInformationJsonParser.from(session.getOutput());
    }

    @Override
    public void getMediaInformationAsync(String path, FFprobeSessionCompleteCallback completeCallback) {
        // Same probe arguments as getMediaFormat, but run asynchronously; the raw session goes to
        // the callback, and parsing is left to the caller.
        FFprobeKit.executeWithArgumentsAsync(new String[]{"-hide_banner", "-v", "error", "-of", "json", "-show_format", path}, completeCallback);
    }

    @NonNull
    @Override
    public List<Session> getRunningSessions() {
        // Lists every FFmpegKit session in the RUNNING state, including sessions not started by
        // this class.
        return FFmpegKitConfig.getSessionsByState(SessionState.RUNNING);
    }

    @Override
    public void cancel(long sessionId) {
        // Cancels only the session with this id.
        FFmpegKit.cancel(sessionId);
    }

    @Override
    public void cancel() {
        // Cancels every running session.
        FFmpegKit.cancel();
    }

    @Override
    public void enableDebug(boolean isDebug) {
        // All three settings are static, so this switches debug logging and assertions for the
        // whole library at once: debug logs at DEBUG level, otherwise only WARN and above.
        Logger.isDebug = isDebug;
        Logger.setLevel(isDebug ? Log.DEBUG : Log.WARN);
        PlayerLibraryInfo.ASSERTIONS_ENABLED = isDebug;
    }
}
