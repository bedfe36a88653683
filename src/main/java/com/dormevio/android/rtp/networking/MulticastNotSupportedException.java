/*
 * Unchecked exception type that carries no message or cause.
 */
package com.dormevio.android.rtp.networking;

public class MulticastNotSupportedException extends RuntimeException
{

}
