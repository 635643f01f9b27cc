package com.valretro.xfsn.BD;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
