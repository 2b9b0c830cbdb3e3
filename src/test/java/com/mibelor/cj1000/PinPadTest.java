/*
 * Tests the PIN pad actions of MainActivity and iMateInfo against the peripheral. These cover
 * reading a PIN in clear or as a PIN block, the pad's length limits, and loading, clearing and
 * using keys. The expected results are rebuilt separately with javax.crypto through des and x98. A
 * block is then checked either by decrypting it back to the X9.8 block of the typed PIN, or by
 * encrypting that X9.8 block and comparing.
 */
package com.mibelor.cj1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.mibelor.hbnx.impl.iMateInfo;
import com.mibelor.util.CHexConver;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pin pad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadTest extends PeripheralTestBase {
	private static final String KEY_A = "0123456789ABCDEFFEDCBA9876543210";
	private static final String KEY_B = "1F2E3D4C5B6A79881F2E3D4C5B6A7988";

	private String pinText() {
		return text(R.id.tv_pinpad_pwd);
	}

	/** DES (8-byte key) or triple DES (16-byte key), ECB, as hex. */
	private static String des(int mode, String keyHex, String dataHex) throws Exception {
		// A 32-digit key is triple DES with two 8-byte parts. It is widened to the 24 bytes DESede
		// needs by repeating the first part (K1 K2 K1). Any other length is single DES.
		boolean triple = keyHex.length() == 32;
		Cipher cipher = Cipher.getInstance(triple ? "DESede/ECB/NoPadding" : "DES/ECB/NoPadding");
		byte[] key = CHexConver.hexStringToBytes(triple ? keyHex + keyHex.substring(0, 16) : keyHex);
		cipher.init(mode, new SecretKeySpec(key, triple ? "DESede" : "DES"));
		return CHexConver.byte2HexStr(cipher.doFinal(CHexConver.hexStringToBytes(dataHex)));
	}

	/** ANSI X9.8: length and PIN padded with F, XOR 0000 and the 12 digits before the check digit. */
	private static String x98(String pin, String cardNo) {
		// For the pin "246810" this gives "06" + "246810" + the 8 F's left over from 14, so
		// "06246810FFFFFFFF", 16 digits. The 14 F's cap a PIN at 14 digits.
		String pinField = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF".substring(pin.length());
		// Takes the 12 digits before the card number's last digit, behind four zeros, also 16
		// digits in all.
		String panField = "0000" + cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
		// The XOR is done on numbers, so %016X restores any leading zeros the BigInteger drops.
		return String.format("%016X", new BigInteger(pinField, 16).xor(new BigInteger(panField, 16)));
	}

	@Test
	public void readPinShowsTypedPin() {
		peripheral.pin = "123456";
		connect();
		activity.findViewById(R.id.bt_pinpad_readPWD).performClick();
		// The PIN comes from the peripheral's thread after the tap, so the shown text is awaited.
		waitFor(() -> !pinText().isEmpty());
		assertEquals("123456", pinText());
	}

	@Test
	public void readPinCancelledByUser() {
		peripheral.userCancels = true;
		connect();
		activity.findViewById(R.id.bt_pinpad_readPWD).performClick();
		waitFor(() -> !pinText().isEmpty());
		// The peripheral answers a cancel with key event 00 66 and frame 000066, and the app shows
		// that as -1201 with its message.
		assertEquals("-1201;用户取消输入", pinText());
	}

	@Test
	public void padRefusingLengthLimits() {
		connect();
		peripheral.padShortest = 8;
		// The pad answers 55 to a shortest length under padShortest, which the service reports as
		// -99401. With the shortest limit passing, a longest length over padLongest 5 is refused
		// in the same way and reported as -99402.
		assertTrue(service.getPin(6, 2000).startsWith("-99401;"));
		peripheral.padShortest = 4;
		peripheral.padLongest = 5;
		assertTrue(service.getPin(6, 2000).startsWith("-99402;"));
	}

	/** 读取PIN块 after 获取Pinblock, whose answer stays in the shared field, shows its own block. */
	@Test
	public void pinBlockUnderSingleDesKey() throws Exception {
		peripheral.workKeys[0] = KEY_B;
		// The assertion decrypts this block with KEY_A at index 1. The peripheral's single-DES
		// block command uses only the first 8 bytes of the active key, the same 16 hex digits that
		// des then treats as a DES key.
		peripheral.workKeys[1] = KEY_A;
		peripheral.pin = "246810";
		connect();
		activity.getPinblock(null);
		activity.pinBlock(null);
		// Removes "success;" in front and the two characters after the block.
		String block = pinText().substring("success;".length(), pinText().length() - 2);
		assertEquals(x98("246810", "6217231105000876203"), des(Cipher.DECRYPT_MODE, KEY_A.substring(0, 16), block));
	}

	/** An answer before key entry, here that no connection is open, ends the key polling. */
	@Test
	public void pinBlockWhileNotConnected() {
		tapPolling(() -> activity.pinBlock(null));
		assertEquals("-0000;设备连接断开;\n", pinText());
	}

	@Test
	public void getPinblockUnderTripleDesKey() throws Exception {
		peripheral.workKeys[0] = KEY_B;
		peripheral.pin = "135790";
		connect();
		activity.getPinblock(null);
		String block = pinText().substring("success;".length());
		// Decrypting with all 16 bytes of KEY_B, as triple DES, must give back the X9.8 block of
		// the typed PIN.
		assertEquals(x98("135790", "6224522711000336926"), des(Cipher.DECRYPT_MODE, KEY_B, block));
	}

	@Test
	public void clearPinpadDropsKeys() {
		peripheral.workKeys[0] = KEY_A;
		connect();
		activity.clearPinpad(null);
		assertEquals("初始化成功", pinText());
		// The clear command also resets the main key to zeros and deselects the active key.
		assertNull(peripheral.workKeys[0]);
	}

	@Test
	public void desRsaEncryptsWithMainKey() throws Exception {
		peripheral.mainKey = KEY_A;
		connect();
		activity.desRsa(null);
		// The expected text is eight zero bytes encrypted under the main key.
		assertEquals("success;" + des(Cipher.ENCRYPT_MODE, KEY_A, "0000000000000000"), pinText());
	}

	@Test
	public void loadMainkeyLoadsXorOfComponents() {
		connect();
		((EditText) activity.findViewById(R.id.et_xkey)).setText("0123456789ABCDEF0123456789ABCDEF");
		((EditText) activity.findViewById(R.id.et_ykey)).setText("FFFFFFFFFFFFFFFF0000000000000000");
		activity.loadMainkey(null);
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		// The main key is the XOR of the two components: 0123456789ABCDEF ^ FFFFFFFFFFFFFFFF =
		// FEDCBA9876543210 for the first half. The second half is XORed with zeros and stays as it
		// was.
		assertEquals("FEDCBA98765432100123456789ABCDEF", peripheral.mainKey);

		((EditText) activity.findViewById(R.id.et_ykey)).setText("FFFF");
		// A 4-digit second component is refused with a toast instead of being loaded.
		activity.loadMainkey(null);
		assertEquals("请输入正确的主密钥", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadWorkkeyAnswersCheckValue() throws Exception {
		peripheral.mainKey = KEY_A;
		connect();
		activity.loadWorkkey(null);
		// The peripheral decrypts the work key the app sends 8 bytes at a time in ECB. Both halves
		// are 1111111111111111, so the clear key is that one DES decryption twice; the substring
		// only takes 16 of the ones.
		String clear = des(Cipher.DECRYPT_MODE, KEY_A, "11111111111111111111111111111111".substring(0, 16))
				+ des(Cipher.DECRYPT_MODE, KEY_A, "1111111111111111");
		assertEquals(clear, peripheral.workKeys[0]);
		// The toast carries the check value: eight zero bytes encrypted with the clear work key
		// just loaded.
		assertEquals("success;" + des(Cipher.ENCRYPT_MODE, clear, "0000000000000000"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pinpadInitsAccept() {
		connect();
		activity.pinpadInit(null);
		for (String toast : new String[] { "设置账号结果：0", "设置密钥名：0", "设置主密钥：0", "设置工作密钥：0" }) {
			// showedToast only checks that a toast was shown at some point, so the four may come
			// in any order.
			assertTrue(toast, ShadowToast.showedToast(toast));
		}
		assertEquals("66666666666666666666666666666666", peripheral.mainKey);
		// reset empties the toast list, so the four toasts counted next come from pinpadTestInit
		// alone.
		ShadowToast.reset();
		activity.pinpadTestInit(null);
		assertEquals(4, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("设置工作密钥：0"));
		assertEquals("11111111111111111111111111111111", peripheral.mainKey);
	}

	@Test
	public void pinpadTestToastsPinBlock() throws Exception {
		connect();
		activity.pinpadInit(null);
		peripheral.pin = "654321";
		activity.pinpadTest(null);
		// Rebuilds the clear work key that pinpadInit loads, as the peripheral does, by decrypting
		// each 8-byte half of its encrypted form under pinpadInit's main key. The expected toast
		// is the X9.8 block of 654321 encrypted with that key as triple DES.
		String workKey = des(Cipher.DECRYPT_MODE, "66666666666666666666666666666666", "8B370A0C1AAF02FD")
				+ des(Cipher.DECRYPT_MODE, "66666666666666666666666666666666", "3E919C350E72DB0C");
		String block = des(Cipher.ENCRYPT_MODE, workKey, x98("654321", "6224522711000336926"));
		waitForToast(block);
	}

	@Test
	public void pinpadTestAsFirstTap() throws Exception {
		// No init runs before pinpadTest, so key 0 is preset for it to use.
		peripheral.workKeys[0] = KEY_B;
		peripheral.pin = "135790";
		connect();
		activity.pinpadTest(null);
		waitForToast(des(Cipher.ENCRYPT_MODE, KEY_B, x98("135790", "6224522711000336926")));
	}

	/** A second PIN read on the same iMateInfo waits for the new entry. */
	@Test
	public void imatePinReadTwiceGivesEachEntry() throws Exception {
		peripheral.workKeys[0] = KEY_B;
		connect();
		Answers answers = new Answers();
		iMateInfo imate = new iMateInfo(activity, iMateInfo.Operate.READ_PASSWORD, answers);
		imate.setAccout("6224522711000336926");
		// The two PINs give different blocks, so the second answer must come from the second entry
		// and not from the first.
		for (String pin : new String[] { "111111", "222222" }) {
			peripheral.pin = pin;
			imate.startImate();
			assertEquals(des(Cipher.ENCRYPT_MODE, KEY_B, x98(pin, "6224522711000336926")),
					answers.next().getString("password"));
		}
	}
}
