/*
 * Holds process-wide mutable state in static fields: the app context, location, open activities,
 * network and version flags, upload status and message-tag data. Values live only as long as the
 * process.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalVar {

    /**
     * FileCacheUtil and PreferencesUtil dereference this directly, so it must be assigned before
     * either is used.
     */
    public static Context appContext;

    public static String currentCity;
    public static double lng;
    public static double lat;
    public static String address;

    public static List<Activity> activityList = new ArrayList<Activity>();
    public static Activity currentActivity;

    //数据标记，区分正式和测试功能
    public static final boolean isTest = false;

    public static String mobile;

    public static boolean isNetworkConnected = false;

    public static boolean hasNewVersion = false;
    public static String versionName;
    public static String versionUrl;
    
    public static boolean isLastUploadFail = false;
    public static int lastUploadSteps = 0;
    public static boolean hasMenuKey = true;

    //消息功能使用
    public static int curConvUserId = 0;
    /**
     * Being a set, adding the same tag twice keeps a single entry.
     */
    public static Set<String> Tags = new HashSet<String>();

}
