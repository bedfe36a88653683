package com.dormevio.android.rtp;

/**
 * Severity passed with every logEvent; RtpSession maps it to the Logger methods.
 */
public enum EventLogEntryType {
    Error,
    Warning,
    Information
}
