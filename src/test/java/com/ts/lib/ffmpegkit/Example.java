/*
 * Runs one cut through Transform by hand. It prints the ffmpeg version and the input's format,
 * duration, size and bit rate, then starts cutVideo with the range taken from system properties.
 * Each progress report is printed as it comes, and the test blocks until the completion callback
 * delivers the session's return code.
 */
package com.ts.lib.ffmpegkit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

/**
 * Cuts a video as an app would, under Robolectric; left out of the test run. From the project root:
 * mvn -B -q test -Dtest=Example -Dinput=in.mp4 -Doutput=out.mp4 -DstartMs=1000 -DdurationMs=2000
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void cutVideo() throws Exception {
        Transform transform = Transformer.getInstance();
        String input = System.getProperty("input");
        System.out.println("ffmpeg " + transform.getVersion());
        MediaInformation format = transform.getMediaFormat(input);
        System.out.println(input + ": " + format.getFormat() + ", " + format.getDuration() + " s, "
                + format.getSize() + " bytes, " + format.getBitrate() + " bit/s");

        // The completion callback fills this future, so done.get() at the end holds the test
        // thread until the job ends; without it the method could return before ffmpeg finishes.
        CompletableFuture<FFmpegSession> done = new CompletableFuture<>();
        // Long.getLong gives -1 when startMs or durationMs is not set, and that -1 goes to
        // cutVideo unchanged.
        transform.cutVideo(input, Long.getLong("startMs", -1), Long.getLong("durationMs", -1),
                System.getProperty("output"), done::complete,
                statistics -> System.out.println("frame " + statistics.getVideoFrameNumber() + ", "
                        + statistics.getTime() + " ms, " + statistics.getSize() + " bytes, "
                        + statistics.getBitrate() + " kbits/s, " + statistics.getSpeed() + "x"));
        // get() has no timeout, so a job that never calls back keeps the test waiting.
        System.out.println("return code " + done.get().getReturnCode());
    }
}
