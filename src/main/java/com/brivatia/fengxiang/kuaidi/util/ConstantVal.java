/*
 * Holds three fixed string constants: an ads app ID, an ads secret key and a banner tag.
 */
package com.brivatia.fengxiang.kuaidi.util;

public class ConstantVal {

    public static final String WANDOUJIA_ADS_APP_ID = "YOUR_APP_ID";
    public static final String WANDOUJIA_ADS_SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String TAG_BANNER = "YOUR_BANNER_TAG";


}
