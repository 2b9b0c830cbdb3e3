/*
 * Drives MainActivity's device actions against the peripheral from PeripheralTestBase and checks
 * two things: what the screen shows, and what the peripheral ends up holding. Each test first sets
 * the peripheral's public fields, then connects if the action needs a link. It then calls a
 * handler directly or taps a button. Results that arrive later from a worker thread are awaited
 * through tapAndWait, waitFor or waitForToast, while results of direct handler calls are checked
 * as soon as the call returns.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;

import com.mibelor.service.BluedeviceManager;
import com.mibelor.standin.Peripheral;
import com.mibelor.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device id, version, name, serial ports, pictures, printing, network, photo file. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends PeripheralTestBase {

	@Test
	public void getDeviceIdAndVersion() {
		peripheral.deviceId = "DEV0001";
		peripheral.version = "V2.1.0";
		connect();
		// The View argument is null, and the toast is read right after the call, with no wait.
		activity.getDeviceId(null);
		assertEquals("success;DEV0001", ShadowToast.getTextOfLatestToast());
		activity.getDeviceVersion(null);
		assertEquals("success;V2.1.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void idAndVersionRefusedWhileUpdating() {
		peripheral.updating = true;
		connect();
		activity.getDeviceId(null);
		// While updating, the peripheral answers status 0002 with no data, and the app shows that
		// status alone instead of success and a value.
		assertEquals("0002", ShadowToast.getTextOfLatestToast());
		activity.getDeviceVersion(null);
		assertEquals("0002", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setDeviceIdJoinsAreaAndNumber() {
		connect();
		((EditText) activity.findViewById(R.id.et_area_no)).setText("0101");
		((EditText) activity.findViewById(R.id.et_devid)).setText("0007");
		activity.setDeviceId(null);
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		// The area number and the device number are joined in that order, so "0101" and "0007"
		// give "01010007". The peripheral decodes this from the set-id frame as GBK text.
		assertEquals("01010007", peripheral.deviceId);
	}

	@Test
	public void deviceIdTestToastsId() {
		peripheral.deviceId = "SN123456";
		// This action runs without connect(), and its toast comes later, so it is awaited rather
		// than read at once.
		activity.deviceIdTest(null);
		waitForToast("SN123456");
	}

	@Test
	public void deviceNameTestToastsName() {
		activity.deviceNameTest(null);
		waitForToast("示例厂商--(EX)");
	}

	@Test
	public void updateBtNameRenamesAndDrops() {
		connect();
		((EditText) activity.findViewById(R.id.editText1)).setText("GEIT-柜台2");
		activity.updateBtName(null);
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		// The manager's connection flag is already cleared when updateBtName returns. The
		// peripheral, however, applies AT+NAME and sees the link close on its own thread, hence
		// the wait.
		assertFalse(BluedeviceManager.isConnDevice);
		waitFor(() -> "GEIT-柜台2".equals(peripheral.name) && !peripheral.isLinked());
	}

	@Test
	public void serialPortsPassDataOrFail() {
		// COM1 answers with its input reversed, so "FDSA4321" in the result means the app sent
		// "1234ASDF". COM2 stays null, and the peripheral answers the single byte 1B for it, which
		// the app reports as a failed port.
		peripheral.com1 = data -> {
			byte[] reversed = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				reversed[i] = data[data.length - 1 - i];
			}
			return reversed;
		};
		connect();
		tapAndWait(R.id.bt_com1);
		assertEquals("success:FDSA4321", text(R.id.et_printer_data));
		tapAndWait(R.id.bt_com2);
		assertEquals("串口2连接失败", text(R.id.et_printer_data));
	}

	/**
	 * The assets hold each picture as hex text; it is turned back into the bytes the app should
	 * have written to picture memory.
	 */
	private byte[] asset(String path) throws Exception {
		try (InputStream in = activity.getAssets().open(path)) {
			return CHexConver.hexStringToBytes(new String(in.readAllBytes()));
		}
	}

	@Test
	public void loadPicStoresBothPicturesDespiteResends() throws Exception {
		// The peripheral answers the first two picture blocks with BB, so the test passes only if
		// the app sends each refused block again.
		peripheral.damagedBlocks = 2;
		connect();
		activity.loadPic(null);
		waitFor(() -> text(R.id.et_loadpic).endsWith("执行完毕"));
		assertEquals("烧录图片中......\r\n加载开机1图片结果：成功\r\n加载背景图片结果：成功\r\n执行完毕", text(R.id.et_loadpic));
		byte[] open = asset("pic/open1.txt");
		byte[] background = asset("pic/BGHuBeiNx.txt");
		assertArrayEquals(open, Arrays.copyOfRange(peripheral.flash, 0, open.length));
		// The opening picture must sit at offset 0 of picture memory and the background picture at
		// offset 0x64000.
		assertArrayEquals(background, Arrays.copyOfRange(peripheral.flash, 0x64000, 0x64000 + background.length));
		// Zero left means both damaged-block answers were used up, so the resends really happened.
		assertEquals(0, peripheral.damagedBlocks);
	}

	@Test
	public void printPrintsTestText() {
		connect();
		tapAndWait(R.id.bt_printer_data);
		assertEquals("打印成功", text(R.id.et_printer_data));
		// The peripheral decodes the text as GB2312, then appends one '\n' per paper row fed,
		// three here.
		assertEquals("打印测试\r\n\n\n\n", peripheral.printed.toString());
	}

	@Test
	public void printWhenLinkDropsReportsFailure() {
		connect();
		// Detaching closes the pipes but leaves the manager's connection flag set, so the print
		// fails on the dead link, not on a connection check.
		Peripheral.detachAll();
		tapAndWait(R.id.bt_printer_data);
		assertEquals("打印失败", text(R.id.et_printer_data));
	}

	@Test
	public void printWhenNotConnected() {
		// With no connect(), the app reports the missing link instead of printing.
		tapAndWait(R.id.bt_printer_data);
		assertEquals("设备连接断开", text(R.id.et_printer_data));
	}

	@Test
	public void networkTestPingsTheSetAddress() {
		tapAndWait(R.id.bt_network);
		// The shown text is the failure message. The pinged address comes from the
		// cj1000.ping.address property, and "4 received" in the ping summary means four echo
		// replies came back.
		assertTrue(text(R.id.tv_psamcard_id), text(R.id.tv_psamcard_id).contains("127.0.0.1"));
		assertTrue(text(R.id.tv_psamcard_id).contains("4 received"));
	}

	@Test
	public void networkTestWithUnknownAddressFails() {
		String address = System.getProperty("cj1000.ping.address");
		// A name under .invalid never resolves, so no reply can come. The previous value is
		// restored in finally, so later tests ping the usual address.
		System.setProperty("cj1000.ping.address", "no-such-host.invalid");
		try {
			tapAndWait(R.id.bt_network);
		} finally {
			System.setProperty("cj1000.ping.address", address);
		}
		assertEquals("网络连接失败！", text(R.id.tv_psamcard_id));
	}

	@Test
	public void photoBase64SavesPicture() {
		// A 102 x 126 image, PNG-compressed and Base64-encoded for photoBase64. Only the saved
		// file's size is checked, and PNG keeps that size exactly.
		Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		activity.photoBase64(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		File saved = new File(Environment.getExternalStorageDirectory(), "wltlib/decodeimage.png");
		Bitmap read = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(102, read.getWidth());
		assertEquals(126, read.getHeight());
	}
}
