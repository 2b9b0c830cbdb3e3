/*
 * Defines the operations a Bluetooth device service must supply: connecting, receiving a context,
 * intent string and handler, switching power on and off, and disconnecting.
 */
package com.mibelor.service;

import android.content.Context;
import android.os.Handler;

public abstract class BluetoothService {
	
	/*连接蓝牙*/
	public abstract int connBlueTooth();
	
	
	public abstract void setArgs(Context context,String intentStr,Handler mHandler);
	
	public abstract boolean openPower();
	
	public abstract boolean closePower();
	
	public abstract boolean disConnect();
}
