/*
 * Starts the app under Robolectric, its host here, with Bluetooth on and the peripheral stand-in
 * (sample data: stubs/device/peripheral.properties) bonded and switched on; taps its device
 * button, confirms 连接 and prints what the screen shows. Run it with the README's start command.
 */
package com.mibelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelor.cj1000.MainActivity;
import com.mibelor.cj1000.R;
import com.mibelor.service.BluedeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = BluedeviceManager.getInstance().mBluetoothAdapter;
		shadowOf(adapter).setEnabled(true);
		Peripheral.fromFile("stubs/device/peripheral.properties").bond(adapter);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView status = activity.findViewById(R.id.tv_connect);
		TextView mac = activity.findViewById(R.id.tv_mac);
		LinearLayout devices = activity.findViewById(R.id.layout_devices);
		System.out.println("== MainActivity started ==");
		System.out.println(status.getText() + " " + mac.getText());
		for (int i = 0; i < devices.getChildCount(); i++) {
			System.out.println(((TextView) devices.getChildAt(i)).getText().toString().replace("\n", " / "));
		}

		devices.getChildAt(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 500 && status.getText().toString().equals("中断"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== after 连接 ==");
		System.out.println(status.getText() + " " + mac.getText());
		BluedeviceManager.getInstance().disConnect();
		Peripheral.detachAll();
	}
}
