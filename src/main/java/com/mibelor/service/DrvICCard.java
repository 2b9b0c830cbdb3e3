/*
 * Drives a card reader over a pair of byte streams, taken either from an FTDI device through
 * adapters or from a Bluetooth socket. It covers chip card reading, ARQC generation, card writing,
 * detail retrieval, PSAM power-on and timeout setting. Most commands write a frame that starts
 * with a fixed six-byte prefix, then read a one-byte acknowledgement through readAck and, when
 * checkIcResult accepts it, a two-byte length followed by that many payload bytes. All operations
 * share os, is and message, so calls must run one at a time; an unread reply would be taken as the
 * next command's acknowledgement. readNew turns getIcCardInfo's semicolon string into an
 * ICCardInfo with result codes.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.Log4jUtil;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * IC读卡器
 */
public class DrvICCard {

    /**
     * Command sink, set once by a constructor and shared by every command method.
     */
    private OutputStream os = null;

    /**
     * Reply source paired with os; replies are consumed in the order the device sends them.
     */
    private InputStream is = null;

    /**
     * Performs the blocking reads of a requested byte count, plus the packing and parsing of
     * encrypted messages and user info.
     */
    MessageUtils message = new MessageUtils();

    /**
     * 标准的FT_device 获取数据方式
     * @param ft_Device
     */
    public DrvICCard(FT_Device ft_Device) {

        // FTDI path: the adapters wrap the device so that the rest of the class sees only streams.
        this.os = new OsAdapter(ft_Device);
        this.is = new IsAdapter(ft_Device);
    }

    /**
     * 蓝牙方式获取数据方式
     * */
    public DrvICCard(BluetoothChatService mChatService) throws IOException {

        // Bluetooth path: both streams come from the service's socket, and an IOException from the
        // socket reaches the caller.
        this.os = mChatService.getBsocket().getOutputStream();

        this.is = mChatService.getBsocket().getInputStream();
    }
    /**
     * 读取新设备IC卡信息
     *
     * @param type
     *            0：接触式   其他：非接触式
     * @return ICCardInfo
     */
    public ICCardInfo readNew(int type, String aidList, String tagList) throws IOException {
        Log4jUtil.debug(getClass(), "DrvICCard->ICCardInfo...");
        ICCardInfo info = new ICCardInfo();
        // result is either "errer;" plus the ack hex, or eleven semicolon-separated fields whose
        // last one is the ack.
        String result = getIcCardInfo(type, aidList, tagList);
        // 读取失败
        if(result.contains("errer")){
            info.setResult(false);
            // val[1] is the ack byte as hex; for example "errer;32" gives val[1] = "32" and code
            // -1004.
            String[] val = result.split(";");
            if( val[1].equals("1B") ){
                info.setCode("-1005");
                info.setResultMsg("读取超时");
            }
            else if(val[1].equals("32")){
                info.setCode("-1004");
                info.setResultMsg("未放置银行卡");
            }else if(val[1].equals("1C")){
                info.setCode("-9999");
                info.setResultMsg("取消读卡");
            }else{
                // Any other rejected ack is reported by reader mode: type 0 gives -1002 and
                // anything else gives -1003.
                if(type == 0){
                    info.setCode("-1002");
                    info.setResultMsg("IC接触读取失败");
                }else{
                    info.setCode("-1003");
                    info.setResultMsg("IC非接读取失败");
                }
            }
            return info;
        }

        //读取成功
        info.setResult(true);
        info.setResultMsg("success");

        // Fields 0 to 9 come from map keys A to J in getIcCardInfo, and field 10 is the ack.
        String[] val = result.split(";");
        int valLen = val.length;
        info.setId(val[0]);
        info.setCardholderName(val[1]); // 持卡人姓名
        info.setCredentialType(val[2]); // 凭证类型
        info.setIdNumber(val[3]); // 证件号码
        String track2 = "";
        // Trailing F padding is cut only when the last F lies past index 10. For example
        // "1234567890123D4912F" has its last F at 18 and becomes "1234567890123D4912"; an F at
        // index 10 or earlier is kept.
        if (val[4].lastIndexOf("F") > 10) {
            track2 = val[4].substring(0, val[4].lastIndexOf("F"));
        }else {
            track2 = val[4];
        }
        info.setTrack2(track2);
        info.setTrack1(val[5]);
        info.setAccountBalance(val[6]); // 用户账户余额
        info.setBalanceCap(val[7]);  // 用户账户余额上限
        info.setValidity(val[8]);
        info.setSerial(val[9]);
        // readType receives the ack ("30", "02" or "03"), since only those pass checkIcResult.
        info.setReadType(val[10]);

        return info;
    }

    /**
     * 设置非接读卡超时时间
     * @param timeout 毫秒
     * @return
     * @throws IOException
     */
    public boolean setOutTime(int timeout) throws IOException {
        //设置超时指令
        String way = "7E250CFFFFFF";
        //超时时间
        int timeout1 = timeout / 100 / 256;
        // The timeout is sent in 100 ms units as two bytes, high then low. For example 30000 ms
        // gives 300 units, so timeout1 = 1 and timeout2 = 44, sent as 01 2C.
        int timeout2 = timeout / 100 % 256;
        String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
        String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
        //包组合
        this.os.write(CHexConver.hexStringToBytes(way+hexTimeout1+hexTimeout2));

        // 应答 30 表示成功
        byte[] ack = new byte[1];
        // The device answers with a single byte; only 0x30 returns true.
        message.read(ack, this.is, 0, 1);
        String result = CHexConver.byte2HexStr(ack);
        if (result.equals("30")){
            return true;
        }
        return false;
    }

    /**
     * PSAM卡加密验证
     *
     * @return 结果
     * @throws IOException
     */
    public String readPSAM() throws IOException {
        String info = "";
        // On failure readPsamCardEncry returns the already translated message, which
        // checkICCardData maps to a text without "success", so power-on is still reported as
        // failed.
        String result = readPsamCardEncry(this.os, this.is);
        String flag = checkICCardData(result);
        Log4jUtil.debug(getClass(), "DrvICCard->ICCardInfo:flag=" + flag);

        // Uses contains rather than equals, so a "success;..." result from a 0000-prefixed status
        // also counts as success.
        if (flag.contains("success")) {
            info = "上电成功！";
        } else {
            info = "上电失败！";
        }
        return info;
    }

    /**
     * PSAM卡加密验证上电
     * @param os
     * @param is
     * @return
     * @throws IOException
     */
    private String readPsamCardEncry(OutputStream os, InputStream is) throws IOException {

        // 上电指令
        String way = "7E2541FFFFFF";
        // The power-on frame is sent alone, and the 200 ms pause gives the device time before the
        // encrypted command follows.
        byte[] buff0 = CHexConver.hexStringToBytes(way);
        os.write(buff0);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String msg = "";
        String data = "0022000010";
        // The command is wrapped by packetEncryMessage, and its reply status is read back with
        // sendEncryMsgReData.
        msg = message.packetEncryMessage(data);
        String result = message.sendEncryMsgReData(os,is,msg);
        String upflag = checkICCardData(result);
        // Returns the readable reason rather than the raw status, for example 操作超时 instead of
        // "timeout".
        if (!upflag.contains("success")) {
            return upflag;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //上电成功
        if (upflag.contains("success")) {
            // A follow-up encrypted command is sent after a second 200 ms pause. Its reply is read
            // and discarded, and the first command's status is returned.
            msg = "002310";
            msg = message.packetEncryMessage(msg);
            message.sendEncryMsgReData(os,is,msg);
        }
        return result;
    }

    /**
     * IC卡读卡状态判断
     *
     * @return 结果
     *
     */
    private String checkICCardData(String data) {
        // Maps a status string to a message. The checks run in order, so exact codes such as 6983
        // are matched before the 63C substring test.
        if ("timeout".equals(data))
            return "操作超时";
        else if ("1005".equals(data))
            return "IC卡上电失败[" + data + "]";
        else if ("1001".equals(data))
            return "IC卡下电失败[" + data + "]";
        else if ("2005".equals(data))
            return "PSAM卡上电失败[" + data + "]";
        else if ("2001".equals(data))
            return "PSAM卡下电失败[" + data + "]";
        else if ("1007".equals(data))
            return "操作接触式用户卡数据出现错误[" + data + "]";
        else if ("6983".equals(data))
            return "，验证失败已累计3次，卡锁定，无法再进行密码操作![" + data + "]";
        else if (data.contains("63C")) {
            int x = 0;
            // The remaining tries come from the fourth character only when the status is exactly
            // four characters: "63C2" gives x = 2, and any other length reports 0.
            if (data.length() == 4) {
                x = Integer.parseInt(data.substring(data.indexOf("63C") + 3, data.indexOf("63C") + 4));
            }
            return "，验证失败，再失败" + x + "次，你的卡将被锁定。[" + data + "]";
        } else if ("9000".equals(data))
            return "success";
        else if ("6107".equals(data))
            return "success";
        else if ("6108".equals(data))
            return "success";
        else if ("610A".equals(data))
            return "success";
        else if (data.equals("0000"))
            return "success";
        else if(data.length()>=4&&data.substring(0, 4).equals("0000")){
            return "success;"+data.substring(4, data.length());
        }
        return "未知情况!";
    }


    /**
     * 解析卡片信息
     * @param ICData
     * @param tagList
     */
    private String analysisICData(String ICData, String tagList) {

        if (ICData.equals("") || tagList.equals("")) {
            return "";
        } else {

            String result = "";
            try {
                int len = 0;
                char[] stringArr = tagList.toCharArray();
                for (int i = 0; i < stringArr.length; i++) {

                    len = Integer.parseInt(ICData.substring(ICData.indexOf(stringArr[i]) + 1, ICData.indexOf(stringArr[i]) + 4));
                    System.out.println("len:>>>"+len);
                    result += ICData.substring(ICData.indexOf(stringArr[i]) + 4, ICData.indexOf(stringArr[i]) + 4 + len) + ";";

                }
            } catch (Exception e) {
                result = "";
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * 读卡
     *
     * @return
     */

    public String getIcCardInfo(int readType, String aidList, String tagList) throws IOException {
        // The aidList argument is replaced by a fixed AID before use, so the value sent never
        // depends on the caller and aidListLen is 16.
        aidList = "A000000333010101";
        String way = "7E2591FFFFFF";
        // Frame layout: prefix, one-byte read type, two-byte tag list length, tag list characters,
        // two-byte AID length, AID characters. The lengths are string lengths in characters.
        String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
        int aidListLen = aidList.length();
        if (aidList.trim().equals("")) {
            aidListLen = 0;
        }
        String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));
        int taglistlen = tagList.length();
        String hexTaglistLen = CHexConver.byte2HexStr(CHexConver.int2bytes(taglistlen, 2));

        // The separate writes keep the field order, and the device uses the length fields to find
        // each part.
        this.os.write(CHexConver.hexStringToBytes(way+hexReadType+hexTaglistLen));
        this.os.write(tagList.getBytes());
        this.os.write(CHexConver.hexStringToBytes(hexaidLen));
        if (aidListLen != 0) {
            this.os.write(aidList.getBytes());
        }

        String ackStr = readAck();
        // A rejected ack is returned as "errer;" plus its hex, which readNew detects by the
        // substring "errer".
        if (!checkIcResult(ackStr)) {
            return "errer;"+ackStr;
        }
        // 获取信息 : 信息长度（2字节） + 信息
        // 获取信息长度
        byte[] userInfoLen = new byte[2];
        message.read(userInfoLen, this.is, 0, 2);
        // The payload length is read first so that exactly that many bytes are read; a length of 0
        // skips the read and passes an empty array to parsing.
        int len = CHexConver.byteArray2int(userInfoLen);
        // 获取信息
        byte[] userInfo = new byte[len];
        if (len > 0) {
            message.read(userInfo, this.is, 0, len);
        }
        Map<String, String> map = message.parseIcUserInfo2(userInfo);
        // A missing key is concatenated as the text "null", so the field count stays at eleven for
        // readNew.
        return map.get("A") + ";" + map.get("B")+ ";" + map.get("C")+ ";" + map.get("D")+ ";" + map.get("E")+ ";" + map.get("F")+ ";" + map.get("G")+ ";" + map.get("H")+ ";" + map.get("I")+ ";" + map.get("J")+ ";" + ackStr;
    }

    /**
     * 获取arqc
     *
     * @param readType
     * @param aidList
     * @param txData
     * @return
     */
    public String getArqc(int readType, String aidList, String txData) throws IOException {
        // Same framing as getIcCardInfo, with txData in place of the tag list, and the caller's
        // aidList is used as given.
        String way = "7E2592FFFFFF";
        String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
        int aidListLen = aidList.length();
        String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));
        int txDataLen = txData.length();
        String hexTxdataLen = CHexConver.byte2HexStr(CHexConver.int2bytes(txDataLen, 2));

        // cmd is only logged; the bytes actually sent come from the separate writes below.
        String cmd = way+hexReadType+hexTxdataLen+txData+hexaidLen+aidList;
        Log4jUtil.debug(getClass(), "DrvICCard->getArqc="+cmd);
        this.os.write(CHexConver.hexStringToBytes(way+hexReadType+hexTxdataLen));
        this.os.write(txData.getBytes());
        this.os.write(CHexConver.hexStringToBytes(hexaidLen));
        this.os.write(aidList.getBytes());

        String ackStr = readAck();
        if (!checkIcResult(ackStr)) {
            // Failure returns the bare ack hex, without the "errer;" prefix that getIcCardInfo
            // adds.
            return ackStr;
        }
        // 获取信息 : 信息长度（2字节）+ ARQC
        // 获取信息长度
        byte[] arqcLen = new byte[2];
        // The reply body is a two-byte length followed by the ARQC bytes, which are returned as
        // hex inside ResultUtil.addSuccess.
        message.read(arqcLen, this.is, 0, 2);
        int arqclen = CHexConver.byteArray2int(arqcLen);
        // 获取信息
        byte[] arqc = new byte[arqclen];
        message.read(arqc, this.is, 0, arqclen);

        return ResultUtil.addSuccess(CHexConver.byte2HexStr(arqc));
    }

    /**
     * 写卡
     *
     * @param readType
     * @param txData   输入数据
     * @param arpc
     * @return
     */
    public String writeIcCard(int readType, String txData, String arpc) throws IOException {
        Log4jUtil.debug(getClass(), "DrvICCard->writeIcCardtxData="+txData);
        Log4jUtil.debug(getClass(), "DrvICCard->writeIcCard="+arpc);
        // Frame layout: prefix, read type, two-byte txData length, txData, two-byte ARPC length,
        // ARPC.
        String way = "7E2593FFFFFF";
        String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
        int arpcLen = arpc.length();
        String hexQrpcLen = CHexConver.byte2HexStr(CHexConver.int2bytes(arpcLen, 2));
        int txDataLen = txData.length();
        String hexTxdataLen = CHexConver.byte2HexStr(CHexConver.int2bytes(txDataLen, 2));

        String cmd = way+hexReadType+hexTxdataLen+txData+hexQrpcLen+arpc;
        Log4jUtil.debug(getClass(), "DrvICCard->cmd="+cmd);
        this.os.write(CHexConver.hexStringToBytes(way+hexReadType+hexTxdataLen));
        this.os.write(txData.getBytes());
        this.os.write(CHexConver.hexStringToBytes(hexQrpcLen));
        this.os.write(arpc.getBytes());
        String checkIcResult = readAck();

        Log4jUtil.debug(getClass(), "DrvICCard->checkIcResult="+checkIcResult);
        // Unlike the other commands, only 30 continues here. FF carries an error body with a
        // one-byte length, and 02 or 03 end as a write failure.
        if ("FF".equals(checkIcResult)) {
            // 错误信息 : 长度（1字节）+ 错误数据
            byte[] len = new byte[1];
            message.read(len, this.is, 0, 1);
            int ilen = CHexConver.byteArray2int(len);

            Log4jUtil.debug(getClass(), "DrvICCard->ilen="+ilen);

            byte[] error = new byte[ilen];
            message.read(error, this.is, 0, ilen);

            return CHexConver.byte2HexStr(error);
        }else if (!"30".equals(checkIcResult)) {
            return "写卡失败" + checkIcResult;
        }
        // 获取信息 : TC长度（2字节）+ TC + ARPC长度（2字节）+ ARPC 处理结果
        // 获取TC
        byte[] len = new byte[2];
        message.read(len, this.is, 0, 2);
        int ilen = CHexConver.byteArray2int(len);
        byte[] tc = new byte[ilen];
        message.read(tc, this.is, 0, ilen);

        // 获取ARPC
        message.read(len, this.is, 0, 2);
        ilen = CHexConver.byteArray2int(len);
        byte[] arpcExeResult = new byte[ilen];
        message.read(arpcExeResult, this.is, 0, ilen);


        // The success value is the TC hex and the ARPC result hex, joined by a semicolon.
        return ResultUtil.addSuccess(CHexConver.byte2HexStr(tc) + ";" + CHexConver.byte2HexStr(arpcExeResult));
    }


    /**
     * 公钥或者交易明细
     *
     * @param readType
     * @param aidList
     * @param type
     * @return
     */
    public String getDetail(int readType, String aidList, int type) throws IOException {

        String way = "7E2594FFFFFF";
        // type 2 selects the 95 command, and any other type selects the 94 command.
        if (type == 2) {
            way = "7E2595FFFFFF";

        }
        String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
        int aidListLen = aidList.length();
        String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));

        this.os.write(CHexConver.hexStringToBytes(way+hexReadType+hexaidLen));
        this.os.write(aidList.getBytes());
        String checkIcResult = readAck();
        if (!checkIcResult(checkIcResult)) {
            return checkIcResult;
        }
        // 获取信息 : 长度（2字节）+ 数据
        byte[] len = new byte[2];
        message.read(len, this.is, 0, 2);
        int ilen = CHexConver.byteArray2int(len);
        byte[] detail = new byte[ilen];
        message.read(detail, this.is, 0, ilen);
        // The payload bytes are decoded as GBK text and the first five characters are dropped;
        // decoded text shorter than five characters throws StringIndexOutOfBoundsException.
        String result = CHexConver.hexStr2Str(CHexConver.byte2HexStr(detail),"GBK").substring(5);


        return ResultUtil.addSuccess(result);
    }

    /**
     * 读取Ack
     *
     * @return
     */
    private String readAck() throws IOException {
        // 获取返回的类型   30成功  1C取消操作  1B读卡超时
        byte[] ack = new byte[1];
        // Reads exactly one byte and returns it as two hex characters; for example 0x30 becomes
        // "30".
        message.read(ack, this.is, 0, 1);
        String ackStr = CHexConver.byte2HexStr(ack);
        return ackStr;
    }

    /**
     * 判断返回值
     *
     * @param ack
     * @return
     */
    private boolean checkIcResult(String ack) {

        // Accepts 30, 02 and 03; every other ack, including 1B and 1C, counts as a failure.
        if (!"30".equals(ack) && !"02".equals(ack) && !"03".equals(ack)) {
            return false;
        }
        return true;
    }
}
