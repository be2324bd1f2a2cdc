package com.garmevik;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
