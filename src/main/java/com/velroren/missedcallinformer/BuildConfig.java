package com.velroren.missedcallinformer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
