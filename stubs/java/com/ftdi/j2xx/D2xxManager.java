/*
 * Stand-in for FTDI's D2XX library (USB to serial adapters), which no registry serves. It lists
 * the FTDI adapters that Android's UsbManager sees; it opens none, as it has no USB driver.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
	public static final byte FT_BITMODE_RESET = 0x00;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0x0000;
	private static final int FTDI_VENDOR_ID = 0x0403;

	private final List<UsbDevice> devices = new ArrayList<UsbDevice>();

	public static class D2xxException extends Exception {
		public D2xxException(String message) {
			super(message);
		}
	}

	public static class FtDeviceInfoListNode {
		public int id;
		public int type;
		public int location;
		public String serialNumber;
		public String description;
	}

	private D2xxManager() {
	}

	public static D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null) {
			throw new D2xxException("no context");
		}
		return new D2xxManager();
	}

	public int createDeviceInfoList(Context context) {
		devices.clear();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (device.getVendorId() == FTDI_VENDOR_ID) {
					devices.add(device);
				}
			}
		}
		return devices.size();
	}

	public int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
		int n = Math.min(count, devices.size());
		for (int i = 0; i < n; i++) {
			UsbDevice device = devices.get(i);
			list[i] = new FtDeviceInfoListNode();
			list[i].id = i;
			list[i].type = 3;
			list[i].location = device.getDeviceId();
			list[i].serialNumber = device.getDeviceName();
			list[i].description = device.getProductName();
		}
		return n;
	}

	/** No USB driver here: no adapter can be opened. */
	public FT_Device openByIndex(Context context, int index) {
		return null;
	}
}
