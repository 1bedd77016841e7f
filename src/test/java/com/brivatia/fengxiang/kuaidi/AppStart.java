package com.brivatia.fengxiang.kuaidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android would, under Robolectric: the stand-in server, MyApplication, then the
 * manifest's launcher activity, and prints what the first screen shows. Run it with the README's
 * start command; it is not one of the tests.
 */
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server at " + server.base());
		Activity first = startApp();
		Intent next = started();
		if (first.isFinishing() && next != null) {
			first = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		waitUntil(() -> true);
		System.out.println("First screen: " + first.getClass().getSimpleName() + " \"" + first.getTitle() + "\"");
		print(first.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + ": " + t.getText() + (t.getHint() == null ? "" : " [" + t.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
