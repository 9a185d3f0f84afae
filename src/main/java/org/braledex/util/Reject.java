package org.braledex.util;

/**
 * Argument checks that fail with {@link IllegalArgumentException}, the type that callers such as
 * the macaroon deserializer turn into their own errors.
 */
public final class Reject {

    private Reject() {
    }

    public static void ifFalse(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
