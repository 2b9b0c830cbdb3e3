/*
 * Drives a fingerprint module over either an FTDI device wrapped in stream adapters or a Bluetooth
 * socket's streams. Most commands are framed by getWholeCmd and written in one piece. getResult
 * then reads the reply field by field into a semicolon-joined string, and parseResult turns that
 * into a ResultUtil success or a "code;message" error. getInfo stores the image size that
 * readFingerPrint needs to build its BMP. fingerPrinterNH instead uses a frame delimited by 02 and
 * 03 bytes whose body is Base64 text. All methods share one pair of streams and expect the next
 * bytes read to be the reply to their own request.
 */
package com.mibelor.service;

import android.util.Log;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.BASE64.BASE64Decoder;
import com.mibelor.BASE64.BASE64Encoder;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.FpImage;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;
import com.mibelor.util.Timer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UART指纹仪
 */
public class Fingerprint {
	/**
	 * Status values from the reply's ACK field, mapped by getAckInfo to "code;message" strings; 15
	 * has no constant.
	 */
	private static final int TCR_SUCC = 0;// 操作成功
	private static final int TCR_FAIL = 1;// 读取指纹错误
	private static final int TCR_ERRO = 2;// 错误
	private static final int TCR_TMOT = 3;// 读取指纹超时
	private static final int TCR_NODV = 4;// 传感器无输出
	private static final int TCR_FLSH = 5;// 写闪存错误
	private static final int TCR_NOFP = 6;// 传感器上无手指存在
	private static final int TCR_NOSM = 7;// 值不相关
	private static final int TCR_NOMT = 8;// 值不匹配
	private static final int TCR_EPLB = 9;// 库为空
	private static final int TCR_TOLV = 10;// 请抬起手
	private static final int TCR_NMEM = 11;// 内存不足
	private static final int TCR_NSUP = 12;// 不支持的命令
	private static final int TCR_LESS = 13;// 放置时间过短
	private static final int TCR_CNCL = 14;// 取消操作
	private static final int LSE_PARA_ERR = 16;// 参数无效
	private static final int LSE_LEN_ERR = 17;// 帧长度错误
	private static final int LSE_FMT_ERR = 18;// 帧类型错误
	private static final int LSE_TOO_LEN = 19;// 帧太长
	private static final int TCR_BUSY = 255;// 忙

	/**
	 * Command codes that begin each command string and are matched against the reply's CMD field
	 * in parseResult.
	 */
	private final String ORD_SPEC = "00";
	private final String ORD_INFO = "61";// 读取图像尺寸信息
	private final String ORD_BAUD = "62";// 更改所使用的波特率
	private final String ORD_REGI = "63";// 采集指纹注册
	private final String ORD_VERI = "64";// 验证采集比对
	private final String ORD_FLSR = "65";// 从FLASH缓冲区读取特征
	private final String ORD_FLSW = "66";// 将特征写入FLASH缓冲区
	private final String ORD_DITO = "67";
	private final String ORD_LINK = "68";
	private final String ORD_STEP = "69";
	private final String ORD_HINT = "6A";
	private final String ORD_SCFG = "71";
	private final String ORD_LOAD = "72";
	private final String ORD_CTRL = "74";
	private final String ORD_RSTX = "75";
	private final String ORD_CBRT = "76";

	private String way = "7e2546ffffff0a";
	private String HDR = "7E";
	private String FTM = "53";
	/**
	 * Filled only by a successful ORD_INFO reply. They stay zero until then, which makes
	 * readFingerPrint call getInfo first.
	 */
	private int fpr_width;
	private int fpr_height;

	// 底层通讯参数
	private OutputStream os = null;
	private InputStream is = null;

	public Fingerprint(FT_Device ft_Device) {
		this.os = new OsAdapter(ft_Device);
		this.is = new IsAdapter(ft_Device);
	}

	public Fingerprint(BluetoothChatService mChatService) throws IOException {
		this.os = mChatService.getBsocket().getOutputStream();
		this.is = mChatService.getBsocket().getInputStream();
	}

	private String getWholeCmd(String cmd) {
		// The checksum is hexStrXOR over the frame-type code and the command. Command and checksum
		// then pass through addHex30, while way, HDR and FTM are sent as they are.
		String CHK = CHexConver.hexStrXOR(FTM + cmd);
		String wholeCmd = way + HDR + FTM + CHexConver.addHex30(cmd + CHK);
		return wholeCmd;
	}

	/**
	 * 获取指纹图像尺寸信息
	 * 
	 * @return
	 * @throws IOException
	 */
	public String getInfo() throws IOException {
		String cmd = ORD_INFO + "0000000100";
		String wholeCmd = getWholeCmd(cmd);
		os.write(CHexConver.hexStringToBytes(wholeCmd));
		String result = getResult(is);
		return parseResult(result);
	}

	/**
	 * 指纹采集采样注册
	 * 
	 * @return
	 * @throws IOException
	 */
	public String regist() throws IOException {
		String cmd = ORD_REGI + "0000000100";
		String wholeCmd = getWholeCmd(cmd);
		os.write(CHexConver.hexStringToBytes(wholeCmd));
		String result = getResult(is);
		return parseResult(result);
	}

	/**
	 * 获取指纹特征码
	 * 
	 * @return
	 * @throws IOException
	 */
	public String fingerPrinter() throws IOException {
		Log.d("fingerTest", "start");
		String cmd = ORD_VERI + "0000000102";
		String wholeCmd = getWholeCmd(cmd);
		Log.d("fingerTest", wholeCmd);
		MessageUtils.sendData(os, CHexConver.hexStringToBytes(wholeCmd));
		String result = getResult(is);
		Log.d("fingerTest", result);
		return parseResult(result);
	}

	public String fingerPrinterNH() throws IOException {
		String result = "";
		Timer tm = null;
		boolean isOutTime = false;
		String way = "7E2546FFFFFF";
		String msg = way + "0241414D33624E457633673D3D03";
		// 连续采集，超时时间
		int timeOutMs = 5 * 1000;
		if (timeOutMs > 0) {
			tm = new Timer(timeOutMs);
			tm.start();
		}
		do {
			if (timeOutMs > 0 && tm.timeOut()) {
				isOutTime = true;
				break;
			}
			try {
				// Each pass sleeps 500 ms before sending, so requests go out at most about twice a
				// second.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			os.write(CHexConver.hexStringToBytes(msg));

			result = getDevRespForFinger(is);
		} while (("".equals(result) || "414151344D57414D7977453D".equals(result)) && !isOutTime);

		result = analysisData(result);
		// A null result (decode failure), an empty one, or one particular decoded value all give
		// the retry message. Anything else is returned with 0000 in front.
		return result == null || "00043831600CCB01".equals(result) || result.equals("") ? "指纹获取失败，请重新按指纹！" : ("0000" + result);
	}

	/**
	 * BASE64加解密数据
	 * 
	 * @param str
	 * @return
	 */
	public static String analysisData(String str) {
		if (str == null || str.equals("")) {
			return "";
		}
		BASE64Decoder decoder = new BASE64Decoder();
		BASE64Encoder encoder = new BASE64Encoder();
		String result = null;
		try {
			// The frame body is hex for Base64 text. It is turned back into text, decoded to
			// bytes, and handled as hex from then on.
			String f = CHexConver.hexStr2Str(str);
			byte[] bytes = decoder.decodeBuffer(f);
			result = CHexConver.byte2HexStr(bytes);
			if ("00043831600CCB01".equals(result)) {
				return result;
			}
			// Drops the first 6 bytes (12 hex digits) and the last 4 (8 hex digits) before
			// re-encoding, e.g. 20 decoded bytes leave 10 bytes of feature. Fewer than 10 decoded
			// bytes make subSequence throw, which returns null.
			String feature = result.subSequence(12, result.length() - 8).toString();
			byte[] bytes2 = CHexConver.hexStringToBytes(feature);
			result = encoder.encodeBuffer(bytes2);
		} catch (Exception e) {
			return null;
		}
		// Removes any spaces or line breaks in the encoder output so the feature comes back as one
		// string.
		return replaceBlank(result);
	}

	/**
	 * 去空格
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 获取指纹数据
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private String getDevRespForFinger(InputStream is) throws IOException {
		int start = 0;
		int len = 1;
		String stxTem = "";
		String stx = "";
		byte[] STX = new byte[len];
		read(STX, is, start, len);
		stxTem = CHexConver.byte2HexStr(STX);
		// Only a frame that starts with 02 is collected, up to 03; neither marker is kept. Any
		// other first byte consumes one byte and returns "". The read blocks until 03 arrives; the
		// stream ending before it throws EOFException.
		if ("02".equals(stxTem)) {
			String result = "";
			while (!"03".equals(result)) {
				if (read(STX, is, start, len) == -1) {
					throw new EOFException();
				}
				result = CHexConver.byte2HexStr(STX);
				if (!"03".equals(result)) {
					stx += result;
				}
			}
		}
		return stx;
	}

	/**
	 * 获取结果帧
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private String getResult(InputStream is) throws IOException {
		byte[] hdr = new byte[1];
		read(hdr, is, 0, 1);
		String HDR = CHexConver.byte2HexStr(hdr);
		// 1B and 1C arrive as a single byte with no further fields, and parseResult maps them to
		// the timeout and cancel messages. This local HDR hides the field of the same name.
		if ("1B".equals(HDR) || "1C".equals(HDR)) {
			return HDR;
		}
		byte[] fmt = new byte[1];
		read(fmt, is, 0, 1);
		byte[] cmd = new byte[2];
		read(cmd, is, 0, 2);
		byte[] ack = new byte[2];
		read(ack, is, 0, 2);
		byte[] len = new byte[8];
		read(len, is, 0, 8);
		// The 8 length bytes go through removeHex30 before being read as an integer. The payload
		// then takes two bytes per counted unit, so a length of 0x100 reads 512 bytes.
		String lenStr = CHexConver.removeHex30(CHexConver.byte2HexStr(len));
		int length = CHexConver.hexStr2Int(lenStr);
		// Rejecting values above Integer.MAX_VALUE / 2 keeps length * 2 from overflowing an int.
		if (length < 0 || length > Integer.MAX_VALUE / 2) {
			return "";
		}
		byte[] data = readData(is, length * 2);
		if (data == null) {
			return "";
		}
		byte[] chk = new byte[2];
		read(chk, is, 0, 2);
		String FMT = CHexConver.byte2HexStr(fmt);
		String CMD = byte2hexStr_30(cmd);
		String ACK = byte2hexStr_30(ack);
		String LEN = byte2hexStr_30(len);
		String DATA = byte2hexStr_30(data);
		String CHK = byte2hexStr_30(chk);
		// parseResult takes CMD, ACK, LEN and DATA from positions 2 to 5 of this string.
		return HDR + ";" + FMT + ";" + CMD + ";" + ACK + ";" + LEN + ";" + DATA + ";" + CHK;
	}

	/**
	 * 设置指纹读取超时时间
	 * 
	 * @param timeout
	 * @return
	 */
	public boolean setOutTime(int timeout) throws IOException {
		String way = "7E250CFFFFFF";
		// The timeout in milliseconds is sent in 100 ms units as a high byte and a low byte. For
		// example, 30000 ms is 300 units, sent as 1 and 44.
		int timeout1 = timeout / 100 / 256;
		int timeout2 = timeout / 100 % 256;
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
		MessageUtils.sendData(os, CHexConver.hexStringToBytes(way + hexTimeout1 + hexTimeout2));
		byte[] ack = new byte[1];
		read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);
		if (result.equals("30")) {
			return true;
		}
		return false;
	}

	/**
	 * 解析结果
	 * 
	 * @param result
	 * @return
	 */
	private String parseResult(String result) {
		if ("".equals(result)) {
			return "-99502;读取指纹数据长度有问题";
		}
		String[] results = result.split(";");
		if ("1B".equals(results[0])) {
			return "-1303;读取指纹超时";
		} else if ("1C".equals(results[0])) {
			return "-99501;取消操作";
		}
		String CMD = results[2];
		String ACK = results[3];
		String LEN = results[4];
		String DATA = results[5];
		CHexConver.hexStringToBytes(CMD);
		byte[] ack = CHexConver.hexStringToBytes(ACK);
		CHexConver.hexStringToBytes(LEN);
		byte[] data = CHexConver.hexStringToBytes(DATA);

		// ack[0] & 0xFF turns the signed byte into 0 to 255, so a busy reply of 0xFF reaches the
		// TCR_BUSY case rather than -1.
		if (ack[0] != TCR_SUCC) {
			return getAckInfo(ack[0] & 0xFF);
		}

		if (ORD_INFO.equals(CMD)) {
			// 图像尺寸
			fpr_width = (data[2] & 0xFF) * 2;
			fpr_height = (data[3] & 0xFF) * 2;
			Log.d("finger", "图像宽高" + fpr_width + "*" + fpr_height);
			return ResultUtil.addSuccess(null);
		} else if (ORD_REGI.equals(CMD)) {
			// 指纹采集并注册
			return ResultUtil.addSuccess(DATA);
		} else if (ORD_VERI.equals(CMD)) {
			// 指纹验证采集比对
			String hexUsrLen = DATA.substring(0, 2);
			int usrLen = CHexConver.hexStr2Int(hexUsrLen);
			// The first payload byte is usrLen, and the result starts after 2 + usrLen bytes, so
			// usrLen 3 skips the first 10 hex digits.
			String nMutString = DATA.substring((2 + usrLen) * 2, DATA.length());
			return ResultUtil.addSuccess(nMutString);
		}
		return ResultUtil.addSuccess(null);
	}

	/**
	 * 获取应答信息
	 * 
	 * @param ack
	 * @return
	 */
	private String getAckInfo(int ack) {
		// Code 15 and codes 20 to 254 fall through to the unknown-error message.
		switch (ack) {
		case TCR_SUCC:
			return "成功操作";
		case TCR_FAIL:
			return "-1302;指纹读取失败";
		case TCR_ERRO:
			return "-99503;校验错误";
		case TCR_TMOT:
			return "-1303;读取指纹超时";
		case TCR_NODV:
			return "-99504;未连光头";
		case TCR_FLSH:
			return "-99505;写闪存错";
		case TCR_NOFP:
			return "-99506;未放置手指 ";
		case TCR_NOSM:
			return "-99507;值不相关";
		case TCR_NOMT:
			return "-99508;值不匹配";
		case TCR_EPLB:
			return "-99509;库链为空";
		case TCR_TOLV:
			return "-99518;请抬起手";
		case TCR_NMEM:
			return "-99510;内存不足";
		case TCR_NSUP:
			return "-99511;不支持令";
		case TCR_LESS:
			return "-1301;放置时间过短";
		case TCR_CNCL:
			return "-9999;取消操作";
		case TCR_BUSY:
			return "-99517;真的忙啊 ";
		case LSE_PARA_ERR:
			return "-99512;参数无效";
		case LSE_LEN_ERR:
			return "-99513;帧长度域错误";
		case LSE_FMT_ERR:
			return "-99514;帧类型域错误";
		case LSE_TOO_LEN:
			return "-99516;帧超长";
		default:
			return "-99519;未知错误";
		}
	}

	private String byte2hexStr_30(byte[] b) {
		return CHexConver.removeHex30(CHexConver.byte2HexStr(b));
	}

	private byte[] readData(InputStream is, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[2048];
		int remaining = len;
		while (remaining > 0) {
			// The private read either fills the requested size or returns -1. A stream that ends
			// early therefore yields null, which getResult turns into an empty string.
			int n = read(chunk, is, 0, Math.min(chunk.length, remaining));
			if (n == -1) {
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Asks the module for the last captured finger's grey image and returns it as a BMP, at the
	 * size getInfo reads (asked first when not known yet). null when the module has no image.
	 */
	private byte[] readFingerPrint(OutputStream os, InputStream is) throws IOException {
		if (fpr_width == 0 || fpr_height == 0) {
			getInfo();
		}
		os.write(CHexConver.hexStringToBytes(getWholeCmd(ORD_LOAD + "0000000100")));
		String[] results = getResult(is).split(";");
		// DATA must hold at least width * height bytes, one per pixel. For example, 256 by 288
		// needs 147456 hex digits.
		if (results.length < 7 || !"00".equals(results[3])
				|| results[5].length() < fpr_width * fpr_height * 2) {
			return null;
		}
		FpImage image = new FpImage();
		image.saveRawAsBmpBuf(CHexConver.hexStringToBytes(results[5]), fpr_width, fpr_height);
		return image.getBmpImgBuf();
	}

	public byte[] PSUpImage() throws IOException {
		return readFingerPrint(os, is);
	}

	private int read(byte[] buf, InputStream is, int start, int len) throws IOException {
		int readLen = 0;// 已读数据的长度
		int readLenPerTime = 0;// 每次循环读取的长度
		int _start = start;
		while (true) {
			// is.read may return fewer bytes than asked, so reading continues into the rest of buf
			// until len bytes are in. A stream end returns -1 and leaves the bytes already read in
			// buf, and len 0 returns 0 at once.
			readLenPerTime = is.read(buf, _start, len - readLen);
			if (readLenPerTime == -1)
				return -1;
			readLen = readLen + readLenPerTime;
			if (readLen == len)
				break;
			_start = start + readLen;
		}
		return readLen;
	}
}
