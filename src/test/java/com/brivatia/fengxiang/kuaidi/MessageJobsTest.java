package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.Inbox;
import com.brivatia.fengxiang.kuaidi.db.MsgBatch;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.NotifiSender;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14-J16, J20: the push receiver, the messages tab, the inbox, the message list and the notification helper. */
public class MessageJobsTest extends AppHarness {
	/**
	 * MSG and NOTE are the JPush actions for a custom message and a notification; MSG_REFRESH is
	 * the action fetchBatch waits for among the app's replies.
	 */
	static final String MSG = JPushInterface.ACTION_MESSAGE_RECEIVED, NOTE = JPushInterface.ACTION_NOTIFICATION_RECEIVED,
			MSG_REFRESH = "fxkk_msg_refresh";
	/**
	 * Index in the application's broadcast list where the replies to the latest push begin; push
	 * sets it and answers reads from it, so replies to earlier pushes never leak into a later
	 * check.
	 */
	int mark;

	@Test
	public void aPushedOrderMessageSavesAnInboxRowAndRefreshesTheFinishedList() {
		// A minute in the past, so the row's sendtime is provably taken from the extra and not
		// from the clock, which only createtime follows.
		long sent = System.currentTimeMillis() - 60000;
		// The app replies with one broadcast whose list extra is "1"; the message text comes from
		// EXTRA_MESSAGE and the title from the extra's JSON.
		assertEquals(Arrays.asList("1"), push(MSG, extra(3, sent), JPushInterface.EXTRA_MESSAGE, "订单已支付"));
		Inbox row = dao(Inbox.class).queryForAll().get(0);
		assertEquals("订单已支付", row.content);
		assertEquals("付款", row.title);
		assertEquals(sent, (long) row.sendtime);
		assertEquals(COURIER, row.mobile);
		assertTrue(System.currentTimeMillis() - row.createtime < 10000);
		assertFalse(row.isread);
	}

	@Test
	public void newOrderMessagesOnlyRefreshTheWaitingList() {
		// Type 1 gets a single reply with list "0" and writes no inbox row.
		assertEquals(Arrays.asList("0"), push(MSG, extra(1, 0)));
		assertEquals(0, dao(Inbox.class).countOf());
	}

	@Test
	public void aBatchPushFetchesItsMessagesFromTheServerAndSavesTheBatch() throws Exception {
		fetchBatch(2);
		List<MsgInformation> saved = dao(MsgInformation.class).queryBuilder().orderBy("id", true).query();
		assertEquals(3, saved.size());
		MsgInformation first = saved.get(0);
		// Joining seven fields lets one assertion show every mismatch at once; id and qkid are
		// both 2 for this message.
		assertEquals("周末抢单奖励翻倍|本周末抢单奖励翻倍。|蜂箱运营|b.png|page/Message.do|2|2",
				first.title + "|" + first.shortmsg + "|" + first.laiyuan + "|" + first.msgimg + "|" + first.msgurl + "|" + first.id + "|" + first.qkid);
		// Locked as AppHarness locks it, since the server's threads use the same JSON; batch 2
		// sits at index 1 of the seed.
		synchronized (server.data) {
			assertEquals(server.data.getJSONArray("batches").getJSONObject(1).getJSONArray("messages").getJSONObject(0).getLong("cdate"), first.cdate);
		}
		// The saved batch row keeps the pushed batch id as its qkid.
		assertEquals(2, dao(MsgBatch.class).queryForAll().get(0).qkid);
	}

	@Test
	public void notificationsRefreshByTheirTypeAndPaymentsAndOrderMessagesGoToTheInbox() throws Exception {
		// For notifications the row's title and content come from EXTRA_TITLE and EXTRA_ALERT, and
		// senddate 5 becomes sendtime.
		assertEquals(Arrays.asList("1"), push(NOTE, "{\"type\":\"pt31\",\"senddate\":5,\"mobile\":\"" + COURIER + "\"}",
				JPushInterface.EXTRA_TITLE, "收款", JPushInterface.EXTRA_ALERT, "已收款 12 元"));
		// pt11 and type 2 only get a list "0" reply; neither adds a row, so exactly two rows exist
		// at the end.
		assertEquals(Arrays.asList("0"), push(NOTE, "{\"type\":\"pt11\"}"));
		assertEquals(Arrays.asList("0"), push(NOTE, extra(2, 0)));
		assertEquals(Arrays.asList("1"), push(NOTE, extra(4, 6), JPushInterface.EXTRA_TITLE, "取件", JPushInterface.EXTRA_ALERT, "请取件"));
		List<Inbox> rows = dao(Inbox.class).queryBuilder().orderBy("id", true).query();
		assertEquals(2, rows.size());
		// Ordering by id gives insertion order: the pt31 row first, then the type 4 row.
		assertEquals("收款|已收款 12 元|5|请取件|取件|6", rows.get(0).title + "|" + rows.get(0).content + "|" + rows.get(0).sendtime
				+ "|" + rows.get(1).content + "|" + rows.get(1).title + "|" + rows.get(1).sendtime);
	}

	@Test
	public void openingANotificationStartsTheMainScreenOnTheReceiveTabInANewTask() {
		// Opening a notification starts a screen instead of broadcasting, so the result is read
		// from started().
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"pt11\"}");
		Intent main = started();
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(1, main.getIntExtra("tab", 0));
		assertTrue(main.getBooleanExtra("isNewBill", false));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"pt31\"}");
		// The default of true makes this fail if the extra is missing, so it proves an explicit
		// false for pt31.
		assertFalse(started().getBooleanExtra("isNewBill", true));
	}

	@Test
	public void aMalformedExtraChangesNothing() {
		// Unterminated JSON and plain text both end with no reply and no row.
		assertEquals(Collections.emptyList(), push(MSG, "{\"type\":3"));
		assertEquals(Collections.emptyList(), push(NOTE, "not json"));
		assertEquals(0, dao(Inbox.class).countOf());
	}

	@Test
	public void theMessagesTabShowsTheNewestInboxRowAndMessageAndOpensTheirLists() throws Exception {
		push(MSG, extra(3, 0), JPushInterface.EXTRA_MESSAGE, "旧消息");
		push(MSG, extra(4, 0), JPushInterface.EXTRA_MESSAGE, "新消息");
		fetchBatch(1);
		Activity main = messagesTab();
		assertEquals("新消息", text(main, R.id.contentV1));
		// Row 2 is the later push, the newest, and the date line shows its createtime rather than
		// its sendtime.
		assertEquals(fmt("yyyy-MM-dd HH:mm", dao(Inbox.class).queryForId(2).createtime), text(main, R.id.dateV1));
		assertEquals("蜂箱快递员版上线", text(main, R.id.contentV2));
		assertEquals(fmt("yyyy-MM-dd HH:mm", dao(MsgInformation.class).queryForAll().get(0).cdate), text(main, R.id.dateV2));
		click(main, R.id.inboxLine);
		assertEquals(InBoxActivity_.class.getName(), started().getComponent().getClassName());
		click(main, R.id.msgLine);
		assertEquals(MessageListActivity_.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void emptyTablesShowNoMessagesAndANewBatchReloadsTheTab() throws Exception {
		Activity main = messagesTab();
		// Each pair is a content view and its date view: with empty tables both show the
		// placeholder and the dates are GONE.
		for (int[] line : new int[][] { { R.id.contentV1, R.id.dateV1 }, { R.id.contentV2, R.id.dateV2 } }) {
			assertEquals("暂无消息", text(main, line[0]));
			assertEquals(View.GONE, main.findViewById(line[1]).getVisibility());
		}
		push(MSG, extra(3, 0), JPushInterface.EXTRA_MESSAGE, "新消息");
		fetchBatch(1);
		// The already open tab updates after the push and the batch, with no relaunch.
		assertEquals("新消息 蜂箱快递员版上线", text(main, R.id.contentV1) + " " + text(main, R.id.contentV2));
		assertEquals(View.VISIBLE, main.findViewById(R.id.dateV1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dateV2).getVisibility());
	}

	@Test
	public void theInboxListsItsRowsNewestFirstWithMonthDayAndTime() {
		push(MSG, extra(3, 0), JPushInterface.EXTRA_MESSAGE, "新消息");
		Inbox old = new Inbox();
		old.content = "旧消息";
		// 86400000 ms is one day, so the row is 40 days old; it gets id 2 yet must list second,
		// proving the order follows createtime and not id.
		old.createtime = System.currentTimeMillis() - 86400000L * 40;
		dao(Inbox.class).create(old);
		InBoxActivity_ inbox = launch(InBoxActivity_.class);
		ListView list = (ListView) inbox.findViewById(R.id.listV);
		assertEquals(2, list.getAdapter().getCount());
		long now = dao(Inbox.class).queryForId(1).createtime;
		// getView with a null convertView builds each row fresh, so its text reflects the
		// adapter's data for that position alone.
		assertEquals("新消息 " + fmt("MM-dd HH:mm", now), rowText(list.getAdapter().getView(0, null, list), R.id.infoV, R.id.msg_date));
		assertEquals("旧消息 " + fmt("MM-dd HH:mm", old.createtime), rowText(list.getAdapter().getView(1, null, list), R.id.infoV, R.id.msg_date));
	}

	@Test
	public void theMessageListShowsTheBatchesAndATapOpensTheMessagePage() throws Exception {
		fetchBatch(2);
		MessageListActivity_ screen = launch(MessageListActivity_.class);
		assertEquals(3, cards(screen).getCount());
		// Position 1 is the second card on screen; its message has id 3, which the page URL
		// carries after the server host and the message's msgurl.
		shown(screen, 1).findViewById(R.id.msg_info_lay).performClick();
		Intent web = started();
		assertEquals(WebAppActivity_.class.getName(), web.getComponent().getClassName());
		assertEquals(RequestFactory.Host_SERVER + "page/Message.do?id=3", web.getStringExtra("url"));
	}

	@Test
	public void aNewBatchReloadsTheListAndEachBatchIsDrawnAsACard() throws Exception {
		fetchBatch(1);
		MessageListActivity_ screen = launch(MessageListActivity_.class);
		assertEquals(1, cards(screen).getCount());
		fetchBatch(2);
		// Each entry is tag, title and image visibility, where 0 is VISIBLE and 8 is GONE: batch
		// 1's single card is "none" and batch 2's three cards are head, body and foot.
		String[] expected = { "none 蜂箱快递员版上线 0", "head 周末抢单奖励翻倍 0", "body 提现规则调整 8", "foot 雨天配送提醒 0" };
		for (int i = 0; i < expected.length; i++) {
			View row = row(screen, i);
			assertEquals(expected[i], row.getTag() + " " + rowText(row, R.id.msg_title) + " " + row.findViewById(R.id.news_img).getVisibility());
		}
		assertTrue(rowText(row(screen, 0), R.id.msg_date).endsWith("  来源：蜂箱"));
		assertEquals("蜂箱快递员版上线啦，抢单更快更方便。", rowText(row(screen, 0), R.id.msg_info));
		assertEquals(View.GONE, row(screen, 1).findViewById(R.id.msg_source).getVisibility());
	}

	@Test
	public void aNewBatchShowsWhenTheListHoldsItsCountAndPullingDownAddsThreeMoreUntilThereAreNoMore() throws Exception {
		fetchBatch(1);
		// Two batches, qkid 5 and 6, with one message each, written straight to the database so
		// the list opens on three cards.
		for (int qkid = 5; qkid < 7; qkid++) {
			MsgBatch batch = new MsgBatch();
			batch.qkid = qkid;
			dao(MsgBatch.class).create(batch);
			MsgInformation msg = new MsgInformation();
			msg.id = msg.qkid = qkid;
			msg.title = "快讯" + qkid;
			msg.sendtime = System.currentTimeMillis() + qkid;
			dao(MsgInformation.class).create(msg);
		}
		MessageListActivity_ screen = launch(MessageListActivity_.class);
		assertEquals(3, cards(screen).getCount());
		fetchBatch(2);
		// After batch 2 arrives the list reloads to five cards; one older card is still left for
		// the pull.
		assertEquals(5, cards(screen).getCount());
		pullDown(screen);
		assertEquals(6, cards(screen).getCount());
		// The card added by the pull goes to the top: batch 1's message, the oldest.
		assertEquals("蜂箱快递员版上线", ((MsgInformation) cards(screen).getItem(0)).title);
		pullDown(screen);
		// With nothing older left, a further pull only shows this toast and the count stays at
		// six.
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(6, cards(screen).getCount());
	}

	@Test
	public void aLongPressAsksAndOnlyConfirmingDeletesTheMessage() throws Exception {
		fetchBatch(2);
		MessageListActivity_ screen = launch(MessageListActivity_.class);
		// The negative button leaves all three cards; the positive one removes the first card, id
		// 2, from the list and the table.
		longPressAndAnswer(screen, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, cards(screen).getCount());
		longPressAndAnswer(screen, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, cards(screen).getCount());
		assertEquals("提现规则调整", ((MsgInformation) cards(screen).getItem(0)).title);
		assertEquals(0, dao(MsgInformation.class).queryBuilder().where().eq("id", 2).countOf());
		assertEquals(2, dao(MsgInformation.class).countOf());
	}

	@Test
	public void theNotificationHelperPostsTheTextUnderTheAppNameAndOpensTheMainScreen() {
		NotifiSender.sendNotification(app(), "您有新订单");
		// The helper's notification is read back under id 0.
		Notification posted = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals(app().getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您有新订单", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity_.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private static String extra(int type, long senddate) {
		// The title here becomes the inbox title for custom messages; notifications take theirs
		// from EXTRA_TITLE instead.
		return "{\"type\":" + type + ",\"senddate\":" + senddate + ",\"title\":\"付款\",\"mobile\":\"" + COURIER + "\"}";
	}

	/** Delivers a push with the extra and name/value pairs; returns what the app broadcast in answer (list extra, or action). */
	private List<String> push(String action, String extra, String... pairs) {
		// Plus one skips the push intent itself, which the shadow application records among the
		// broadcasts as well.
		mark = sent().size() + 1;
		Intent push = new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra);
		// Pairs are name then value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			push.putExtra(pairs[i], pairs[i + 1]);
		}
		app().sendBroadcast(push);
		// Runs the receiver and anything it posts, so its replies are recorded before answers
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return answers();
	}

	private List<String> answers() {
		List<String> out = new ArrayList<>();
		for (Intent i : sent().subList(mark, sent().size())) {
			// A reply that carries a list extra is reported by it, any other by its action, which
			// is how MSG_REFRESH shows up.
			out.add(i.hasExtra("list") ? i.getStringExtra("list") : i.getAction());
		}
		return out;
	}

	private static List<Intent> sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	private void fetchBatch(int id) {
		// Type 10 makes the app request the batch by id on the harness's request pool, so its
		// reply arrives later; waitUntil idles the looper until it does, and mark still points
		// past this push.
		push(MSG, "{\"type\":10,\"id\":" + id + "}");
		waitUntil(() -> answers().contains(MSG_REFRESH));
	}

	private static <T> RuntimeExceptionDao<T, Integer> dao(Class<T> type) {
		// The same helper the app opens through OpenHelperManager; AppHarness closes it and clears
		// it after each test.
		return OpenHelperManager.getHelper(app(), DataHelper.class).getRuntimeExceptionDao(type);
	}

	private static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static String rowText(View row, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			out.append(out.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return out.toString();
	}

	private static Activity messagesTab() throws Exception {
		// Logging in first stores the courier's session, so the launcher screen opens the main
		// screen instead of the login.
		logIn(COURIER, PASSWORD);
		Activity main = startApp();
		click(main, R.id.msgTab);
		// Waits until the tab's views exist before returning, since they may not be there right
		// after the click.
		waitUntil(() -> main.findViewById(R.id.contentV1) != null);
		return main;
	}

	private static ListView listOf(MessageListActivity_ screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.pullListV)).getRefreshableView();
	}

	private static ListAdapter cards(MessageListActivity_ screen) {
		ListAdapter adapter = listOf(screen).getAdapter();
		// The pull-to-refresh list adds header rows, so the adapter is unwrapped to count and
		// fetch cards alone.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View row(MessageListActivity_ screen, int position) {
		return cards(screen).getView(position, null, listOf(screen));
	}

	/** Pulls down; the list reloads half a second later. */
	private static void pullDown(MessageListActivity_ screen) {
		pull((PullToRefreshListView) screen.findViewById(R.id.pullListV), false);
		// 600 ms covers the half-second delay before the reload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static View shown(MessageListActivity_ screen, int position) {
		ListView list = listOf(screen);
		// Converts an adapter position into a child index; with one header and the first row
		// visible, position 1 is child 2. An off-screen position yields null.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/**
	 * Long-presses the first row as a finger does, checks that this opens nothing, checks the
	 * question and presses the button. It waits for the rows' images first: the layout an image
	 * brings would lift the press.
	 */
	private static void longPressAndAnswer(MessageListActivity_ screen, int button) {
		ListView list = listOf(screen);
		waitUntil(() -> {
			// Each round moves the looper clock 50 ms, letting image loads finish and posted
			// layout passes run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (int i = 0; i < list.getChildCount(); i++) {
				ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.news_img);
				if (image != null && image.isShown() && image.getDrawable() == null) {
					return false;
				}
			}
			return !list.isLayoutRequested();
		});
		View row = shown(screen, 0);
		// Down and up at the same point with the clock moved 200 ms past the long-press timeout
		// between them, so the press counts as long and the up must not open a page, as assertNull
		// checks.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除这条记录？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
