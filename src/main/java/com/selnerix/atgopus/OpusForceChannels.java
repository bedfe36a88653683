/*
 * Channel choices setEncoderForceChannels maps to native auto, one or two.
 */
package com.selnerix.atgopus;

public enum OpusForceChannels {
    Auto,
    Mono,
    Stereo
}
