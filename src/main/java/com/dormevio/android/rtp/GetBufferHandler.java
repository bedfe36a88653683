package com.dormevio.android.rtp;

/**
 * Single callback that hands out a free BufferChunk.
 */
public interface GetBufferHandler {
    BufferChunk getBufferHandler();
}
