/*
 * Unchecked exception that carries only a message string.
 */
package com.dormevio.android.rtp;

public class ArgumentException extends RuntimeException {
    public ArgumentException(String e) {
        super(e);
    }
}
