/*
 * Frames, DES-encrypts and parses hex messages exchanged with a device over raw streams, and
 * decodes the card data it returns. packetEncryMessage builds an outgoing frame (STX, length,
 * padded encrypted data, LRC, ETX) as hex. sendEncryMsgReData writes that frame, getDevEncryResp
 * reads the reply frame, and parseEncryMessage decrypts it back to payload hex. Every blocking
 * stream reader goes through the static synchronized read, which shares the class lock with
 * sendData. The other helpers split magnetic track text, parse tag-length-value IC records, pad
 * MAC input and build JSON trade lists.
 */
package com.mibelor.util;

import com.mibelor.bean.ICTradeDetail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils
{
	/**
	 * DES helper used only by the encrypting branch of encry; decryption goes through a static
	 * method of the same class.
	 */
	DesECBencrypt bencrypt = new DesECBencrypt();
	
	/**
	 * 读取加密报文数据
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public String getDevEncryResp(InputStream is) throws IOException
	{
		// Reads one reply frame and returns it re-joined as one hex string for parseEncryMessage.
		// When the first byte is 0x02, it goes on to read a 4-byte length, the data block, a
		// 2-byte LRC and a 1-byte ETX. Any other first byte is returned alone as its hex, which
		// parseEncryMessage treats as a status code.
		int start = 0;
		int len = 1;

		byte[] STX = new byte[1];
		byte[] DATALEN = new byte[4];
		byte[] DATA = null;
		byte[] LRC = new byte[2];
		byte[] ETX = new byte[1];

		String hexStrLen30 = null;
		String data = null;
		String lrc = null;
		String etx = null;

		read(STX, is, start, len);
		String stx = CHexConver.byte2HexStr(STX);

		if ("02".equals(stx))
		{
			len = 4;
			read(DATALEN, is, start, len);
			hexStrLen30 = CHexConver.byte2HexStr(DATALEN);
			String hexStrLen = CHexConver.removeHex30(hexStrLen30);
			// The length counts payload bytes before padding, so it is rounded up to the next
			// multiple of 8 to match the DES block padding. The data block is then read as dlen *
			// 2 stream bytes; e.g. 13 rounds to 16 and 32 bytes are read.
			int dlen = CHexConver.hexStr2Int(hexStrLen);
			if (dlen % 8 != 0)
			{
				dlen = dlen / 8 * 8 + 8;
			}
			DATA = new byte[dlen * 2];
			read(DATA, is, start, dlen * 2);
			Log4jUtil.debug(getClass(), "DATA:" + DATA);

			// LRC and ETX are read only to consume the frame and pass them through in the returned
			// string; nothing compares them here.
			read(LRC, is, start, 2);
			read(ETX, is, start, 1);

			data = CHexConver.byte2HexStr(DATA);
			lrc = CHexConver.byte2HexStr(LRC);
			etx = CHexConver.byte2HexStr(ETX);

			return stx + hexStrLen30 + data + lrc + etx;
		} else if ("1B".equals(stx))
		{
			return "1B";
		} else if ("53".equals(data))
		{
			return "53";
		} else
		{
			return stx;
		}
	}

	/**
	 * 加密报文封装
	 * 
	 * @param data
	 *            ASCII
	 * @return 16进制
	 */
	public String packetEncryMessage(String data)
	{
		// data is hex, two characters per byte, since DATALEN is half its length; e.g. 26
		// characters give 13, written as 000D after padding.
		String STX = "02";
		String DATALEN = "";
		String DATA = "";
		String LRC = "";
		String ETX = "03";

		// 封装DATALEN，左补0至4位
		DATALEN = Integer.toHexString(data.length() / 2).toUpperCase();
		// Only pads on the left; a length needing more than four hex digits is left longer.
		while (DATALEN.length() < 4)
		{
			DATALEN = "0" + DATALEN;
		}
		// 封装DATA
		DATA = fill8(data);
		// 需要加密
		DATA = encry(DATA, 1);

		// LRC is taken over the encrypted hex before addHex30 runs, so the three addHex30 calls
		// must stay after this line or the LRC would cover the converted text.
		LRC = CHexConver.hexStrXOR(DATA);

		DATA = CHexConver.addHex30(DATA);
		DATALEN = CHexConver.addHex30(DATALEN);
		LRC = CHexConver.addHex30(LRC);

		// STX and ETX are added as plain hex, outside the addHex30 conversion applied to the
		// middle fields.
		return STX + DATALEN + DATA + LRC + ETX;
	}

	/**
	 * 加密报文解析
	 * 
	 * @param encryMsg
	 *            16进制
	 * @return ASCII
	 */
	public String parseEncryMessage(String encryMsg)
	{
		// 超时
		if ("1B".equals(encryMsg))
		{
			// 1B is what getDevEncryResp returns when the reply starts with that byte.
			return "timeout";
		}
		// 返回数据校验错误或者KEY不对(53)
		if ("53".equals(encryMsg) || "1C".equals(encryMsg))
		{
			// 53 and 1C are handed back unchanged so the caller can tell them apart from decrypted
			// payloads.
			return encryMsg;
		}

		String hexStrLen30 = null;
		String data = null;
		if (encryMsg.length() < 10)
		{
			// Anything shorter than the 2-character STX plus the 8-character length field gives an
			// empty result.
			return "";
		}
		// Characters 2 to 9 carry the 4 length bytes as hex, right after STX.
		hexStrLen30 = encryMsg.substring(2, 10);
		String hexStrLen = CHexConver.removeHex30(hexStrLen30);
		int dlen = CHexConver.hexStr2Int(hexStrLen);
		// dflen is the padded length used to locate the encrypted block, while dlen is kept to cut
		// the plaintext back to its real size.
		int dflen = dlen;
		if (dlen % 8 != 0)
		{
			dflen = dlen / 8 * 8 + 8;
		}
		// The encrypted block spans dflen * 4 hex characters, matching the dflen * 2 bytes read by
		// getDevEncryResp. E.g. dlen 13 pads to 16, so characters 10 to 73 are decrypted and the
		// first 26 hex characters (13 bytes) are returned.
		String dataencryfill30 = encryMsg.substring(10, 10 + dflen * 4);
		String dataencryfill = CHexConver.removeHex30(dataencryfill30);
		String datafill = encry(dataencryfill, 0);

		// A failed decryption makes encry return an empty string, which always ends in an empty
		// result here.
		if (datafill.length() >= dlen)
		{
			data = datafill.substring(0, dlen * 2);
		} else
		{
			data = "";
		}
		return data;
	}

	/**
	 * Writes the hex frame as raw bytes, then blocks until a full reply frame or a single status
	 * byte arrives. It returns the decrypted payload hex or the status text chosen by
	 * parseEncryMessage.
	 */
	public String sendEncryMsgReData(OutputStream os, InputStream is, String message) throws IOException
	{
		os.write(CHexConver.hexStringToBytes(message));
		String resp = getDevEncryResp(is);
		resp = parseEncryMessage(resp);
		return resp;
	}

	/**
	 * 补充8字节
	 * 
	 * @param data
	 *            ASCII
	 * @return
	 */
	private String fill8(String data)
	{
		// Pads hex text with '0' up to a multiple of 16 characters (one 8-byte DES block); e.g. 26
		// characters leave 10, so 6 zeros are appended to reach 32. Null or empty input becomes
		// sixteen '0' characters, and text already on a boundary is returned unchanged.
		if (data == null || data.equals(""))
		{
			data = "0000000000000000";
		} else
		{
			int len = data.length() % (8 * 2);
			if(len == 0)
			{
				return data;
			}
			for (int i = len; i < 8 * 2; i++)
			{
				data = data + "0";
			}
		}

		return data;
	}

	/**
	 * 加密
	 * 
	 * @param datafill
	 * @param mode
	 *            1：加密 0：解密
	 * @return
	 */
	private String encry(String datafill, int mode)
	{
		// Runs DES with a fixed hex key. Mode 1 encrypts the hex input through bencrypt; any other
		// mode decrypts through decryptDES2, which takes the hex string directly. The result is
		// returned as hex, and any exception is printed and turned into an empty string.
		String key;
		key = "3132333435363738";
		String result = "";
		try
		{
			byte[] b;
			if (mode == 1)
			{
				b = bencrypt.encryptDES(PBOCDESConvertUtil.hexStringToByte(datafill), PBOCDESConvertUtil.hexStringToByte(key));
			} else
			{
				b = DesECBencrypt.decryptDES2(datafill, PBOCDESConvertUtil.hexStringToByte(key));
			}

			result = CHexConver.byte2HexStr(b);
		} catch (Exception e)
		{
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * 阻塞式 读流数据
	 * 
	 * @param buf
	 *            接收数据buffer
	 * @param is
	 * @param start
	 *            接收buffer的下标
	 * @param len
	 *            需接收的数据长度
	 * @return -1：读取异常 >0 回收到的数据长度
	 * @throws IOException
	 */
	public synchronized static int read(byte[] buf, InputStream is, int start, int len) throws IOException
	{
		// Loops because a single InputStream.read may return fewer bytes than asked, and stops
		// once exactly len bytes sit in buf from index start. On end of stream it returns -1 at
		// once, even if part of the data was already stored. Being static synchronized, it locks
		// MessageUtils.class, so calls from every instance, and sendData, run one at a time.
		int readLen = 0;
		int readLenPerTime = 0;
		int _start = start;
		while (true)
		{
			readLenPerTime = is.read(buf, _start, len - readLen);
			if (readLenPerTime == -1)
			{
				return -1;
			}

			readLen += readLenPerTime;
			if (readLen != len)
			{
				// The next read continues right after the bytes already received.
				_start = start + readLen;
			} else
			{
				break;
			}
		}

		return readLen;
	}

	/**
	 * 读流数据，直到收满len字节或超时
	 * 
	 * @param buf
	 *            接收数据buffer
	 * @param is
	 * @param start
	 *            接收buffer的下标
	 * @param len
	 *            需接收的数据长度
	 * @param timeOutMs
	 *            超时时间(毫秒)，<=0 时不超时
	 * @return -10006：读取异常 -10004：流为空 其他为接收长度
	 * @throws IOException
	 */
	public synchronized int readNew(byte[] buf, InputStream is, int start, int len, int timeOutMs) throws IOException
	{
		// Calls read only after available() reports data, and stops once len bytes have arrived.
		// With a positive timeOutMs it also stops when the Timer reports timeout, so the returned
		// count may be below len; with timeOutMs <= 0 it keeps polling until every byte arrives.
		// Its lock is the instance, not the class lock that read and sendData share.
		int receiveLen = 0;
		int availableLen = 0;
		int readLenPerTime = 0;
		int readLen = 0;
		// 开启定时器
		Timer tm = null;
		int _start = start;
		if (timeOutMs > 0)
		{
			tm = new Timer(timeOutMs);
			tm.start();
		}

		while (true)
		{
			if (timeOutMs > 0)
			{
				if (tm.timeOut())
				{
					break;
				}
			}
			// -10006 reports an IOException from available(); -10004 reports a
			// NullPointerException, such as a null stream.
			try
			{
				availableLen = is.available();
			} catch (IOException e)
			{
				e.printStackTrace();
				return -10006;
			} catch (NullPointerException e)
			{
				return -10004;
			}
			if (availableLen > 0)
			{
				readLenPerTime = is.read(buf, _start, len - readLen);
				_start += readLenPerTime;
				readLen += readLenPerTime;
				receiveLen += readLenPerTime;
				if (readLen == len)
				{
					break;
				}
			}

		}

		return receiveLen;
	}

	/**
	 * 获取IC-卡号 只是为了和MagCard对称而已
	 * 
	 * @param data
	 * @return
	 */
	public String getICCardID(String data)
	{
		return data;
	}

	/**
	 * 检查刷卡结果
	 * 
	 * @param data
	 * @return 如果成功 为“success”
	 */
	public String checkMagCardData(String data)
	{
		// A reply starting with 0000 maps to ResultUtil.SUCCESS; any other reply, including one
		// shorter than four characters, is returned unchanged.
		if (data.length() >= 4)
		{
			if ("0000".equals(data.substring(0, 4)))
			{
				return ResultUtil.SUCCESS;
			}
		}

		return data;

	}

	/**
	 * 获取磁卡卡号
	 * 
	 * @param data
	 * @return
	 */
	public String getMagCardID(String data)
	{
		// Decodes the hex to text, then takes the card number from after a leading |99 or 99, or
		// else from the first digit, up to the first '=' or 'D'. If no digit is found, start stays
		// 0.
		if (data == null || data.equals(""))
		{
			return "";
		}
		String str = CHexConver.hexStr2Str(data);
		int start = 0;
		if (str.startsWith("|99"))
		{
			start = 3;
		} else if (str.startsWith("99"))
		{
			start = 2;
		} else
		{
			for (int i = 0; i < str.length(); i++)
			{
				if (CHexConver.isNumeric(String.valueOf(str.charAt(i))))
				{
					start = i;
					break;
				}
			}
		}

		// Turning '=' into 'D' lets one indexOf find whichever separator comes first; e.g.
		// 12345678=9 gives start 0 and end 8, so 12345678.
		int end = str.replace('=', 'D').indexOf("D");

		// No separator, or a separator before the start, yields an empty number.
		if (end == -1)
		{
			return "";
		} else if (end < start)
		{
			return "";
		}

		return str.substring(start, end);
	}

	/**
	 * 获取二磁道
	 * 
	 * @param data
	 * @return
	 */
	public String getMagCardII(String data)
	{
		if (data == null || data.equals(""))
		{
			return "";
		}
		String str = CHexConver.hexStr2Str(data);
		// Track II is the first '|'-separated field. split drops trailing empty fields, so text
		// made only of separators has zero fields and gives an empty result.
		if (str.split("\\|").length < 1)
		{
			return "";
		}
		return str.split("\\|")[0];
	}

	/**
	 * 获取三磁道
	 * 
	 * @param data
	 * @return
	 */
	public String getMagCardIII(String data)
	{
		if (data == null || data.equals(""))
		{
			return "";
		}
		String str = CHexConver.hexStr2Str(data);
		// Text starting with |99 makes this return the original hex input rather than a field;
		// otherwise track III is the second field.
		if (str.startsWith("|99"))
		{
			return data;
		}
		if (str.split("\\|").length < 2)
		{
			return "";
		}
		return str.split("\\|")[1];
	}

	/**
	 * 获取一磁道
	 * 
	 * @param data
	 * @return
	 */
	public String getMagCardI(String data)
	{
		if (data == null || data.equals(""))
		{
			return "";
		}
		String str = CHexConver.hexStr2Str(data);
		if (str.startsWith("|99"))
		{
			return data;
		}
		if (str.split("\\|").length < 3)
		{
			return "";
		}
		return str.split("\\|")[2];
	}

	/**
	 * 获取磁道所有信息
	 * 
	 * @param data
	 * @return
	 */
	public String getMagCardAll(String data)
	{
		// Joins card number, track II and track III with ResultUtil.SPLIT, leaving out track I;
		// each part decodes the hex input again.
		return getMagCardID(data) + ResultUtil.SPLIT + getMagCardII(data) + ResultUtil.SPLIT + getMagCardIII(data);
	}

	/**
	 * 以2个字节长度头读取不定长度文本
	 *
	 * @return
	 * @throws IOException
	 */
	public byte[] getData(InputStream is) throws IOException
	{
		// Reads a 2-byte length header, which CHexConver.byteArray2int converts to an int, then
		// exactly that many body bytes, both through the blocking read.
		byte[] len = new byte[2];
		read(len, is, 0, 2);
		int ilen = CHexConver.byteArray2int(len);

		byte[] result = new byte[ilen];

		read(result, is, 0, ilen);

		return result;
	}

	/**
	 * MAC补位 type 0-8 1-16
	 */
	public static byte[] bufData(int type, byte pad1, byte pad2, byte[] data)
	{
		// Pads to a multiple of 16 bytes for type 1 and of 8 bytes for any other type, always
		// adding at least one byte. pad1 goes right after the data and pad2 fills the rest; e.g. 5
		// bytes with type 0 become 8 (pad1 at index 5, pad2 at 6 and 7), and 8 bytes become 16.
		int padLen = 8;
		if (type == 0)
		{
			padLen = 8;
		} else if (type == 1)
		{
			padLen = 16;
		}
		byte[] bufData = new byte[(data.length / padLen + 1) * padLen];
		System.arraycopy(data, 0, bufData, 0, data.length);
		for (int i = 0; i < bufData.length - data.length; i++)
		{
			if (i == 0)
			{
				bufData[data.length] = pad1;
			} else
			{
				bufData[data.length + i] = pad2;
			}
		}
		return bufData;
	}

	/**
	 * 解析回收结果 ACK为0x30返回0，0x31返回1，0x32返回2，其他返回3
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public int checkResult(InputStream is) throws IOException
	{
		// Hex 30, 31 and 32 map to 0, 1 and 2. Any other byte gives 3, and so does an ended
		// stream, because the buffer then stays 0.
		byte[] ack = new byte[1];
		read(ack, is, 0, 1);

		if (CHexConver.byte2HexStr(ack).equals("30"))
		{
			return 0;
		} else if (CHexConver.byte2HexStr(ack).equals("31"))
		{
			return 1;
		} else if (CHexConver.byte2HexStr(ack).equals("32"))
		{
			return 2;
		} else
		{
			return 3;
		}
	}

	// ==========================================IC卡相关动作==================================================
	/*
	 * 解析标签格式数据：1字节Tag + 3字节十进制长度 + 数据
	 */
	public static Map<String, String> parseIcUserInfo(String userInfo)
	{
		// Walks records made of one tag character, a 3-digit decimal length and that many value
		// characters; e.g. A003abcB002xy yields A=abc and B=xy. A repeated tag replaces the
		// earlier value. A bad length or a truncated record throws out of the method.
		HashMap<String, String> map = new HashMap<String, String>();
		int point = 0;
		int lenPoint = 1;
		int lenLen = 3;
		String t;
		String slen;
		String data;
		int dataLen;
		while (point < userInfo.length())
		{
			t = userInfo.substring(point, lenPoint);
			slen = userInfo.substring(lenPoint, lenPoint + lenLen);
			dataLen = Integer.parseInt(slen);
			data = userInfo.substring(lenPoint + lenLen, lenPoint + lenLen + dataLen);
			point = lenPoint + lenLen + dataLen;
			// lenPoint always sits one character after point, so substring(point, lenPoint) picks
			// the single tag character.
			lenPoint = point + 1;
			map.put(t, data);
		}

		return map;
	}

	/*
	 * 解析标签格式数据：1字节Tag + 3字节十进制长度 + 数据(GBK)
	 */
	public static Map<String, String> parseIcUserInfo2(byte[] data)
	{
		// Same layout as parseIcUserInfo, but here the length counts bytes and the value is
		// decoded as GBK; the tag is decoded with the platform default charset. Any exception is
		// printed, and the records read before it are returned.
		HashMap<String, String> map = new HashMap<String, String>();

		try
		{
			int point = 0;
			while (point < data.length)
			{
				byte[] tagByte = new byte[1];
				byte[] lenByte = new byte[3];

				tagByte[0] = data[point];
				String tag = new String(tagByte);
				point += 1;
				System.arraycopy(data, point, lenByte, 0, 3);
				point += 3;
				int len = Integer.valueOf(new String(lenByte, "GBK"));

				byte[] tagDataByte = new byte[len];
				System.arraycopy(data, point, tagDataByte, 0, len);
				point += len;
				String tagData = new String(tagDataByte, "GBK");
				map.put(tag, tagData);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns 1 whenever the write completes; a failing write throws instead. It holds the same
	 * class lock as read.
	 */
	public static synchronized int sendData(OutputStream os, byte[] buffer) throws IOException
	{
		int result = 0;
		os.write(buffer);
		result = 1;
		return result;
	}

	public static String packageDetail(String type, List<ICTradeDetail> list)
	{
		// Builds {type: [...]} with one object per trade detail; transNo, beforeAmount and
		// afterAmount become strings by appending an empty string. If a JSONException occurs, the
		// array is never attached and an empty object is returned.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		JSONObject tmpObj = null;

		int count = list.size();
		try
		{
			for (int i = 0; i < count; i++)
			{
				tmpObj = new JSONObject();

				tmpObj.put("tradeNo", list.get(i).getTradeNo());
				tmpObj.put("authorizedAmount", list.get(i).getAuthorizedAmount());
				tmpObj.put("otherAmount", list.get(i).getOtherAmount());
				tmpObj.put("transCurrCode", list.get(i).getTransCurrCode());
				tmpObj.put("tradeDate", list.get(i).getTradeDate());
				tmpObj.put("tradeTime", list.get(i).getTradeTime());
				tmpObj.put("transType", list.get(i).getTransType());
				tmpObj.put("countryCode", list.get(i).getCountryCode());
				tmpObj.put("merchName", list.get(i).getMerchName());
				// 交易序号，现金金额，余额
				tmpObj.put("transNo", list.get(i).getTransNo() + "");
				tmpObj.put("beforeAmount", list.get(i).getBeforeAmount() + "");
				tmpObj.put("afterAmount", list.get(i).getAfterAmount() + "");

				jsonArray.put(tmpObj);
				tmpObj = null;
			}
			jsonObject.put(type, jsonArray);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject.toString();
	}
	
	public static void writeLenBy4(int len, OutputStream os) throws IOException
	{
		// Writes len most significant byte first; OutputStream.write keeps only the low 8 bits of
		// each value, so 300 goes out as 00 00 01 2C.
		os.write((len & 0xff000000) >> 24);
		os.write((len & 0x00ff0000) >> 16);
		os.write((len & 0x0000ff00) >> 8);
		os.write((len & 0x000000ff) >> 0);
	}
}
