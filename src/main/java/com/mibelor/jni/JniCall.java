/*
 * Loads two native libraries when the class is first initialized and declares one native method
 * that converts an input buffer into an image buffer.
 */
package com.mibelor.jni;

public class JniCall {

	static {
		System.loadLibrary("wlt2bmp"); 
		System.loadLibrary("idcaread");
	}

	public native int wlt2bmp(byte[] data, int length, byte[] image_buf, int w, int h);
	
	
}
