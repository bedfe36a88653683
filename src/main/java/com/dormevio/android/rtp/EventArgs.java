package com.dormevio.android.rtp;

/**
 * Base of event arguments. Events that carry nothing pass the shared empty instance.
 */
public class EventArgs {
    public static final EventArgs empty = new EventArgs();
}
