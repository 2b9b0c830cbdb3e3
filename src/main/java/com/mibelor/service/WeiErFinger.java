/*
 * Drives a fingerprint reader over a Bluetooth socket's streams: each capture method frames a
 * one-byte command, writes it, and parses the reply from the same input stream. An enrollment
 * stores the returned template in static model, and a collection stores its sample in static
 * feature, so all instances share both values until they are overwritten. Matching runs locally
 * through the driver object and needs both values to be set first. Errors come back as display
 * strings; only I/O failures are thrown.
 */
package com.mibelor.service;

import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;
import com.zenvozo.finger.FigDriverV22;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeiErFinger {
    FigDriverV22 mIFpDevDriver; // 指纹模块

    private OutputStream os;
    private InputStream is;
    private MessageUtils messageUtils = new MessageUtils();
    private final String WAY = "7E2546ffffff01";
    private final String STX = "02";
    private final String END = "03";
    private final String SUCCESS = "00";
    private static String model = "";
    private static String feature = "";

    /**
     * The streams are taken from the socket at construction. If creating the driver throws,
     * mIFpDevDriver stays null, and only VerfyFinger is affected.
     */
    public WeiErFinger(BluetoothChatService mChatService) throws IOException {
        this.os = mChatService.getBsocket().getOutputStream();
        this.is = mChatService.getBsocket().getInputStream();
        try {
            mIFpDevDriver = new FigDriverV22();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 生成指纹命令
     */
    private String createCmd(String code, String data) {
        if (data == null) {
            data = "";
        }
        data = data.trim();
        // len counts the command byte, the three zero bytes and the data bytes (two hex characters
        // each): null or empty data gives 4, and "AABB" gives 6.
        int len = 4 + data.length() / 2;
        String hLen = CHexConver.byte2HexStr(CHexConver.int2bytes(len, 2));
        String cmd = hLen + code + "000000" + data;
        // The XOR check covers length, code, padding and data, and it is appended before addHex30
        // expands the whole body, so the checksum is sent in the same expanded form.
        String lrc = CHexConver.hexStrXOR(cmd);
        /*
         * LRC的值转为ASCII，+0x30
         */
        String CMD = WAY + STX + CHexConver.addHex30(cmd + lrc) + END;
        return CMD;

    }

    /*
     * 去除数据包中的标识符
     */
    private String parseData() throws IOException {
        byte stx = (byte) is.read();
        String result = "";
        // A leading 0x1B byte is reported as "1B", and nothing more of the frame is read.
        if (stx == 27) {// 返回27的十六进制
            return "1B";
        }
        // 数据长度
        byte[] len = new byte[4];

        messageUtils.read(len, is, 0, len.length);
        // Four received characters carry the two-byte length once removeHex30 is applied; ilen
        // counts the two status bytes plus the data bytes.
        String hLen = CHexConver.removeHex30(CHexConver.byte2HexStr(len));
        int ilen = CHexConver.hexStr2Int(hLen);
        if (ilen < 2 || ilen > 0xFFFF) {
            result = "数据长度错误！";
            return result;
        }
        // 错误码
        byte[] sw1 = new byte[2];
        // 通讯状态码
        byte[] sw2 = new byte[2];
        // 数据字段
        byte[] data = new byte[(ilen - 2) * 2];
        // LRC
        byte[] lrc = new byte[2];
        messageUtils.read(sw1, is, 0, sw1.length);
        messageUtils.read(sw2, is, 0, sw2.length);
        if (data.length > 0) {
            messageUtils.read(data, is, 0, data.length);
        }
        messageUtils.read(lrc, is, 0, lrc.length);
        // The trailing byte is read only to consume the frame.
        byte end = (byte) is.read();
        String s_sw1 = CHexConver.removeHex30(CHexConver.byte2HexStr(sw1));
        String s_sw2 = CHexConver.removeHex30(CHexConver.byte2HexStr(sw2));
        String s_data = CHexConver.removeHex30(CHexConver.byte2HexStr(data));
        String s_lrc = CHexConver.removeHex30(CHexConver.byte2HexStr(lrc));
        // A non-zero error code is returned before the checksum is compared.
        if (!s_sw1.equals(SUCCESS)) {
            result = "错误码：" + s_sw1;
            return result;
        }

        String c_lrc = CHexConver.hexStrXOR(hLen + s_sw1 + s_sw2 + s_data);
        if (!c_lrc.equals(s_lrc)) {
            result = "lrc校验失败！";
            return result;
        }

        // Callers test for a "success" prefix and take the second ';'-separated field as the data.
        result = ResultUtil.addSuccess(s_data);
        return result;
    }

    /*
     * 录入指纹
     */
    public String registFinger() throws IOException {
        String cmd = createCmd("0B", null);
        os.write(CHexConver.hexStringToBytes(cmd));
        String result = this.parseData();
        if (result.startsWith("success")) {
            // model is only replaced on success, so a failed enrollment keeps the previous
            // template.
            model = result.split(";")[1];
        }
        return result;
    }

    /*
     * 采集指纹
     */
    public String collectFiger() throws IOException {
        String cmd = createCmd("0C", null);
        os.write(CHexConver.hexStringToBytes(cmd));
        String result = this.parseData();
        if (result.startsWith("success")) {
            feature = result.split(";")[1];
        }
        return result;
    }

    /*
     * 指纹比对
     */
    public String VerfyFinger() {
        // Both checks read static state, so the order of registFinger and collectFiger does not
        // matter, only that each has succeeded at least once.
        if (model.equals("")) {
            return "请先录入指纹";
        }
        if (feature.equals("")) {
            return "请先采集指纹";
        }
        String strDisp = "";
        if (mIFpDevDriver != null) {
            strDisp = "指纹比对  = ";
            // 一比一指纹比对(1:1),返回 0 比对成功，其他比对失败
            int nRet = mIFpDevDriver.FPIFpMatch(model, feature, 3);
            if (nRet == 0) {
                strDisp += "比对成功";
                return strDisp;
            } else {
                strDisp += "比对失败!!!";
                return strDisp;
            }
        } else {
            return "指纹比对模块初始化失败！";
        }
    }

    public InputStream getIs() {
        return is;
    }

    public void setIs(InputStream is) {
        this.is = is;
    }

    public OutputStream getOs() {
        return os;
    }

    public void setOs(OutputStream os) {
        this.os = os;
    }

}
