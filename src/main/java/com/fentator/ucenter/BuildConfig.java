package com.fentator.ucenter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
