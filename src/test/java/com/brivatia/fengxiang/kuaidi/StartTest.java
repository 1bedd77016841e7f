/*
 * Checks where the app's start leads: without a saved login the first activity finishes and starts
 * the login screen; after logIn it stays open on the main tabs, with the pager on page 1, the
 * receive tab.
 */
package com.brivatia.fengxiang.kuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;

/** J1: the app's start. */
public class StartTest extends AppHarness {

	@Test
	public void withNoSavedLoginTheStartShowsTheLoginScreen() throws Exception {
		Activity main = startApp();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity_.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void loggedInTheStartShowsTheMainTabsOnTheReceiveTab() throws Exception {
		assertEquals(MainActivity_.class.getName(), logIn(COURIER, PASSWORD).getComponent().getClassName());
		Activity main = startApp();
		assertFalse(main.isFinishing());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
	}
}
