/*
 * Robolectric tests of device search, the device list, connecting and disconnecting, the Back
 * dialog, and the connTest and disconnTest entry points. Discovery is simulated by sending
 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts to the activity, and each test waits for
 * the views to react before asserting. The list starts with one bonded device, which
 * clearEmptiesDeviceList and tapDeviceAndConfirm rely on, so the tests depend on that starting
 * state.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelor.service.BluedeviceManager;
import com.mibelor.standin.Peripheral;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Search, clear, connect, disconnect, Back, connTest, disconnTest. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends PeripheralTestBase {

	private LinearLayout devices() {
		return activity.findViewById(R.id.layout_devices);
	}

	@Test
	public void searchListsFoundDevicesUntilDiscoveryEnds() {
		Button search = activity.findViewById(R.id.bt_devSearch);
		search.performClick();
		// While discovery runs, the button reads 中止搜索 and the list, which held the bonded device,
		// is emptied first.
		assertEquals("中止搜索", search.getText().toString());
		assertTrue(adapter.isDiscovering());
		assertEquals(0, devices().getChildCount());

		BluetoothDevice found = adapter.getRemoteDevice("20:17:05:08:11:33");
		shadowOf(found).setName("Reader");
		// The activity learns of a new device from ACTION_FOUND with the device in EXTRA_DEVICE.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		waitFor(() -> devices().getChildCount() == 1);
		Button button = (Button) devices().getChildAt(0);
		// The button text is the name, a newline and the address; found devices get bg_btn3, while
		// the bonded one in tapDeviceAndConfirm has bg_btn2.
		assertEquals("Reader\n20:17:05:08:11:33", button.getText().toString());
		assertEquals(R.drawable.bg_btn3, shadowOf(button.getBackground()).getCreatedFromResId());

		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor(() -> "搜索设备".equals(search.getText().toString()));
		// When discovery ends, found devices stay listed and the button text returns to 搜索设备.
		assertEquals(1, devices().getChildCount());
	}

	@Test
	public void searchWithNothingFoundShowsPlaceholder() {
		activity.findViewById(R.id.bt_devSearch).performClick();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor(() -> devices().getChildCount() == 1);
		// With nothing found, a placeholder button is added, so the count is 1, not 0.
		assertEquals("没有发现蓝牙设备", ((Button) devices().getChildAt(0)).getText().toString());
		assertEquals("搜索设备", text(R.id.bt_devSearch));
	}

	@Test
	public void tapWhileSearchingCancels() {
		Button search = activity.findViewById(R.id.bt_devSearch);
		search.performClick();
		// A second tap while discovering cancels discovery instead of starting another.
		search.performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals("搜索设备", search.getText().toString());
	}

	@Test
	public void clearEmptiesDeviceList() {
		// One device is listed before any search, and clearing must remove it.
		assertEquals(1, devices().getChildCount());
		activity.findViewById(R.id.bt_devClean).performClick();
		assertEquals(0, devices().getChildCount());
	}

	private void tapDeviceAndConfirm() {
		Button device = (Button) devices().getChildAt(0);
		// The pre-listed device is the bonded one at ADDRESS, shown with bg_btn2.
		assertEquals("GEIT-01\n" + ADDRESS, device.getText().toString());
		assertEquals(R.drawable.bg_btn2, shadowOf(device.getBackground()).getCreatedFromResId());
		device.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Connecting starts only after the positive button of the confirmation dialog.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void connectShowsConnectedAddress() {
		tapDeviceAndConfirm();
		waitFor(() -> "已连接".equals(text(R.id.tv_connect)));
		// Once connected, the status shows 已连接 in green and the address appears, and the progress
		// dialog must be closed.
		assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.tv_connect)).getCurrentTextColor());
		assertEquals(ADDRESS, text(R.id.tv_mac));
		assertTrue(peripheral.isLinked());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void connectToSilentDeviceShowsDisconnected() {
		// The device does not answer, so once the progress dialog closes, the status must read 中断
		// and the address 无.
		peripheral.on = false;
		tapDeviceAndConfirm();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals("中断", text(R.id.tv_connect));
		assertEquals("无", text(R.id.tv_mac));
		// isConnDevice is a static flag on BluedeviceManager, and it must be false after a failed
		// connect.
		assertFalse(BluedeviceManager.isConnDevice);
	}

	@Test
	public void disconnectDropsTheLink() {
		connect();
		tapAndWait(R.id.bt_disconnect);
		assertEquals("中断", text(R.id.tv_connect));
		assertFalse(BluedeviceManager.isConnDevice);
		// The peripheral's link is waited for rather than asserted at once, since the test expects
		// it to drop some time after the view changes.
		waitFor(() -> !peripheral.isLinked());
	}

	@Test
	public void backAsksBeforeExitAndCancelCloses() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出本系统?", shadowOf(exit).getMessage().toString());
		// The negative button of the exit dialog must close it.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !exit.isShowing());
	}

	@Test
	public void connTestConnectsToGeitDevice() {
		activity.connTest(null);
		// connTest toasts 0 on success and stores the connected address in service.macAddr.
		waitForToast("0");
		assertTrue(BluedeviceManager.isConnDevice);
		assertEquals(ADDRESS, service.macAddr);
	}

	@Test
	public void connTestWithoutGeitDeviceGivesError() {
		// The only bonded device is one named Phone, so connTest finds no matching reader and
		// toasts error.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		Peripheral.attach("20:17:05:08:11:44", "Phone").bond(adapter);
		activity.connTest(null);
		waitForToast("error");
		assertFalse(BluedeviceManager.isConnDevice);
	}

	@Test
	public void disconnTestDropsTheLink() {
		connect();
		activity.disconnTest(null);
		// disconnTest toasts 蓝牙已断开 and clears the static connection flag.
		waitForToast("蓝牙已断开");
		assertFalse(BluedeviceManager.isConnDevice);
		waitFor(() -> !peripheral.isLinked());
	}
}
