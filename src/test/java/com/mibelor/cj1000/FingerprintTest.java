/*
 * Exercises the peripheral's fingerprint modules through MainActivity and the service. It covers
 * scanning into the on-screen image strip, the info, enrolment and capture calls, and their
 * timeout, cancel and checksum failures. The helpers build fingers with a known light and dark
 * image pattern and read the strip's labels, so tests can check both the text and the decoded
 * pixels.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelor.standin.Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The fingerprint modules. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest extends PeripheralTestBase {

	private Peripheral.Finger finger() {
		// 152 matches the peripheral's default sensor width, so the image fills the sensor.
		return finger(152);
	}

	/** A finger whose image, width x 200, is dark on the left half of each row, light on the right. */
	private Peripheral.Finger finger(int width) {
		Peripheral.Finger f = new Peripheral.Finger();
		f.template = "0102A3B4C5D6E7F8";
		f.features = "1122334455AABBCC";
		f.image = new byte[width * 200];
		for (int i = 0; i < f.image.length; i++) {
			// Columns below width / 2 get grey 40 and the rest get 220. For width 152, columns 0
			// to 75 are dark and 76 to 151 are light.
			f.image[i] = (byte) (i % width < width / 2 ? 40 : 220);
		}
		return f;
	}

	private String fingerInfo() {
		return text(R.id.tv_finger_info);
	}

	/**
	 * Labels are added to the text strip in scan order, so index 0 is the first scan.
	 */
	private String label(int i) {
		LinearLayout labels = activity.findViewById(R.id.layout_fingerprint_txt);
		return ((TextView) labels.getChildAt(i)).getText().toString();
	}

	@Test
	public void scanAddsFingerImageThenClearEmptiesStrip() {
		peripheral.finger = finger();
		connect();
		tapAndWait(R.id.bt_fingerprint_scan);
		LinearLayout images = activity.findViewById(R.id.layout_fingerprint_img);
		assertEquals("第1次扫描成功/超时", label(0));
		Bitmap image = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(152, image.getWidth());
		assertEquals(200, image.getHeight());
		tapAndWait(R.id.bt_fingerprint_scan);
		assertEquals("第2次扫描成功/超时", label(1));

		// The clean button is clicked directly with no wait; both strips are empty as soon as the
		// click returns.
		activity.findViewById(R.id.bt_fingerprint_clean).performClick();
		assertEquals(0, images.getChildCount());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.layout_fingerprint_txt)).getChildCount());
	}

	@Test
	public void scanOfWideSensorNotMultipleOfFourKeepsRowsAligned() {
		// 258 wide, reported as 129 (past a signed byte)
		peripheral.sensorWidth = 258;
		peripheral.finger = finger(258);
		connect();
		tapAndWait(R.id.bt_fingerprint_scan);
		LinearLayout images = activity.findViewById(R.id.layout_fingerprint_img);
		Bitmap image = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
		// The shown image is 256 wide, although the sensor sends 258 pixels per row. If rows were
		// cut every 256 bytes, each row would start 2 pixels further behind. At row 6, column 10
		// would then read byte 1546, which is column 256 of row 5, a light pixel. So the loop
		// catches any misalignment within a few rows.
		assertEquals(256, image.getWidth());
		for (int y = 0; y < image.getHeight(); y++) {
			assertEquals("row " + y, 40, Color.red(image.getPixel(10, y)));
			assertEquals("row " + y, 220, Color.red(image.getPixel(250, y)));
		}
	}

	@Test
	public void scanWhenNotConnectedToastsAndCloses() {
		tapAndWait(R.id.bt_fingerprint_scan);
		// Without a link, the scan toasts and its label reports the scan as failed instead of
		// adding an image.
		waitForToast("请先连接设备");
		assertEquals("第1次扫描异常", label(0));
	}

	@Test
	public void captureWithoutFingerGivesNoFingerAck() {
		connect();
		// With no finger, the module answers with ack 06 and no data once its wait ends, and the
		// service turns that into -99506.
		assertEquals("-99506;未放置手指 ", service.readFinger(300));
	}

	@Test
	public void getInfoReadsImageSize() {
		connect();
		activity.getInfo(null);
		assertEquals("success;NULL", fingerInfo());
	}

	@Test
	public void registShowsTemplate() {
		peripheral.finger = finger();
		connect();
		activity.regist(null);
		assertEquals("success;0102A3B4C5D6E7F8", fingerInfo());
	}

	@Test
	public void readfingerShowsFeatures() {
		peripheral.finger = finger();
		connect();
		activity.readfinger(null);
		assertEquals("success;1122334455AABBCC", fingerInfo());
	}

	@Test
	public void readfingerTimesOutWithoutFinger() {
		connect();
		// Setting this after connect() and before the read cuts the peripheral's wait for a finger
		// to 300 ms. After that wait it answers the single byte 1B, which the app shows as is.
		peripheral.timeoutMs = 300;
		activity.readfinger(null);
		assertEquals("1B", fingerInfo());
	}

	@Test
	public void readfingerRejectsBadLrc() {
		peripheral.finger = finger();
		// With lineNoise set, the peripheral flips the low bit of the LRC in this module's
		// replies, so the app must reject an answer whose data is otherwise correct.
		peripheral.lineNoise = true;
		connect();
		activity.readfinger(null);
		assertEquals("lrc校验失败！", fingerInfo());
	}

	@Test
	public void fingerTestToastsKey() {
		peripheral.finger = finger();
		// This runs without connect(), and the toast comes later, so it is awaited.
		activity.fingerTest(null);
		// the features' hex digits as sent, each the byte 0x30 + digit: A to F read : to ?
		waitForToast("1122334455::;;<<");
	}
}
