/*
 * Throws IllegalArgumentException for a false expression only while
 * PlayerLibraryInfo.ASSERTIONS_ENABLED is true; with it off, every check passes.
 */
package com.ts.lib.common.util;

import com.ts.lib.common.PlayerLibraryInfo;

/**
 * Argument checks that run only while {@link PlayerLibraryInfo#ASSERTIONS_ENABLED} is on.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * @throws IllegalArgumentException with the message when checks are on and expression is false
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (PlayerLibraryInfo.ASSERTIONS_ENABLED && !expression) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
