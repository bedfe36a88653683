/*
 * Opus application modes createEncoder accepts; only VOIP is offered.
 */
package com.selnerix.atgopus;

public enum OpusApplication {
    Voip
}
