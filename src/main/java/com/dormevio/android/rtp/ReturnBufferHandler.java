/*
 * Declares a single callback that receives a BufferChunk passed back to it.
 */
package com.dormevio.android.rtp;

public interface ReturnBufferHandler {
	void returnBuffer(BufferChunk buffer);
}
