/*
 * Shows and edits the signed-in courier's profile, using the JSON cached under "data" in the
 * "login" preferences as its source. init fills the views from that JSON, maps the stored province
 * and city names to local database ids kept as view tags, and asks getCompany.do how many rating
 * stars to light. Picking an ID card photo goes through ImgIdCard and onActivityResult, which
 * keeps the file in picPath for save. save posts the form to addCourieOrder.do and, on success,
 * reloadPersonInfo logs in again with the stored mobile and password to refresh the cached profile
 * and the isAuto flag. userAcceptAuto is written by the toggle handler and read by both save and
 * reloadPersonInfo.
 */
package com.brivatia.fengxiang.kuaidi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivatia.fengxiang.kuaidi.db.City;
import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Province;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_person_center)
public class PersonCenterActivity extends BaseActivity {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int CHOOSE_PICTURE = 0;
	@ViewById
	TextView compV ,nameV,mobileV,goodNum,badNum;
	@ViewById
	View compLine, divider1, divider2, starLine;
	@ViewById
	ImageView iconV;
	@ViewById
	EditText ETbank, edCity, edProvince, ETbankNumber, ETIdCard;
	@ViewById
	ImageView ImgIdCard;
	@ViewById
	TextView star1, star2, star3, star4, star5;
	/**
	 * Filled in init in order star1 to star5, so index i is the (i + 1)th star.
	 */
	TextView[] starArray = new TextView[5];
	
	@ViewById
	ToggleButton isAuto;
	/**
	 * 1 when the toggle is checked and 0 otherwise; save sends it as "f5" and reloadPersonInfo
	 * saves it as "isAuto".
	 */
	private int userAcceptAuto;
	
	
	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	public RuntimeExceptionDao<City, Integer> cityDao;
	
	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	public RuntimeExceptionDao<Province, Integer> provinceDao;
	
	List<City> cData;
	List<Province> pData;
	private String[] provinceArray;
	private String[] CityArray;
	/**
	 * Null until a local image has been picked; save attaches it only when set.
	 */
	File picPath; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle("个人中心");
	}

	@AfterViews
	protected void init() {
		// Both fields are disabled, so only code changes their text and tags.
		edProvince.setClickable(false);
		edProvince.setEnabled(false);
		edCity.setClickable(false);
		edCity.setEnabled(false);

		starArray[0] = star1;
		starArray[1] = star2;
		starArray[2] = star3;
		starArray[3] = star4;
		starArray[4] = star5;

		String data = getSharedPreferences("login", Activity.MODE_PRIVATE)
				.getString("data", null);
		try {
			JSONObject json = new JSONObject(data);
			LogX.print(json.toString());
			// stype 2 hides the company row, the star row and both dividers.
			if(json.getInt("stype")==2){
				compLine.setVisibility(View.GONE);
				starLine.setVisibility(View.GONE);
				divider1.setVisibility(View.GONE);
				divider2.setVisibility(View.GONE);
			}
			if (json.has("kdname")) {
				compV.setText(json.getString("kdname"));
			}
			nameV.setText(json.getString("name"));
			mobileV.setText(json.getString("mobile"));
			if (json.has("image")) {
				AvatarManager.setHttpAvatar(iconV,
						json.getString("image"));
			}
			if(json.has("idimage")){
				ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER + json.getString("idimage") , ImgIdCard);
			}
			if(json.has("idnum")){
				ETIdCard.setText(json.getString("idnum"));
			}
			if(json.has("hnum")){
				goodNum.setText("" + json.getInt("hnum"));
			}
			if(json.has("cnum")){
				badNum.setText("" + json.getInt("cnum"));
			}
			if(json.has("province")){
				edProvince.setText(json.getString("province"));
				try {
					// Scans all provinces sorted by "sort" for an exact name match; the tag gets
					// the proId of the last match and stays unset if none matches.
					pData =  provinceDao.queryBuilder().orderBy("sort", true).query();
					for (Province p : pData) {
						if(p.name.equals(json.getString("province"))){
							edProvince.setTag(p.proId);
						}
					}	
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
			if(json.has("city")){
				edCity.setText(json.getString("city"));	
				try {
					// Same lookup for the city, storing cityId as the tag of edCity.
					cData = cityDao.queryBuilder().orderBy("sort", true).query();
					for (City c : cData) {
						if(c.name.equals(json.getString("city"))){
							edCity.setTag(c.cityId);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
			if(json.has("bank")){
				ETbank.setText(json.getString("bank"));
			}
			if(json.has("bankaccounts")){
				ETbankNumber.setText(json.getString("bankaccounts"));
			}
			// Without "eid" the request carries no id parameter.
			RequestParams rParam = new RequestParams();
			if(json.has("eid")){
				rParam.put("id", "" + json.getInt("eid"));
			}
			RequestFactory.post(RequestFactory.Host_SERVER
					+ "getCompany.do", rParam, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject resp) {
					try {
						JSONObject json = resp.getJSONArray("data")
								.getJSONObject(0);
						// The first element of "data" gives pxnum; stars at indexes 0 to pxnum − 1
						// get the filled drawable, so pxnum 3 lights star1 to star3.
						int num = json.getInt("pxnum");
						for (int i = 0; i < num; i++) {
							starArray[i].setBackgroundResource(R.drawable.wb_already_fav);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The toggle starts from the "isAuto" flag that reloadPersonInfo last saved, defaulting to
		// off.
		isAuto.setChecked(getSharedPreferences("login", Activity.MODE_PRIVATE)
				.getBoolean("isAuto", false));
		
	}
	
	@CheckedChange
	protected void isAuto(CompoundButton view){
		if(view.isChecked()){
			userAcceptAuto = 1;
		}else{
			userAcceptAuto = 0;
		}
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
	private void setProvince(){
		try {
			pData =  provinceDao.queryBuilder().orderBy("sort", true).query();
			provinceArray = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++) {
				provinceArray[i] = pData.get(i).name;
			}
		} catch (SQLException e) {
				e.printStackTrace();
		}

		AlertDialog d = new AlertDialog.Builder(this)
				.setItems(provinceArray,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								edProvince.setText(provinceArray[which]);
								edProvince.setTag(pData.get(which).proId);
								int proId = ((Integer)edProvince.getTag());
								try {
									List<City> cList = cityDao.queryBuilder().orderBy("sort", true).where()
										.eq("proId", proId).query();
									edCity.setText(cList.get(0).name);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}).create();
		d.show();
	}
	private void setCity(){
		int proId = ((Integer)edProvince.getTag());
		try {
			List<City> cList = cityDao.queryBuilder().orderBy("sort", true).where()
					.eq("proId", proId).query();
			CityArray = new String[cList.size()];
			for (int i = 0; i < cList.size(); i++) {
				CityArray[i] = cList.get(i).name;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		AlertDialog d = new AlertDialog.Builder(this)
				.setItems(CityArray,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								edCity.setText(CityArray[which]);
							}
						}).create();
		d.show();
	}
	
	@Click
	public void save() {
		showLoading();
		RequestParams rParam = new RequestParams();
		// id and mobile come from the same "login" preferences; a missing id is sent as "0".
		int id = GlobalVar.appContext.getSharedPreferences("login",
				Context.MODE_PRIVATE).getInt("id", 0);
		String mobile = GlobalVar.appContext.getSharedPreferences("login",
				Context.MODE_PRIVATE).getString("mobile", null);
		rParam.put("id", "" + id);
		rParam.put("mobile", mobile);
		rParam.put("province", edProvince.getText().toString());
		rParam.put("city", edCity.getText().toString());
		rParam.put("bank", ETbank.getText().toString());
		rParam.put("f5", "" + userAcceptAuto);
		if(picPath!=null){
			try {
				// put throws FileNotFoundException if the file is gone, and the request then goes
				// out without "idfile".
				rParam.put("idfile", picPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		rParam.put("idnum", ETIdCard.getText().toString());
		rParam.put("bankaccounts", ETbankNumber.getText().toString());
		RequestFactory.post(RequestFactory.Host_SERVER + "addCourieOrder.do",
				rParam, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject resp) {
						hideLoading();
						// Only code "error" counts as a failure; any other reply is treated as
						// success, and the loading dialog is hidden in both cases.
						if ("error".equals(resp.optString("code"))) {
							ToastUtil.toast(resp.optString("msg"));
							return;
						}
						ToastUtil.toast("修改完成");
						// The refresh updates only the cached profile; fields on screen keep what
						// the user typed.
						reloadPersonInfo();
					}

					@Override
					public void onFailure(Throwable e, String content) {
						hideLoading();
						ToastUtil.toast("网络异常，请稍后重试");
					}
				});
	}
	
	@Click
	public void ImgIdCard(){
		// ACTION_GET_CONTENT with an image type lets any picker return a content Uri, handled in
		// onActivityResult.
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);  
		intent.setType("image/*");
		startActivityForResult(intent,CHOOSE_PICTURE );  
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)  
    {  
        super.onActivityResult(requestCode, resultCode, data);  
        // A cancelled pick, or any result other than RESULT_OK, changes nothing.
        if(resultCode==Activity.RESULT_OK)  
        {   
            switch (requestCode)  
            {   
            case CHOOSE_PICTURE:  
                ContentResolver resolver=getContentResolver();   
                Uri originalUri= data.getData();          
              try   
                { 
                   // The bitmap is loaded first, then the file path is resolved through
                   // MediaStore's DATA column; a Uri without that column gives a null path, a
                   // toast, and picPath unchanged.
                   Bitmap photo=MediaStore.Images.Media.getBitmap(resolver, originalUri);  
                   String[] proj={MediaStore.Images.Media.DATA};   
                    Cursor cursor = managedQuery(originalUri, proj, null, null, null);   
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);   
                    cursor.moveToFirst();
                    String path = column_index < 0 ? null : cursor.getString(column_index);
                    if (path == null) {
                        ToastUtil.toast("请选择本地图片");
                        break;
                    }
                    picPath = new File(path); 
                   if(photo!=null){    
                	   // The preview is half size on each side, e.g. 2000×1200 becomes 1000×600,
                	   // and the full bitmap is recycled once it has been copied.
                	   Bitmap smallBitmap = zoomBitmap(photo, photo.getWidth() / 2, photo.getHeight() / 2);  
                	    photo.recycle(); 
                	   ImgIdCard.setImageBitmap(smallBitmap);  
                	   
                   } 
               }   
               catch (FileNotFoundException e)   
               {   
                   e.printStackTrace();  
               }   
               catch (IOException e)   
               {   
                   e.printStackTrace();  
               }   
           default:   
               break;   
           }   
       }   
   }   
 
  @SuppressWarnings("deprecation")
private Bitmap zoomBitmap(Bitmap photo, int width, int height)   
   {   
       int w = photo.getWidth();   
       int h = photo.getHeight();   
      Matrix matrix = new Matrix();   
       float scaleWidth = ((float) width / w);   
      float scaleHeight = ((float) height / h);   
       matrix.postScale(scaleWidth, scaleHeight);
       return Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
   }
	/**
	 * Posts checkCourieLogin.do with the stored mobile and password; on code "OK" the first "data"
	 * element replaces the cached profile and isAuto is saved from userAcceptAuto, otherwise the
	 * server message is shown.
	 */
	public void reloadPersonInfo() {
		RequestParams rParam = new RequestParams();
		rParam.put("mobile",
				getSharedPreferences("login", Activity.MODE_PRIVATE)
						.getString("mobile", null));
		String pwd = getSharedPreferences("login", Activity.MODE_PRIVATE)
				.getString("pwd", null);
		rParam.put("kpassword", pwd);
		rParam.put("type", "Android");

		RequestFactory.post(RequestFactory.Host_SERVER
				+ "checkCourieLogin.do", rParam, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject resp) {
				try {
					// Also hides the dialog save opened, since save's own handler has already
					// hidden it once before calling here.
					hideLoading();
					if (resp.getString("code").equals("OK")) {
						LogX.print(resp.toString());
						JSONObject personJson = resp.getJSONArray("data")
								.getJSONObject(0);
						getSharedPreferences("login", Activity.MODE_PRIVATE)
								.edit()
								.putString("data", personJson.toString())
								.putBoolean("isAuto", (userAcceptAuto==0?false:true))
								.commit();

					} else {
						ToastUtil.toast(resp.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	} 	
}
