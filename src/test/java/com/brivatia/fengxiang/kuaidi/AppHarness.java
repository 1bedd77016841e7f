package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Starts the stand-in server for each test, points the app at it and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	public static final String COURIER = "13800000001", ERRAND = "13800000002", PASSWORD = "123456";
	protected StubServer server;

	/** Runs the app's HTTP requests on a cached pool, as its client's own pool does, counting those not done. */
	private static final class Requests extends ThreadPoolExecutor {
		final AtomicInteger open = new AtomicInteger();

		Requests() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(Runnable request) {
			open.incrementAndGet();
			super.execute(request);
		}

		@Override
		protected void afterExecute(Runnable request, Throwable t) {
			open.decrementAndGet();
		}
	}

	private static final Requests REQUESTS = new Requests();

	@Before
	public void startServer() throws IOException {
		ReflectionHelpers.<AsyncHttpClient>getStaticField(RequestFactory.class, "client").setThreadPool(REQUESTS);
		server = StubServer.start("stubs/stubserver/data.json");
		System.setProperty(RequestFactory.SERVER_SETTING, server.base());
	}

	/**
	 * The app's requests, and their answers, end in the test that made them: met by a stopped
	 * server, or handled on the next test's main looper, they would break that test. Image loads
	 * still waiting are dropped.
	 */
	@After
	public void stopServer() {
		do {
			waitUntil(() -> REQUESTS.open.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} while (REQUESTS.open.get() > 0);
		ImageLoader.getInstance().stop();
		server.stop();
		System.clearProperty(RequestFactory.SERVER_SETTING);
		OpenHelperManager.getHelper(app(), DataHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences login() {
		return app().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) {
		try {
			assertTrue("timed out", idleUntil(condition));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until actual gives want, then asserts it does (10 s at most). */
	protected static void awaitEquals(Object want, Callable<Object> actual) throws Exception {
		idleUntil(() -> want.equals(actual.call()));
		assertEquals(want, actual.call());
	}

	private static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() >= deadline) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Adds a broken record to a list of the stand-in's, or takes it off: while it is there, each lookup in the list ends in a server error. */
	protected void breakRecords(String list, boolean broken) throws JSONException {
		synchronized (server.data) {
			JSONArray records = server.data.getJSONArray(list);
			if (broken) records.put("broken");
			else records.remove(records.length() - 1);
		}
	}

	/** A courier's live record on the stand-in server, by its place in the seed. */
	protected JSONObject courier(int index) throws JSONException {
		synchronized (server.data) {
			return server.data.getJSONArray("couriers").getJSONObject(index);
		}
	}

	protected static void waitForToast(final String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(app(), type));
	}

	/** The next activity the app started, or null. */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Starts the manifest's launcher activity as Android would, with the launcher's intent. */
	protected static Activity startApp() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		String name = app().getPackageManager().resolveActivity(main, 0).activityInfo.name;
		return launch(Class.forName(name).asSubclass(Activity.class), main.setClassName(app(), name));
	}

	/**
	 * Ends a pull of the list from its top, or from its bottom (fromEnd), as a person's finger
	 * lifts past the refresh point; refused where the list's mode allows no such pull.
	 */
	protected static void pull(PullToRefreshListView list, boolean fromEnd) {
		Mode mode = fromEnd ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
		assertTrue("the list can't be pulled that way", list.getMode() == mode || list.getMode() == Mode.BOTH);
		ReflectionHelpers.setField(PullToRefreshBase.class, list, "mCurrentMode", mode);
		ReflectionHelpers.setField(PullToRefreshBase.class, list, "mIsBeingDragged", true);
		ReflectionHelpers.setField(PullToRefreshBase.class, list, "mState", State.RELEASE_TO_REFRESH);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Logs in through the login screen, as the person would, and returns what it opened next. */
	protected static Intent logIn(String mobile, String password) {
		LoginActivity_ screen = launch(LoginActivity_.class);
		type(screen, R.id.mobileV, mobile);
		type(screen, R.id.pwdV, password);
		click(screen, R.id.login);
		waitUntil(() -> screen.isFinishing());
		return started();
	}
}
