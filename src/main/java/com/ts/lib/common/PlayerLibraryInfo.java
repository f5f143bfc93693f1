/*
 * Holds ASSERTIONS_ENABLED, a public static flag that Assertions reads on every check.
 */
package com.ts.lib.common;

/**
 * Library-wide switches.
 */
public final class PlayerLibraryInfo {

    /**
     * Whether the argument checks in {@link com.ts.lib.common.util.Assertions} are on. On until a
     * caller turns them off.
     */
    public static boolean ASSERTIONS_ENABLED = true;

    private PlayerLibraryInfo() {
    }
}
