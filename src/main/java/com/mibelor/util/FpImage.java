package com.mibelor.util;

public class FpImage {
	public byte[] mBmpImgBuf;
	/**
	 * Stays 1 until saveRawAsBmpBuf sets it to the file size.
	 */
	public long mOpBmpImgLen = 1;

	public FpImage() {
	}

	public byte[] getBmpImgBuf() {
		return mBmpImgBuf;
	}

	public void setBmpImgBuf(byte[] bmpImgBuf) {
		mBmpImgBuf = bmpImgBuf;
	}

	public long getOpBmpImgLen() {
		return mOpBmpImgLen;
	}

	public void setOpBmpImgLen(long opBmpImgLen) {
		this.mOpBmpImgLen = opBmpImgLen;
	}

	/**
	 * RGB颜色
	 */
	class RGBQUAD {
		// 蓝色强度
		byte rgbBlue;

		// 绿
		byte rgbGreen;

		// 红
		byte rgbRed;

		// 保留
		byte rgbReserved;
	}

	/**
	 * 位图信息
	 */
	class BITMAPINFOHEADER {
		// 长度
		int biSize;

		// 宽
		int biWidth;

		// 高
		int biHeight;

		// 位平面数
		short biPlanes;

		// 位数
		short biBitCount;

		// 压缩说明
		int biCompression;

		// 用字节表示的图像大小，该数必须是4的倍数
		int biSizeImage;

		// 水平分辨率
		long biXPelsPerMeter;

		// 垂直分辨率
		long biYPelsPerMeter;

		// 说明位图实际用到的色彩数
		int biClrUsed;

		// 说明对图像显示有重要影响的颜色索引的数目
		int biClrImportant;
	}

	/**
	 * 位图文件头定义
	 */
	class BITMAPFILEHEADER {
		// 文件类型
		short bfType;

		// 位图大小
		int bfSize;

		// 保留字--占2字节
		short bfReserved1;

		// 保留字
		short bfReserved2;

		// 位图偏移
		int bfOffBits;
	}

	/**
	 * 整型数据转为2字节字节序列
	 */
	public static byte[] short2byte(short res) {
		byte[] targets = new byte[2];
		// Little-endian, as BMP requires: 0x4D42 gives 42 4D, the "BM" signature.
		targets[0] = (byte) (res & 0xff);

		// >>表示右移，如果该数为正，则高位补0，若为负数，则高位补1；
		// >>>表示无符号右移，也叫逻辑右移，即若该数为正，则高位补0，而若该数为负数，则右移后高位同样补0
		targets[1] = (byte) (res >> 8 & 0xff);

		return targets;
	}

	/**
	 * 整型数据转为4字节字节序列
	 */
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff);
		targets[1] = (byte) (res >> 8 & 0xff);
		targets[2] = (byte) (res >> 16 & 0xff);
		// The unsigned shift leaves only the top byte, so no mask is needed.
		targets[3] = (byte) (res >>> 24);

		return targets;
	}

	/**
	 * 长整型数据转为8字节字节序列
	 */
	public static byte[] long2byte(long res) {
		byte[] targets = new byte[8];
		targets[0] = (byte) (res & 0xff);
		targets[1] = (byte) (res >> 8 & 0xff);
		targets[2] = (byte) (res >> 16 & 0xff);
		targets[3] = (byte) (res >> 24 & 0xff);
		targets[4] = (byte) (res >> 32 & 0xff);
		targets[5] = (byte) (res >> 40 & 0xff);
		targets[6] = (byte) (res >> 48 & 0xff);
		targets[7] = (byte) (res >>> 56);

		return targets;
	}

	/**
	 * 功 能： 将灰度数据转换成BMP图像数据并保存到mBmpImgBuf 参数说明： pRawImgBuf
	 *         灰度数据 iWidth 原始图像宽度 iHeight 原始图像高度
	 */
	public int saveRawAsBmpBuf(byte[] pRawImgBuf, int iWidth, int iHeight) {
		// 字节序列
		byte[] pBmpImgBuf = new byte[14 + 44 + 1024 + pRawImgBuf.length];

		// 位图文件头
		BITMAPFILEHEADER fileHdr = new BITMAPFILEHEADER();

		// 位图信息
		BITMAPINFOHEADER infoHdr = new BITMAPINFOHEADER();

		// Header width and height are rounded down to multiples of 4: 258x362 becomes 256x360,
		// dwSize 92160.
		int dwWide = iWidth - iWidth % 4;
		int dwHigh = iHeight - iHeight % 4;
		int dwSize = dwWide * dwHigh;

		int i;

		// 设置BMP文件头
		fileHdr.bfType = 0x4D42;
		// Pixels start at 1082, 4 bytes past the 14-byte file header, the 40-byte info block and
		// the 256-entry 4-byte palette.
		fileHdr.bfOffBits = 14 + 44 + 1024;
		fileHdr.bfSize = fileHdr.bfOffBits + dwSize;
		fileHdr.bfReserved1 = 0;
		fileHdr.bfReserved2 = 0;

		// 设置BMP信息头
		infoHdr.biSize = 40;
		infoHdr.biWidth = dwWide;
		infoHdr.biHeight = dwHigh;

		// 颜色平面数恒为1
		infoHdr.biPlanes = 1;
		// 8 bits per pixel, so each byte indexes the 256-colour palette.
		infoHdr.biBitCount = 8;

		// 不压缩
		infoHdr.biCompression = 0;
		infoHdr.biSizeImage = dwSize;

		infoHdr.biClrUsed = 0;
		infoHdr.biClrImportant = 0;

		// bmp头信息
		System.arraycopy(short2byte(fileHdr.bfType), 0, pBmpImgBuf, 0, 2);
		System.arraycopy(int2byte(fileHdr.bfSize), 0, pBmpImgBuf, 2, 4);
		System.arraycopy(short2byte(fileHdr.bfReserved1), 0, pBmpImgBuf, 6, 2);
		System.arraycopy(short2byte(fileHdr.bfReserved2), 0, pBmpImgBuf, 8, 2);
		System.arraycopy(int2byte(fileHdr.bfOffBits), 0, pBmpImgBuf, 10, 4);

		// bmp信息头
		System.arraycopy(int2byte(infoHdr.biSize), 0, pBmpImgBuf, 14, 4);
		System.arraycopy(int2byte(infoHdr.biWidth), 0, pBmpImgBuf, 18, 4);
		System.arraycopy(int2byte(infoHdr.biHeight), 0, pBmpImgBuf, 22, 4);
		System.arraycopy(short2byte(infoHdr.biPlanes), 0, pBmpImgBuf, 26, 2);
		System.arraycopy(short2byte(infoHdr.biBitCount), 0, pBmpImgBuf, 28, 2);
		System.arraycopy(int2byte(infoHdr.biCompression), 0, pBmpImgBuf, 30, 4);
		System.arraycopy(int2byte(infoHdr.biSizeImage), 0, pBmpImgBuf, 34, 4);
		// Offsets 38 to 53 all take biClrUsed (0). The 40-byte info block ends at 54, where the
		// palette starts, over biClrImportant (also 0).
		System.arraycopy(int2byte(infoHdr.biClrUsed), 0, pBmpImgBuf, 38, 4);
		System.arraycopy(int2byte(infoHdr.biClrUsed), 0, pBmpImgBuf, 42, 4);
		System.arraycopy(int2byte(infoHdr.biClrUsed), 0, pBmpImgBuf, 46, 4);
		System.arraycopy(int2byte(infoHdr.biClrUsed), 0, pBmpImgBuf, 50, 4);
		System.arraycopy(int2byte(infoHdr.biClrImportant), 0, pBmpImgBuf, 54, 4);

		// 颜色版
		for (i = 0; i < 256; i++) {
			// Entry i has blue, green and red all equal to i with a zero reserved byte, giving a
			// grey ramp.
			pBmpImgBuf[4 * i + 54] = (byte) i;
			pBmpImgBuf[4 * i + 55] = (byte) i;
			pBmpImgBuf[4 * i + 56] = (byte) i;
			pBmpImgBuf[4 * i + 57] = 0;
		}

		// pRawImgBuf must hold at least iWidth*iHeight bytes; the buffer was sized from its
		// length. Each row keeps its first dwWide pixels, as the header declares; rows past dwHigh
		// are left out.
		for (i = 0; i < dwHigh; i++) {
			System.arraycopy(pRawImgBuf, i * iWidth, pBmpImgBuf, 58 + 1024 + i * dwWide, dwWide);
		}
		mOpBmpImgLen = fileHdr.bfSize;

		// The result keeps only bfSize bytes: headers, palette and the dwSize pixels.
		mBmpImgBuf = new byte[(int) mOpBmpImgLen];

		System.arraycopy(pBmpImgBuf, 0, mBmpImgBuf, 0, (int) mOpBmpImgLen);

		// Always returns 0.
		return 0;
	}
}
