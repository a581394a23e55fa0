package com.lanviren.cloudscan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
