package com.quarodex.mytreat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
