/*
 * Covers the logged-in screens against the harness server. Tests log in first, then launch or
 * build each activity and check its views, the intents it starts, its toasts and the courier
 * records. The three tab icons are checked by the drawable resource each was created from. Swipes
 * are built as touch streams on the pager, and the main looper is idled so the page can settle.
 * The version tests reset GlobalVar.hasNewVersion first so that an earlier check does not carry
 * over.
 */
package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the update check, More, the person center, QR code and About, logged in. */
public class AccountScreensTest extends AppHarness {
	/**
	 * Indexed by tab: store is 0, receive is 1 and messages is 2, matching the pager positions.
	 * OFF and ON line up with this array.
	 */
	static final int[] ICONS = {R.id.storeIcon, R.id.receiveIcon, R.id.msgIcon};
	static final int[] OFF = {R.drawable.menu_guizi, R.drawable.cunjian, R.drawable.menu_xiaox};
	static final int[] ON = {R.drawable.menu_guizi_o, R.drawable.cunjian_on, R.drawable.menu_xiaox_o};

	@Test
	public void theMainScreenOpensOnReceiveSwitchesTabsByClickSwipeAndNewIntentAndOpensMore() {
		// Built through a controller so that a new intent can be delivered later.
		ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, logIn(COURIER, PASSWORD)).setup();
		MainActivity_ main = controller.get();
		// The screen opens on tab 1, receive.
		assertTab(main, 1);
		click(main, R.id.storeTab);
		assertTab(main, 0);
		click(main, R.id.msgTab);
		assertTab(main, 2);
		swipe(main, false);
		assertTab(main, 1);
		swipe(main, true);
		assertTab(main, 2);
		click(main, R.id.storeTab);
		// A new intent with tab extra 2 moves the pager there, even after a click switched to tab
		// 0.
		controller.newIntent(new Intent(app(), MainActivity_.class).putExtra("tab", 2));
		assertTab(main, 2);
		click(main, R.id.settings);
		assertEquals(MoreActivity_.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLogsOutAndClosesTheMainScreen() throws Exception {
		MainActivity_ main = launch(MainActivity_.class, logIn(COURIER, PASSWORD));
		assertEquals(1, courier(0).getInt("online"));
		main.onBackPressed();
		waitForToast("再按一次退出程序");
		// After two seconds of looper time, the next back press counts as a first press again and
		// shows another toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int toasts = ShadowToast.shownToastCount();
		main.onBackPressed();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// The third press comes right after the second, so it logs out and closes the screen.
		main.onBackPressed();
		waitUntil(main::isFinishing);
		assertEquals("0", login().getString("isLogin", null));
		assertEquals(0, courier(0).getInt("online"));
	}

	@Test
	public void backTwiceClosesTheMainScreenEvenWhenTheLogoutFails() throws Exception {
		MainActivity_ main = launch(MainActivity_.class, logIn(COURIER, PASSWORD));
		breakRecords("couriers", true);
		main.onBackPressed();
		main.onBackPressed();
		waitUntil(main::isFinishing);
		assertEquals("1", login().getString("isLogin", null));
	}

	@Test
	public void aNewerServerVersionOffersTheUpgradeAndAboutLinksToIt() {
		GlobalVar.hasNewVersion = false;
		launch(MainActivity_.class, logIn(COURIER, PASSWORD));
		// The dialog appears only once the server answers, so the test waits for its title.
		waitUntil(() -> "发现新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复了若干问题", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The offered link is the apk's path in the server's upload folder.
		String apk = server.base() + "WLGServerVer2/upload/app.apk";
		Intent upgrade = started();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals(apk, upgrade.getDataString());
		AboutUsActivity_ about = launch(AboutUsActivity_.class);
		assertEquals("关于我们", about.getTitle());
		assertEquals("更新版本", text(about, R.id.checkVersion));
		click(about, R.id.checkVersion);
		assertEquals(apk, started().getDataString());
	}

	@Test
	public void anEqualServerVersionShowsNoDialogAndAboutNoLink() throws Exception {
		GlobalVar.hasNewVersion = false;
		// The overridden toString sets asked, so the test can wait until the version record has
		// been read out as text.
		AtomicBoolean asked = new AtomicBoolean();
		synchronized (server.data) {
			server.data.put("version", new JSONObject("{version: 1, url: 'upload/app.apk', conten: '-'}") {
				@Override
				public String toString() {
					asked.set(true);
					return super.toString();
				}
			});
		}
		launch(MainActivity_.class, logIn(COURIER, PASSWORD));
		waitUntil(asked::get);
		long answered = System.currentTimeMillis();
		// Gives the reply 500 ms to raise a dialog before checking that none appeared.
		waitUntil(() -> System.currentTimeMillis() - answered > 500);
		assertNotEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AboutUsActivity_ about = launch(AboutUsActivity_.class);
		assertEquals("已是最新版本", text(about, R.id.checkVersion));
		// performClick returns false when no click listener ran, so About offers no link.
		assertFalse(about.findViewById(R.id.checkVersion).performClick());
	}

	@Test
	public void moreShowsTheLoginRefreshesItOnResumeAndOpensEachPage() throws Exception {
		logIn(COURIER, PASSWORD);
		ActivityController<MoreActivity_> controller = Robolectric.buildActivity(MoreActivity_.class).setup();
		MoreActivity_ more = controller.get();
		assertEquals(COURIER, text(more, R.id.mobileV));
		assertEquals("张伟(顺丰速运)", text(more, R.id.nameV));
		assertEquals("账户余额：¥356.5", text(more, R.id.money));
		synchronized (server.data) {
			courier(0).put("accounts", "400");
		}
		// Pausing and resuming reloads the login, so the balance changed on the server to 400 is
		// shown.
		controller.pause().resume();
		waitUntil(() -> text(more, R.id.money).equals("账户余额：¥400"));
		waitUntil(() -> ((ImageView) more.findViewById(R.id.iconV)).getDrawable() instanceof RoundedDrawable);
		assertEquals(PersonCenterActivity_.class.getName(), opens(more, R.id.person).getComponent().getClassName());
		QRCodeActivity_ qr = launch(QRCodeActivity_.class, opens(more, R.id.qrcode));
		waitUntil(() -> ((ImageView) qr.findViewById(R.id.iconV)).getDrawable() != null);
		Intent share = opens(more, R.id.share);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("这个app很不错，大家快来下载试用吧", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(AboutUsActivity_.class.getName(), opens(more, R.id.aboutus).getComponent().getClassName());
		// Web pages use the server host plus page/ and a query carrying the mobile, or the id and
		// the type.
		assertPage(opens(more, R.id.feedback), "OpList.do?userid=" + COURIER, "意见反馈");
		assertPage(opens(more, R.id.accountManage), "Money.do?userid=1&type=courier", "账户管理");
		assertPage(opens(more, R.id.checkOut), "Moneyout.do?userid=1&type=courier", "提现");
		// Quit logs out: isLogin becomes 0, the saved mobile is removed, online is 0 on the
		// server, and the login screen opens.
		click(more, R.id.quit);
		waitUntil(() -> "0".equals(login().getString("isLogin", null)));
		assertNull(login().getString("mobile", null));
		assertEquals(0, courier(0).getInt("online"));
		assertEquals(LoginActivity_.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void personCenterShowsTheRecordAndStarsAndSavesAReplacedIdImage() throws Exception {
		logIn(COURIER, PASSWORD);
		PersonCenterActivity_ screen = launch(PersonCenterActivity_.class);
		assertEquals("顺丰速运 张伟 13800000001 330102198801011234 28 1 浙江省 杭州市 中国工商银行 6222020200112233445",
				String.join(" ", texts(screen, R.id.compV, R.id.nameV, R.id.mobileV, R.id.ETIdCard, R.id.goodNum, R.id.badNum,
						R.id.edProvince, R.id.edCity, R.id.ETbank, R.id.ETbankNumber)));
		assertEquals(Arrays.asList(11, 87), Arrays.asList(screen.findViewById(R.id.edProvince).getTag(), screen.findViewById(R.id.edCity).getTag()));
		// A rating that fills four stars sets star4's background and leaves star5 without one.
		waitUntil(() -> screen.findViewById(R.id.star4).getBackground() != null);
		assertNull(screen.findViewById(R.id.star5).getBackground());
		waitUntil(() -> ((ImageView) screen.findViewById(R.id.iconV)).getDrawable() instanceof RoundedDrawable);
		ImageView idImage = (ImageView) screen.findViewById(R.id.ImgIdCard);
		// The id image already on the record is loaded first. Its 16-pixel width tells it apart
		// from the 64x40 photo picked next.
		waitUntil(() -> ((BitmapDrawable) idImage.getDrawable()).getBitmap().getWidth() == 16); // a.png
		// A picked record without a file is refused before the real pick.
		AccountJobsTest.pickImage(screen, R.id.ImgIdCard, false);
		waitForToast("请选择本地图片");
		File id = AccountJobsTest.pickImage(screen, R.id.ImgIdCard);
		type(screen, R.id.ETbank, "中国银行");
		// isAuto starts false for this courier. The click turns it on, and saving writes true
		// locally and 1 to f5.
		screen.findViewById(R.id.isAuto).performClick();
		click(screen, R.id.save);
		waitForToast("修改完成");
		waitUntil(() -> new JSONObject(login().getString("data", "")).getString("bank").equals("中国银行"));
		assertTrue(login().getBoolean("isAuto", false));
		assertEquals(1, courier(0).getInt("f5"));
		try (InputStream in = new URL(server.base() + "WLGServerVer2/upload/" + courier(0).getString("idimage")).openStream()) {
			assertArrayEquals(Files.readAllBytes(id.toPath()), in.readAllBytes());
		}
		synchronized (server.data) {
			server.data.getJSONArray("couriers").remove(0); // the account is gone from the server
		}
		click(screen, R.id.save);
		waitForToast("用户不存在");
	}

	@Test
	public void anErrandRunnerSeesNoCompanyInMoreNorCompanyOrStarLinesInThePersonCenter() {
		logIn(ERRAND, PASSWORD);
		assertEquals("李娜", text(launch(MoreActivity_.class), R.id.nameV));
		PersonCenterActivity_ screen = launch(PersonCenterActivity_.class);
		// For this user type the company line, the star line and both dividers are hidden.
		for (int id : new int[] {R.id.compLine, R.id.starLine, R.id.divider1, R.id.divider2}) {
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		}
	}

	@Test
	public void theQrCodeScreenOpensEmptyWithNoSavedLogin() {
		assertNull(((ImageView) launch(QRCodeActivity_.class).findViewById(R.id.iconV)).getDrawable());
	}

	@Test
	public void upNavigationFinishesEachScreen() {
		logIn(COURIER, PASSWORD);
		for (Class<? extends Activity> type : Arrays.asList(AboutUsActivity_.class, MoreActivity_.class, PersonCenterActivity_.class,
				QRCodeActivity_.class, WebAppActivity_.class)) {
			// Every screen gets the url extra so that WebAppActivity_ has a page to load.
			Activity screen = launch(type, new Intent(app(), type).putExtra("url", "file:///android_asset/license.htm"));
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertTrue(type.getSimpleName(), screen.isFinishing());
		}
	}

	/**
	 * Checks the pager position and that only that tab's icon uses its ON drawable. Index 1 of
	 * getCompoundDrawables is the top drawable.
	 */
	private static void assertTab(MainActivity_ main, int tab) {
		assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		for (int i = 0; i < ICONS.length; i++) {
			TextView icon = (TextView) main.findViewById(ICONS[i]);
			assertEquals((i == tab ? ON : OFF)[i], shadowOf(icon.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	/** Drags a finger across the pager, leftwards to the next page or rightwards to the previous one. */
	private static void swipe(MainActivity_ main, boolean toNext) {
		View pager = main.findViewById(R.id.viewPager);
		// Moves between x 20 and x 300 at y 100 in ten steps 10 ms apart, then lifts at 110 ms.
		// The one-second idle lets the page settle.
		float from = toNext ? 300 : 20, to = toNext ? 20 : 300;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Clicks the button and returns the intent that the click started.
	 */
	private static Intent opens(Activity screen, int button) {
		click(screen, button);
		return started();
	}

	private static void assertPage(Intent page, String url, String title) {
		assertEquals(WebAppActivity_.class.getName(), page.getComponent().getClassName());
		// Expects the server host plus page/ and the given path with its query.
		assertEquals(RequestFactory.Host_SERVER + "page/" + url, page.getStringExtra("url"));
		assertEquals(title, page.getStringExtra("title"));
	}

	private static String[] texts(Activity screen, int... ids) {
		String[] out = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = text(screen, ids[i]);
		}
		return out;
	}
}
