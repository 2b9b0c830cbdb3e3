/*
 * Writes debug messages to the Android log, tagged with the given class's name.
 */
package com.mibelor.util;

import android.util.Log;

public class Log4jUtil {
	public static void debug(Class clazz, String message) {
		Log.d(clazz.getName(), "gg:" + message);

	}

	public static void saveFile(String fileName, String data) {
	}
}
