package com.dormevio.android.corrlinksvideo.common;

public class StreamName {
}
