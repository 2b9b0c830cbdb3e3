/*
 * Stand-in for the printer SDK's Bluetooth printer, which no registry serves. The printer is a
 * device that is not here: the connection never opens, the status reads -1 (abnormal) and
 * nothing is sent.
 */
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

public class PrinterInstance {
	public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
		return new PrinterInstance();
	}

	public boolean openConnection() {
		return false;
	}

	public void closeConnection() {
	}

	public int getCurrentStatus() {
		return -1;
	}

	public void initPrinter() {
	}

	public int sendBytesData(byte[] data) {
		return -1;
	}

	public int printText(String text) {
		return -1;
	}

	public int printBarCode(Barcode barcode) {
		return -1;
	}

	public int printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, boolean compress) {
		return -1;
	}
}
