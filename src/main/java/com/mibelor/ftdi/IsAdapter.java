/*
 * Wraps an FT_Device as an InputStream, so that byte reads go straight to the device.
 */
package com.mibelor.ftdi;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.InputStream;

/**
 * 适配器
 */
public class IsAdapter extends InputStream {

	private FT_Device ft_Device;//usb连接的设备

	public IsAdapter(FT_Device ft_dev) {
		ft_Device = ft_dev;

	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Nothing read (a timeout or an error) is the end of the stream.
		if (ft_Device.read(b) < 1) {
			return -1;
		}
		// 按无符号值返回，避免0xFF被当作流结束
		return b[0] & 0xFF;
	}

	@Override
	public int read(byte[] data) {
		// Returns the device's count as it is, so a read that gets nothing gives 0 rather than the
		// -1 that read() returns.
		return ft_Device.read(data);
	}

	@Override
	public int read(byte[] data, int offset, int length) {
		if (data.length - offset < length) {
			throw new IndexOutOfBoundsException();
		}
		if (length == 0) {
			return 0;
		}
		// Reads into a scratch array of the requested size, then copies only the i bytes actually
		// received into data at offset.
		byte[] temp = new byte[length];
		int i = ft_Device.read(temp);
		if (i > 0) {
			System.arraycopy(temp, 0, data, offset, i);
		}
		return i;
	}

}
