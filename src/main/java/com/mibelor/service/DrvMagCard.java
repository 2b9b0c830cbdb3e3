/*
 * Reads magnetic stripe cards over the same two stream sources as the chip reader. read sends one
 * framed, encrypted read command and takes the device's encrypted reply. It decodes the reply with
 * MessageUtils and turns the status and track data into a MagCardInfo with result codes.
 * setOutTime sets the read timeout with the same frame as the chip reader. The streams and
 * MessageUtils are shared, so commands must not overlap.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 磁条卡
 */
public class DrvMagCard {

    private OutputStream os = null;

    private InputStream is = null;

    MessageUtils message = new MessageUtils();

    /**
     * 标准的FT_device 获取数据方式
     * @param ft_Device
     */
    public DrvMagCard(FT_Device ft_Device) {

        this.os = new OsAdapter(ft_Device);
        this.is = new IsAdapter(ft_Device);
    }

    /**
     * 蓝牙方式获取数据方式
     * */
    public DrvMagCard(BluetoothChatService mChatService) throws IOException {

        this.os = mChatService.getBsocket().getOutputStream();

        this.is = mChatService.getBsocket().getInputStream();
    }

    /**
     * 刷卡读取数据
     *
     * @return 结果
     * @throws IOException
     */
    public MagCardInfo read() throws IOException {
        MagCardInfo info = new MagCardInfo();
        String result = readMAGCardEncry(this.os, this.is);
        // The reply is decrypted first; checkMagCardData then yields "success" or a status such as
        // timeout, 1C, 0253 or 0353.
        result = message.parseEncryMessage(result);

        String flag = message.checkMagCardData(result);
        info.setResultMsg(flag);
        if ("success".equals(flag)) {
            // The first four characters hold the status and are dropped before the ID and tracks
            // are extracted.
            String data = result.substring(4, result.length());

            // 获取ID
            String id = message.getMagCardID(data);
            info.setId(id);
            // 获取一轨

            String track1 = message.getMagCardI(data);
            info.setTrack1(track1);
            // 获取二轨
            String track2 = message.getMagCardII(data).replace('=','D');
            info.setTrack2(track2);

            // 二磁道读取失败
            if (track2.equals("")) {
                info.setResult(false);
                info.setCode("-1001");
                info.setResultMsg("二磁道读取失败");
                return info;
            }

            info.setResult(true);
            if (track2 == null || "".equals(track2)) {
                info.setTrack3("二磁道读取失败");

            }else{
                String track3 = message.getMagCardIII(data).replace('=','D');
                info.setTrack3(track3);
            }
        }else{
            info.setResult(false);
            // Known statuses map to distinct codes, and any other status becomes -1001.
            if(flag.equals("timeout")){
                info.setCode("-1005");
                info.setResultMsg("读取超时");
            }else if(flag.equals("1C")){
                info.setCode("-99201");
                info.setResultMsg("取消读卡");
            }else if(flag.equals("0253")){
                info.setCode("-99202");
                info.setResultMsg("二磁道信息校验失败");
            }else if(flag.equals("0353")){
                info.setCode("-99203");
                info.setResultMsg("三磁道信息校验失败");
            }else{
                info.setCode("-1001");
                info.setResultMsg("读取磁条卡/存折失败");
            }
        }
        return info;
    }

    /**
     * 设置磁条卡读卡超时时间
     * @param timeout 毫秒
     * @return
     * @throws IOException
     */
    public boolean setOutTime(int timeout) throws IOException {
        //设置超时指令
        String way = "7E250CFFFFFF";
        //超时时间
        int timeout1 = timeout / 100 / 256;
        // The timeout is sent in 100 ms units as a high and a low byte; for example 5000 ms gives
        // 50 units, sent as 00 32.
        int timeout2 = timeout / 100 % 256;
        String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
        String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
        //包组合
        this.os.write(CHexConver.hexStringToBytes(way+hexTimeout1+hexTimeout2));

        // 应答 30 表示成功
        byte[] ack = new byte[1];
        message.read(ack, this.is, 0, 1);
        String result = CHexConver.byte2HexStr(ack);
        // Only an ack of 0x30 means the device accepted the timeout.
        if (result.equals("30")){
            return true;
        }
        return false;
    }

    /**
     * 磁条卡数据传输（加密）
     *
     * @param os
     * @param is
     * @return
     * @throws IOException
     */
    private String readMAGCardEncry(OutputStream os, InputStream is) throws IOException {

        // 发送读取数据命令
        //命令字
        String way = "7E2543FFFFFF";
        // The command prefix and the encrypted payload go out in one write, and the encrypted
        // reply is read back with getDevEncryResp.
        String data = "0053";
        String msg1 = message.packetEncryMessage(data);
        byte[] buff1 = CHexConver.hexStringToBytes(way+msg1);
        os.write(buff1);
        //接收返回的数据
        String result1 = message.getDevEncryResp(is);
        return result1;
     }
}
