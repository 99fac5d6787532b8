package com.soldevel.android.grocerygadget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
