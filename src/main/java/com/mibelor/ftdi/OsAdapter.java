package com.mibelor.ftdi;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 适配器
 */
public class OsAdapter extends OutputStream {
	/**
	 * Exposes device writes as an OutputStream. Flush and close are the OutputStream defaults.
	 */
	private FT_Device ft_Device;//usb连接的设备

	public OsAdapter(FT_Device ft_dev) {
		ft_Device = ft_dev;
	}

	@Override
	public void write(int oneByte) throws IOException {
		byte[] b = new byte[1];
		// Only the low 8 bits of the int are sent, e.g. 0x1FF is written as 0xFF.
		b[0] = (byte) oneByte;
		ft_Device.write(b);
	}

	@Override
	public void write(byte[] data) {
		ft_Device.write(data);
	}

}
