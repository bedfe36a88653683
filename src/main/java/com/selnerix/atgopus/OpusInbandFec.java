/*
 * Off and on settings setEncoderInbandFec sends as 0 or 1.
 */
package com.selnerix.atgopus;

public enum OpusInbandFec {
    Disabled,
    Enabled
}
