/*
 * Collects a courier's ID number, region, bank details and an ID-proof image, and posts them
 * together with the name, mobile and stored user id as one form request. Name, mobile and avatar
 * arrive as intent extras and are shown in init. The auto toggle starts from the "isAuto" flag in
 * the "login" preferences, and init, the toggle handler and changeUserAcceptAuto share it through
 * userAcceptAuto. Picking an image goes through the system chooser and onActivityResult, which
 * sets picPathone and shows a half-size preview. Province and city are chosen from dialogs filled
 * from the local database, and the chosen province's proId is kept in the province field's tag so
 * the city dialog can use it.
 */
package com.brivatia.fengxiang.kuaidi;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.brivatia.fengxiang.kuaidi.util.ToastUtil;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class InformationActivity extends BaseActivity {
	private static final int CHOOSE_PICTURE = 0;
	private static final int SCALE = 2;// 照片缩小比例
	@ViewById
	EditText ETname;
	@ViewById
	EditText PhoneNumber;
	@ViewById
	EditText ETIdCard;
	@ViewById
	ImageView ImgLogo;
	@ViewById
	ImageView ImgIdCard;
	@ViewById
	EditText ETbank;
	@ViewById
	EditText ETbankNumber;
	@ViewById
	EditText edProvince;
	@ViewById
	EditText edCity;
	@ViewById
	TextView TVtype;
	@ViewById
	TextView login;
	@Extra
	String name;
	@Extra
	String mobile;
	@Extra
	String image;
	@Extra
	String avatarFile;
	@ViewById
	ToggleButton isAuto;
	private File picPathone = null;

	/**
	 * Runs after the views are injected. The checked-change handler is already bound by then, so
	 * restoring true here also sets userAcceptAuto to 1, while restoring false leaves it at its
	 * default 0.
	 */
	@AfterViews
	public void init() {
		this.ETname.setText(name);
		this.PhoneNumber.setText(mobile);
		if (avatarFile != null) {
			AvatarManager.setAvatar(ImgLogo, avatarFile);
		} else if (image != null) {
			AvatarManager.setHttpAvatar(ImgLogo, image);
		}
		isAuto.setChecked(getSharedPreferences("login",
				MODE_PRIVATE).getBoolean("isAuto", false));
	}

	@CheckedChange
	protected void isAuto(CompoundButton view) {
		if (view.isChecked()) {
			userAcceptAuto = 1;
		} else {
			userAcceptAuto = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injected views used below, such as login and ImgIdCard, are only available once the
		// layout is set, so this call must come before the listeners are attached.
		setContentView(R.layout.activity_information);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in a fixed order and only the first missing item is reported. Name
				// and mobile are not checked, and the image is checked last.
				if (TextUtils.isEmpty(ETIdCard.getText())) {
					ToastUtil.toast("请填写身份证号");
				} else if (TextUtils.isEmpty(edProvince.getText())
						|| TextUtils.isEmpty(edCity.getText())) {
					ToastUtil.toast("请填写地区");
				} else if (TextUtils.isEmpty(ETbank.getText())) {
					ToastUtil.toast("请填写银行");
				} else if (TextUtils.isEmpty(ETbankNumber.getText())) {
					ToastUtil.toast("请填写银行卡号");
				} else if (picPathone == null) {
					ToastUtil.toast("身份证明不能为空");
				} else {
					RequestParams rParam = new RequestParams();
					SharedPreferences loginPref = GlobalVar.appContext
							.getSharedPreferences("login",
									MODE_PRIVATE);
					// Falls back to 0 when no user id has been stored.
					int id = loginPref.getInt("id", 0);
					rParam.put("id", id + "");
					rParam.put("name", ETname.getText().toString());
					rParam.put("mobile", PhoneNumber.getText().toString());
					rParam.put("idnum", ETIdCard.getText().toString());
					try {
						// Adding a File throws FileNotFoundException when the picked path no
						// longer exists. In that case the same "proof missing" toast is shown and
						// nothing is sent.
						rParam.put("idfile", picPathone);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ToastUtil.toast("身份证明不能为空");
						return;
					}
					rParam.put("province", edProvince.getText().toString());
					rParam.put("city", edCity.getText().toString());
					rParam.put("bank", ETbank.getText().toString());
					rParam.put("bankaccounts", ETbankNumber.getText()
							.toString());
					rParam.put("f5", userAcceptAuto + "");
					showLoading();
					RequestFactory.post("http://203.0.113.10/WLGServerVer2/addCourieOrder.do", rParam,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject response) {
									try {
										hideLoading();
										// Only the literal code "error" counts as a rejection, and
										// its "msg" is shown. Any other code is treated as
										// success.
										if (response.getString("code").equals(
												"error")) {
											ToastUtil.toast(response
													.getString("msg"));
										} else {
											ToastUtil.toast("个人信息完成");
											// The auto flag is saved to preferences only after the
											// server has accepted the form, so a failed submit
											// leaves the stored flag unchanged.
											changeUserAcceptAuto();
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(Throwable e, String content) {
									hideLoading();
									ToastUtil.toast("网络异常，请稍后重试");
								}
							});
				}
			}
		});
		ImgIdCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, CHOOSE_PICTURE);
			}
		});
	}

	/**
	 * Writes userAcceptAuto back as the boolean "isAuto" that init reads on the next visit.
	 */
	protected void changeUserAcceptAuto() {
		getSharedPreferences("login", MODE_PRIVATE).edit()
				.putBoolean("isAuto", userAcceptAuto != 0)
				.commit();
	}

	private int userAcceptAuto;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns a code other than RESULT_OK and is ignored, so any earlier
		// picPathone is kept.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_PICTURE:
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				try {
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri);
					String[] proj = { MediaStore.Images.Media.DATA };
					// Looks up the file path in the media DATA column, because the form upload
					// needs a File and not a content Uri.
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					// A provider without a DATA column gives a negative index, and that is treated
					// the same as a null path.
					String path = column_index < 0 ? null : cursor.getString(column_index);
					if (path == null) {
						ToastUtil.toast("请选择本地图片");
						// Leaves picPathone unchanged, so an earlier valid pick still counts for
						// the submit check.
						break;
					}
					picPathone = new File(path);
					if (photo != null) {
						// SCALE of 2 halves each side. For example, a 1000x800 photo becomes a
						// 500x400 preview.
						Bitmap smallBitmap = zoomBitmap(photo,
								photo.getWidth() / SCALE,
								photo.getHeight() / SCALE);
						// The full-size bitmap is freed once the smaller copy exists, since only
						// the preview is displayed.
						photo.recycle();
						ImgIdCard.setImageBitmap(smallBitmap);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns the target size into per-axis scale factors and draws the whole bitmap through that
	 * matrix with filtering on. For example, 500/1000 gives 0.5 across and 400/800 gives 0.5 down.
	 */
	private Bitmap zoomBitmap(Bitmap photo, int newWidth, int newHeight) {
		int w = photo.getWidth();
		int h = photo.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / w;
		float scaleHeight = ((float) newHeight) / h;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
	}

	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	public RuntimeExceptionDao<Province, Integer> provinceDao;
	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	public RuntimeExceptionDao<City, Integer> cityDao;
	List<Province> pData;
	private String[] provinceArray;
	List<City> cData;
	private String[] CityArray;

	/**
	 * Loads provinces by ascending "sort" and builds provinceArray in the same order as pData.
	 * This lets the dialog's index pick both the shown name and the matching proId.
	 */
	private void setProvince() {
		try {
			pData = provinceDao.queryBuilder().orderBy("sort", true).query();
			provinceArray = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++) {
				provinceArray[i] = pData.get(i).name;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(provinceArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						edProvince.setText(provinceArray[which]);
						// The proId stored in the tag here is what setCity later reads to list
						// only this province's cities.
						edProvince.setTag(pData.get(which).proId);
						int proId = (int) edProvince.getTag();
						try {
							List<City> cList = cityDao.queryBuilder()
									.orderBy("sort", true).where()
									.eq("proId", proId).query();
							// Fills the city with the first city of the new province in "sort"
							// order, so a city left over from another province is replaced.
							edCity.setText(cList.get(0).name);
						} catch (SQLException e) {
							e.printStackTrace();
						}

					}
				}).create();
		dialog.show();

	}

	@Click
	public void edProvince() {
		setProvince();
	}

	@Click
	public void edCity() {
		setCity();
	}

	private void setCity() {
		// no province chosen yet, so there is no city list to show
		if (edProvince.getTag() == null) {
			return;
		}
		int proId = (int) edProvince.getTag();
		try {
			List<City> cList = cityDao.queryBuilder().orderBy("sort", true)
					.where().eq("proId", proId).query();
			// CityArray is rebuilt in the same order as cList each time, so the dialog index maps
			// directly to a city name.
			CityArray = new String[cList.size()];
			for (int i = 0; i < cList.size(); i++) {
				CityArray[i] = cList.get(i).name;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(CityArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						edCity.setText(CityArray[which]);
					}
				}).create();
		dialog.show();
	}

}
