/*
 * A started service that only logs a debug line on each start. START_STICKY asks Android to
 * recreate it after its process is killed, and onBind returns null, so clients cannot bind to it.
 */
package com.mibelor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mibelor.util.Log4jUtil;

/**
 * Started by MainActivity when it opens; it runs in the background and binds to nothing.
 */
public class LogService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log4jUtil.debug(getClass(), "LogService started");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
