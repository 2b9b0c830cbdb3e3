/*
 * Finds the first FTDI USB device in the device list, opens it as a serial port at 115200 baud,
 * and checks that it answers a status query before it reports a connection. The constructor
 * registers a receiver for attach and detach broadcasts. An attach refreshes the stored device
 * details; a detach clears the shared isUsbOn flag and disconnects the manager set through setDs.
 * connect() refreshes the details, reopens the device by its index, configures it and starts a
 * reader thread whose reply comes back through devVersion. destroy() unregisters the receiver and
 * closes both links.
 */
package com.mibelor.ftdi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.util.CHexConver;

/**
 * ftdi通讯转接处理
 */
public class FtdiUsbToCom {
	/**
	 * This flag is static, so all instances share it. It is set true when a device is found and
	 * false on detach or destroy; the no-device branch of getDeviceInformation leaves it as it
	 * was.
	 */
	public static boolean isUsbOn = false;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static final String ACTION_USB_DEVICE_DETACHED = "ACTION_USB_DEVICE_DETACHED";

	FT_Device ftDev = null;
	private D2xxManager d2xxManager;
	private Context parentContext;//父级上下文
	private int devIndex;
	private String serialNumber;//设备序列号
	private String description;
	private int location;
	private String type;//设备类型
	/**
	 * The reader thread started in connect() writes this field, and the connecting thread reads it
	 * after its wait, hence volatile.
	 */
	private volatile String devVersion = null;
	private BluedeviceManager ds;//蓝牙连接实例管理

	public void setDs(BluedeviceManager ds) {
		this.ds = ds;
	}

	public FT_Device getFtDev() {
		return ftDev;
	}

	Integer iavailable = 0;

	public FtdiUsbToCom(Context context) throws D2xxManager.D2xxException {
		//初始化FTDI对象
		d2xxManager = D2xxManager.getInstance(context);
		parentContext = context;

		IntentFilter filter = new IntentFilter();
		// 设备拔出特定动作
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// 设备连接特定动作
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		parentContext.registerReceiver(mUsbPlugEvents, filter);
	}

	//usb授权广播监听
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("action", action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					}
				}
			}
		}
	};

	//设备事件监听广播
	private BroadcastReceiver mUsbPlugEvents = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.i("usbevent", "ACTION_USB_DEVICE_DETACHED");
				isUsbOn = false;
				if (ds != null) {
					ds.disConnect();//端口移除时同步关闭蓝牙连接
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				try {
					Log.i("usbevent", "ACTION_USB_DEVICE_ATTACHED");
					// An attach only refreshes the stored device details and does not open the
					// device; any exception is printed and then dropped.
					getDeviceInformation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	//获取设备信息
	public boolean getDeviceInformation() throws InterruptedException {
		boolean result = false;
		int devCount = 0;
		//扫描USB端口上所有的ftdi信息
		devCount = d2xxManager.createDeviceInfoList(parentContext);
		Log.i("FtdiModeControl", "Device number = " + Integer.toString(devCount));
		//获取到ftdi信息
		if (devCount > 0) {
			D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];

			d2xxManager.getDeviceInfoList(devCount, deviceList);

			// Only the first entry is used, so when two FTDI devices are attached, the one listed
			// at index 0 is always the one chosen.
			serialNumber = deviceList[0].serialNumber;
			description = deviceList[0].description;
			location = deviceList[0].location;
			devIndex = deviceList[0].id;

			// Maps the numeric device type to a label; a type that is not listed, such as 2, falls
			// to the default and is labelled "FT232B device".
			switch (deviceList[0].type) {
				case 0:
					type = "FT232B device";//设备类型
					break;
				case 1:
					type = "FT8U232AM device";
					break;
				case 3:
					type = "Unknown device";
					break;
				case 4:
					type = "FT2232 device";
					break;
				case 5:
					type = "FT232R device";
					break;
				case 6:
					type = "FT2232H device";
					break;
				case 7:
					type = "FT4232H device";
					break;
				case 8:
					type = "FT232H device";
					break;
				case 9:
					type = "FTDI X_SERIES";
					break;
				default:
					type = "FT232B device";
					break;
			}

			result = true;
			isUsbOn = true;
		} else {
			// A null serialNumber is what makes connect() give up; devIndex and location keep
			// their earlier values.
			serialNumber = null;
			description = null;
			type = null;
			result = false;
		}

		return result;
	}

	//usb端口连接
	public boolean connect() {
		try {
			getDeviceInformation();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		if (serialNumber == null) {
			return false;
		}
		// Closes any handle from an earlier connect(), so reopening the same index does not leave
		// a second handle open.
		if (ftDev != null) {
			ftDev.close();//关闭usb
		}
		//打开存在的ftdi设备根据端口索引,opens an ftdi usb device connected to an Android device. Return null if failed to open the device

		//以Android设备上连接的索引打开ftdi usb设备。如果打开设备失败，则返回null
		ftDev = d2xxManager.openByIndex(parentContext, devIndex);
		if (ftDev != null) {
			setArgs();
		}

		if (ftDev != null && ftDev.isOpen()) {
			// A reply that came too late for an earlier connect() does not count for this one.
			devVersion = null;
			//开启线程获取版本信息
			Thread getVersion = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Sends a six-byte status query, then reads the reply into a six-byte
						// buffer; the reply's hex text becomes devVersion.
						IsAdapter is = new IsAdapter(ftDev);
						OsAdapter os = new OsAdapter(ftDev);
						//获取外设状态
						os.write(CHexConver.hexStringToBytes("7E25FFFFFFFF"));
						byte[] result = new byte[6];
						is.read(result);
						devVersion = CHexConver.byte2HexStr(result);
						System.out.println("获取外设状态："+devVersion);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("readVersion end");
					}
				}
			});
			getVersion.start();
			try {
				// The reader thread is not joined. If no reply is stored within this 300 ms wait,
				// connect() returns false even though the thread may still finish later.
				Thread.sleep(300);  // 等待读取外设状态
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean isConnected = false;
			// The connection counts only when the reply text begins with the same hex that was
			// sent; devVersion is then cleared so that a later check starts empty.
			if (devVersion != null && devVersion.startsWith("7E25FFFFFFFF")) {
				isConnected = true;
				devVersion = null;
			}
			return isConnected;
		} else {
			return false;
		}
	}

	//usb端口断开
	public void disConnect() {
		if (ftDev != null) {
			ftDev.close();
		}
	}

	//设置参数
	private void setArgs() {
		// Resets the bit mode, then sets 115200 baud, 8 data bits, 1 stop bit, no parity and no
		// flow control; the two byte arguments of setFlowControl are the XON and XOFF characters.
		ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);//模式
		ftDev.setBaudRate(115200);//波特率
		ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8,//设置FT232参数
				D2xxManager.FT_STOP_BITS_1,
				D2xxManager.FT_PARITY_NONE);
		ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);//设置流控制
		// flow contorl: none
	}

	private void sendData(String sendData) {

		if (ftDev == null || ftDev.isOpen() == false) {
			Log.e("j2xx", "SendData: device not open");
			return;
		}
		ftDev.setLatencyTimer((byte) 16);
		byte[] OutData = CHexConver.hexStringToBytes(sendData);
		ftDev.write(OutData);
	}

	//注销
	public void destroy() {
		// Android's unregisterReceiver throws if the receiver is not registered, so destroy() must
		// run only once per instance.
		parentContext.unregisterReceiver(mUsbPlugEvents);
		disConnect();
		if (ds != null)
			ds.disConnect();
		isUsbOn = false;
	}
}
