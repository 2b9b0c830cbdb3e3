/*
 * Stand-in for FTDI's D2XX device handle. D2xxManager opens none, so a handle is always closed:
 * reads give nothing and writes send nothing.
 */
package com.ftdi.j2xx;

public class FT_Device {

	public boolean isOpen() {
		return false;
	}

	public void close() {
	}

	public int read(byte[] data) {
		return -1;
	}

	public int write(byte[] data) {
		return -1;
	}

	/**
	 * Setters here always fail; in D2XX they return true on success.
	 */
	public boolean setBaudRate(int baudRate) {
		return false;
	}

	public boolean setBitMode(byte mask, byte mode) {
		return false;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return false;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return false;
	}

	public boolean setLatencyTimer(byte latency) {
		return false;
	}
}
