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
	
	private static AsyncHttpClient client = new AsyncHttpClient();

	static{
		client.setTimeout(5*1000*4);
	}
	
	public static void post(String serverurl, RequestParams rParam, JsonHttpResponseHandler respHandler) {
		LogX.print("===发送请求==="+serverurl+"----->请求参数"+rParam);
		client.post(serverurl, rParam, respHandler);
	}

	public static void post(String serverurl, RequestParams rParam, AsyncHttpResponseHandler respHandler) {
		LogX.print("===发送请求==="+serverurl+"----->请求参数"+rParam);
		client.post(serverurl, rParam, respHandler);
	}

	public static void getBinary(String url, BinaryHttpResponseHandler respHandler) {
		client.get(url, respHandler);
	}
}
