/*
 * Keeps one shared asynchronous HTTP client with a 20 second timeout and sends each request
 * through it after passing the URL through serverUrl. When the system property named by
 * SERVER_SETTING is set, URLs that start with one of the two fixed hosts matched in serverUrl are
 * redirected to that base; otherwise URLs go out unchanged.
 */
package com.brivatia.fengxiang.kuaidi.http;

import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RequestFactory {

	public static final String Host_SERVER = "http://203.0.113.10/WLGServerVer2/";
	
	public static final String SERVER_IMAGE_FOLDER = Host_SERVER + "upload/";
	public static final String SERVER_MSG_IMG_FOLDER = Host_SERVER + "message/uploadmsgCate/";
	
	public static final String EXIT_APP = Host_SERVER + "CheckCourieExit.do";
	
	/** System property with the base address of a stand-in server, e.g. http://127.0.0.1:8080/ */
	public static final String SERVER_SETTING = "kuaidi.server";

	private static AsyncHttpClient client = new AsyncHttpClient();

	static{
		// 5*1000*4 = 20000 ms.
		client.setTimeout(5*1000*4);
	}
	
	public static void post(String serverurl, RequestParams rParam, JsonHttpResponseHandler respHandler) {
		LogX.print("===发送请求==="+serverurl+"----->请求参数"+rParam);
		client.post(serverUrl(serverurl), rParam, respHandler);
	}

	public static void post(String serverurl, RequestParams rParam, AsyncHttpResponseHandler respHandler) {
		LogX.print("===发送请求==="+serverurl+"----->请求参数"+rParam);
		client.post(serverUrl(serverurl), rParam, respHandler);
	}

	public static void getBinary(String url, BinaryHttpResponseHandler respHandler) {
		client.get(serverUrl(url), respHandler);
	}

	/** With the server setting set, swaps the fixed server address of url for it. */
	public static String serverUrl(String url) {
		String base = System.getProperty(SERVER_SETTING);
		if (base == null || url == null) {
			return url;
		}
		// Only the scheme, host and the slash after it are replaced, and the path is kept. With
		// base B, a URL ending in WLGServerVer2/x.do becomes B followed by WLGServerVer2/x.do, so
		// B needs its own trailing slash. A URL with any other host passes through as is.
		return url.replaceFirst("^http://203\\.0\\.113\\.(10|51)/", base);
	}
}
