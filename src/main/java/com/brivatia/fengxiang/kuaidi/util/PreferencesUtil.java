/*
 * Wraps two private SharedPreferences files: "login" holds the mobile number and user id, and
 * "draft" holds one title and content pair. Every method reads GlobalVar.appContext, so it must be
 * set first. Writes use commit(), which blocks the calling thread until the data is stored.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
	
	  public static final String LOGIN_INFO = "login";
	  public static final String MOBILE = "mobile";
	  public static final String USERID = "userid";

	  /**
	   * Wipes every key in the login file, not only mobile and userid, and then empties the draft
	   * file as well.
	   */
	  public static void clearLoginInfo() {
		  
		    SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
		    		LOGIN_INFO, Context.MODE_PRIVATE);
		    sp.edit().clear().commit();
		    
		    //清除草稿
			GlobalVar.appContext.getSharedPreferences("draft", Context.MODE_PRIVATE)
					.edit().clear().commit();
	  }
	  
	  public static void saveLoginInfo(String mobile,int userid) {
		  SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
		    		LOGIN_INFO, Context.MODE_PRIVATE);
		  SharedPreferences.Editor edit = sp.edit();
		  edit.putString(MOBILE, mobile);
		  edit.putInt(USERID, userid);
		  edit.commit();
	  }
	  
	   public static int getUserId() {
		    SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
		    		LOGIN_INFO, Context.MODE_PRIVATE);
		    // Returns 0 when no login was saved or after clearLoginInfo.
		    return sp.getInt(USERID, 0);
		  }

	  public static String getMobile() {
		    SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
		    		LOGIN_INFO, Context.MODE_PRIVATE);
		    // Returns null under the same conditions as getUserId.
		    return sp.getString(MOBILE, null);
	   }

	  //保存草稿
	  public static void saveDraft(String title, String content) {
		  SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
					"draft", Context.MODE_PRIVATE);
		  // Overwrites any earlier draft; passing null for either value removes that key instead.
		  sp.edit()
				.putString("title", title)
				.putString("content", content).commit();
	  }
	  
	  /**
	   * Callers read the draft through the literal keys "title" and "content" used in saveDraft.
	   */
	  public static SharedPreferences getDraftSp() {
		  SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
					"draft", Context.MODE_PRIVATE);
		  
		  return sp;
	  }
	  
	  
}
