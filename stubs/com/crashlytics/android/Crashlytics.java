package com.crashlytics.android;

// Stand-in for the crash reporting kit (outside code, not served here): a no-op.

public class Crashlytics {
}
