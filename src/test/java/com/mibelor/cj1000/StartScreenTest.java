/*
 * Checks what MainActivity shows at start, with Robolectric's Bluetooth adapter set up by each
 * test instead of by PeripheralTestBase. It covers the disconnected status and address, one button
 * per bonded device or a placeholder button, the LogService it starts, and the request to turn
 * Bluetooth on when it is off.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelor.service.BluedeviceManager;
import com.mibelor.service.LogService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	/**
	 * Each test runs in its own Robolectric sandbox, which has its own default adapter.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void useThisTestsAdapter() {
		// The manager is a singleton that may still hold an earlier test's adapter, so this test's
		// adapter is put in before any screen starts.
		BluedeviceManager.getInstance().mBluetoothAdapter = adapter;
	}

	private BluetoothDevice bonded(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The name and bonded state are set on the device's shadow, so the list can show the name.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return device;
	}

	@Test
	public void showsDisconnectedStatusAndBondedDevices() {
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		devices.add(bonded("00:11:22:33:44:55", "Phone"));
		// Bonded devices are set before setupActivity, which builds the device list while it
		// starts the screen.
		shadowOf(adapter).setBondedDevices(devices);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		TextView status = activity.findViewById(R.id.tv_connect);
		assertEquals("中断", status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertEquals("无", ((TextView) activity.findViewById(R.id.tv_mac)).getText().toString());
		LinearLayout list = activity.findViewById(R.id.layout_devices);
		assertEquals(1, list.getChildCount());
		// A device's button shows its name, a line break, then its address.
		assertEquals("Phone\n00:11:22:33:44:55", ((Button) list.getChildAt(0)).getText().toString());
		// The first service the activity started must be LogService.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(LogService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void showsPlaceholderWithoutBondedDevices() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		LinearLayout list = activity.findViewById(R.id.layout_devices);
		// Even with no bonded devices the list has one child: a button with the placeholder text.
		assertEquals(1, list.getChildCount());
		assertEquals("没有设备已经配对", ((Button) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void asksToEnableBluetoothWhenOff() {
		shadowOf(adapter).setEnabled(false);
		// Only create and start run, which is as far as needed for the activity to ask for
		// Bluetooth to be enabled.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();

		Intent request = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// the user declines: the answer carries no data
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(controller.get().isFinishing());
	}
}
