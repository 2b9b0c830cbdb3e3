/*
 * Drives a Bluetooth printer through the PrinterInstance SDK and turns a JSON print job into
 * printer commands and print calls. printJSONStr first checks the printer status, then walks the
 * job's keys and hands string, bitmap, barCode and twoDbarCode entries to setFont, printImage and
 * the barcode calls. Formatting is sent as hex command strings, converted to bytes, ahead of each
 * entry's content. The connection flag is state shared by openConnection, closeConnection and
 * isConnDevice().
 */
package com.mibelor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Base64;

import com.mibelor.util.CHexConver;
import com.mibelor.util.ImageToHex;
import com.mibelor.util.MyJSONObject;
import com.mibelor.util.ResultUtil;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.monochrome.BitmapConvertor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetootnPrinter implements Serializable {

	private static final long serialVersionUID = 1;
	public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public String deviceName;
	public String macAddr;
	BluetoothDevice mDevice;
	PrinterInstance mPrinter;
	boolean usedFlag = false;
	boolean isPrinterAlone = true; // 是否独立占有打印机，即不与其他所如发票
	boolean isConnected = false;
	/**
	 * Set by openConnection, cleared by closeConnection and read back through isConnDevice().
	 */
	public boolean isConnDevice = false;
	public ImageToHex imageToHex = null;
	OutputStream os;
	InputStream is;

	/**
	 * This is the only constructor that sets mDevice and mPrinter: the address is resolved to a
	 * remote device, and the device is passed to the SDK together with the handler.
	 */
	public BluetootnPrinter(String addr, Handler mHandler) {
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		mPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);
	}

	/**
	 * Takes the streams of the chat service's socket and leaves mPrinter null, so the printing
	 * methods need an object built by the address constructor. If a stream cannot be obtained, the
	 * error is only printed.
	 */
	public BluetootnPrinter(BluetoothChatService bcs) {
		try {
			is = bcs.getBsocket().getInputStream();
			os = bcs.getBsocket().getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开连接
	 */
	public boolean openConnection() {
		// The SDK's return value is overwritten below, so the flag ends up true only when the
		// status read after opening is 0.
		isConnDevice = mPrinter.openConnection();
		if (mPrinter != null && mPrinter.getCurrentStatus() == 0) {
			isConnDevice = true;
		} else {
			isConnDevice = false;
		}
		return isConnDevice;
	}

	/**
	 * 关闭连接
	 */
	public void closeConnection() {
		mPrinter.closeConnection();
		isConnDevice = false;
	}

	/**
	 * Sends the commands in a fixed order: size, rowSpan, columnSpan, angle, underline, bold, then
	 * alignment and tab offset.
	 */
	public void setFont(String xsize, String ysize, String bold, String underline, String incline, String alignment,
			String angle, String tab, String rowSpan, String columnSpan) {
		String sendData = "";
		int xsizeVal = 0;
		if (!"".equals(xsize) && xsize != null) {
			// Sizes are one-based in the job and sent zero-based, truncated after parsing as a
			// double. For example, xsize "2" and ysize "2" give the command "1D2111". A null or
			// empty size gives 0.
			xsizeVal = (int) Double.valueOf(xsize).doubleValue() - 1;
		}
		int ysizeVal = 0;
		if (!"".equals(ysize) && ysize != null) {
			ysizeVal = (int) Double.valueOf(ysize).doubleValue() - 1;
		}
		sendData = "1D21" + xsizeVal + ysizeVal;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));

		String rowSpanStr = "02";
		// Only "0.5" and "1.5" replace the default "02", and the chosen code is written twice into
		// the command.
		if ("0.5".equals(rowSpan)) {
			rowSpanStr = "01";
		} else if ("1.5".equals(rowSpan)) {
			rowSpanStr = "03";
		}
		sendData = "1C53" + rowSpanStr + rowSpanStr;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));

		String columnSpanStr = "01";
		if ("0.5".equals(columnSpan)) {
			columnSpanStr = "01";
		} else if ("1.5".equals(columnSpan)) {
			columnSpanStr = "09";
		}
		sendData = "1B33" + columnSpanStr;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
		String angleStr = "";
		// Any angle other than "90", "180" or "270", null included, sends the last string.
		if ("90".equals(angle)) {
			angleStr = "1B5601";
		} else if ("180".equals(angle)) {
			angleStr = "1B7B01";
		} else if ("270".equals(angle)) {
			angleStr = "1B7B011B5601";
		} else {
			angleStr = "1B56001B7B00";
		}
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(angleStr));
		// 下划线

		String underlineVal = "00";
		// Only the exact text "true" sends "01"; bold follows the same rule.
		if (underline != null && underline.equals("true")) {
			underlineVal = "01";
		}
		sendData = "1C2D" + underlineVal;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
		// 黑体
		String boldVal = "00";
		if (bold != null && bold.equals("true")) {
			boldVal = "01";
		}
		sendData = "1B45" + boldVal;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
		// 对齐
		setAlignment(alignment);
		// 标签
		setTabVal(tab);
	}

	/**
	 * 打印JSON字符串
	 */
	public String printJSONStr(String data) throws InterruptedException {
		String result = "";
		// Status is read right after initPrinter. The four listed codes return a "code;message"
		// string without printing anything, and any other status goes on to print.
		mPrinter.initPrinter();
		switch (mPrinter.getCurrentStatus()) {
		case -2:
			result = "-1503;打印机缺纸";
			return result;
		case -4:
			result = "-9999;打印机开盖";
			return result;
		case -1:
			result = "-1505;打印机状态异常";
			return result;
		case -3:
			result = "-9999;打印机纸将尽";
			return result;
		}
		try {
			MyJSONObject dataJson = new MyJSONObject(data);
			// Sections print in the iterator's key order. Keys other than the four section names
			// are skipped.
			Iterator ites = dataJson.keys();
			while (ites.hasNext()) {
				String str = ites.next().toString();
				if (str.equals("bitmap")) {
					JSONArray bitmapJson = dataJson.getJSONArray("bitmap");
					for (int i = 0; i < bitmapJson.length(); i++) {
						JSONObject tempJson = bitmapJson.optJSONObject(i);
						Map<String, String> bitmap = new HashMap<String, String>();
						Iterator it = tempJson.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							// Every field is read as a string. Fields missing from an entry come
							// out of the map as null, which the helpers treat as their defaults.
							bitmap.put(key, tempJson.getString(key));
						}
						printImage(bitmap.get("path"), bitmap.get("alignment"), bitmap.get("percent"),
								bitmap.get("content"));
					}
					// The 300 ms pause comes once after a whole section, not after each entry.
					Thread.sleep(300);
				}
				if (str.equals("string")) {
					JSONArray strJson = dataJson.getJSONArray("string");
					for (int i = 0; i < strJson.length(); i++) {
						JSONObject tempJson = strJson.optJSONObject(i);
						Map<String, String> strmap = new HashMap<String, String>();
						Iterator it = tempJson.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							strmap.put(key, tempJson.getString(key));
						}
						setFont(strmap.get("xsize"), strmap.get("ysize"), strmap.get("bold"), strmap.get("underline"),
								strmap.get("incline"), strmap.get("alignment"), strmap.get("angle"), strmap.get("tab"),
								strmap.get("rowSpan"), strmap.get("columnSpan"));
						// If content is missing, the text "null" is printed, because the null is
						// concatenated into the string.
						mPrinter.printText(strmap.get("content") + "\r\n");
					}
					Thread.sleep(300);
				}
				if (str.equals("barCode")) {
					JSONArray bCodeJson = dataJson.getJSONArray("barCode");
					for (int i = 0; i < bCodeJson.length(); i++) {
						JSONObject tempJson = bCodeJson.optJSONObject(i);
						Map<String, String> strmap = new HashMap<String, String>();
						Iterator it = tempJson.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							strmap.put(key, tempJson.getString(key));
						}
						setAlignment(strmap.get("alignment"));

						// 一维码
						int height = 60;
						if (strmap.get("height") != null && !strmap.get("height").equals("")) {
							// Height defaults to 60; otherwise it is four times the job value, so
							// "20" gives 80. Length defaults to 2; otherwise it is the job value
							// divided by 5 with integer division, so "12" gives 2. Text that is
							// not an integer throws NumberFormatException, which the JSONException
							// handler does not catch.
							height = Integer.parseInt(strmap.get("height")) * 4;
						}
						int length = 2;
						if (strmap.get("length") != null && !strmap.get("length").equals("")) {
							length = Integer.parseInt(strmap.get("length")) / 5;
						}

						Barcode barcode1 = new Barcode((byte) 73, length, height, 2, strmap.get("content"));

						mPrinter.printBarCode(barcode1);

					}
					Thread.sleep(300);
				}
				if (str.equals("twoDbarCode")) {
					JSONArray twobCodeJson = dataJson.getJSONArray("twoDbarCode");
					for (int i = 0; i < twobCodeJson.length(); i++) {
						JSONObject tempJson = twobCodeJson.optJSONObject(i);
						Map<String, String> strmap = new HashMap<String, String>();
						Iterator it = tempJson.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							strmap.put(key, tempJson.getString(key));
						}
						printTwobCodeJson(strmap.get("content"), strmap.get("length"), strmap.get("left"));

					}
					Thread.sleep(300);
				}

			}
			mPrinter.printText(" \r\n");
		} catch (JSONException e) {
			e.printStackTrace();
			// Only JSON errors are turned into this code; other exceptions propagate to the
			// caller.
			return "-1502;打印数据解析错误";
		}
		return ResultUtil.addSuccess("打印成功");
	}

	// 打印二维码
	public void printTwobCodeJson(String content, String length, String left) {
		// 默认居左

		setAlignment("left");
		setTabVal(left);
		int size = 10;
		if (length != null && !"".equals(length)) {
			size = Integer.parseInt(length) / 2;
		} else {
			size = 10;
		}
		Barcode barcode = new Barcode((byte) 102, 0, 3, 6, content);
		mPrinter.printBarCode(barcode);
	}

	@SuppressWarnings("deprecation")
	public void printImage(String path, String alignment, String percent, String content) {

		Bitmap bitMap2 = null;
		// Base64 content takes precedence over path, and if neither yields a bitmap nothing is
		// sent.
		if (content != null && !"".equals(content)) {
			byte[] decode = Base64.decode(content, Base64.DEFAULT);
			bitMap2 = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		} else if (path != null && !"".equals(path)) {
			bitMap2 = getDiskBitmap(path);
		}

		if (bitMap2 == null) {
			return;
		}
		// A null or empty percent or "1" leaves the image unscaled. Any other value must parse as a
		// double.
		if (percent != null && !percent.equals("") && !percent.equals("1")) {
			double dbPercent = Double.valueOf(percent);
			bitMap2 = resizeImage(path, dbPercent, bitMap2);
		} else {
			System.out.println("不需压缩或放大");
		}

		BitmapConvertor bitmapConvertor = new BitmapConvertor(null);
		Bitmap bitMap = bitmapConvertor.convertBitmap(bitMap2);
		// paperWidth is a static SDK field, so this assignment applies to every printer instance
		// in the process.
		PrinterConstants.paperWidth = 576;
		// "middle" maps to CENTER, "right" to END, and any other value, including null, to START.
		if ("middle".equals(alignment)) {
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.CENTER, 0, false);
		} else if ("right".equals(alignment)) {
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.END, 0, false);
		} else {
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.START, 0, false);
		}
	}

	/**
	 * 设置对齐方式
	 */
	private void setAlignment(String align) {
		// Any value other than "middle" or "right", including "left" and null, sends "1B6100".
		String alignStr = "00";
		if ("middle".equals(align)) {
			alignStr = "01";
		} else if ("right".equals(align)) {
			alignStr = "02";
		}
		String sendData = "1B61" + alignStr;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
	}

	/**
	 * 设置左边标空位(左边位置)
	 */
	private void setTabVal(String tab) {
		int tabVal = 0;
		// With tab "3" the value becomes 30 and "1B243000" is sent. Text that is not an integer is
		// only logged, and the command is still sent with 0. A null or empty tab sends nothing.
		if (tab != null && !"".equals(tab)) {
			try {
				tabVal = Integer.parseInt(tab) * 10;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			String sendData = "1B24" + tabVal + "00";
			mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
		}
	}

	/**
	 * Reads the four bytes ending at start as a little-endian int, with bi[start] as the top byte.
	 * For bytes 01 00 00 00 at positions start-3 through start, the result is 1. start must be
	 * between 3 and bi.length - 1.
	 */
	public int ChangeInt(byte[] bi, int start) {
		int iOutcome = 0;

		iOutcome += (bi[start] & 0xFF) << (8 * 3);
		iOutcome += (bi[start - 1] & 0xFF) << (8 * 2);
		iOutcome += (bi[start - 2] & 0xFF) << 8;
		iOutcome += (bi[start - 3] & 0xFF);

		return iOutcome;
	}

	public boolean isConnDevice() {
		return isConnDevice;
	}

	// 得到本地图片的bitmap, pathString - 本地图片的绝对路径
	private Bitmap getDiskBitmap(String pathString) {
		Bitmap bitmap = null;
		try {
			File file = new File(pathString);
			// Returns null when the file is absent or cannot be decoded, and any exception is
			// swallowed.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(pathString);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Scales both sides by percent and truncates the result, so a 400x200 bitmap with 0.5 becomes
	 * 200x100.
	 */
	public Bitmap resizeImage(String path, double percent, Bitmap mBitmap) {
		if (mBitmap == null) {
			return null;
		}
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		// 设置想要的大小
		int newWidth = (int) (width * percent);
		int newHeight = (int) (height * percent);
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
		// The input bitmap is recycled, so callers must keep only the returned one, as printImage
		// does by reassigning its variable.
		mBitmap.recycle();
		return resizedBitmap;
	}

}
