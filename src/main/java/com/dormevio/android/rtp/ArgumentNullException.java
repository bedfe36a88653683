/*
 * Unchecked exception that likewise carries only a message string.
 */
package com.dormevio.android.rtp;

public class ArgumentNullException extends RuntimeException {
    public ArgumentNullException(String e) {
        super(e);
    }
}
