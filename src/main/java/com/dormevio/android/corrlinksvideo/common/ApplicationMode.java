package com.dormevio.android.corrlinksvideo.common;

/**
 * Which broker the app talks to. Stored in the settings by name (toString) and read back with
 * valueOf, so the constant names must not change.
 */
public enum ApplicationMode {
    PRODUCTION,
    TEST,
    DEVELOPMENT,
    DCTEST
}
