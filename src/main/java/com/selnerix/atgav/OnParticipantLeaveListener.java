/*
 * Told when an RTP participant other than the local one is removed.
 */
package com.selnerix.atgav;

public interface OnParticipantLeaveListener {
    void otherParticipantLeft();
}
