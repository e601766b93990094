package com.obvora;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
