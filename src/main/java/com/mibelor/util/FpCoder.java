package com.mibelor.util;

import android.graphics.Bitmap;
import android.util.Base64;

public class FpCoder {
	/**
	 * 整型数据转为4字节字节序列
	 * 
	 * @param nVal
	 *            将要转换的整型数据(int)
	 * @return 字节序列(byte[])
	 */
	public static byte[] Int2Byte(int nVal) {
		// Big-endian: 0x12345678 gives 12 34 56 78.
		byte[] targets = new byte[4];
		targets[3] = (byte) (nVal & 0xff);
		targets[2] = (byte) (nVal >> 8 & 0xff);
		targets[1] = (byte) (nVal >> 16 & 0xff);
		targets[0] = (byte) (nVal >>> 24 & 0xff);

		return targets;
	}

	/**
	 * 将int转为低字节在前，高字节在后的byte数组
	 */
	public static byte[] intTo4Byte(int n) {
		// Little-endian: 0x12345678 gives 78 56 34 12.
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (n >> 24 & 0xFF);
		bytes[2] = (byte) (n >> 16 & 0xFF);
		bytes[1] = (byte) (n >> 8 & 0xFF);
		bytes[0] = (byte) (n >> 0 & 0xFF);
		return bytes;
	}

	/**
	 * 字节序列数据转为整型数据
	 * 
	 * @param res
	 *            要转换的字节序列(byte[])
	 * @return 整形数据(int)
	 */
	public static int Byte2Int(byte[] res) {
		// Reads only res[9] (high) and res[10] (low) as an unsigned 16-bit value, so res needs at
		// least 11 bytes; 01 02 gives 258.
		int targets = (res[10] & 0xff) | ((res[9] << 8) & 0xff00);

		return targets;
	}

	/**
	 * 将二进制转化为int
	 * 
	 * @param buf
	 * 
	 * @return int
	 */
	public static int twoByteToInt(byte[] buf) {
		// Little-endian unsigned 16-bit: buf[0]=0x34 and buf[1]=0x12 give 0x1234.
		int nu = (((buf[1] << 8) & 0xff00) + (buf[0] & 0x00ff));
		return nu;
	}

	/**
	 * 将二进制转化为int
	 * 
	 * @param buf
	 * 
	 * @return int
	 */
	public static int fourByteToInt(byte[] buf) {
		// Little-endian 32-bit; the result is negative when buf[3] is 0x80 or more.
		int nu = ((buf[3] << 24) & 0xff000000) + ((buf[2] << 16) & 0x00ff0000)
				+ ((buf[1] << 8) & 0x0000ff00) + (buf[0] & 0x000000ff);
		return nu;
	}

	/**
	 * 异或校验
	 * 
	 * @param bufData
	 *            将要校验的字节数组(byte[])
	 * @param nStartPos
	 *            首字节位置
	 * @param nDatLen
	 *            要校验的字节长度
	 * @return 校验结果
	 */
	public static int XorChk(byte[] bufData, int nStartPos, int nDatLen) {
		int nChkVal = 0;
		for (int i = 0; i < nDatLen; i++) {
			// Masking keeps the checksum in 0..255 when bytes are negative.
			nChkVal = nChkVal ^ (bufData[nStartPos + i] & 0xff);
		}
		return nChkVal;
	}

	/**
	 * 字节序列转为字符串序列
	 * 
	 * @param bufData
	 *            将要转为字符串的字节序列
	 * @param nStartPos
	 *            首字节位置
	 * @param nDatLen
	 *            要转码的字节长度
	 * @return 转换后的字节数组
	 */
	public static byte[] EncodeX30(byte[] bufData, int nStartPos, int nDatLen) {
		byte[] bRet = new byte[nDatLen * 2];

		for (int i = 0; i < nDatLen; i++) {
			// Each byte becomes two nibbles ORed with 0x30: 0xAB gives 0x3A 0x3B. The mask after
			// >>> drops the sign bits from byte promotion.
			bRet[i * 2] = (byte) ((bufData[nStartPos + i] >>> 4) & 0x0f
					| 0x30);
			bRet[i * 2 + 1] = (byte) (bufData[nStartPos + i] & 0x0f | 0x30);
		}

		return bRet;
	}

	/**
	 * 字符序列转为字节序列
	 * 
	 * @param bufData
	 *            将要转为字节的字符序列
	 * @param nStartPos
	 *            首字节位置
	 * @param nDatLen
	 *            待转换的字符序列的长度(1字节转2字符)
	 * @return 转换后的字节数组
	 */
	public static byte[] DecodeX30(byte[] bufData, int nStartPos, int nDatLen) {
		// Only the low nibble of each char is used; with an odd nDatLen the last char is ignored.
		byte[] bRet = new byte[nDatLen / 2];

		for (int i = 0; i < nDatLen / 2; i++) {
			bRet[i] = (byte) ((((bufData[nStartPos + 2 * i]) & 0x0f) << 4) | (bufData[nStartPos + 2 * i + 1] & 0x0f) & 0xff);
		}

		return bRet;
	}

	/**
	 * b64编码
	 * 
	 * @param bArray
	 *            要编码的字节序列
	 * @param nArrayLen
	 *            要编码的字节数组长度
	 * @return 编码结果
	 */
	public static byte[] EncodeB64(byte[] bArray, int nArrayLen) {
		return Base64.encode(bArray, 0, nArrayLen, Base64.NO_WRAP);
	}

	/**
	 * b64解码
	 * 
	 * @param szB64Val
	 *            要解码的序列
	 * @param nArrayLen
	 *            未使用
	 * @return 解码后的字节数组
	 */
	public static byte[] DecodeB64(String szB64Val, int nArrayLen) {
		byte[] bRet = Base64.decode(szB64Val, Base64.NO_WRAP);
		return bRet;
	}

	public static String byte2String(byte nByte) {
		byte[] bTemp = new byte[1];
		bTemp[0] = nByte;
		return byte2String(bTemp, 0, 1);
	}

	public static String byte2String(byte[] bBuf, int nStartPos, int nDatLen) {
		String szZero = "0";
		String szOne = "";
		String szTemp = "";

		for (int i = nStartPos; i < nStartPos + nDatLen; i++) {
			// Adding 256 maps negative bytes to 128..255, so -1 gives "ff"; single digits are
			// padded to two.
			if (bBuf[i] < 0) {
				szOne = Integer.toHexString((bBuf[i] + 256));
			} else {
				szOne = Integer.toHexString(bBuf[i]);
			}

			if (szOne.length() == 1) {
				szOne = szZero + szOne;
			}

			szTemp += szOne;
		}

		return szTemp;
	}

	/**
	 * 功能概要： 红色半透明位图 参数说明： bmFinger 要处理的位图
	 * 
	 * @return 处理后的位图
	 */
	public static Bitmap getRedTransparentBitmap(Bitmap bmFinger) {
		
		
		// Works on a mutable copy so the caller's bitmap is left unchanged.
		Bitmap sourceImg = bmFinger.copy(Bitmap.Config.ARGB_8888, true);
		int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];
		// 通过位图的大小创建像素点数组
		sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0,
				sourceImg.getWidth(), sourceImg.getHeight());
		// 38400 is 150 << 8, so both blue and green must be at most 150; red is always kept and
		// only alpha changes.
		for (int i = 0; i < argb.length; i++) {
			// 对所有像素进行遍历，逐像素点进行处理。
			// 取出当前像素的低字节和第二字节，只保留红色分量，前景像素不透明，背景像素透明
			if (((argb[i] & 0x000000ff) <= 150)
					&& ((argb[i] & 0x0000ff00) <= 38400)) {
				argb[i] = (0xff000000) | (argb[i] & 0x00ff0000);
			} else {
				argb[i] = (0x00000000) | (argb[i] & 0x00ff0000);
			}
		}
		sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(),
				sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
		return sourceImg;
	}
}
