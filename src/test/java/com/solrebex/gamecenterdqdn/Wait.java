package com.solrebex.gamecenterdqdn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work, running what it posts to the (paused) main looper. */
public final class Wait {

	public static void until(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("condition not met in 20 s", i < 400);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a PullToRefreshView's header row. */
	public static String header(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/** Pulls the list down from its top and releases it. */
	public static void pull(ListView list) {
		float y = 10 + 300 * list.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, y, 0));
	}

	/** Until the list's refresh has ended. */
	public static void forRefresh(ListView list) {
		until(() -> header(list).equals("Pull down to refresh"));
	}
}
