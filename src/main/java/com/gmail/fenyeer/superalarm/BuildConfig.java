package com.gmail.fenyeer.superalarm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
