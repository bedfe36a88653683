package com.dormevio.android.rtp;

/**
 * Unchecked exception used for header fields out of range or of the wrong size.
 */
public class RtcpHeaderException extends RuntimeException {

	/**
	 * Constructor
	 * @param message String
	 */
	public RtcpHeaderException(String message) {
		super(message);
	}
}
