/*
 * Shared setup for the screen tests. Before each test there is an enabled Bluetooth adapter, a
 * peripheral attached and bonded at ADDRESS, and a started MainActivity; after each test the
 * manager is disconnected and every peripheral is detached. The helpers connect the manager and
 * tap a button, then wait for its progress dialog to close. They also run the main looper until a
 * condition holds, guard PIN-entry polling with a timed release, and collect iMateInfo callbacks
 * in order.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.mibelor.hbnx.impl.iMateInfo;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.standin.Peripheral;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth on, a stand-in of the peripheral bonded as a GEIT device, and the screen started.
 * The manager's connection flags are static, so each test ends disconnected.
 */
public abstract class PeripheralTestBase {
	static final String ADDRESS = "20:17:05:08:11:22";
	/**
	 * The manager is one instance shared by all tests, so its state outlives a test unless
	 * startScreen and disconnect reset it.
	 */
	final BluedeviceManager service = BluedeviceManager.getInstance();
	BluetoothAdapter adapter;
	Peripheral peripheral;
	MainActivity activity;

	@Before
	public void startScreen() {
		// The manager took the adapter of the first test's sandbox when its class loaded; on a
		// phone there is only one.
		adapter = BluetoothAdapter.getDefaultAdapter();
		service.mBluetoothAdapter = adapter;
		shadowOf(adapter).setEnabled(true);
		peripheral = Peripheral.attach(ADDRESS, "GEIT-01");
		// Bonding happens before setupActivity, so the device is already among the bonded devices
		// when the screen lists them.
		peripheral.bond(adapter);
		// the device last chosen, which iMateInfo's calls connect to
		service.setArgs(ADDRESS);
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void disconnect() {
		service.disConnect();
		// Detaching after disConnect closes any link still open and forgets the peripheral, so the
		// next test attaches a fresh one.
		Peripheral.detachAll();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the button and waits until the progress dialog it opens closes. */
	void tapAndWait(int button) {
		activity.findViewById(button).performClick();
		// The dialog is read right after the click, so the tap must show it during performClick; a
		// tap that opens none would leave this waiting on an older dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/** Connects the manager to the stand-in, as a tap on its device button does. */
	void connect() {
		service.setArgs(ADDRESS);
		// Success needs both a zero result and the static connection flag set.
		if (service.connBlueTooth() != 0 || !BluedeviceManager.isConnDevice) {
			fail("no connection to the stand-in");
		}
	}

	/** Runs the main thread's posted work until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Worker threads hand their results to the main thread, which Robolectric runs only
			// when the looper is idled. So the looper is drained before each check, and the 20 ms
			// sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/**
	 * Runs a tap that polls key entry on this thread. Where the polling never ends, it is released
	 * after 10 s through BluedeviceManager.isSetInputPwd, and the test fails.
	 */
	static void tapPolling(Runnable tap) {
		// After 10 s, the release thread clears isSetInputPwd, which is what ends the tap's
		// polling loop.
		Thread release = new Thread(() -> {
			try {
				Thread.sleep(10000);
				BluedeviceManager.isSetInputPwd = false;
			} catch (InterruptedException e) {
				// the tap returned in time
			}
		});
		release.start();
		tap.run();
		// The interrupt ends the sleep early when the tap has returned, so the flag stays set. A
		// tap that returns after 2 s leaves the flag true and the test goes on; a tap still
		// polling at 10 s finds it false and fails.
		release.interrupt();
		boolean released = !BluedeviceManager.isSetInputPwd;
		// The flag is put back to true either way, since it is static and later taps expect it
		// set.
		BluedeviceManager.isSetInputPwd = true;
		if (released) {
			fail("the key polling never ended");
		}
	}

	/** Keeps each bundle that iMateInfo answers with, success or error. */
	static class Answers implements iMateInfo.iMateCallback {
		/**
		 * Callbacks may come from another thread; the blocking queue hands each bundle over in
		 * arrival order.
		 */
		private final BlockingQueue<Bundle> bundles = new LinkedBlockingQueue<Bundle>();

		@Override
		public void onSucceed(Bundle bundle) {
			bundles.add(bundle);
		}

		@Override
		public void onError(Bundle bundle) {
			bundles.add(bundle);
		}

		/** The next answer, waited for up to 20 s. */
		Bundle next() throws InterruptedException {
			// poll gives null when 20 s pass without an answer, which fails the test.
			Bundle bundle = bundles.poll(20, TimeUnit.SECONDS);
			if (bundle == null) {
				fail("no answer");
			}
			return bundle;
		}
	}

	/** Waits for a toast with the given text. */
	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
