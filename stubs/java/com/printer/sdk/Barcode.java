/*
 * Stand-in for the printer SDK's barcode description, which no registry serves. The printer
 * stand-in prints nothing, so it keeps nothing.
 */
package com.printer.sdk;

public class Barcode {

	public Barcode(byte type, int width, int height, int position, String content) {
	}
}
