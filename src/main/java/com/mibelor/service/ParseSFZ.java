package com.mibelor.service;

import android.util.Base64;

import com.mibelor.bean.IDCardBean;
import com.mibelor.jni.JniCall;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 二代身份证: reads the resident ID card through the peripheral. The card data is the 256-byte
 * text block (UTF-16LE) followed by the 1024-byte WLT photo.
 */
public class ParseSFZ {
	private static final String READ_CMD = "7E2549FFFFFF";
	private static final int TEXT_LEN = 256;
	private static final int WLT_LEN = 1024;
	private static final int PHOTO_WIDTH = 102;
	private static final int PHOTO_HEIGHT = 126;
	/** 24-bit BMP of the photo: 54-byte header and rows padded to 4 bytes. */
	private static final int BMP_LEN = 54 + (PHOTO_WIDTH * 3 + 3) / 4 * 4 * PHOTO_HEIGHT;
	/** Nation codes 01 to 56 of the national table, in order. */
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
			"朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
			"拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
			"毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
			"保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();

	/** The card holder as the card's text block gives it. */
	public static class People {
		public String name;
		public String sexCode;
		public String nationCode;
		public String birthday;
		public String address;
		public String idNumber;
		public String issuer;
		public String validFrom;
		public String validTo;
		public byte[] wlt;
	}

	public ParseSFZ(BluetoothChatService mChatService) throws IOException {
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * 设置读卡超时时间, in 100 ms units as the other drivers send it.
	 */
	public boolean setOutTime(int timeout) throws IOException {
		String way = "7E250CFFFFFF";
		int timeout1 = timeout / 100 / 256;
		int timeout2 = timeout / 100 % 256;
		os.write(CHexConver.hexStringToBytes(way + CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1))
				+ CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1))));
		byte[] ack = new byte[1];
		MessageUtils.read(ack, is, 0, 1);
		return "30".equals(CHexConver.byte2HexStr(ack));
	}

	/**
	 * 读卡
	 *
	 * @param fCardTag 卡类型标识, sent after the command
	 */
	public IDCardBean read(String fCardTag) throws IOException {
		IDCardBean bean = new IDCardBean();
		os.write(CHexConver.hexStringToBytes(READ_CMD + CHexConver.byte2HexStr(fCardTag.getBytes())));
		byte[] ack = new byte[1];
		MessageUtils.read(ack, is, 0, 1);
		String ackStr = CHexConver.byte2HexStr(ack);
		if (!"30".equals(ackStr)) {
			bean.setResult(false);
			if ("1B".equals(ackStr)) {
				bean.setCode("-1005");
				bean.setResultMsg("读取超时");
			} else if ("1C".equals(ackStr)) {
				bean.setCode("-9999");
				bean.setResultMsg("取消读卡");
			} else {
				bean.setCode("-1101");
				bean.setResultMsg("读取身份证失败[" + ackStr + "]");
			}
			return bean;
		}
		byte[] data = message.getData(is);
		if (data.length < TEXT_LEN + WLT_LEN) {
			bean.setResult(false);
			bean.setCode("-1101");
			bean.setResultMsg("身份证数据长度错误");
			return bean;
		}
		People people = parse(data);
		bean.setName(people.name);
		bean.setSex("1".equals(people.sexCode) ? "男" : "2".equals(people.sexCode) ? "女" : "未知");
		bean.setNation(nation(people.nationCode));
		bean.setBirthday(people.birthday);
		bean.setAddress(people.address);
		bean.setIdNumber(people.idNumber);
		bean.setIssuer(people.issuer);
		bean.setValidDateBegin(people.validFrom);
		bean.setValidDateEnd(people.validTo);
		byte[] bmp = new byte[BMP_LEN];
		if (new JniCall().wlt2bmp(people.wlt, WLT_LEN, bmp, PHOTO_WIDTH, PHOTO_HEIGHT) > 0) {
			bean.setPhoto(bmp);
			bean.setIdpic(Base64.encodeToString(bmp, Base64.NO_WRAP));
		}
		bean.setResult(true);
		bean.setResultMsg("success");
		return bean;
	}

	private People parse(byte[] data) {
		People people = new People();
		int[] pos = { 0 };
		people.name = text(data, pos, 30);
		people.sexCode = text(data, pos, 2);
		people.nationCode = text(data, pos, 4);
		people.birthday = text(data, pos, 16);
		people.address = text(data, pos, 70);
		people.idNumber = text(data, pos, 36);
		people.issuer = text(data, pos, 30);
		people.validFrom = text(data, pos, 16);
		people.validTo = text(data, pos, 16);
		people.wlt = new byte[WLT_LEN];
		System.arraycopy(data, TEXT_LEN, people.wlt, 0, WLT_LEN);
		return people;
	}

	/** The next len bytes as UTF-16LE, without the trailing blanks that pad each field. */
	private static String text(byte[] data, int[] pos, int len) {
		String s = new String(data, pos[0], len, StandardCharsets.UTF_16LE);
		pos[0] += len;
		return s.replaceAll("[\\s\\u0000]+$", "");
	}

	private static String nation(String code) {
		try {
			int n = Integer.parseInt(code);
			if (n >= 1 && n <= NATIONS.length) {
				return NATIONS[n - 1];
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return "其他";
	}
}
