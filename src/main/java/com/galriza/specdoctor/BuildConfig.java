package com.galriza.specdoctor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
