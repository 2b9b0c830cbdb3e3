/*
 * Loads the native finger library at class initialisation and exposes one native method mapping
 * bytes to a string.
 */
package com.jalrato.fingerprint;

public class finger {
    static {
        System.loadLibrary("finger");
    }

    /**
     * 解析指纹数据
     */
    public native String TcMutToGb(byte[] piOut);
}
