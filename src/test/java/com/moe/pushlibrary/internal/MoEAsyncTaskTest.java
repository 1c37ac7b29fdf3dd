/*
 * Checks that MoEAsyncTask runs its callbacks' doInBackground off the test thread and passes both
 * the result and the original context to onTaskCompleted. It also checks that a throwing callback
 * yields null and that null callbacks are refused. The test's fields carry what the callbacks saw
 * back to the assertions, and only onTaskCompleted releases the latch that runUntilDone waits on.
 */
package com.moe.pushlibrary.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoEAsyncTaskTest {

	private final CountDownLatch done = new CountDownLatch(1);
	private Thread worker;
	/**
	 * Starts as a non-null marker, so assertNull shows that onTaskCompleted ran with null rather
	 * than never ran.
	 */
	private Object completed = "not called";
	private Context completedContext;

	private class Callbacks implements MoEAsyncTask.AsyncCallbacks<String, String> {
		private final boolean fail;

		Callbacks(boolean fail) {
			this.fail = fail;
		}

		public String doInBackground(Context context, String input) {
			worker = Thread.currentThread();
			if (fail) {
				throw new IllegalStateException("failed");
			}
			// The result also records whether a context arrived: "input" with a context gives
			// "INPUTtrue".
			return input.toUpperCase() + (context != null);
		}

		public void onTaskCompleted(Context context, String result) {
			completedContext = context;
			completed = result;
			done.countDown();
		}
	}

	/**
	 * Idles the main looper in 10 ms turns, for at most 5 s, until the latch is counted down, so
	 * that work posted to the main looper can run. On timeout it returns quietly and the
	 * assertions report the failure.
	 */
	private void runUntilDone() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (done.getCount() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			done.await(10, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void theCallbackRunsInTheBackgroundAndItsResultIsHandedOn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new MoEAsyncTask<String, String>(new Callbacks(false), "input", context).executeTask();
		runUntilDone();
		assertEquals("INPUTtrue", completed);
		assertSame(context, completedContext);
		// worker is the thread doInBackground ran on, so this shows the callback did not run on
		// the test thread.
		assertNotSame(Thread.currentThread(), worker);
	}

	@Test
	public void aFailingCallbackGivesANullResult() throws Exception {
		// A null context is accepted; the failure happens inside doInBackground.
		new MoEAsyncTask<String, String>(new Callbacks(true), "input", null).executeTask();
		runUntilDone();
		assertNull(completed);
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullCallbacksAreRefused() {
		new MoEAsyncTask<String, String>(null, "input", null);
	}
}
