/*
 * Int and big-endian byte conversions, each handing directly to the matching CHexConver method.
 */
package com.mibelor.util;

public class StringUtil {

	public static byte[] int2bytes(int value, int len) {
		return CHexConver.int2bytes(value, len);
	}

	public static int bytes2Int(byte[] b) {
		return CHexConver.byteArray2int(b);
	}
}
