/*
 * Drives a PIN pad over a pair of byte streams taken from either an FTDI device adapter or a
 * Bluetooth socket. Almost every command appends a payload wrapped by
 * MessageUtils.packetEncryMessage to the "7E2541FFFFFF" header, sends it and reads the decoded
 * reply through sendEncryMsgReData. A reply of "0000AA" counts as an acknowledgement, and a reply
 * framed as "000002" … "03" carries data between those markers. PIN entry always runs in this
 * order: set the minimum and maximum length, activate a work key for encrypted entry, send a read
 * command, then wait on static flags until getInputPwd or BluedeviceManager.isSetInputPwd ends the
 * wait. After that the reply is read and the keys are closed, and results come back as strings
 * prefixed with success or as "code;message" errors.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DrvPinPad {
	private final String LogTag = "Epinpad";
	/**
	 * Shared by every command; assigned once by a constructor and never replaced.
	 */
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * Per-instance helper that wraps outgoing payloads and reads and unwraps the replies.
	 */
	MessageUtils message = new MessageUtils();
	/**
	 * Static and volatile, so it is one flag for all instances. A waiting read sets it true, and
	 * another thread clears it through getInputPwd; volatile lets the polling loop see that
	 * change.
	 */
	public static volatile boolean isInputPwd = false;
	public static volatile boolean isInputPwd2 = false;

	public DrvPinPad(FT_Device m_ftdev) {
		// Both streams wrap the same FTDI device, so writes and reads share that one channel.
		os = new OsAdapter(m_ftdev);
		is = new IsAdapter(m_ftdev);
	}

	public DrvPinPad(BluetoothChatService mChatService) throws IOException {
		// The socket is fetched twice; both streams must come from the same connected socket, or
		// the call throws IOException.
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * 明文密码
	 * 
	 * @param putLen
	 *            密码长度
	 * @return
	 * @throws IOException
	 */
	public String getPin(int putLen) throws IOException {
		boolean flag = true;
		String result = "";
		// setPinPad returns "0000" only when every setup step was acknowledged. Any other value is
		// its own error string, returned unchanged with no read attempted.
		result = setPinPad(putLen, 0, false);
		if (!"0000".equals(result)) {
			flag = false;
		}
		if (flag) {
			result = readPinpad(os, is);
			if (!result.startsWith("success")) {
				// readPinpad hands back the raw parsed reply on failure, for example "000066",
				// which is mapped here to "-1201;用户取消输入".
				result = getResultErr(result);
			}
			// Close is sent after success and after failure alike, and its result is ignored.
			clsEPinpad(os, is);
		}
		return result;
	}

	/**
	 * 明文密码，需输入两次
	 * 
	 * @param putLen
	 *            密码长度
	 * @return
	 * @throws IOException
	 */
	public String getPinDouble(int putLen) throws IOException {
		boolean flag = true;
		String result = "";
		result = setPinPad(putLen, 0, false);
		if (!"0000".equals(result)) {
			flag = false;
		}
		if (flag) {
			result = readPinpad(os, is);
			if (result.startsWith("success")) {
				// 处理第二次输入密码
				String result2 = readPinpadAgain(os, is);
				if (result2.startsWith("success")) {
					// The whole success strings are compared, so both entries must yield the same
					// digits.
					if (result2.equals(result)) {
						result = result2;
					} else {
						result = "-1202;密码输入不一致";
					}
				} else {
					result = getResultErr(result2);
				}
			} else {
				// Only the first read failed here; the second read is never started.
				result = getResultErr(result);
			}
			clsEPinpad(os, is);
			flag = false;
		}
		return result;
	}

	/**
	 * 密文密码
	 * 
	 * @param keyname
	 *            未使用
	 * @param cryptdata
	 *            卡号
	 * @param cipherTpye
	 *            加密方式:1--三次DES加密,其他--单次DES加密
	 * @param putLen
	 *            密码长度
	 * @param workKeyCode
	 *            工作密钥索引
	 * @return
	 * @throws IOException 
	 */
	public String getPinBlock(String keyname, String cryptdata, int cipherTpye, int putLen, int workKeyCode) throws IOException {
		boolean flag = true;
		String result = "";
		// Passing true adds work-key activation to the setup, so workKeyCode must already be
		// loaded.
		result = setPinPad(putLen, workKeyCode, true);
		if (!"0000".equals(result)) {
			flag = false;
		}
		if (flag) {
			result = readEPinpad(os, is, cryptdata, cipherTpye);
			if (!result.startsWith("success")) {
				result = getResultErr(result);
			}
			clsEPinpad(os, is);
			flag = false;
		}
		return result;
	}

	/**
	 * 密文密码，需输入两次
	 * 
	 * @param cryptdata
	 *            卡号
	 * @param cipherTpye
	 *            加密方式:1--三次DES加密,其他--单次DES加密
	 * @param putLen
	 *            密码长度
	 * @param workKeyCode
	 *            工作密钥索引
	 * @return
	 * @throws IOException 
	 */
	public String getPinBlockDouble(String cryptdata, int cipherTpye, int putLen, int workKeyCode) throws IOException {
		boolean flag = true;
		String result = "";
		result = setPinPad(putLen, workKeyCode, true);
		if (!"0000".equals(result)) {
			flag = false;
		}
		if (flag) {
			result = readEPinpad(os, is, cryptdata, cipherTpye);
			if (result.startsWith("success")) {
				// 处理第二次输入密码
				String result2 = readEPinpadAgain(cryptdata, cipherTpye);
				if (result2.startsWith("success")) {
					if (result2.equals(result)) {
						result = result2;
					} else {
						result = "-1202;密码输入不一致";
					}
				} else {
					result = getResultErr(result2);
				}
			} else {
				result = getResultErr(result);
			}
			clsEPinpad(os, is);
			flag = false;
		}
		return result;
	}

	/**
	 * Minimum and maximum are both set from putLen, each clamped to 0..6. The steps run in the
	 * order min, max, activate and stop at the first unacknowledged one, whose code (-99401,
	 * -99402, -99403) becomes the result.
	 */
	private String setPinPad(int putLen, int workKeyCode, boolean isActPinpad) throws IOException {
		boolean flag = true;
		String result = "0000";
		if (!setEPinpadMinPassword(os, is, putLen)) {
			flag = false;
			result = "-99401;设置键盘最小输入失败，请确认设备及密码键盘连接!";
		}

		if (flag && !setEPinpadMaxPassword(os, is, putLen)) {
			flag = false;
			result = "-99402;设置键盘最大输入失败，请确认设备及密码键盘连接!";
		}

		if (isActPinpad && flag && !actEPinpadWorkKey(os, is, workKeyCode)) {
			flag = false;
			result = "-99403;激活密码键盘失败，请确认设备及密码键盘连接!";
		}
		return result;
	}

	/**
	 * Maps the raw reply of a failed read to a caller-facing code; anything that is neither of the
	 * two known replies becomes -1205.
	 */
	private String getResultErr(String dataErr) {
		String result = "";
		if ("000066".equals(dataErr)) {
			result = "-1201;用户取消输入";
		} else if ("00001B".equals(dataErr)) {
			result = "-1206;密码输入超时";
		} else {
			result = "-1205;获取按键输入错误";
		}
		return result;
	}

	public boolean setOutTime(int timeout) throws IOException {
		String way = "7E250CFFFFFF";
		// Timeout is divided by 100 and split into a high and a low byte, e.g. 30000 → 300 → high
		// 1, low 44 → "01" + "2C". The high part fits one byte only while timeout/100 stays below
		// 65536.
		timeout = timeout / 100;
		int timeout1 = timeout / 256;
		int timeout2 = timeout % 256;
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
		String PREFIX = way + hexTimeout1 + hexTimeout2;
		os.write(CHexConver.hexStringToBytes(PREFIX));
		byte[] ack = new byte[1];// ACK应答
		// Exactly one byte is read as the reply, with no packet unwrapping.
		MessageUtils.read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);
		if (result.equals("30")) {// ACK==0x30,成功
			return true;
		}
		return false;
	}

	private String readEPinpad(OutputStream os, InputStream is, String cardno, int cipherTpye) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "";
		// cipherTpye 1 and every other value differ only in the prefix; the card field is always
		// the 12 digits from getPin98Cardno.
		if (cipherTpye == 1) {// 3des
			DATA = "00601B493034" + CHexConver.addHex30(getPin98Cardno(cardno)) + "0D0A";
		} else {// 单des
			DATA = "00601B353034" + CHexConver.addHex30(getPin98Cardno(cardno)) + "0D0A";
		}
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		/** 等待输入密码 **/
		isInputPwd = true;
		// Waits in 500 ms steps until getInputPwd clears isInputPwd or
		// BluedeviceManager.isSetInputPwd turns false. The sleep is retried after an interruption.
		while (isInputPwd && BluedeviceManager.isSetInputPwd) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The reply is read only after the wait ends, so it is the device's answer to the entry
		// just finished.
		String resp = message.getDevEncryResp(is);// 读取应答
		result = message.parseEncryMessage(resp);// 解密应答包
		// A framed reply keeps what lies between the six-character head and the two-character
		// tail, e.g. "000002" + X + "03" → X, which then passes through removeHex30. Any other
		// reply is returned raw so the caller can map it.
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = ResultUtil.addSuccess(CHexConver.removeHex30(result.substring(6, result.length() - 2)));
		}
		return result;
	}

	/**
	 * Same as readEPinpad except for the payload and the flag: it sets and polls isInputPwd2,
	 * which getInputPwd also clears.
	 */
	private String readEPinpadAgain(String cardno, int cipherTpye) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "";
		if (cipherTpye == 1) {// 3des
			DATA = "00601B493134" + CHexConver.addHex30(getPin98Cardno(cardno)) + "0D0A";
		} else {// 单des
			DATA = "00601B353134" + CHexConver.addHex30(getPin98Cardno(cardno)) + "0D0A";
		}
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		/** 等待输入密码 **/
		isInputPwd2 = true;
		while (isInputPwd2 && BluedeviceManager.isSetInputPwd) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);// 读取应答
		result = message.parseEncryMessage(resp);// 解密应答包
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = ResultUtil.addSuccess(CHexConver.removeHex30(result.substring(6, result.length() - 2)));
		}
		return result;
	}

	/**
	 * Plain-text entry has no card field; the payload is fixed.
	 */
	private String readPinpad(OutputStream os, InputStream is) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "00601B00300D0A";
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		/** 等待输入密码 **/
		isInputPwd = true;
		while (isInputPwd && BluedeviceManager.isSetInputPwd) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);// 读取应答
		result = message.parseEncryMessage(resp);// 解密应答包
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			// The framed body passes through removeHex30 and is prefixed with success; an unframed
			// reply stays raw for getResultErr.
			String pwd = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(pwd);
		}
		return result;
	}

	/**
	 * Second plain-text entry, waiting on isInputPwd2 instead of isInputPwd.
	 */
	private String readPinpadAgain(OutputStream os, InputStream is) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "00601B00310D0A";
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		/** 等待输入密码 **/
		isInputPwd2 = true;
		while (isInputPwd2 && BluedeviceManager.isSetInputPwd) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);// 读取应答
		result = message.parseEncryMessage(resp);// 解密应答包
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			String pwd = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(pwd);
		}
		return result;
	}

	public int getInputPwd() throws IOException {
		byte[] STX = new byte[2], lenBt = new byte[1];
		int len = 0;
		// Two bytes are read first and compared as hex text against the known key codes.
		MessageUtils.read(STX, is, 0, 2);
		String result = CHexConver.byte2HexStr(STX);
		// "001B" and "0066" end both waits and return 0 without reading a length byte.
		if (result.equals("001B")) {
			isInputPwd = false;
			isInputPwd2 = false;
			return 0;
		} else if (result.equals("0066")) {
			isInputPwd = false;
			isInputPwd2 = false;
			return 0;
		} else {
			// "000D" also ends both waits, but a length byte is still read below.
			if (result.equals("000D")) {
				isInputPwd = false;
				isInputPwd2 = false;
			}
			MessageUtils.read(lenBt, is, 0, 1);
			String lenStr = CHexConver.byte2HexStr(lenBt);
			// A single "2A" byte is skipped, and the byte after it is taken as the length.
			if ("2A".equals(lenStr)) {
				MessageUtils.read(lenBt, is, 0, 1);
			}
			// A byte is signed in Java, so a length byte above 0x7F returns a negative int.
			len = lenBt[0];
		}
		return len;
	}

	/**
	 * 获取公钥
	 * 
	 * @param type
	 *            1--00,其他--01
	 * @return
	 * @throws IOException 
	 */
	public String getPublicKey(int type) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String typeStr = "";
		// Only 1 selects "00"; every other value, including 0, selects "01".
		if (type == 1) {
			typeStr = "00";
		} else {
			typeStr = "01";
		}
		String DATA = "00601B32" + typeStr + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		// A framed reply is unwrapped and marked success; otherwise the raw reply, possibly null,
		// is returned.
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(result);
		}

		return result;
	}

	/**
	 * 获取键盘序列号
	 * 
	 * @return
	 * @throws IOException 
	 */
	public String getSerialNo() throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// Fixed payload with no arguments; the reply is unwrapped only when framed.
		String DATA = "00601B310D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}

	private boolean setEPinpadMinPassword(OutputStream os, InputStream is, int minLen) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// Clamping keeps minLen to one decimal digit appended after "303", e.g. putLen 8 → 6 →
		// "3036".
		if (minLen > 6) {
			minLen = 6;
		}
		if (minLen < 0) {
			minLen = 0;
		}
		String DATA = "00601B4E303" + minLen + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		// Only the exact acknowledgement counts; a null or framed reply gives false.
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	private boolean setEPinpadMaxPassword(OutputStream os, InputStream is, int maxLen) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// Same clamping as the minimum, so the two lengths always match when set from the same
		// putLen.
		if (maxLen > 6) {
			maxLen = 6;
		}
		if (maxLen < 0) {
			maxLen = 0;
		}
		String DATA = "00601B4F303" + maxLen + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	/**
	 * 装载主密钥
	 * 
	 * @param primaryKey
	 *            主密钥
	 * @param code
	 *            主密钥索引
	 * @param cipherTpye
	 *            密文方式：1--三次DES加密,2--单次DES加密
	 * @return
	 * @throws IOException 
	 */
	public String setMainKey(String primaryKey, int code, int cipherTpye) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String type = "";
		String mainKey = primaryKey;
		if (cipherTpye == 1) {// 3des
			type = "00";
		} else if (cipherTpye == 2) {// 单des
			type = "01";
			// Only type 2 reorders the key; chengData returns "" for keys under 192 characters,
			// which is rejected just below.
			mainKey = chengData(primaryKey);
		}
		if ("".equals(mainKey)) {
			return "主秘钥数据格式错误";
		}
		// code is appended as decimal text after "303", so a value of 10 or more adds extra
		// characters to the payload.
		String DATA = "00601B33" + type + "303" + code + CHexConver.addHex30(mainKey) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		// Unlike most commands, only the prefix is checked, yet the last two characters are still
		// dropped.
		if (result != null && result.startsWith("000002")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}

	/**
	 * 装载工作密钥
	 * 
	 * @param workkey
	 *            工作密钥
	 * @param mainKeyCode
	 *            主密钥索引
	 * @param code
	 *            工作密钥索引
	 * @param cipherTpye
	 *            密文方式：1--三次DES加密,2--单次DES加密
	 * @return
	 * @throws IOException 
	 */
	public String loadWorkKey(String workkey, int mainKeyCode, int code, int cipherTpye) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String cmd = "";
		String encryptData = "";
		// The zero block sent after loading is 16 characters for type 1 and 32 for type 2.
		if (cipherTpye == 1) {
			cmd = "1B53";
			encryptData = "0000000000000000";
		} else if (cipherTpye == 2) {
			cmd = "1B34";
			encryptData = "00000000000000000000000000000000";
		}
		// Each index is written as "0" plus its decimal text, e.g. 3 → "03".
		String mainKeyCodeStr = "0" + mainKeyCode;
		String codeStr = "0" + code;
		String DATA = "0060" + cmd + CHexConver.addHex30(mainKeyCodeStr + codeStr + workkey) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		// Load, activate and encrypt run in that order, each only after the previous one is
		// acknowledged. The desEPinpad output is then marked success even if it is unframed.
		if ("0000AA".equals(result)) {
			boolean act = actEPinpadWorkKey(os, is, code);
			if (act) {
				result = desEPinpad(os, is, encryptData, cipherTpye);
				result = ResultUtil.addSuccess(result);
			} else {
				result = "激活失败";
			}
		}
		return result;
	}

	public String desRsa(String data) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String cmd = "";
		cmd = "1B30";
		// The data passes through addHex30, and a reply with the "000002" prefix is unwrapped with
		// its last two characters dropped.
		String DATA = "0060" + cmd + CHexConver.addHex30(data) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result != null && result.startsWith("000002")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}

	private boolean setEPinpadPrimaryKey(OutputStream os, InputStream is, String primaryKey) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// Reached only through loadPrimaryKey.
		String DATA = "00601B4D3030" + CHexConver.addHex30(primaryKey) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	private boolean setEPinpadWorkKey(OutputStream os, InputStream is, String workkey) throws IOException {
		// Keys shorter than 32 characters are refused; longer ones are cut to 32.
		if (workkey.length() < 32) {
			return false;
		}
		String msg = "7E2541FFFFFF";
		String result = "";
		workkey = workkey.substring(0, 32);
		String DATA = "00601B5330303031" + CHexConver.addHex30(workkey) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	private boolean setEPinpadWorkKey2(OutputStream os, InputStream is, String primarykey) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "00601B4B30303030" + CHexConver.addHex30(primarykey) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	private boolean actEPinpadWorkKey(OutputStream os, InputStream is, int workKeyCode) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// workKeyCode is written twice as a single decimal digit after "303", so values of 10 or
		// more lengthen the payload.
		String DATA = "00601B41303" + workKeyCode + "303" + workKeyCode + "30320D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	/**
	 * DES加密
	 * 
	 * @param os
	 * @param is
	 * @param pinblock
	 *            加密数据
	 * @param cipherTpye
	 *            1--三次DES加密,其他--单次DES加密
	 * @return
	 * @throws IOException 
	 */
	private String desEPinpad(OutputStream os, InputStream is, String pinblock, int cipherTpye) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String cmd = "";
		if (cipherTpye == 1) {// 3des
			cmd = "1B48";
		} else {// 单des
			cmd = "1B36";
		}
		// pinblock is inserted as is, without addHex30, unlike the other payloads.
		String DATA = "0060" + cmd + pinblock + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
		}
		return result;
	}

	/**
	 * 3des解密
	 * 
	 * @param os
	 * @param is
	 * @param data
	 * @return
	 * @throws IOException 
	 */
	private String undesEPinpad(OutputStream os, InputStream is, String data) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// The data passes through addHex30; a reply is unwrapped only when fully framed.
		String DATA = "00601B4A" + CHexConver.addHex30(data) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
		}
		return result;
	}

	/**
	 * 清除数据
	 * 
	 * @return
	 * @throws IOException 
	 */
	public boolean clear() throws IOException {
		String result = "";
		String msg = "7E2541FFFFFF";
		String DATA = "00601B520D01";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		// True only for the exact acknowledgement "0000AA".
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	public boolean setSensitivity(int sensitivity) throws IOException {
		// Uses a different header and sends raw bytes with no packet wrapping; any value other
		// than 1 or 2 selects "03".
		String msg = "7E25BDFFFFFF";
		String DATA = "";
		if (sensitivity == 1) {
			DATA = msg + "01";
		} else if (sensitivity == 2) {
			DATA = msg + "02";
		} else {
			DATA = msg + "03";
		}
		os.write(CHexConver.hexStringToBytes(DATA));
		byte[] ack = new byte[1];// ACK应答
		// As with setOutTime, one raw byte is read as the reply.
		MessageUtils.read(ack, is, 0, 1);
		String ackStr = CHexConver.byte2HexStr(ack);
		if ("30".equals(ackStr)) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭按键
	 * 
	 * @param os
	 * @param is
	 * @return
	 * @throws IOException 
	 */
	private boolean clsEPinpad(OutputStream os, InputStream is) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		// Called after every PIN entry; callers ignore its boolean.
		String DATA = "00601B430D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os, is, msg);
		if ("0000AA".equals(result)) {
			return true;
		}
		return false;
	}

	/**
	 * 读取按键
	 * 
	 * @param os
	 * @param is
	 * @param cardno
	 * @return
	 * @throws IOException 
	 */
	private String readEPinpad(OutputStream os, InputStream is, String cardno) throws IOException {
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "00601B493034" + CHexConver.addHex30(getPin98Cardno(cardno)) + "0D0A";
		msg += message.packetEncryMessage(DATA);
		// Unlike the two-argument-plus-type version, this sends and reads in one call with no wait
		// on the input flags.
		result = message.sendEncryMsgReData(os, is, msg);
		if (result != null && result.startsWith("000002") && result.endsWith("03")) {
			result = CHexConver.removeHex30(result.substring(6, result.length() - 2));
		}
		return result;
	}

	/**
	 * 取出卡号中去掉最后一位后的后12位，不足12位补0
	 * 
	 * @param cardno
	 * @return
	 */
	private String getPin98Cardno(String cardno) {
		// Null or empty input gives twelve zeros.
		if (cardno == null || cardno.equals("")) {
			return "000000000000";
		}
		String result = "";
		int len = 12;
		String cover = "0";
		if (cardno.length() < len) {
			result = cardno.substring(0, cardno.length());
		} else if (cardno.length() > len) {
			// For longer numbers the last digit is dropped and the 12 before it are kept, e.g.
			// "6222021234567890" → substring(3, 15) → "202123456789". A number of exactly 12 keeps
			// its last digit.
			result = cardno.substring(cardno.length() - 1 - len, cardno.length() - 1);
		} else {
			result = cardno;
		}
		if (result.length() < len) {
			// Zeros are appended on the right, e.g. "12345" → "123450000000".
			for (int i = 0; i < len - cardno.length(); i++) {
				result += cover;
			}
		}
		return result;
	}

	public String chengData(String mainKey) {
		// Moves the last 64 characters between the first 128 and the rest. With 256 characters the
		// result is [0,128) + [192,256) + [128,192); with exactly 192 the output equals the input.
		int length = mainKey.length();
		if (length < 192) {
			return "";
		}
		String C1 = mainKey.substring(0, 128);
		String C3 = mainKey.substring(length - 64, length);
		String C2 = mainKey.substring(0, length - 64).substring(128);
		return C1 + C3 + C2;
	}

	public boolean loadPrimaryKey(String primaryKey) throws IOException {
		// Passes the key straight through, with no format check.
		return setEPinpadPrimaryKey(os, is, primaryKey);
	}

	/**
	 * 加载工作秘钥
	 * 
	 * @param workkey
	 * @return
	 * @throws IOException 
	 */
	public String loadWorkkey(String workkey) throws IOException {
		// Fixed defaults: main key index 0, work key index 0, type 1.
		return loadWorkKey(workkey, 0, 0, 1);
	}

	/**
	 * 获取PIN Entry（算法）
	 * 
	 * @param cryptdata
	 * @param pwdLen
	 * @return
	 * @throws IOException 
	 */
	public String getPinBlock(String cryptdata, int pwdLen) throws IOException {
		// Uses type 1 and work key index 0 and passes no key name.
		return getPinBlock(null, cryptdata, 1, pwdLen, 0);
	}

	/**
	 * 获取PIN Entry Double
	 * 
	 * @param cryptdata
	 * @param pwdLen
	 * @return
	 * @throws IOException 
	 */
	public String getPinBlockDouble(String cryptdata, int pwdLen) throws IOException {
		// Same defaults as the single-entry shortcut, but asks for the PIN twice.
		return getPinBlockDouble(cryptdata, 1, pwdLen, 0);
	}
}
