/*
 * Drives the courier app's store tab, receive tab and detail screens against a running local
 * server, whose order and parcel records some tests edit while holding the lock on server.data.
 * Each test starts with open, which sets a GPS fix, launches the main activity and finds the root
 * view of one pager page. The list helpers then read that page's pull-to-refresh list through its
 * adapter. The on helpers render chosen views as one "|"-joined string, with "-" for hidden views
 * and D for dates, so a whole screen is checked in a single assertEquals. Lists fill in
 * asynchronously, so checks wait through lists, awaitEquals or waitUntil instead of asserting at
 * once.
 */
package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.gauss.recorder.SpeexPlayer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing22.android.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9–J13: store tab and parcel details, receive tab, order details, barcode scan, package details. */
public class OrderJobsTest extends AppHarness {
	/**
	 * The store tab's first page, newest first; pages hold five parcels, so the two oldest,
	 * YT1000002 and SF1000001, come only with the next page.
	 */
	private static final String[] PARCELS = {"SF1000008", "YD1000007", "SF1000005", "ZT1000004", "SF1000003"};
	private MainActivity_ main;
	/**
	 * Root view of the pager fragment that open picked; tab() swaps lists inside it, so ptr and
	 * the row helpers still work after a tab change.
	 */
	private View page;

	@Test
	public void theStoreTabListsTheCouriersParcelsPageByPageAndSearchesThem() throws Exception {
		open(COURIER, 0);
		lists("orderno", (Object[]) PARCELS);
		// With parcel records failing, the pull-up must toast the network error and still stop
		// refreshing, so that a failed load does not leave the list stuck.
		breakRecords("parcels", true);
		pull(ptr(), true);
		waitForToast("网络异常，请稍后重试");
		assertFalse(ptr().isRefreshing());
		breakRecords("parcels", false);
		// Once loads work again, the same pull appends the next page: the first five parcels plus
		// the two oldest, seven rows in all.
		pull(ptr(), true);
		lists("orderno", "SF1000008", "YD1000007", "SF1000005", "ZT1000004", "SF1000003", "YT1000002", "SF1000001");
		// A search with an empty box keeps all seven loaded rows and does not fall back to one
		// page.
		click(main, R.id.search);
		assertEquals(7, rows().getCount());
		// The lower-case query "sf" still matches, and all four SF parcels from both pages come
		// back.
		type(main, R.id.inputV, "sf");
		click(main, R.id.search);
		lists("orderno", "SF1000008", "SF1000005", "SF1000003", "SF1000001");
		// Clearing the box, with no click on search, brings back the first page of five.
		type(main, R.id.inputV, "");
		lists("orderno", (Object[]) PARCELS);
	}

	@Test
	public void storeRowsAndDetailsShowEachParcelsStateTimesAndPlaceAndBothButtonsDial() throws Exception {
		open(COURIER, 0);
		lists("orderno", (Object[]) PARCELS);
		// parcel joins status, number, store time, pick-up label and pick-up time, then appends
		// the status text colour in hex.
		int[] ids = {R.id.statusV, R.id.orderNoV, R.id.storeTimeV, R.id.getTimeTxt, R.id.getTimeV};
		// Each state has its own colour, and which pick-up fields show depends on it: the label
		// alone for the picked-up row, label and time for the expired row, neither for the waiting
		// row.
		assertEquals("已取件|SF1000008|D|取件时间：|-|ff019485", parcel(row(0), ids));
		assertEquals("已过期|YD1000007|D|取件时间：|D|ff818180", parcel(row(1), ids));
		assertEquals("待取件|SF1000005|D|-|-|ffffcc01", parcel(row(2), ids));
		ids = new int[] {R.id.statusV, R.id.orderNoV, R.id.deliverCompV, R.id.mobileV, R.id.storePositionV, R.id.storeTimeV, R.id.getTimeV,
				R.id.deadLineTimeV};
		// The details activity is launched from the intent that the row tap started.
		StoreDetailsActivity_ s = launch(StoreDetailsActivity_.class, tap(0));
		assertEquals("已取件|SF1000008|顺丰速运|13800000001|文三路智能柜A区04号|D|D|-|ff019485", parcel(s.getWindow().getDecorView(), ids));
		s = launch(StoreDetailsActivity_.class, tap(2));
		assertEquals("待取件|SF1000005|顺丰速运|13800000001|文三路智能柜C区01号|D|-|D|ffffcc01", parcel(s.getWindow().getDecorView(), ids));
		// The top and bottom call buttons must each start a dial to the same number; started() is
		// read after each click, so each button is checked on its own intent.
		for (int call : new int[] {R.id.callBtn, R.id.callBtnBottom}) {
			click(s, call);
			assertEquals("tel://13800000001", started().getData().toString());
		}
	}

	@Test
	public void theWaitingListLoadsAtTheFirstFixAndTheOtherListsWithTheSummaryAtOnce() throws Exception {
		// The waiting list needs a location, which open sets before launch; 101 and 102 are the
		// waiting orders near that fix.
		open(COURIER, 1);
		shows(101, 102);
		tab(1);
		shows(107, 106, 105);
		// Summary of the four finished orders: average hours are total minutes / 60 / count, here
		// 480 / 60 / 4 = 2.
		awaitEquals("单数：4|总金额：65元|平均用时：2小时|总用时：480分钟|", () -> on(page, R.id.danshu, R.id.totalMoney, R.id.averTime, R.id.totalTime));
		tab(2);
		// The finished list's first page holds three orders, highest id first.
		shows(111, 110, 109);
	}

	@Test
	public void courierRowsShowTheExpressStateBadgeAndGrabCountOfEachTab() throws Exception {
		open(COURIER, 1);
		shows(101, 102);
		// shown gives type, state, grab count, time and the name of the badge drawable; a waiting
		// express order shows zero grabs.
		assertEquals("文件(快递)|等待抢单|抢单数:0|发件时间：D|bmi_1", shown(row(0)));
		tab(1);
		shows(107, 106, 105);
		assertEquals("数码(快递)|已抢单，待支付|抢单数:1|发件时间：D|bmi_1", shown(row(0)));
		tab(2);
		shows(111, 110, 109);
		// A finished express order hides its grab count.
		assertEquals("书籍(快递)|已邮寄|-|发件时间：D|bmi_5", shown(row(0)));
	}

	@Test
	public void errandRowsCountDownToExpiryAndShowTheStateOfEachTab() throws Exception {
		open(ERRAND, 1);
		shows(201, 202);
		View r = row(0);
		// shown masks the seconds as N so the expected text does not depend on timing; this
		// waiting errand shows an empty grab count, unlike the convenience-store errand.
		assertEquals("买药(跑腿)|等待抢单||剩余时间:N秒|bmi_1", shown(r));
		assertEquals("便利店代购(便利店跑腿)|等待抢单|抢单数:1|剩余时间:N秒|bmi_1", shown(row(1)));
		// One second of main-looper time must take exactly one second off the row's countdown.
		int left = secs(r, R.id.timeV);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(left - 1, secs(r, R.id.timeV));
		pull(ptr(), false); // the reload's rows take the place of these, whose countdowns end
		// Waiting until r has left the list makes sure the reload's rows have replaced it before
		// the stopped countdown is checked.
		waitUntil(() -> r.getParent() == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The detached row's count must stay put over two more seconds, which shows that its
		// countdown no longer updates it.
		int stopped = secs(r, R.id.timeV);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(stopped, secs(r, R.id.timeV));
		View fresh = row(0);
		// Runs the looper one second at a time until the fresh row's countdown reaches zero, when
		// the row must read expired with badge bmi_6.
		for (int s = secs(fresh, R.id.timeV); s > 0; s--) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals("买药(跑腿)|已过期||剩余时间:N秒|bmi_6", shown(fresh));
		tab(1);
		shows(207, 206, 205);
		assertEquals("买药(跑腿)|已取消|抢单数:1|发件时间:D|bmi_6", shown(row(0)));
		assertEquals("取送文件(跑腿)|配送中|抢单数:1|发件时间:D|bmi_1", shown(row(1)));
		// A paid errand shows its expected arrival time where the other rows show their send time.
		assertEquals("便利店代购(便利店跑腿)|已支付|抢单数:1|预计到达时间:今天 18:30|bmi_4", shown(row(2)));
		// Pull-up appends the next page, which brings 204 in after the first three in-progress
		// rows.
		pull(ptr(), true);
		shows(207, 206, 205, 204);
		assertEquals("代买早餐(跑腿)|已抢单|抢单数:1|预计到达时间:今天 09:30|bmi_2", shown(row(3)));
		tab(2);
		shows(209, 208);
		// Finished errand rows use a full-width colon in the time label, unlike the in-progress
		// rows.
		assertEquals("便利店代购(便利店跑腿)|已完成|抢单数:2|发件时间：D|bmi_3", shown(row(0)));
		assertEquals("代买早餐(跑腿)|已完成||发件时间：D|bmi_3", shown(row(1)));
	}

	@Test
	public void theRadioButtonsSwapTheListItsPullModeAndTheSummaryLine() throws Exception {
		open(COURIER, 1);
		shows(101, 102);
		// mode pairs the list's pull mode with whether the summary line shows: waiting pulls from
		// the start only, in-progress pulls both ways and shows the line, finished pulls both ways
		// without it.
		assertEquals("PULL_FROM_START|-|", mode());
		tab(1);
		shows(107, 106, 105);
		assertEquals("BOTH|V|", mode());
		tab(2);
		shows(111, 110, 109);
		assertEquals("BOTH|-|", mode());
		// Going back to the first tab brings back its list and its pull-from-start mode.
		tab(0);
		shows(101, 102);
		assertEquals("PULL_FROM_START|-|", mode());
	}

	@Test
	public void pullingDownReloadsOnlyTheShownTab() throws Exception {
		open(COURIER, 1);
		shows(101, 102);
		// 103 moves onto the fix and 111 leaves the finished state; the lists on screen keep their
		// rows until they are reloaded.
		moveOrder103HereAndReopen111();
		pull(ptr(), false);
		// 103 lies at zero distance from the fix and now leads the waiting list.
		shows(103, 101, 102);
		tab(2);
		// The finished list still shows 111, because the pull on the waiting tab did not reload
		// it.
		shows(111, 110, 109);
		pull(ptr(), false);
		// Only its own pull drops 111, and 108 moves up into the page of three.
		shows(110, 109, 108);
		tab(1);
		// The finished count falls from four to three once 111 has left the finished state.
		awaitEquals("单数：3|", () -> on(page, R.id.danshu));
	}

	@Test
	public void pullingUpAppendsTheNextPageOfTheInProgressAndFinishedLists() throws Exception {
		open(COURIER, 1);
		tab(1);
		shows(107, 106, 105);
		// Pull-up asks for the page after the last shown id; 104 is the only in-progress order
		// below 105.
		pull(ptr(), true);
		shows(107, 106, 105, 104);
		tab(2);
		shows(111, 110, 109);
		pull(ptr(), true);
		shows(111, 110, 109, 108);
		// A further pull finds no older finished order and leaves the four rows as they were.
		pull(ptr(), true);
		shows(111, 110, 109, 108);
	}

	@Test
	public void theRefreshBroadcastReloadsItsNumberedListsAndSwitchesToTheFirst() throws Exception {
		open(COURIER, 1);
		shows(101, 102);
		moveOrder103HereAndReopen111();
		// The list extra holds "|"-separated list numbers: the finished (2) and waiting (0) lists
		// reload, the finished list, named first, is switched to, and x names no list.
		app().sendBroadcast(new Intent("com.brivatia.fengxiang.kuaidi.refreshlist").putExtra("list", "2|x|0"));
		shows(110, 109, 108);
		assertEquals("BOTH|-|", mode());
		tab(0);
		shows(103, 101, 102);
	}

	@Test
	public void tappingARowOpensItsDetailsWithTheTabAsMode() throws Exception {
		open(COURIER, 1);
		tab(1);
		shows(107, 106, 105);
		// Row 1 of the in-progress tab.
		Intent i = tap(1);
		assertEquals(ReceiveDetailsActivity_.class.getName(), i.getComponent().getClassName());
		// The details get the row's JSON text as data and the tab index as mode.
		assertEquals(rows().getItem(1).toString(), i.getStringExtra("data"));
		assertEquals(1, i.getIntExtra("mode", -1));
	}

	@Test
	public void expressDetailsShowTheFieldsAndActionsOfEachMode() throws Exception {
		open(COURIER, 1);
		// The same ids read differently in each mode; on joins them in this order.
		int[] ids = {R.id.nameV, R.id.weightV, R.id.sendMobileV, R.id.numberV, R.id.priceV, R.id.numberInputV, R.id.priceInputV,
				R.id.scanV, R.id.timeV, R.id.logisticsV, R.id.submitV, R.id.cancelV};
		ReceiveDetailsActivity_ d = details(0, 101);
		// Waiting (mode 0): grab and cancel both show, but cancel is disabled.
		assertEquals("文件|0.5|13900000011||12元|-|-|-||-|抢单|取消|", on(d, ids));
		assertEquals("等待抢单", text(d, R.id.sendStatusVpaoTui));
		assertFalse(d.findViewById(R.id.cancelV).isEnabled());
		d = details(1, 107);
		// In progress: the number and price inputs and the scan button show, the fixed number and
		// price hide, and submit reads 完成.
		assertEquals("数码|0.8|13900000017|-|-|||扫描|D|-|完成|取消|", on(d, ids));
		assertEquals("已抢单，待支付", text(d, R.id.sendStatusVpaoTui));
		d = details(2, 111);
		// Finished: the stored number and price show with the completion time and the logistics
		// link, and there are no actions.
		assertEquals("书籍|1.8|13900000032|SF2000111|18元|-|-|-|D|V|-|-|", on(d, ids));
		assertEquals("已完成", text(d, R.id.sendStatusVpaoTui));
	}

	@Test
	public void errandDetailsShowTheFieldsStateAndCountdownOfEachMode() throws Exception {
		open(ERRAND, 1);
		int[] ids = {R.id.leixin, R.id.timeV, R.id.pmoney, R.id.sendStatusV, R.id.ShengYuTime, R.id.changeTime, R.id.submitV,
				R.id.cancelV, R.id.orderOperL};
		ReceiveDetailsActivity_ d = details(0, 201);
		// The title leads the string, so the mode's action word appears next to the errand type.
		assertEquals("抢单 买药|30分钟内|8|等待抢单|V|-|抢单|-|V|", d.getTitle() + " " + on(d, ids));
		// The details countdown must drop by exactly the two seconds that the looper ran.
		int left = secs(d.getWindow().getDecorView(), R.id.timePaoTui);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(left - 2, secs(d.getWindow().getDecorView(), R.id.timePaoTui));
		d = details(1, 205);
		assertEquals("已支付 便利店代购|今天 18:30|6||V|-|配送|-|V|", d.getTitle() + " " + on(d, ids));
		// A cancelled errand hides everything except its type and state.
		assertEquals("买药|-|-|已取消|-|-|-|-|V|", on(details(1, 207), ids));
		// 204 is on the second page of the in-progress list, so a pull-up is needed before details
		// can find it.
		pull(ptr(), true);
		d = details(1, 204);
		assertEquals("抢单 代买早餐|今天 09:30|5|已抢单|V|-|-|-|V|", d.getTitle() + " " + on(d, ids));
		// A grabbed errand still shows a countdown above zero.
		assertTrue(secs(d.getWindow().getDecorView(), R.id.timePaoTui) > 0);
		// Finished: the fee shows with 元 and the change-time date appears; there are no actions.
		assertEquals("便利店代购|-|10元|已完成|-|D|-|-|-|", on(details(2, 209), ids));
	}

	@Test
	public void grabbingTakesAWaitingOrderUnlessSomeoneElseTookItFirst() throws Exception {
		open(COURIER, 1);
		tab(1);
		shows(107, 106, 105);
		// Remembers the in-progress list's first row object, so that a later reload can be told
		// apart by identity.
		Object shownBefore = rows().getItem(0);
		tab(0);
		shows(101, 102);
		// Courier 2 takes 102 on the server while the app still shows it as waiting.
		synchronized (server.data) {
			order(102).put("stype", 2).put("cid", 2);
		}
		ReceiveDetailsActivity_ d = details(0, 102);
		// With courier records failing, the grab toasts the network error and its progress dialog
		// must close afterwards.
		breakRecords("couriers", true);
		click(d, R.id.submitV);
		waitForToast("网络异常，请稍后重试");
		breakRecords("couriers", false);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The retry reaches the server, which refuses 102 as taken; the screen stays open with
		// submit enabled for another try.
		click(d, R.id.submitV);
		waitForToast("此单已被抢");
		assertFalse(d.isFinishing());
		assertTrue(d.findViewById(R.id.submitV).isEnabled());
		d = details(0, 101);
		click(d, R.id.submitV);
		waitForToast("你已抢到此单");
		assertTrue(d.isFinishing());
		// The last broadcast reloads list 1, then list 0: in-progress, then waiting.
		assertEquals("1|0", refresh());
		waitUntil(() -> rows().getItem(0) != shownBefore); // the in-progress list's reload is in, so it is safe to pull it
		shows(107, 106, 105);
		// 101 has the lowest id among the in-progress orders, so it comes only on the second page,
		// after 104.
		pull(ptr(), true);
		shows(107, 106, 105, 104, 101);
		// The waiting list is now empty: 102 went to the other courier and 101 to this one.
		tab(0);
		shows();
	}

	@Test
	public void cancellingAGrabbedOrderGivesItBack() throws Exception {
		open(COURIER, 1);
		shows(101, 102);
		ReceiveDetailsActivity_ d = details(1, 107);
		click(d, R.id.cancelV);
		waitForToast("取消成功");
		assertTrue(d.isFinishing());
		// In-progress and waiting reload; 107 leaves in-progress, and 104 moves up from the next
		// page.
		assertEquals("1|0", refresh());
		shows(106, 105, 104);
		tab(0);
		// 107 is back on the waiting list, ahead of 101 and 102.
		shows(107, 101, 102);
	}

	@Test
	public void completingAnExpressOrderNeedsItsNumberAndPriceThenFinishesIt() throws Exception {
		open(COURIER, 1);
		ReceiveDetailsActivity_ d = details(1, 107);
		awaitEquals("单数：4|", () -> on(page, R.id.danshu)); // the first summary is in; the next comes with a reload
		click(d, R.id.submitV);
		// Submit checks the number first and then the price, with one error at a time shown on its
		// field.
		assertEquals("请填写快递单号", String.valueOf(((EditText) d.findViewById(R.id.numberInputV)).getError()));
		type(d, R.id.numberInputV, "SF300107");
		click(d, R.id.submitV);
		assertEquals("请填写价格", String.valueOf(((EditText) d.findViewById(R.id.priceInputV)).getError()));
		// The price is typed with 元, but the stored money is checked below as plain 16.
		type(d, R.id.priceInputV, "16元");
		breakRecords("orders", true);
		click(d, R.id.submitV);
		waitForToast("网络异常，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		breakRecords("orders", false);
		click(d, R.id.submitV);
		waitForToast("操作成功");
		assertTrue(d.isFinishing());
		// Finishing reloads list 2, then list 1: finished, then in-progress.
		assertEquals("2|1", refresh());
		synchronized (server.data) {
			assertEquals("SF300107|16", order(107).getString("number") + "|" + order(107).getString("money"));
		}
		// The summary must then rise from four orders to five and from 65 to 81 yuan, that is 65
		// plus this order's 16.
		tab(1);
		shows(106, 105, 104);
		// The finished list asks for the summary once its reload is in, so it is safe to pull it now.
		awaitEquals("单数：5|总金额：81元|", () -> on(page, R.id.danshu, R.id.totalMoney));
		tab(2);
		shows(111, 110, 109);
		pull(ptr(), true);
		// 107 is now the lowest finished id, so it comes on the second page, after 108.
		shows(111, 110, 109, 108, 107);
	}

	@Test
	public void startingDeliveryPutsAPaidErrandOrderOnItsWay() throws Exception {
		open(ERRAND, 1);
		ReceiveDetailsActivity_ d = details(1, 205);
		// On a paid errand (mode 1), submit starts delivery.
		click(d, R.id.submitV);
		waitForToast("请开始配送");
		assertTrue(d.isFinishing());
		// Only the in-progress list (1) reloads.
		assertEquals("1", refresh());
		// 205's row turns from paid to in delivery, and its arrival time gives way to a send time.
		awaitEquals("便利店代购(便利店跑腿)|配送中|抢单数:1|发件时间:D|bmi_1", () -> shown(row(2)));
	}

	@Test
	public void theDetailsDialTheSenderAndOpenTheLogisticsPageAndThePackage() throws Exception {
		open(COURIER, 1);
		ReceiveDetailsActivity_ d = details(2, 111);
		click(d, R.id.sendMobileV2);
		Intent i = started();
		assertEquals(Intent.ACTION_DIAL + " tel:13900000032", i.getAction() + " " + i.getData());
		click(d, R.id.logisticsV);
		i = started();
		assertEquals(WebAppActivity_.class.getName(), i.getComponent().getClassName());
		// The logistics page is fetched from the server, and its HTML must name the order's
		// tracking number.
		URL url = new URL(RequestFactory.serverUrl(i.getStringExtra("url")));
		assertTrue(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next().contains("快递单号：SF2000111"));
		click(d, R.id.orderUseFirst);
		i = started();
		// The package screen must get the same data string that the details screen holds.
		assertEquals(PackageDetailsActivity_.class.getName() + d.data, i.getComponent().getClassName() + i.getStringExtra("data"));
	}

	@Test
	public void scanningABarcodeFillsTheTrackingNumber() throws Exception {
		open(COURIER, 1);
		ReceiveDetailsActivity_ d = details(1, 107);
		click(d, R.id.scanV);
		// The scan button starts the capture activity for a result, and that request's intent is
		// used to launch it here.
		ShadowActivity.IntentForResult asked = shadowOf(d).getNextStartedActivityForResult();
		// A camera must be registered with the shadow before the capture activity can open one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CaptureActivity scan = launch(CaptureActivity.class, asked.intent);
		// The private camera field is read by reflection to reach the shadow's preview callback.
		Camera cam = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = cam.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame has width × height luma bytes plus half as many chroma bytes, so 3/2
		// of the pixel count.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-zero frame holds no barcode, so the scanner must keep running.
		shadowOf(cam).invokePreviewCallback(frame);
		assertFalse(scan.isFinishing());
		// Paints the Code 128 barcode for SF300107 across the whole luma plane, bars as 0 and
		// spaces as 255; the chroma bytes stay zero.
		BitMatrix bars = new Code128Writer().encode("SF300107", BarcodeFormat.CODE_128, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (bars.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(cam).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		// The capture's result code and intent are handed back to the details screen by hand.
		shadowOf(d).receiveResult(asked.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("SF300107", text(d, R.id.numberInputV));
	}

	@Test
	public void theVoiceNoteDownloadsAndPlaysAndAFailedDownloadIsToasted() throws Exception {
		// playing is static and keeps its value across tests, so it is cleared first.
		SpeexPlayer.playing = null;
		// Order 105's voice note names a file the server lacks, so its download must fail.
		synchronized (server.data) {
			order(105).put("sounds", "gone.spx");
		}
		open(COURIER, 1);
		PackageDetailsActivity_ p = box(0, 101);
		assertEquals("播放语音|-|", on(p, R.id.playV, R.id.msgV));
		click(p, R.id.playV);
		awaitEquals(new File(app().getFilesDir(), "fengxiangkuaidi/voice1.spx").getAbsolutePath(), () -> SpeexPlayer.playing);
		// 105 is reached through the in-progress tab (1).
		click(box(1, 105), R.id.playV);
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败:"));
	}

	@Test
	public void expressPackageDetailsShowTheParcelTheNoteAndTheProducts() throws Exception {
		open(COURIER, 1);
		PackageDetailsActivity_ p = box(0, 102);
		assertEquals("陈静|13900000012|杭州市西湖区文三路200号|赵强||文具|D|200120|1.2|-|请下午三点后上门取件|",
				on(p, R.id.sendPersonV, R.id.sendPersonMobileV, R.id.sendPositionV, R.id.recepientNameV, R.id.arriveTime, R.id.nameV,
						R.id.sendTimeV, R.id.postcodeV, R.id.weightV, R.id.playV, R.id.msgV));
		// products gives whether the product list shows and, for each product, its fields plus the
		// number of pictures in its gallery.
		assertEquals("V|[笔记本|规格:A5|商品数量:2|￥12.5|西湖文具店|2]", products(p));
		click(p, R.id.tel);
		assertEquals("tel:13900000012", started().getData().toString());
	}

	@Test
	public void errandPackageDetailsShowTheErrandOnlinePaymentFeeAndProducts() throws Exception {
		open(ERRAND, 1);
		PackageDetailsActivity_ p = box(0, 202);
		// The errand package screen shows its own set of fields: type, shop, fee, time, order
		// cost, payment way and the receiver.
		assertEquals("便利店代购|杭州市西湖区文三路88号|便利蜂文三路店|13900000042|6|20分钟内|24|在线支付|唐宁|13900000043|杭州市西湖区学院路15号|",
				on(p, R.id.Style, R.id.TvSaddress, R.id.sendPersonV, R.id.sendPersonMobileV, R.id.peiSongFei, R.id.TimeV, R.id.dinDanFeiYong,
						R.id.payFangShi, R.id.recepientNameV, R.id.numberV, R.id.recepientAddressV));
		assertEquals("V|[矿泉水|规格:550ml|商品数量:6|￥2|便利蜂文三路店|1, 面包|规格:100g|商品数量:2|￥6|便利蜂文三路店|1]", products(p));
	}

	@Test
	public void aReceiveTabDestroyedBeforeTheFirstFixIgnoresIt() {
		// The main activity is fully destroyed before any fix exists, so the fix and request below
		// must reach no live tab; the test passes by not throwing.
		Robolectric.buildActivity(MainActivity_.class, logIn(COURIER, PASSWORD)).setup().pause().stop().destroy();
		fix();
		((MyApplication) app()).mLocationClient.requestLocation();
		// The location client posts the fix to its listeners on the main looper, and idle runs
		// that post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open(String mobile, int tab) {
		// The fix is set before launch so that the receive tab's first location request finds one.
		fix();
		main = launch(MainActivity_.class, logIn(mobile, PASSWORD));
		// FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position,
		// which is how the page is found.
		page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
	}

	private static void fix() {
		Location fix = new Location("gps");
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		// Timestamped now, so it counts as the newest last known fix.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
	}

	private void moveOrder103HereAndReopen111() throws Exception {
		// Takes the server's data lock so the edits cannot interleave with a request being served.
		synchronized (server.data) {
			order(103).put("lat", 30.2741).put("lon", 120.1551);
			order(111).put("stype", 2);
		}
	}

	private JSONObject order(int id) throws Exception {
		JSONArray all = server.data.getJSONArray("orders");
		// The loop has no end test: an id that is not there runs past the array, and getJSONObject
		// throws.
		for (int i = 0;; i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
	}

	private PullToRefreshListView ptr() {
		return (PullToRefreshListView) page.findViewById(R.id.pullListV);
	}

	private ListView list() {
		return ptr().getRefreshableView();
	}

	private BaseAdapter rows() {
		ListAdapter a = list().getAdapter();
		// The pull list wraps its adapter in a HeaderViewListAdapter once it has headers or
		// footers; unwrapping keeps indexes on data rows only.
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	private List<String> col(String key) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows().getCount(); i++) {
			// optString gives "" for a key the row lacks.
			out.add(((JSONObject) rows().getItem(i)).optString(key));
		}
		return out;
	}

	private void shows(Object... ids) throws Exception {
		lists("id", ids);
	}

	/** Waits until the shown list holds rows with these values of key, as its ListView counts them too. */
	private void lists(String key, Object... values) throws Exception {
		// Compares the items and also the ListView's count without headers and footers, e.g.
		// "[101, 102]2", so the test fails if the adapter changed but the ListView did not pick up
		// the change.
		awaitEquals(Arrays.toString(values) + values.length, () -> col(key) + "" + (list().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount()));
	}

	private void tab(int i) {
		// Indexes 0, 1 and 2 are the waiting, in-progress and finished buttons; idle runs the work
		// the click posted.
		page.findViewById(new int[] {R.id.waitV, R.id.dealV, R.id.finishV}[i]).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String mode() {
		return ptr().getMode() + "|" + on(page, R.id.line);
	}

	private Intent tap(int i) {
		// performItemClick takes list positions, so the header count is added to the adapter
		// index.
		list().performItemClick(null, i + list().getHeaderViewsCount(), 0);
		return started();
	}

	/** The list's row at i: the one it shows, or, off the screen, a new one. */
	private View row(int i) {
		// Idle first, so the list's layout is up to date.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible position, hence the subtraction.
		View shown = list().getChildAt(i + list().getHeaderViewsCount() - list().getFirstVisiblePosition());
		return shown != null ? shown : rows().getView(i, null, list());
	}

	/** A row's name, state, grab count, time and badge. */
	private static String shown(View row) {
		Drawable bg = row.findViewById(R.id.statusV).getBackground();
		// Countdown seconds become N; the badge is named by the resource its drawable was created
		// from, or left empty when there is none.
		return on(row, R.id.nameV, R.id.statusV, R.id.numV, R.id.timeV).replaceAll("\\d+秒", "N秒")
				+ (bg == null ? "" : app().getResources().getResourceEntryName(shadowOf(bg).getCreatedFromResId()));
	}

	private static int secs(View root, int id) {
		// Keeps only the digits, so "剩余时间:42秒" gives 42; a text with no digits throws
		// NumberFormatException.
		return Integer.parseInt(((TextView) root.findViewById(id)).getText().toString().replaceAll("\\D", ""));
	}

	private ReceiveDetailsActivity_ details(int tab, int id) throws Exception {
		tab(tab);
		// Waits until the tab has loaded the order, then taps its current index.
		waitUntil(() -> col("id").contains("" + id));
		return launch(ReceiveDetailsActivity_.class, tap(col("id").indexOf("" + id)));
	}

	private PackageDetailsActivity_ box(int tab, int id) throws Exception {
		ReceiveDetailsActivity_ d = details(tab, id);
		// The package button is orderUseFirst where it shows, otherwise orderUseTwo.
		click(d, d.findViewById(R.id.orderUseFirst).isShown() ? R.id.orderUseFirst : R.id.orderUseTwo);
		return launch(PackageDetailsActivity_.class, started());
	}

	private static String refresh() {
		List<Intent> sent = shadowOf((Application) app()).getBroadcastIntents();
		// The list extra of the last broadcast sent, e.g. "1|0"; it throws when nothing has been
		// sent.
		return sent.get(sent.size() - 1).getStringExtra("list");
	}

	private static String parcel(View root, int... ids) {
		// The colour is ARGB in hex, e.g. ff019485.
		return on(root, ids) + Integer.toHexString(((TextView) root.findViewById(R.id.statusV)).getCurrentTextColor());
	}

	private static String products(Activity p) {
		ListView lv = (ListView) p.findViewById(R.id.ShangPingQinDan);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			out.add(on(v, R.id.name, R.id.specifications, R.id.num, R.id.price, R.id.shopName) + ((Gallery) v.findViewById(R.id.gallery)).getAdapter().getCount());
		}
		// The list's own visibility comes first, then one entry per product.
		return on(p, R.id.ShangPingQinDan) + out;
	}

	private static String on(Activity a, int... ids) {
		return on(a.getWindow().getDecorView(), ids);
	}

	/** The views' texts, "V" for a shown layout, "-" for what is hidden (or inside hidden); dates as D. */
	private static String on(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			View v = root.findViewById(id);
			boolean seen = true;
			// Walks up the parents, so a view inside a hidden layout counts as hidden even when
			// its own visibility is VISIBLE; the walk stops at the view root, which is not a View.
			for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
				seen &= ((View) p).getVisibility() == View.VISIBLE;
			}
			// TextViews, buttons included, give their text; other shown views give V.
			s.append(!seen ? "-" : v instanceof TextView ? ((TextView) v).getText() : "V").append('|');
		}
		// Dates of the form yyyy-MM-dd HH:mm, or with slashes, become D, so times that change from
		// run to run still compare equal.
		return s.toString().replaceAll("\\d{4}[-/]\\d\\d[-/]\\d\\d \\d\\d:\\d\\d", "D");
	}
}
