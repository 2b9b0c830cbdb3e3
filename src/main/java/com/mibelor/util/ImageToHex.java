/*
 * Declares ImageToHex with no fields or methods; nothing here converts images.
 */
package com.mibelor.util;

public class ImageToHex {
}
