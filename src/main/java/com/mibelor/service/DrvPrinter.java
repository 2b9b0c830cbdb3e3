/*
 * Sends printer commands over a Bluetooth socket's streams. Each command is a hex payload wrapped
 * by MessageUtils.packetEncryMessage and prefixed with a fixed header. It is then written as bytes
 * and followed by reading the device's reply with getDevEncryResp and a 50 ms pause. The boolean
 * helpers treat an empty reply string as failure; the command methods also return an empty string
 * when they catch any exception.
 */
package com.mibelor.service;

import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机
 */
public class DrvPrinter {

	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();

	public DrvPrinter(BluetoothChatService mChatService) throws IOException {
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * false when the text could not be sent or its reply not read.
	 */
	public boolean printData(String data) throws IOException {
		return !"".equals(printPrinter(data));
	}

	/**
	 * Each paper feed is preceded by an init command. false when either could not be sent or its
	 * reply not read.
	 */
	public boolean printRows(int number) throws IOException {
		// The result is stored first so the init goes out before the feed. With initPrinter()
		// after the && it would run second and be skipped whenever the feed fails.
		boolean initialized = initPrinter();
		return !"".equals(turnPrinter(number)) && initialized;
	}

	/**
	 * 打印机初始化
	 */
	public boolean initPrinter() {
		String result = "";
		try {
			String way = "7E2543FFFFFF";
			String data = "004000";
			String msg = message.packetEncryMessage(data);
			byte[] buff = CHexConver.hexStringToBytes(way + msg);
			os.write(buff);

			// The reply is read off the stream but not checked, so true only means the write and
			// the read raised no exception.
			result = message.getDevEncryResp(is);
			try {
				// The 50 ms pause after each reply spaces this command from the next one sent on
				// the same stream.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 走纸
	 * 
	 * @param row
	 *            移动的行数
	 */
	public String turnPrinter(int row) {
		String result = "";
		try {
			String way = "7E2543FFFFFF";
			// The row count becomes one byte appended as two hex digits after the command code,
			// e.g. row 3 adds one byte of value 3.
			String data = "004101" + CHexConver.byte2HexStr(StringUtil.int2bytes(row, 1));
			String msg = message.packetEncryMessage(data);
			byte[] buff = CHexConver.hexStringToBytes(way + msg);
			os.write(buff);

			result = message.getDevEncryResp(is);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 打印
	 * 
	 * @param content
	 *            打印内容
	 */
	public String printPrinter(String content) {
		String result = "";
		try {
			String way = "7E2543FFFFFF";
			String data = "004202";
			// Text is encoded as GB2312 before hex conversion; String.getBytes substitutes a
			// replacement byte for characters that charset cannot map.
			data += CHexConver.byte2HexStr(content.getBytes("gb2312"));
			String msg = message.packetEncryMessage(data);
			byte[] buff = CHexConver.hexStringToBytes(way + msg);
			os.write(buff);

			result = message.getDevEncryResp(is);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
