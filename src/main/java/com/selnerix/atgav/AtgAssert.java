package com.selnerix.atgav;

/**
 * Fails the same way as the plain assertion checks in this package, with an AssertionError, but
 * carries a message.
 */
public final class AtgAssert {
    private AtgAssert() {
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }
}
