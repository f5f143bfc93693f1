// Stand-in for the FFmpegKit native library: runs Debian's ffmpeg / ffprobe as a child process.
package com.ts.lib.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKitConfig {
    /** How many sessions are kept after they have ended. */
    private static final int SESSION_HISTORY_SIZE = 10;
    private static final List<Session> SESSIONS = new ArrayList<>();
    /** Cache files that ffmpeg writes for a content Uri, by path, with where their bytes go. */
    private static final Map<String, Pair<ContentResolver, Uri>> SAF_OUTPUTS = new HashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpegkit");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Level logLevel = Level.AV_LOG_INFO;

    private FFmpegKitConfig() {
    }

    static void addSession(Session session) {
        synchronized (SESSIONS) {
            SESSIONS.add(session);
            Iterator<Session> oldestFirst = SESSIONS.iterator();
            while (SESSIONS.size() > SESSION_HISTORY_SIZE && oldestFirst.hasNext()) {
                SessionState state = oldestFirst.next().getState();
                if (state == SessionState.COMPLETED || state == SessionState.FAILED) {
                    oldestFirst.remove();
                }
            }
        }
    }

    static List<Session> getSessions() {
        synchronized (SESSIONS) {
            return new ArrayList<>(SESSIONS);
        }
    }

    public static List<Session> getSessionsByState(SessionState state) {
        List<Session> sessions = new ArrayList<>();
        for (Session session : getSessions()) {
            if (session.getState() == state) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    static void executeAsync(Session session) {
        EXECUTOR.execute(session::execute);
    }

    /**
     * @return the version that "ffmpeg -version" reports, null when ffmpeg can't be run
     */
    public static String getVersion() {
        // Runs the ffmpeg found on the PATH and takes the third word of its first line; FFmpegKit
        // itself returns the version of the ffmpeg built into it, without starting a process.
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // "ffmpeg version 5.1.6-0+deb12u1 Copyright (c) ..."
                String[] words = String.valueOf(reader.readLine()).split(" ");
                process.waitFor();
                return words.length > 2 ? words[2] : null;
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    static Level getLogLevel() {
        return logLevel;
    }

    /**
     * @return a path that ffmpeg can write to for the Uri; for a content Uri a cache file whose bytes
     * go to the Uri once the session that wrote it succeeds
     */
    public static String getSafParameterForWrite(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // FFmpegKit's own method opens the Uri and returns a saf: parameter naming its file
            // descriptor. This one gives ffmpeg a cache file instead, and the Uri receives the
            // bytes only when onSessionEnded sees success, so a failed session leaves the Uri
            // unwritten.
            String path = cacheFile(context, uri).getAbsolutePath();
            synchronized (SAF_OUTPUTS) {
                SAF_OUTPUTS.put(path, Pair.create(context.getContentResolver(), uri));
            }
            return path;
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't write " + uri, e);
        }
    }

    /**
     * @return a path that ffmpeg can read for the Uri; for a content Uri a cache file holding its bytes
     */
    public static String getSafParameterForRead(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Unlike the library's saf: descriptor, the whole content is copied into a cache file
        // before ffmpeg starts.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File file = cacheFile(context, uri);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read " + uri, e);
        }
    }

    /**
     * A new file in the cache dir with the extension of the Uri's name, else of its MIME type.
     */
    private static File cacheFile(Context context, Uri uri) throws IOException {
        String name = String.valueOf(uri.getLastPathSegment());
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1)
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        return File.createTempFile("saf", "." + extension, context.getCacheDir());
    }

    /**
     * Copies the cache files that the session wrote into their Uris when it succeeded, and drops them.
     */
    static void onSessionEnded(Session session, boolean success) throws IOException {
        for (String argument : session.getArguments()) {
            Pair<ContentResolver, Uri> target;
            synchronized (SAF_OUTPUTS) {
                target = SAF_OUTPUTS.remove(argument);
            }
            if (target == null) {
                continue;
            }
            File file = new File(argument);
            try {
                if (success) {
                    try (OutputStream out = target.first.openOutputStream(target.second)) {
                        Files.copy(file.toPath(), out);
                    }
                }
            } finally {
                file.delete();
            }
        }
    }
}
