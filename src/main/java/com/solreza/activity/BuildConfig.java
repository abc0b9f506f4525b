package com.solreza.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
