/*
 * Holds one input path plus a duration and renders it as concat-style text. The second renderer
 * also repeats the path after the duration, so a final entry is listed twice.
 */
package com.ts.lib.ffmpegkit.model;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class ConcatFile {

    @NonNull
    public String file;

    @IntRange(from = 0)
    public long durationMs = 1000;

    public ConcatFile(@NonNull String file) {
        this.file = file;
    }

    public ConcatFile(@NonNull String file, long durationMs) {
        this.file = file;
        this.durationMs = durationMs;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ConcatFile{");
        // The escaped sequence appends a literal backslash and n, not a line break.
        builder.append("file '")
                .append(this.file)
                .append("'\\n");

        // A duration of zero omits the duration text, leaving only the file entry.
        if (durationMs > 0L) {
            builder.append("durationMs ")
                    .append(durationMs)
                    .append("ms");
        }

        return builder.toString();
    }

    /**
     * Same as {@link #toString()}, but repeats the file entry after the duration.
     */
    public String lastFileQuirkToString() {
        StringBuilder builder = new StringBuilder("ConcatFile{");
        builder.append("file '")
                .append(this.file)
                .append("'\\n");

        if (durationMs > 0L) {
            builder.append("durationMs ")
                    .append(durationMs)
                    .append("ms\\n");
            // The path is repeated only when a duration was written. With zero, the output matches
            // toString.
            builder.append("file '")
                    .append(this.file)
                    .append("'");
        }

        return builder.toString();
    }

}
