/*
 * Drives the account screens end to end against the server that AppHarness runs. Each test
 * launches a screen, types into fields, clicks and waits for the toast it expects, then checks the
 * saved login preferences or the courier records in server.data. Camera, crop and gallery round
 * trips are played by hand through Robolectric's started-for-result intents. photo writes
 * solid-colour JPEGs for them, and the nested Gallery provider answers the MediaStore lookup.
 * Edits to server.data are made while synchronized on it.
 */
package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register with its avatar crop, forgot password and complete info, from the login screen. */
public class AccountJobsTest extends AppHarness {
	/**
	 * A mobile number that none of the server's couriers uses, so registering with it can succeed.
	 */
	static final String NEW = "13900000099";

	@Test
	public void loggingInSavesTheLoginHandsThePushAliasAndOpensTheMainScreen() throws Exception {
		// Cleared so that the alias check below can only pass if this login set it.
		JPushInterface.alias = null;
		assertEquals(MainActivity_.class.getName(), logIn(COURIER, PASSWORD).getComponent().getClassName());
		assertEquals(COURIER, login().getString("mobile", null));
		assertEquals(PASSWORD, login().getString("pwd", null));
		assertEquals("张伟", new JSONObject(login().getString("data", "")).getString("name"));
		assertEquals(1, login().getInt("stype", 0));
		assertEquals(1, login().getInt("id", 0));
		assertFalse(login().getBoolean("isAuto", true));
		assertEquals("1", login().getString("isLogin", null));
		assertEquals(COURIER, JPushInterface.alias);
		assertEquals(Collections.singleton("fxxt"), JPushInterface.tags);
	}

	@Test
	public void loginChecksItsFieldsAndTheServerAndSendsARecordWithoutBankToCompleteInfo() throws Exception {
		LoginActivity_ screen = launch(LoginActivity_.class);
		// The checks come in order: empty mobile, empty password, then a failing couriers table,
		// then a wrong password.
		click(screen, R.id.login);
		assertEquals("手机号码不能为空", ((EditText) screen.findViewById(R.id.mobileV)).getError().toString());
		type(screen, R.id.mobileV, ERRAND);
		click(screen, R.id.login);
		assertEquals("密码不能为空", ((EditText) screen.findViewById(R.id.pwdV)).getError().toString());
		type(screen, R.id.pwdV, "wrong");
		// With the couriers records broken, the login request fails. The network error toast is
		// then expected and the progress dialog must already be closed.
		breakRecords("couriers", true);
		click(screen, R.id.login);
		waitForToast("网络异常，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		breakRecords("couriers", false);
		click(screen, R.id.login);
		waitForToast("手机号或密码错误");
		// A wrong password leaves the login screen open.
		assertFalse(screen.isFinishing());
		// infoIntent removes the bank from the errand runner's record, so this login lands on
		// complete-info. Its extras carry the name, mobile and image, and isAuto is true.
		Intent info = infoIntent();
		waitForToast("请完善个人信息");
		assertEquals(InformationActivity_.class.getName(), info.getComponent().getClassName());
		assertEquals("李娜", info.getStringExtra("name"));
		assertEquals(ERRAND, info.getStringExtra("mobile"));
		assertEquals("b.png", info.getStringExtra("image"));
		assertTrue(info.getBooleanExtra("isAuto", false));
	}

	@Test
	public void aNewCourierRegistersWithACroppedPhotoAndGoesOnToCompleteInfo() throws Exception {
		LoginActivity_ login = launch(LoginActivity_.class);
		// started() gives the intent the Register button launched, and that intent is then
		// launched for real.
		click(login, R.id.Registered);
		RegisteredActivity screen = launch(RegisteredActivity.class, started());
		// sendCode also goes through the empty and malformed mobile errors before the code is
		// sent.
		String code = sendCode(screen, R.id.ETphoneNumber, R.id.BtnVerificationcode, NEW);
		File avatar = avatar(screen);
		// The cropped avatar is shown through the rounded displayer once loaded, so the test waits
		// for that drawable type.
		waitUntil(() -> ((ImageView) screen.findViewById(R.id.ImgLogo)).getDrawable() instanceof RoundedDrawable);
		byte[] png = Files.readAllBytes(avatar.toPath());
		// The 100x100 camera photo comes back 100 wide. The 1000x500 photo in the crop test comes
		// back at 120.
		assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		fill(screen, "ETName", "王五", "ETpassWord", "pw", "ETpassWordtoo", "pw", "ETVerificationcode", code);
		type(screen, R.id.ETphoneNumber, "13900000098"); // not the number the code went to
		submit(screen, "验证码错误");
		// The mismatched number is refused and nothing is added: the table still holds its two
		// records.
		assertEquals(2, server.data.getJSONArray("couriers").length());
		type(screen, R.id.ETphoneNumber, NEW);
		click(screen, R.id.login);
		waitForToast("注册成功");
		Intent info = started();
		assertEquals(InformationActivity_.class.getName(), info.getComponent().getClassName());
		assertEquals("王五", info.getStringExtra("name"));
		assertEquals(NEW, info.getStringExtra("mobile"));
		assertEquals(avatar.getPath(), info.getStringExtra("avatarFile"));
		// The new courier is saved with id 3 and is the third record, index 2.
		assertEquals(3, login().getInt("id", 0));
		JSONObject c = courier(2);
		assertEquals(NEW, c.getString("mobile"));
		assertEquals("pw", c.getString("password"));
		// The image stored on the server is byte for byte the PNG file the screen kept.
		assertArrayEquals(png, uploaded(c.getString("image")));
		screen.timer.cancel(); // the code's countdown would tick on into the next tests
	}

	@Test
	public void registerCountsDownShowsTheLicenceAndChecksEachField() throws Exception {
		RegisteredActivity screen = launch(RegisteredActivity.class);
		sendCode(screen, R.id.ETphoneNumber, R.id.BtnVerificationcode, COURIER);
		// The toast count taken here lets the wait below end on the reply to the second click.
		int toasts = ShadowToast.shownToastCount();
		click(screen, R.id.BtnVerificationcode); // a second code while the first counts down
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		String code = vcode(COURIER);
		Button send = (Button) screen.findViewById(R.id.BtnVerificationcode);
		// While counting, the button shows the seconds left and stays disabled.
		waitUntil(() -> "60秒".equals(send.getText().toString()));
		assertFalse(send.isEnabled());
		screen.jishi = 1; // skips the real-time seconds between 59 and 1
		waitUntil(() -> send.isEnabled() && "发送验证码".equals(send.getText().toString()));
		long ended = System.currentTimeMillis();
		waitUntil(() -> System.currentTimeMillis() - ended > 1500);
		assertEquals("发送验证码", send.getText().toString()); // no second countdown goes on below 0
		click(screen, R.id.license);
		assertEquals("file:///android_asset/license.htm", started().getStringExtra("url"));
		// Each submit fills one more field and expects the next error. The checks run in this
		// order: password, confirmation, name, avatar, licence box, code, duplicate mobile,
		// network.
		submit(screen, "请输入密码");
		fill(screen, "ETpassWord", "pw");
		submit(screen, "两次输入密码不一致");
		fill(screen, "ETpassWordtoo", "pw");
		submit(screen, "请输入姓名");
		fill(screen, "ETName", "王五");
		submit(screen, "请上传头像");
		avatar(screen);
		// The box starts ticked. One click unticks it for the licence error, and the next ticks it
		// again.
		screen.findViewById(R.id.licenseCheckBox).performClick();
		submit(screen, "请阅读并同意蜂箱用户协议");
		screen.findViewById(R.id.licenseCheckBox).performClick();
		submit(screen, "验证码错误");
		fill(screen, "ETVerificationcode", code);
		// COURIER is already registered, so even with the right code the server refuses and adds
		// no record.
		submit(screen, "该手机号已注册");
		synchronized (server.data) {
			assertEquals(2, server.data.getJSONArray("couriers").length());
		}
		breakRecords("couriers", true);
		submit(screen, "网络异常，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cropShowsTheScaledDownPhotoRotatesAndReturnsA120PixelPngWhenLarge() throws Exception {
		// The 1000x500 photo is shown halved at 500x250. Rotating swaps the sides, and OK returns
		// PNG bytes in the data extra.
		CropImageActivity_ crop = launch(CropImageActivity_.class, cropIntent(photo(new File(app().getCacheDir(), "p.jpg"), 1000, 500)));
		ImageView shown = (ImageView) crop.findViewById(com.edmodo.cropper.R.id.ImageView_image);
		Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(Arrays.asList(500, 250), Arrays.asList(bmp.getWidth(), bmp.getHeight()));
		click(crop, R.id.rotate);
		bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(Arrays.asList(250, 500), Arrays.asList(bmp.getWidth(), bmp.getHeight()));
		click(crop, R.id.okBtn);
		waitUntil(crop::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		byte[] png = shadowOf(crop).getResultIntent().getByteArrayExtra("data");
		// A PNG file starts with byte 0x89 followed by the ASCII letters PNG.
		assertEquals((byte) 0x89, png[0]);
		assertEquals("PNG", new String(png, 1, 3, "ASCII"));
		bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(Arrays.asList(120, 120), Arrays.asList(bmp.getWidth(), bmp.getHeight()));
		// This launch reuses the same file and only checks that cancel finishes with
		// RESULT_CANCELED.
		CropImageActivity_ cancelled = launch(CropImageActivity_.class, cropIntent(new File(app().getCacheDir(), "p.jpg")));
		click(cancelled, R.id.cancelBtn);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void forgotPasswordChecksItsFieldsAndTheCodeThenResetsThePassword() throws Exception {
		LoginActivity_ login = launch(LoginActivity_.class);
		click(login, R.id.ForgotPassword);
		ForgotpasswordActivity screen = launch(ForgotpasswordActivity.class, started());
		// Mismatched passwords are caught before the empty mobile, and the empty code before a
		// wrong one.
		fill(screen, "newPassWord", "654321", "newPassWordtwo", "65432");
		submit(screen, "两次输入密码不一致");
		fill(screen, "newPassWordtwo", "654321");
		submit(screen, "手机号不能为空");
		String code = sendCode(screen, R.id.PhoneNumber, R.id.BtnVerificationCode, COURIER);
		submit(screen, "验证码不能为空");
		// Appending a digit gives a code that cannot match.
		fill(screen, "ETverificationCode", code + "9");
		submit(screen, "验证码错误");
		assertFalse(screen.isFinishing());
		// A refused code leaves the stored password unchanged.
		assertEquals(PASSWORD, courier(0).getString("password"));
		fill(screen, "ETverificationCode", code);
		submit(screen, "修改成功");
		assertTrue(screen.isFinishing());
		// Logging in with the new password shows that the reset reached the server.
		assertEquals(MainActivity_.class.getName(), logIn(COURIER, "654321").getComponent().getClassName());
		screen.timer.cancel(); // the code's countdown would tick on into the next tests
	}

	@Test
	public void completeInfoShowsTheExtrasPostsTheFormAndLoginThenOpensTheMainScreen() throws Exception {
		InformationActivity_ screen = launch(InformationActivity_.class, infoIntent());
		assertEquals("李娜", text(screen, R.id.ETname));
		assertEquals(ERRAND, text(screen, R.id.PhoneNumber));
		waitUntil(() -> ((ImageView) screen.findViewById(R.id.ImgLogo)).getDrawable() instanceof RoundedDrawable);
		click(screen, R.id.edProvince);
		// Picking a province also fills the city with that province's first city.
		pick("浙江省");
		assertEquals("杭州市", text(screen, R.id.edCity));
		File id = pickImage(screen, R.id.ImgIdCard);
		fill(screen, "ETIdCard", "330106199002023456", "ETbank", "中国银行", "ETbankNumber", "6216");
		click(screen, R.id.login);
		waitForToast("个人信息完成");
		assertTrue(screen.isFinishing());
		JSONObject c = courier(1);
		// The fields are joined with spaces so that one assertion shows every saved value.
		assertEquals("浙江省 杭州市 中国银行 6216", c.getString("province") + " " + c.getString("city") + " " + c.getString("bank") + " " + c.getString("bankaccounts"));
		assertArrayEquals(Files.readAllBytes(id.toPath()), uploaded(c.getString("idimage")));
		// With a bank on the record again, this login now goes straight to the main screen.
		assertEquals(MainActivity_.class.getName(), logIn(ERRAND, PASSWORD).getComponent().getClassName());
	}

	@Test
	public void completeInfoPicksCitiesOfTheProvinceTogglesAutoAndChecksEachField() throws Exception {
		InformationActivity_ screen = launch(InformationActivity_.class, infoIntent());
		// Before a province is chosen, the city picker opens no dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, R.id.edCity);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		submit(screen, "请填写身份证号");
		fill(screen, "ETIdCard", "330106199002023456");
		submit(screen, "请填写地区");
		click(screen, R.id.edProvince);
		pick("江苏省");
		assertEquals("南京市", text(screen, R.id.edCity));
		click(screen, R.id.edCity);
		// The city list belongs to the chosen province. Only its first five entries are checked.
		assertEquals(Arrays.asList("南京市", "无锡市", "徐州市", "常州市", "苏州市"), pick("苏州市").subList(0, 5));
		assertEquals("苏州市", text(screen, R.id.edCity));
		submit(screen, "请填写银行");
		fill(screen, "ETbank", "中国银行");
		submit(screen, "请填写银行卡号");
		fill(screen, "ETbankNumber", "6216");
		// A gallery record without a file path is refused with a toast and the image is left as it
		// was, so the id-image check still fails.
		pickImage(screen, R.id.ImgIdCard, false);
		waitForToast("请选择本地图片");
		submit(screen, "身份证明不能为空");
		pickImage(screen, R.id.ImgIdCard);
		// isAuto arrives true from the extras. One click turns it off, and saving writes false to
		// the login and 0 to f5.
		assertTrue(login().getBoolean("isAuto", false));
		screen.findViewById(R.id.isAuto).performClick();
		submit(screen, "个人信息完成");
		assertFalse(login().getBoolean("isAuto", true));
		assertEquals("苏州市", courier(1).getString("city"));
		assertEquals(0, courier(1).getInt("f5"));
	}

	/** Logs the errand runner in after taking the bank off the record; returns the complete-info Intent. */
	private Intent infoIntent() throws JSONException {
		// Removing the bank is what sends this courier's login to the complete-info screen.
		synchronized (server.data) {
			courier(1).remove("bank");
		}
		return logIn(ERRAND, PASSWORD);
	}

	private byte[] uploaded(String name) throws IOException {
		// Reads a file back from the server's upload folder, the path that uploaded images are
		// saved under.
		try (InputStream in = new URL(server.base() + "WLGServerVer2/upload/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Takes the code button through its two mobile checks, first empty and then a 10-digit number,
	 * before the real number. Returns the code the server recorded for that number.
	 */
	private String sendCode(Activity screen, int phone, int button, String mobile) throws JSONException {
		click(screen, button);
		waitForToast("请输入手机号");
		type(screen, phone, "1234567890");
		click(screen, button);
		waitForToast("手机号码格式不正确");
		type(screen, phone, mobile);
		click(screen, button);
		waitForToast("验证码下发成功");
		return vcode(mobile);
	}

	/** The code the stand-in last sent to the mobile. */
	private String vcode(String mobile) throws JSONException {
		synchronized (server.data) {
			return server.data.getJSONObject("vcodes").getString(mobile);
		}
	}

	/** Takes a photo with the camera app and crops it; returns the PNG file the screen keeps. */
	private static File avatar(RegisteredActivity screen) throws IOException {
		// Plays both results by hand. The camera intent's EXTRA_OUTPUT file is written as a
		// 100x100 JPEG and returned OK. The crop intent this triggers is then run in a real
		// CropImageActivity_, and its result code and intent are fed back to the screen.
		click(screen, R.id.ImgLogo);
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 100, 100);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		CropImageActivity_ cropper = launch(CropImageActivity_.class, crop.intent);
		click(cropper, R.id.okBtn);
		waitUntil(cropper::isFinishing);
		shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		return screen.imgFile;
	}

	static File pickImage(Activity screen, int view) throws IOException {
		return pickImage(screen, view, true);
	}

	/** Picks a new photo from the gallery, as a MediaStore content Uri, whose record gives its file or not (withPath). */
	static File pickImage(Activity screen, int view, boolean withPath) throws IOException {
		// The static fields are set before the provider is registered under the media authority,
		// so the screen's query and open on the content Uri reach this photo.
		Gallery.path = photo(new File(app().getCacheDir(), "id.jpg"), 64, 40).getPath();
		Gallery.data = withPath ? Gallery.path : null;
		Robolectric.setupContentProvider(Gallery.class, "media");
		Drawable before = ((ImageView) screen.findViewById(view)).getDrawable();
		click(screen, view);
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The image view changes only when the record has a path.
		assertEquals(withPath, before != ((ImageView) screen.findViewById(view)).getDrawable());
		return new File(Gallery.path);
	}

	/**
	 * Writes a solid-colour JPEG of the given size at quality 90 and returns the same file.
	 */
	static File photo(File file, int width, int height) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static Intent cropIntent(File file) {
		return new Intent(app(), CropImageActivity_.class).putExtra("file", file.getPath());
	}

	/** Chooses the named item of the latest list dialog; returns all its items. */
	private static List<CharSequence> pick(String item) {
		// Chooses by label so the test does not depend on the item's position in the list.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		return items;
	}

	private static void fill(Activity screen, String... idsAndValues) {
		// Takes pairs of view id name and text, and resolves each name to its view id at run time.
		for (int i = 0; i < idsAndValues.length; i += 2) {
			type(screen, screen.getResources().getIdentifier(idsAndValues[i], "id", app().getPackageName()), idsAndValues[i + 1]);
		}
	}

	private static void submit(Activity screen, String toast) {
		// Clears the recorded toasts before clicking, so only the toasts shown by this submit
		// remain.
		ShadowToast.reset();
		click(screen, R.id.login);
		waitForToast(toast);
	}

	/** The gallery's MediaStore provider: one image, at path, whose record names data as its file. */
	public static class Gallery extends ContentProvider {
		static String path, data;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers any query with one row whose DATA column is data, which is null when no path
			// is wanted.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {data});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The bytes always come from path, even when the record names no file.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
