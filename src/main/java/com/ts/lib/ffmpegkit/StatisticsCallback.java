/*
 * Single-method callback that receives a Statistics value, so a lambda can be passed wherever one
 * is accepted.
 */
package com.ts.lib.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
