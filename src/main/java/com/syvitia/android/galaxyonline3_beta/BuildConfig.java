package com.syvitia.android.galaxyonline3_beta;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
