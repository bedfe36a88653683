/*
 * Signal types setEncoderSignal maps to native constants, Auto included.
 */
package com.selnerix.atgopus;

public enum OpusSignal {
    Auto,
    Voice,
    Music
}
