/*
 * Makes its media once per class with a local ffmpeg in a temporary folder: a 3 s clip, a 160x120
 * still and a 1 s tone. Each test starts one Transform job through a Job lambda. run and finish
 * supply the completion callback and wait for the session through a future, and run also requires
 * return code 0. Outputs are checked against ffprobe data from getMediaInformation, byte searches
 * and a separate ffmpeg volume measurement. FilesProvider maps content Uris onto the same folder,
 * so content-Uri outputs are read back by path.
 */
package com.ts.lib.ffmpegkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ts.lib.ffmpegkit.model.ConcatFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each job run as an app runs it, through Transformer.getInstance(), on media made by ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class TransformerTest {
    private static final String AUTHORITY = "com.ts.lib.ffmpegkit.test";
    /**
     * Set once in makeMedia and shared by path, the media fields and FilesProvider.openFile.
     */
    private static File dir;
    private static String video;
    private static String image;
    private static String music;

    /**
     * Tests change its debug switch and log level (setLogLevelAppliesToLaterSessions,
     * enableDebugSwitchesDebugLogsAndArgumentChecks), which is why setUp sets both again before
     * every test.
     */
    private final Transform transform = Transformer.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Serves the files of the test folder as content://AUTHORITY/name.
     */
    public static class FilesProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries, inserts, deletes and updates are not served; they return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @BeforeClass
    public static void makeMedia() throws Exception {
        dir = Files.createTempDirectory("ffkit").toFile();
        video = path("video.mp4");
        image = path("image.png");
        music = path("music.mp3");
        // 3 s of 160x120 video at 10 fps, a keyframe every second, baseline (no B-frames), with a tone
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-profile:v", "baseline", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", video);
        // A single 160x120 frame, the same size as the clip, used as the still for the
        // generateVideoFromImage and cancel tests.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", image);
        // A 3000 Hz tone, far above the clip's 440 Hz one, so meanVolumeAbove2kHzFrom2s can tell
        // the music from the clip's own audio.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=3000:duration=1", music);
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so the provider is registered again in
        // every setUp.
        Robolectric.setupContentProvider(FilesProvider.class, AUTHORITY);
        // Restores debug on and the info level, because a test may have turned debug off or
        // lowered the level.
        transform.enableDebug(true);
        transform.setLogLevel(Level.AV_LOG_INFO);
    }

    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    private static Uri contentUri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static void ffmpeg(String... args) throws Exception {
        // "-v error" keeps the child quiet except for errors, and "-y" overwrites outputs without
        // the prompt that inheritIO would otherwise leave waiting on the console.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Takes the completion callback from finish, so each test only says which Transform call to
     * start.
     */
    private interface Job {
        FFmpegSession start(FFmpegSessionCompleteCallback completeCallback);
    }

    /**
     * Starts the job and waits for its completion callback.
     */
    private static FFmpegSession finish(Job job) throws Exception {
        CompletableFuture<FFmpegSession> done = new CompletableFuture<>();
        // The callback may come from another thread; the future hands the session back, and the
        // two-minute limit turns a job that never calls back into a TimeoutException instead of a
        // hung test.
        job.start(done::complete);
        return done.get(2, TimeUnit.MINUTES);
    }

    private static FFmpegSession run(Job job) throws Exception {
        FFmpegSession session = finish(job);
        // The session's output is the assertion message, so a failing ffmpeg run shows its log in
        // the test report.
        assertEquals(session.getOutput(), Integer.valueOf(0), session.getReturnCode());
        return session;
    }

    private JSONObject stream(String path, int index) throws Exception {
        // Index 0 is the video stream and 1 the audio stream for the files made here; an index
        // past the end throws JSONException.
        return transform.getMediaInformation(path).getMediaInformation().getAllProperties()
                .getJSONArray("streams").getJSONObject(index);
    }

    private double duration(String path) {
        // Duration in seconds from the format section. For a missing file getMediaFormat gives
        // null (see mediaInformationOfFileAndOfMissingFile), so this throws NullPointerException
        // rather than failing an assertion.
        return Double.parseDouble(transform.getMediaFormat(path).getDuration());
    }

    private static double meanVolumeAbove2kHzFrom2s(String path) throws Exception {
        // Starting at 2 s, past the end of the 1 s music, means a high level there shows the music
        // has looped. Two 2 kHz high-pass filters push the 440 Hz tone far down while the 3000 Hz
        // music passes. volumedetect prints its result on stderr, which is merged into stdout
        // here.
        Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-ss", "2", "-i", path,
                "-af", "highpass=f=2000,highpass=f=2000,volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // Reading all the bytes drains the pipe before matching. For "mean_volume: -25.3 dB" the
        // group is "-25.3".
        Matcher volume = Pattern.compile("mean_volume: (\\S+) dB").matcher(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(volume.find());
        return Double.parseDouble(volume.group(1));
    }

    private static int indexOf(byte[] bytes, String box) {
        // ISO-8859-1 maps every byte to one char, so the string index equals the byte offset, and
        // a box name such as "moov" is found in binary data; an absent name gives -1.
        return new String(bytes, StandardCharsets.ISO_8859_1).indexOf(box);
    }

    @Test
    public void toOggByOpusEncWritesOpusOfTheWholeSource() throws Exception {
        String out = path("whole.ogg");
        // Video in, audio out: stream 0 must be Opus and last the full 3 s of the source.
        run(callback -> transform.toOggByOpusEnc(video, out, callback, null));
        assertEquals("opus", stream(out, 0).getString("codec_name"));
        assertEquals(3.0, duration(out), 0.1);
    }

    @Test
    public void videoToMp3WritesTheRangeToFileUri() throws Exception {
        File out = new File(dir, "range.mp3");
        // With 1000 and 1500 the test expects 1.5 s out, treating the second number as a length
        // rather than an end time.
        run(callback -> transform.videoToMp3(context, video, 1000, 1500, Uri.fromFile(out), callback, null));
        assertEquals("mp3", stream(out.getPath(), 0).getString("codec_name"));
        assertEquals(1.5, duration(out.getPath()), 0.1);
    }

    @Test
    public void videoToGifScalesToWidth() throws Exception {
        String out = path("clip.gif");
        // 500 ms and 1000 ms give a 1 s GIF, and the 160-wide source is expected at 80 wide.
        run(callback -> transform.videoToGif(video, 500, 1000, 80, out, callback, null));
        JSONObject gif = stream(out, 0);
        assertEquals("gif", gif.getString("codec_name"));
        assertEquals(80, gif.getInt("width"));
        assertEquals(1.0, duration(out), 0.15);
    }

    @Test
    public void cutVideoReencodesTheRangeWithProgress() throws Exception {
        String out = path("cut.mp4");
        // Statistics may arrive on another thread than the test's, hence the synchronized list. An
        // empty list makes progress.get(-1) throw.
        List<Statistics> progress = Collections.synchronizedList(new ArrayList<>());
        run(callback -> transform.cutVideo(video, 1000, 1500, out, callback, progress::add));
        assertEquals("h264", stream(out, 0).getString("codec_name"));
        assertEquals(1.5, stream(out, 0).getDouble("duration"), 0.1);
        Statistics last = progress.get(progress.size() - 1);
        // 1.5 s at the clip's 10 fps gives 15 frames in the last report, and its time is expected
        // at 1500 ms within 100.
        assertEquals(15, last.getVideoFrameNumber());
        assertEquals(1500, last.getTime(), 100);
        assertTrue(last.getSize() > 0);
    }

    @Test
    public void cutMediaCopiesStreamsIntoContentUri() throws Exception {
        // The output goes through FilesProvider into dir/copy.mp4, and the lines below read it
        // back by path.
        run(callback -> transform.cutMedia(context, video, 1000, 1000, contentUri("copy.mp4"), callback, null));
        String out = path("copy.mp4");
        // The source was made with -profile:v baseline, which ffprobe reports as Constrained
        // Baseline; finding it unchanged is the test's sign that the video was copied, not
        // re-encoded. With a keyframe every second, a start at 1000 ms falls on a keyframe, so the
        // copy lasts exactly 1 s.
        assertEquals("Constrained Baseline", stream(out, 0).getString("profile"));
        assertEquals("aac", stream(out, 1).getString("codec_name"));
        assertEquals(1.0, duration(out), 0.1);
    }

    @Test
    public void generateVideoFromImageMakesEvenWidthVideoWithMusic() throws Exception {
        String out = path("still.mp4");
        // A requested width of 101 is expected to come out as 100, the even width below it.
        run(callback -> transform.generateVideoFromImage(image, 10, 2000, 101, music, out, callback, null));
        JSONObject picture = stream(out, 0);
        assertEquals("h264", picture.getString("codec_name"));
        assertEquals(100, picture.getInt("width"));
        assertEquals("audio", stream(out, 1).getString("codec_type"));
        assertEquals(2.0, duration(out), 0.1);
    }

    /**
     * Images of two sizes, run under an Arabic locale, whose default digits ffmpeg can't read in a
     * filter graph.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void generateVideoFromImagesShowsEachForItsDuration() throws Exception {
        String out = path("slides.mp4");
        String portrait = path("portrait.png");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=90x120", "-frames:v", "1", portrait);
        // The first slide takes the default 1000 ms and the portrait slide 1500 ms, so the video
        // should last 2.5 s. Both are fitted into a 160x90 frame despite their different shapes.
        List<ConcatFile> slides = List.of(new ConcatFile(image), new ConcatFile(portrait, 1500));
        run(callback -> transform.generateVideoFromImage(slides, 10, 160, 90, music, out, callback, null));
        JSONObject picture = stream(out, 0);
        assertEquals(160, picture.getInt("width"));
        assertEquals(90, picture.getInt("height"));
        assertEquals(2.5, picture.getDouble("duration"), 0.1);
        assertEquals("audio", stream(out, 1).getString("codec_type"));
    }

    @Test
    public void fastStartMovesTheIndexAheadBetweenContentUris() throws Exception {
        Files.copy(new File(video).toPath(), new File(dir, "slow.mp4").toPath());
        byte[] in = Files.readAllBytes(new File(video).toPath());
        // Checks the premise first: the clip ffmpeg wrote has its moov box after mdat.
        assertTrue(indexOf(in, "moov") > indexOf(in, "mdat"));

        run(callback -> transform.fastStart(context, contentUri("slow.mp4"), contentUri("fast.mp4"), callback, null));
        byte[] out = Files.readAllBytes(new File(dir, "fast.mp4").toPath());
        assertTrue(indexOf(out, "moov") < indexOf(out, "mdat"));
        assertEquals(3.0, duration(path("fast.mp4")), 0.1);
    }

    @Test
    public void transcodeByX264ScalesTheRange() throws Exception {
        String out = path("small.mkv");
        // 500 ms and 2000 ms give a 2 s Matroska file, expected at 100 wide.
        run(callback -> transform.transcodeByX264(video, 500, 2000, Transform.PRESET_ULTRAFAST, 30, 100, out, callback, null));
        JSONObject picture = stream(out, 0);
        assertEquals("h264", picture.getString("codec_name"));
        assertEquals(100, picture.getInt("width"));
        assertEquals(2.0, duration(out), 0.1);
    }

    @Test
    public void addBGMusicMixesLoopedMusicUnderTheVideo() throws Exception {
        String out = path("music.mp4");
        run(callback -> transform.addBGMusic(video, music, 200, 0.5F, 1.5F, out, callback, null));
        assertEquals("h264", stream(out, 0).getString("codec_name"));
        JSONObject mixed = stream(out, 1);
        assertEquals("audio", mixed.getString("codec_type"));
        // The mixed audio track is expected to be as long as the 3 s video, not the 1 s music.
        assertEquals(3.0, mixed.getDouble("duration"), 0.15);
        // the 1 s of music loops on under the video's 440 Hz tone
        assertTrue(meanVolumeAbove2kHzFrom2s(out) > -40);
    }

    @Test
    public void getFrameAtTimeWritesScaledJpeg() throws Exception {
        File out = new File(dir, "time.jpg");
        // A frame at 1000 ms written through a file Uri as JPEG (ffprobe calls it mjpeg), expected
        // at 80 wide.
        run(callback -> transform.getFrameAtTime(context, video, 1000, 80, 5, Uri.fromFile(out), callback));
        JSONObject frame = stream(out.getPath(), 0);
        assertEquals("mjpeg", frame.getString("codec_name"));
        assertEquals(80, frame.getInt("width"));
    }

    @Test
    public void getFrameAtIndexPicksThatFrame() throws Exception {
        String fifth = path("index5.png");
        String halfSecond = path("at500.png");
        // Counting from 0, frame 5 at 10 fps starts at 0.5 s, so it should match the frame taken
        // at 500 ms below byte for byte; -1 is expected to keep the full 160 width.
        run(callback -> transform.getFrameAtIndex(video, 5, -1, fifth, callback));
        run(callback -> transform.getFrameAtTime(video, 500, 0, 0, halfSecond, callback));
        assertEquals(160, stream(fifth, 0).getInt("width"));
        assertArrayEquals(Files.readAllBytes(new File(halfSecond).toPath()), Files.readAllBytes(new File(fifth).toPath()));
    }

    @Test
    public void mediaInformationOfFileAndOfMissingFile() throws Exception {
        MediaInformation format = transform.getMediaFormat(video);
        // ffprobe names the MP4 demuxer with a list of formats such as "mov,mp4,...", hence
        // contains rather than equals.
        assertTrue(format.getFormat().contains("mp4"));
        assertEquals(3.0, Double.parseDouble(format.getDuration()), 0.1);
        assertEquals(2, transform.getMediaInformation(video).getMediaInformation().getAllProperties().getJSONArray("streams").length());

        CompletableFuture<FFprobeSession> done = new CompletableFuture<>();
        transform.getMediaInformationAsync(video, done::complete);
        // The async probe's raw output, parsed on its own, must give the same size as the
        // synchronous call.
        assertEquals(format.getSize(), MediaInformationJsonParser.from(done.get(1, TimeUnit.MINUTES).getOutput()).getSize());

        String missing = path("missing.mp4");
        // For a missing file the test expects null from both calls, not an exception.
        assertNull(transform.getMediaFormat(missing));
        assertNull(transform.getMediaInformation(missing).getMediaInformation());
    }

    @Test
    public void cancelStopsOneRunningSessionThenAll() throws Exception {
        // Requires that no session is left running, so a job still running from another test fails
        // this one.
        assertTrue(transform.getRunningSessions().isEmpty());
        CompletableFuture<FFmpegSession> first = new CompletableFuture<>();
        CompletableFuture<FFmpegSession> second = new CompletableFuture<>();
        // Hour-long jobs with no music stay running until they are cancelled.
        FFmpegSession one = transform.generateVideoFromImage(image, 30, 3_600_000, -1, null, path("long1.mp4"), first::complete, null);
        FFmpegSession two = transform.generateVideoFromImage(image, 30, 3_600_000, -1, null, path("long2.mp4"), second::complete, null);
        // Sessions are listed as running only after they start on another thread, so the test
        // polls until both are in; this loop has no time limit.
        while (transform.getRunningSessions().size() < 2) {
            Thread.sleep(20);
        }

        // Cancelling one session must give it a non-zero return code and leave only the other one
        // running.
        transform.cancel(one.getSessionId());
        assertNotEquals(Integer.valueOf(0), first.get(1, TimeUnit.MINUTES).getReturnCode());
        assertEquals(List.of(two), transform.getRunningSessions());

        // Cancelling without an id must end the remaining job and leave no running session.
        transform.cancel();
        assertNotEquals(Integer.valueOf(0), second.get(1, TimeUnit.MINUTES).getReturnCode());
        assertTrue(transform.getRunningSessions().isEmpty());
    }

    @Test
    public void getVersionIsTheFfmpegThatRuns() throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-version").start();
        String firstLine = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The trailing space makes a longer version that merely begins with the reported one fail
        // the match.
        assertTrue(firstLine, firstLine.startsWith("ffmpeg version " + transform.getVersion() + " "));
    }

    @Test
    public void setLogLevelAppliesToLaterSessions() throws Exception {
        // At error level ffmpeg omits the "Input #0" summary that info level prints, which is what
        // the two outputs are told apart by.
        transform.setLogLevel(Level.AV_LOG_ERROR);
        FFmpegSession quiet = run(callback -> transform.cutMedia(video, -1, 1000, path("quiet.mp4"), callback, null));
        transform.setLogLevel(Level.AV_LOG_INFO);
        FFmpegSession told = run(callback -> transform.cutMedia(video, -1, 1000, path("told.mp4"), callback, null));
        assertTrue(told.getOutput().contains("Input #0"));
        assertFalse(quiet.getOutput().contains("Input #0"));
    }

    @Test
    public void enableDebugSwitchesDebugLogsAndArgumentChecks() throws Exception {
        String txt = path("out.txt");
        // With debug on, a non-GIF output name is refused by throwing at once, with exactly this
        // message.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> transform.videoToGif(video, -1, -1, -1, txt, null, null));
        assertEquals("输出文件必须以 .gif 结尾", refused.getMessage());
        ShadowLog.clear();
        run(callback -> transform.getFrameAtTime(video, -1, 0, 0, path("debug.png"), callback));
        // The first entry under Transform.TAG must be a debug one.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag(Transform.TAG).get(0).type);

        transform.enableDebug(false);
        ShadowLog.clear();
        // With debug off, the same bad name is expected to pass without throwing and to end in a
        // non-zero return code.
        assertNotEquals(Integer.valueOf(0), finish(callback -> transform.videoToGif(video, -1, -1, -1, txt, callback, null)).getReturnCode());
        // An empty slide list is expected to start nothing and return null.
        assertNull(transform.generateVideoFromImage(Collections.emptyList(), 10, 160, 90, null, path("none.mp4"), null, null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Transform.TAG);
        // Across both calls the test expects exactly one entry under the tag, at error level, and
        // no debug entries.
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
    }

    @Test
    public void concatFileDescribesFileAndDuration() {
        // "\\n" in these literals is a backslash and an n, not a line break. The expected texts
        // show a default of 1000 ms, the file line repeated after the duration, and no duration
        // line for 0.
        assertEquals("ConcatFile{file 'a.png'\\ndurationMs 1000ms", new ConcatFile("a.png").toString());
        assertEquals("ConcatFile{file 'a.png'\\ndurationMs 1500ms\\nfile 'a.png'", new ConcatFile("a.png", 1500).lastFileQuirkToString());
        assertEquals("ConcatFile{file 'a.png'\\n", new ConcatFile("a.png", 0).lastFileQuirkToString());
    }
}
