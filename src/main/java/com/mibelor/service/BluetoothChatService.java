/*
 * Holds at most one RFCOMM socket to a Bluetooth device. connect closes any existing socket first,
 * then opens a new one and stores it only after connect succeeds. As a result, getBsocket returns
 * null before the first connection, after disconnect, and after a failed attempt.
 */
package com.mibelor.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * The RFCOMM link to the peripheral, on the serial port profile. The drivers take their streams
 * from getBsocket().
 */
public class BluetoothChatService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket bsocket;

	/** The handler is not used: the link reports nothing by message. */
	public BluetoothChatService(Handler handler) {
	}

	public synchronized void connect(BluetoothDevice device) throws IOException {
		disconnect();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			socket.connect();
		} catch (IOException e) {
			// The socket that failed to connect is closed so it does not stay open, and bsocket is
			// left null.
			socket.close();
			throw e;
		}
		bsocket = socket;
	}

	public synchronized void disconnect() {
		if (bsocket != null) {
			try {
				bsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared even when close threw, so a later connect starts fresh.
			bsocket = null;
		}
	}

	public BluetoothSocket getBsocket() {
		return bsocket;
	}
}
