/*
 * Wraps a native fingerprint-reader library behind methods that return String arrays whose first
 * entry is a result code and whose second is a message or data. Each public wrapper first checks
 * that the static block loaded the library. It then calls FindUSBdevice, which uses su to give the
 * reader's block device to this app while isRoot is 0. Finally it passes the shared fd field, and
 * usually a timeout, to a native call. fd is set only by mUsbReceiver, so it stays 0 until that
 * receiver opens a granted device, and any Throwable inside a wrapper becomes an error pair.
 */
package com.zenvozo.finger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;

@SuppressLint("NewApi")
public class FigDriverV22 {
	private Context context;
	private UsbManager mManager;
	private static final String TAG = "FingerReader";
	private UsbDeviceConnection mDeviceConnection;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Passed to each wrapper's native call; mUsbReceiver overwrites it whenever it opens a device,
	 * and it is otherwise left unchanged.
	 */
	private int fd = 0;
	public Handler handler;
	// 加载动态链接库是否成功标志，1表示失败
	private static int isLoadOK;
	/**
	 * Static and so shared by all instances, yet each constructor resets it to 0, so the next
	 * FindUSBdevice call on any instance runs su again.
	 */
	private static int isRoot; // root 是否OK

	// 获取版本
	public native String[] getVersion(int fd, int nTimeout);
	// 注册指纹
	public native String[] getTemplate(int fd, int nTimeout);
	// 读取指纹特征
	public native String[] getFeature(int fd, int nTimeout);
	// 指纹验证
	public native String[] fpVerify(int fd,
			String strTemplate, String strFeature, int nTimeout);
	// 获取指纹图像
	public native String[] getImage(int fd, int nTimeout);
	// 获取指纹图像和特征
	public native String[] getImmediateGetImage(int fd);
	// 检查有无手指
	public native String[] checkFinger(int fd);
	// 采集指纹特征
	public native String[] gatherEnroll(int fd, int nIndex,int nTimeout);
	// 合成模板
	public native String[] SynEnroll(int fd,int nGatherNum);
	// 指纹特征比对
	public native int FPIFpMatch(String pTemplate1, String pTemplate2, int nLevel);
	// 保存指纹特征图片
	public native int FPISaveBMP(String fileName, byte[] fpdata);
	
	public FigDriverV22(Context context,Handler handler){
		this.context=context;
		this.handler=handler;
		isRoot=0;
	}
	public FigDriverV22(Context context){
		this.context=context;
		isRoot=0;
	}
	public FigDriverV22(){
		isRoot=0;
	}

	/**
	 * Returns 0 on every path, including when exec throws. It runs su only while isRoot is 0, then
	 * sets isRoot to 1. The reader's block device is given to this app alone, and su is waited for.
	 */
	public int FindUSBdevice() {
		Process process = null;
		DataOutputStream os = null;
		try {
			if (isRoot == 0) {
				process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());
				// After this, the device node belongs to the app's uid, and chmod 600 limits read
				// and write access to that owner.
				os.writeBytes("chown " + android.os.Process.myUid() + " /dev/block/sda\n");
				os.writeBytes("chmod 600 /dev/block/sda\n");
				// exit ends the su shell; without it, waitFor below would keep waiting on an open
				// shell.
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				process.waitFor();
				process.destroy();
				// Reached only if su completed without an exception; if exec or a write throws,
				// isRoot stays 0 and the next call retries.
				isRoot=1;
				return 0;
			}else{
				return  0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Handles either the permission action or a device-attach broadcast, but acts only when
	 * EXTRA_PERMISSION_GRANTED is true, then opens the device and keeps its descriptor.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "mUsbReceiver"+fd);
			Log.i(TAG, "mUsbReceiver"+intent.getAction());
			if (intent.getAction().equals(ACTION_USB_PERMISSION)
					|| intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
					mDeviceConnection = mManager.openDevice(device);
					// openDevice may return null, in which case fd keeps its earlier value.
					if (mDeviceConnection != null) {
						fd = mDeviceConnection.getFileDescriptor();
						Log.i(TAG, "mUsbReceiver"+fd);
					}
					Log.i(TAG, "mUsbReceiver");
				}
			}
		}
	};

	static {
		//加载动态库
		String strLibPath = "";
		// Any Throwable, including UnsatisfiedLinkError, is caught so class loading still
		// succeeds; isLoadOK becomes 1 and every wrapper then returns its library-missing pair
		// without calling native code.
		try {
			isLoadOK = 0;
			System.loadLibrary("FPDriver_WL");
		} catch (Throwable ex) {
			isLoadOK = 1;
			Log.e(TAG, "load library {" + strLibPath + "} fail");
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * 指纹仪版本号
	 */
	public String[] getFpVersion() {
		//加载动态库是否成功
		if (isLoadOK != 0){
			// This wrapper uses DRV-prefixed codes, while the others use "1".
			return new String[] { "DRV0000006", "找不到动态链接库" };
		}
		try {
			int iret = FindUSBdevice();
			if(iret!=0){
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			}else{
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0){
				// The timeout is fixed at 1000 here, whereas the other timed wrappers parse it
				// from a string.
				return getVersion(fd, 1000);
			}
			else
				return new String[] { "DRV0000007", "未识别到指纹设备" };
		} catch (Throwable ex) {
			return new String[] { "DRV0000007", "动态链接库加载错误" };
		}

	}

	/**
	 * 取指
	 * 
	 * @param strTimeout
	 *            --超时值(秒)
	 * @return
	 * 			returnCode=0 表示成功，
	 * 			returnMessage 成功为 第一个指模板，
	 * 			失败时数组为 returnCode,returnMessage 
	 */
	public String[] registerFinger(String strTimeout) {

		if (isLoadOK != 0) {
			return new String[] { "1", "找不到动态链接库" };
		}
		try {
			int iret = FindUSBdevice();
			if (iret == 0) {
				// parseInt throws NumberFormatException on a non-numeric timeout such as "5s"; the
				// catch below then returns the library-error pair.
				String[] arrRet = getTemplate(fd, Integer.parseInt(strTimeout));
				// A success reply is trimmed to two entries, e.g. {"0", tpl, x} becomes {"0",
				// tpl}; failure arrays pass through unchanged. A null reply or a one-entry success
				// throws, and the catch handles it.
				if (arrRet[0].equals("0")) {
					return new String[] { arrRet[0], arrRet[1] };
				}
				return arrRet;
			} else
				return new String[] { "1", "未识别到指纹设备" };
		} catch (Throwable ex) {
			return new String[] { "1", "动态链接库加载错误" };
		}

	}

	/**
	 * 取特征
	 * 
	 * @param strTimeout
	 *            --超时值(秒)
	 * @return
	 * 			returnCode=0 表示成功，
	 * 			returnMessage 成功为 第一个指模板，
	 * 			失败时数组为 returnCode,returnMessage 
	 */
	public String[] readFinger(String strTimeout) {

		if (isLoadOK != 0)
			return new String[] { "1", "找不到动态链接库" };
		try {
			int iret = FindUSBdevice();
			if(iret!=0){
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			}else{
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0) {
				// Same trimming and error handling as registerFinger, but calls getFeature.
				String[] arrRet = getFeature(fd, Integer.parseInt(strTimeout));
				if (arrRet[0].equals("0")) {
					return new String[] { arrRet[0], arrRet[1] };
				}
				return arrRet;
			} else
				return new String[] { "1", "未识别到指纹设备" };
		} catch (Throwable ex) {
			return new String[] { "1", "动态链接库加载错误" };
		}

	}

	/**
	 * 采集指纹特征
	 * 
	 * @param nIndex
	 *            -- 第几个手指
	 * @param strTimeout
	 *            -- 超时值(秒)
	 * @return 
	 * 			returnCode=0 表示成功，
	 * 			returnMessage 成功为 第一个指模板，
	 * 			失败时数组为 returnCode,returnMessage 
	 */
	public String[] synReadFinger(int nIndex, String strTimeout) {

		if (isLoadOK != 0)
			return new String[] { "1", "找不到动态链接库" };
		try {
			int iret = FindUSBdevice();
			if(iret!=0){
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			}else{
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0) {
				// nIndex goes to gatherEnroll unchanged; the string timeout is parsed as in
				// registerFinger.
				String[] arrRet = gatherEnroll(fd, nIndex,
						Integer.parseInt(strTimeout));
				if (arrRet[0].equals("0")) {
					return new String[] { arrRet[0], arrRet[1] };
				}
				return arrRet;
			} else
				return new String[] { "1", "未识别到指纹设备" };
		} catch (Throwable ex) {
			// Unlike readFinger, a Throwable here, including a bad timeout string, yields the
			// library-missing message.
			return new String[] { "1", "找不到动态链接库" };
		}

	}

	/**
	 * 合成模板
	 * 
	 * @param nGatherNum
	 *            --指纹采集次数
	 * @return
	 * 			returnCode=0 表示成功，
	 * 			returnMessage 成功为 第一个指模板，
	 * 			失败时数组为 returnCode,returnMessage 
	 */
	public String[] synEnrollFinger(int nGatherNum) {

		if (isLoadOK != 0)
			return new String[] { "1", "找不到动态链接库" };
		try {
			int iret = FindUSBdevice();
			if(iret!=0){
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			}else{
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0) {
				// No timeout is parsed here, so a Throwable can only come from the native call or
				// from reading its reply.
				String[] arrRet = SynEnroll(fd, nGatherNum);
				if (arrRet[0].equals("0")) {
					return new String[] { arrRet[0], arrRet[1] };
				}
				return arrRet;
			} else
				return new String[] { "1", "找不到动态链接库" };
		} catch (Throwable ex) {
			return new String[] { "1", "找不到动态链接库" };
		}

	}


}
