/*
 * Shared result strings and the success;value reply format.
 */
package com.mibelor.util;

public class ResultUtil
{
	public final static String SUCCESS = "success";
	public final static String SPLIT = ";";
	public final static String NULL = "NULL";
	public final static String IOERROR = "连接异常，请检查后重新连接！";
	public final static String CRCERROR = "数据校验出错！";
	public static final String ACKERROR = "ACK错误码：";
	public final static String TIMEOUT = "01";
	/**
	 * Null or blank results become NULL, so addSuccess(" ") gives success;NULL.
	 */
	public static String addSuccess(String result) {
		if (result == null || result.trim().equals("")) {
			result = NULL;
		}
		return SUCCESS + SPLIT + result;
	}
}
