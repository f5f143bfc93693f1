// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One run of ffmpeg or ffprobe with the given arguments.
 */
public abstract class Session {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long sessionId = NEXT_ID.getAndIncrement();
    private final String[] arguments;
    private final StringBuffer output = new StringBuffer();
    private volatile SessionState state = SessionState.CREATED;
    private volatile Integer returnCode;
    private Process process;
    private boolean cancelled;

    Session(String[] arguments) {
        this.arguments = arguments;
        FFmpegKitConfig.addSession(this);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    /**
     * @return the process's exit code, null until it has ended
     */
    public Integer getReturnCode() {
        // FFmpegKit returns a ReturnCode object here, while this stub gives the bare exit code.
        return returnCode;
    }

    public String getOutput() {
        return output.toString();
    }

    String[] getArguments() {
        return arguments;
    }

    /**
     * @return the program and its options, ahead of the arguments
     */
    abstract List<String> command();

    /**
     * A line the process printed on its standard output.
     */
    abstract void onStdout(String line);

    /**
     * A line the process printed on its standard error.
     */
    abstract void onStderr(String line);

    /**
     * Called once the session has ended, whatever the outcome.
     */
    abstract void complete();

    void appendOutput(String line) {
        output.append(line).append('\n');
    }

    /**
     * Runs the process on the calling thread until it ends, then completes the session.
     */
    void execute() {
        try {
            Process started;
            synchronized (this) {
                if (cancelled) {
                    throw new IOException("Cancelled before start");
                }
                List<String> command = command();
                command.addAll(List.of(arguments));
                started = process = new ProcessBuilder(command).start();
                state = SessionState.RUNNING;
            }
            Thread stderr = new Thread(() -> readLines(started.getErrorStream(), this::onStderr));
            stderr.start();
            readLines(started.getInputStream(), this::onStdout);
            stderr.join();
            int code = started.waitFor();
            FFmpegKitConfig.onSessionEnded(this, code == 0);
            returnCode = code;
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            appendOutput(e.toString());
            state = SessionState.FAILED;
        }
        complete();
    }

    /**
     * Stops the process; it then ends with a failing return code.
     */
    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    private static void readLines(InputStream stream, Consumer<String> consumer) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                consumer.accept(line);
            }
        } catch (IOException ignored) {
            // the process has gone
        }
    }
}
