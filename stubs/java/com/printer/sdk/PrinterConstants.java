/*
 * Stand-in for the printer SDK's constants, which no registry serves.
 */
package com.printer.sdk;

public class PrinterConstants {
	public static int paperWidth = 384;

	public enum PAlign {
		START, CENTER, END
	}
}
