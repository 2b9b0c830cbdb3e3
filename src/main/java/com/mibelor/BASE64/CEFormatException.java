/*
 * An IOException subtype that carries only a message string, passed straight to the IOException
 * constructor.
 */
package com.mibelor.BASE64;

import java.io.IOException;

/**
 * 
 *  BASE64异常类
 *
 */
public class CEFormatException extends IOException {
	
	/**
	 * 
	 * 带异常信息的构造方法
	 *
	 */
	public CEFormatException(String str) {
		super(str);
	}
}
