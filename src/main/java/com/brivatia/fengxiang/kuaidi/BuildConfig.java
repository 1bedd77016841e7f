package com.brivatia.fengxiang.kuaidi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
