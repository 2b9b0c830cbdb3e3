/*
 * Part of the peripheral stand-in: Robolectric's BluetoothSocket, connected to the stand-in
 * attached at its device's address. connect() fails when none answers there.
 */
package com.mibelor.standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowPeripheralSocket {
	String address;
	private Pipe toApp;
	private Pipe toDevice;

	@Implementation
	protected void connect() throws IOException {
		Peripheral peripheral = Peripheral.at(address);
		if (peripheral == null) {
			throw new IOException("no device answers at " + address);
		}
		toApp = new Pipe();
		toDevice = new Pipe();
		peripheral.open(toDevice, toApp);
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (toApp == null) {
			throw new IOException("not connected");
		}
		return toApp.in;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (toDevice == null) {
			throw new IOException("not connected");
		}
		return toDevice.out;
	}

	@Implementation
	protected boolean isConnected() {
		return toApp != null && !toApp.isClosed();
	}

	@Implementation
	protected void close() {
		if (toApp != null) {
			toApp.close();
			toDevice.close();
		}
	}
}
