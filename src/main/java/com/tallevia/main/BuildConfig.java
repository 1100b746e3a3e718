package com.tallevia.main;

public final class BuildConfig {

    public final static boolean DEBUG = false;
}
