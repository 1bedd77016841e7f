/*
 * Declares the app's custom message permission name as a constant.
 */
package com.brivatia.fengxiang.kuaidi;

public final class Manifest { 
  public static final class permission { 
    public static final String JPUSH_MESSAGE="com.brivatia.fengxiang.kuaidi.permission.JPUSH_MESSAGE"; 
  } 
}
