/*
 * Exposes hex-to-bytes as hexStringToByte, passing straight to CHexConver.hexStringToBytes.
 */
package com.mibelor.util;

public class PBOCDESConvertUtil {

	public static byte[] hexStringToByte(String hex) {
		return CHexConver.hexStringToBytes(hex);
	}
}
