/*
 * Builds and reverses 8-byte PIN blocks by XORing a packed PIN field with a packed account field.
 * getPinBlock and unprocess both rely on getHAccno giving the same account field.
 */
package com.mibelor.util;

public class Pin98Utils
{
	
	/**
	 * 98标准计算密码块
	 *
	 * @param pin
	 * @param accno
	 * @return
	 */
	public static byte[] getPinBlock(String pin, String accno)
	{
		byte[] arrAccno = getHAccno(accno);// 将PAN号进行组译
		byte[] arrPin = getHPin(pin);// 将PIN进行组译

		byte[] arrRet = new byte[8];

		for (int i = 0; i < 8; i++)
		{
			arrRet[i] = (byte) (arrPin[i] ^ arrAccno[i]);
		}

		return arrRet;
	}

	/**
	 * 98标准解析密码块
	 *
	 * @param accno
	 * @param pinblock
	 * @return
	 */
	public static String unprocess(String accno, byte[] pinblock)
	{
		String pin;

		byte[] arrAccno = getHAccno(accno);// 将PAN号进行组译
		byte[] arrpin = new byte[8];

		for (int i = 0; i < 8; i++)
		{
			arrpin[i] = (byte) (arrAccno[i] ^ pinblock[i]);
		}

		byte[] blen = new byte[1];
		blen[0] = arrpin[0];

		// A length above 14 cannot fit a block, so an empty string is returned; otherwise
		// 06123456FFFFFFFF gives 123456.
		int len = StringUtil.bytes2Int(blen);
		if (len > 14)
		{
			return "";
		}

		pin = CHexConver.byte2HexStr(arrpin);

		pin = pin.substring(2, 2 + len);

		return pin;
	}

	/**
	 * 对帐号进行组译
	 *
	 * @param accno
	 *            主帐号，取12位数据
	 */
	private static byte[] getHAccno(String accno)
	{
		// Shorter account numbers are right-padded with '0' to 12 characters; longer ones keep the
		// 12 before the last character. E.g. 1234567890123456 gives 00 00 45 67 89 01 23 45.
		int len = accno.length();
		if (len <= 12)
		{
			for (int i = len; i < 12; i++)
			{
				accno = accno + "0";
			}
		} else if (len >= 13)
		{
			accno = accno.substring(len - 13, len - 1);
		}
		byte[] arrTemp = accno.getBytes();
		byte[] arrAccno = new byte[12];
		int i;
		for (i = 0; i < 12; i++)
		{
			if (i < arrTemp.length)
			{
				arrAccno[i] = arrTemp[i];
			} else
			{
				arrAccno[i] = 0;
			}
		}
		byte[] encode = new byte[8];

		encode[0] = 0;
		encode[1] = 0;
		// 将arrAccno中的12个字符组译为6个字节存储于encode中
		encode[2] = uniteBytes(arrAccno[0], arrAccno[1]);
		encode[3] = uniteBytes(arrAccno[2], arrAccno[3]);
		encode[4] = uniteBytes(arrAccno[4], arrAccno[5]);
		encode[5] = uniteBytes(arrAccno[6], arrAccno[7]);
		encode[6] = uniteBytes(arrAccno[8], arrAccno[9]);
		encode[7] = uniteBytes(arrAccno[10], arrAccno[11]);

		return encode;
	}

	/**
	 * 将pin 码进行组译(98标准)
	 *
	 * @param pin
	 *            可变长度原文
	 */

	private static byte[] getHPin(String pin)
	{
		// Byte 0 takes the PIN length, odd PINs get an F appended and the rest is filled with FF;
		// e.g. 12345 gives 05 12 34 5F FF FF FF FF. At most 14 characters fit.
		int len = pin.length();
		if (len % 2 == 1)
		{
			pin = pin + "F";
		}
		byte[] arrPin = pin.getBytes();
		byte[] encode = new byte[8];
		encode[0] = StringUtil.int2bytes(len, 1)[0];

		// 将偶数位字节合为一个字节
		int count = 1;
		for (int i = 0; i < arrPin.length; i += 2)
		{
			if (i + 2 <= arrPin.length)
				encode[count++] = uniteBytes(arrPin[i], arrPin[i + 1]);
		}
		for (int i = count; i < 8; i++)
		{
			encode[i] = (byte) 255;
		}
		return encode;
	}

	// 将两个ASCII字符合成一个字节，如："EF"--> [EF]
	public static byte uniteBytes(byte src0, byte src1)

	{

		// Byte.decode parses each ASCII byte as one hex digit and rejects non-hex characters; E
		// and F give 0xEF.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }));

		_b0 = (byte) (_b0 << 4);

		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }));

		byte ret = (byte) (_b0 ^ _b1);

		return ret;

	}
}
