/*
 * Drives one card-reader or PIN-pad operation per instance through the shared BluedeviceManager
 * singleton and reports the outcome as a Bundle through iMateCallback. The caller builds an
 * instance with an Operate and may set the timeout, fingerprint command and account first.
 * startImate then runs start on a new thread. start switches on the operation and uses connCheck
 * to make sure the Bluetooth device is connected. It then calls the matching manager method and
 * maps its reply or result code to an ErrorCode string under STATUS, with any data under the other
 * public keys. PutMkey and PutEWkey instead run on the caller's thread and return 0 for a reply
 * starting with "success", -1 otherwise.
 */
package com.mibelor.hbnx.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mibelor.bean.BaseStateBean;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.hbnx.bean.BankCardInfoBean;
import com.mibelor.hbnx.bean.ErrorCode;
import com.mibelor.hbnx.bean.IdentityInfoBean;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.service.DrvPinPad;
import com.mibelor.util.CHexConver;

public class iMateInfo {

    /**
     * Fixed at construction; it selects the single branch that start runs.
     */
    private Operate type;
    /**
     * One manager instance is shared by every iMateInfo, and connection state such as isConnDevice
     * and macAddr is read from it, so a connect or disconnect by one instance is seen by all.
     */
    private static BluedeviceManager bm = BluedeviceManager.getInstance();
    /**
     * Static, so setFingerType on any instance changes the fingerprint command for every instance.
     */
    private static Finger fingerType;
    private iMateCallback iMateCallback;
    /**
     * Passed to each manager read call; 10000 unless settimeOut changes it.
     */
    private int timeOut = 10000;
    /**
     * Static account number set by setAccout and sent with the PIN request; empty until set.
     */
    private static String cardNo = "";

    /**
     * These values go under the TYPE key on the link-status and connect paths.
     */
    static final int MSG_CONNED = 0;  // 已经连接
    static final int MSG_CONNING = 1; // 正在连接
    static final int MSG_NOCONN = 2; // 未连接
    static final int MSG_CANT = 3;    // 未找到外设

    /**
     * bundle中定义的key
     */
    public static final String TYPE = "TYPE";
    public static final String STATUS = "STATUS";
    public static final String MESSAGE = "message";
    public static final String CARDNUM = "CardNum";
    public static final String REGION = "55Region";
    public static final String DATA = "data";
    /**
     * The fingerprint paths and the serial-number failure path put these ints under STATUS instead
     * of an ErrorCode string, so a receiver must read STATUS with getInt there.
     */
    static final int FingerSuccess = 0;
    static final int FingerFail = 1;
    public static final String NAME = "name";
    public static final String SERIALNO = "serialNo";

    /**
     * 操作类型枚举类
     */
    public enum Operate {
        /**
         * 断开蓝牙链接
         */
        DISCON_BLUETOOTH,
        /**
         * 读取蓝牙连接状态
         */
        BLUETOOTH_LINK_STATUS,
        /**
         * 读取身份证信息
         */
        READ_IDENTITY,
        /**
         * 读取IC卡
         */
        READ_IC_CARD,
        /**
         * 磁条卡
         */
        READ_MAGNETISM,
        /**
         * 密码键盘输入
         */
        READ_PASSWORD,
        /**
         * 指纹仪处理
         */
        FINGERPRINTEROLL,
        /**
         * 获取服务名称
         */
        GET_SERVICE_NAME,
        /**
         * 获取序列号
         */
        GET_DEV_SERIALNUMBER,
    }

    // 指纹仪指令
    public enum Finger {
        /**
         * 初始化取值
         */
        FINGER_INIT_INPUT,
        /**
         * 录入
         */
        FINGER_INPUT,
        /**
         * 验证录入
         */
        FINGER_VERIFY_INPUT,
        /**
         * 获取录入
         */
        FINGER_GET_INPUT
    }

    /**
     * Both methods are called on the worker thread that startImate creates, not on the caller's
     * thread.
     */
    public interface iMateCallback {

        void onSucceed(Bundle bb);

        void onError(Bundle bb);
    }

    /**
     * 构造函数
     *
     * @param ctx     Context
     * @param type    操作类型
     * @param callback 异步回调
     */
    public iMateInfo(Context ctx, Operate type, iMateCallback callback) {
        this.type = type;
        this.iMateCallback = callback;
    }

    /**
     * Affects only reads started afterwards on this instance; the value goes to the manager calls,
     * not to the 200 ms poll in READ_PASSWORD.
     */
    public void settimeOut(int timeout) {
        timeOut = timeout;
    }

    /**
     * Each call starts a new thread running start, so it returns at once. Calls on one instance
     * can overlap and then share the result field.
     */
    public void startImate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }).start();
    }

    /**
     * The first three fingerprint commands only return, with no callback.
     * When connCheck fails it has already sent onError, so each case just skips its work.
     */
    private void start() {

        // Used only by the first two cases; every other case replaces it with a fresh Bundle.
        Bundle bundle = new Bundle();
        switch (type) {
            case DISCON_BLUETOOTH://断开蓝牙
                Log.e("geit", "DISCON_BLUETOOTH");
                bm.disConnect();
                bundle.putString(MESSAGE, "蓝牙已断开");
                bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                iMateCallback.onSucceed(bundle);
                break;
            case BLUETOOTH_LINK_STATUS://读取连接状态
                Log.e("geit", "BLUETOOTH_LINK_STATUS");
                String macAddr= bm.getMacAddr("GEIT");
                // An empty address is reported as HBEC_CONNERR with MSG_CANT absent, and no
                // connect is tried.
                if(macAddr.equals("")){
                    bundle.putString(MESSAGE,"未找到外设");
                    bundle.putString(STATUS,ErrorCode.HBEC_CONNERR);
                    iMateCallback.onError(bundle);
                }else{
                    // Stored on the manager before connBlueTooth is called; when already connected
                    // the code reports success without connecting again.
                    bm.macAddr=macAddr;
                    if (!bm.isConnDevice) {
                        int re = bm.connBlueTooth();
                        if (re == 0) {
                            bundle.putInt(TYPE, MSG_CONNED);
                            bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                            iMateCallback.onSucceed(bundle);
                        } else {
                            bundle.putInt(TYPE, MSG_CANT);
                            bundle.putString(STATUS, ErrorCode.HBEC_CONNERR);
                            iMateCallback.onError(bundle);
                        }
                    } else {
                        bundle.putInt(TYPE, MSG_CONNED);
                        bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                        iMateCallback.onSucceed(bundle);
                    }
                }
                break;
            case READ_IDENTITY://读取身份证
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    IDCardBean idCardBean = bm.readIDCardInfo(timeOut, "0");
                    if (idCardBean.getResult()) {
                        // Copies the reader's fields into the Parcelable that is sent under DATA.
                        IdentityInfoBean identityInfoBean = new IdentityInfoBean();
                        identityInfoBean.beginDate = idCardBean.getValidDateBegin();
                        identityInfoBean.birthday = idCardBean.getBirthday();
                        identityInfoBean.endDate = idCardBean.getValidDateEnd();
                        identityInfoBean.fullName = idCardBean.getName();
                        identityInfoBean.icon = idCardBean.getIdpic();
                        identityInfoBean.idAddr = idCardBean.getAddress();
                        identityInfoBean.idNo = idCardBean.getIdNumber();
                        identityInfoBean.idOrg = idCardBean.getIssuer();
                        identityInfoBean.nation = idCardBean.getNation();
                        identityInfoBean.sex = idCardBean.getSex();
                        bundle.putParcelable(DATA, identityInfoBean);
                        bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                        iMateCallback.onSucceed(bundle);
                    } else {
                        // STATUS comes from the bean's code, and the reader's own text then goes
                        // under MESSAGE.
                        checkError(idCardBean,bundle);
                        bundle.putString(MESSAGE, idCardBean.getResultMsg());
                        iMateCallback.onError(bundle);
                    }
                }
                break;
            case READ_IC_CARD://读取IC卡
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    ICCardInfo icInfo = bm.readICCardInfo(2, "A000000333010101", "ABCDEFGHIJKL", timeOut);
                    if (icInfo.getResult()) {
                        bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                        // Only the card number from the IC read is returned, under CardNum.
                        bundle.putString(CARDNUM, icInfo.getId());
                        iMateCallback.onSucceed(bundle);
                    } else {
                        checkError(icInfo,bundle);
                        bundle.putString(MESSAGE, icInfo.getResultMsg());
                        iMateCallback.onError(bundle);
                    }
                }
                break;
            case READ_MAGNETISM://磁条卡
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    MagCardInfo magCardInfo = bm.readMAGCard(timeOut);
                    if (magCardInfo.getResult()) {
                        // The card number and the three track strings go out together under DATA.
                        BankCardInfoBean bankCardInfoBean = new BankCardInfoBean();
                        bankCardInfoBean.cardNo = magCardInfo.getId();
                        bankCardInfoBean.oneMagneticTrack = magCardInfo.getTrack1();
                        bankCardInfoBean.twoMagneticTrack = magCardInfo.getTrack2();
                        bankCardInfoBean.threeMagneticTrack = magCardInfo.getTrack3();
                        bundle.putParcelable(DATA, bankCardInfoBean);
                        bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                        iMateCallback.onSucceed(bundle);
                    } else {
                        checkError(magCardInfo,bundle);
                        bundle.putString(MESSAGE, magCardInfo.getResultMsg());
                        iMateCallback.onError(bundle);
                    }
                }
                break;
            case READ_PASSWORD://输入密码
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    // The PIN read blocks, so it runs on its own thread while this one follows key
                    // entry below. It hands back its reply through the result field, emptied first
                    // so that an earlier read's reply does not end the wait.
                    result = "";
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // cardNo is the account last passed to setAccout on any instance,
                            // because the field is static.
                            result = bm.getPinBlock(cardNo, 6, timeOut);
                        }
                    }).start();

                    // While PIN entry is set up, spin until a key is down, then query the length.
                    // Leave once DrvPinPad.isInputPwd is clear after that query, or once the PIN
                    // thread has answered.
                    while (BluedeviceManager.isSetInputPwd && result.equals("")) {
                        if (!DrvPinPad.isInputPwd) {//等待数值输入
                            continue;
                        }
                        bm.getInputPwdLen();

                        if (!DrvPinPad.isInputPwd) {//判断是否继续输入
                            break;
                        }
                    }

                    // Polls every 200 until the PIN thread stores a reply.
                    while (result.equals("")) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Replies are checked by prefix. "-0000" maps to HBEC_CONNERR, as in
                    // checkError, and "success" maps to HBEC_SUCCESS. Any other reply is sent back
                    // under MESSAGE with HBEC_UNDEFINE.
                    if (result.startsWith("-0000")) {
                        bundle.putString(STATUS,ErrorCode.HBEC_CONNERR);
                        iMateCallback.onError(bundle);
                    } else if (result.startsWith("success")) {

                        // Takes the second ;-separated field, so a reply "success;1234" sends
                        // "1234" under the password key.
                        bundle.putString("password", result.split(";")[1]);
                        bundle.putString(STATUS,ErrorCode.HBEC_SUCCESS);
                        iMateCallback.onSucceed(bundle);
                    } else {
                        bundle.putString(MESSAGE, result);
                        bundle.putString(STATUS, ErrorCode.HBEC_UNDEFINE);
                        iMateCallback.onError(bundle);
                    }
                }
                break;
            case FINGERPRINTEROLL: //指纹仪
                // fingerType must be set with setFingerType before start; if it is null, this
                // switch throws NullPointerException on the worker thread.
                switch (fingerType) {
                    case FINGER_INIT_INPUT:
                        break;
                    case FINGER_INPUT:
                        break;
                    case FINGER_VERIFY_INPUT:
                        break;
                    case FINGER_GET_INPUT:
                        bundle = new Bundle();
                        if (connCheck(bundle)) {
                            String re = bm.readWeiErFinger(timeOut);
                            if (re.startsWith("-0000")) {
                                bundle.putString(STATUS,ErrorCode.HBEC_CONNERR);
                                iMateCallback.onError(bundle);
                            } else if (re.startsWith("success")) {
                                // The hex text after "success;" is passed through
                                // CHexConver.addHex30, converted to bytes and decoded with the
                                // platform default charset. STATUS here is the int FingerSuccess,
                                // not an ErrorCode string.
                                String finger30 = CHexConver.addHex30(re.split(";")[1]);
                                byte[] finger = CHexConver.hexStringToBytes(finger30);
                                String fingerData = new String(finger);
                                bundle.putString("key", fingerData);
                                bundle.putInt(STATUS, FingerSuccess);
                                iMateCallback.onSucceed(bundle);
                            } else {
                                bundle.putString(MESSAGE, re);
                                bundle.putInt(STATUS, FingerFail);
                                iMateCallback.onError(bundle);
                            }
                        }
                        break;
                }
                break;
            case GET_SERVICE_NAME://获取服务名称
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    // Answers with a fixed name once the connection check passes; nothing is read
                    // from the device.
                    bundle.putString(NAME, "示例厂商--(EX)");
                    bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                    iMateCallback.onSucceed(bundle);
                }
                break;
            case GET_DEV_SERIALNUMBER: //获取厂商内部序列号
                bundle = new Bundle();
                if (connCheck(bundle)) {
                    String serialId = bm.getDeviceId();
                    if (serialId.startsWith("success")) {
                        // Keeps the field after "success;", so "success;SN01" gives "SN01". A
                        // failure sends the raw reply under MESSAGE with the int FingerFail under
                        // STATUS.
                        serialId = serialId.split(";")[1];
                        bundle.putString(SERIALNO, serialId);
                        bundle.putString(STATUS, ErrorCode.HBEC_SUCCESS);
                        iMateCallback.onSucceed(bundle);
                    } else {
                        bundle.putString(MESSAGE, serialId);
                        bundle.putInt(STATUS, FingerFail);
                        iMateCallback.onError(bundle);
                    }
                }
        }
    }

    private void checkError(BaseStateBean bean,Bundle bundle){
        // Maps a failed bean's code to STATUS: "-0000" gives HBEC_CONNERR, "-1005" gives
        // HBEC_TIMEOUT, and any other code gives HBEC_UNDEFINE. Callers add MESSAGE and send the
        // bundle themselves.
        if(bean.getCode().equals("-0000")){
            bundle.putString(STATUS,ErrorCode.HBEC_CONNERR);
        }else if(bean.getCode().equals("-1005")){
            bundle.putString(STATUS,ErrorCode.HBEC_TIMEOUT);
        }else{
            bundle.putString(STATUS,ErrorCode.HBEC_UNDEFINE);
        }
    }

    /**
     * Written by the PIN thread and polled by start; volatile so the polling loops see the write
     * without locking.
     */
    volatile String result = "";

    /**
     * 设置指纹仪操作类型
     * @param fingerType 指纹仪获取类型
     */
    public void setFingerType(Finger fingerType) {
        // Writes the static field, so the setting is shared by every instance.
        this.fingerType = fingerType;
    }

    /**
     * 连接
     *
     * @return 是否已经连接
     */
    private boolean connCheck(Bundle bundle) {
        // Tries one connect when the manager reports no connection, and a return of 0 counts as
        // connected. On failure it fills the bundle with MSG_CANT, a message and HBEC_CONNERR and
        // calls onError itself. Otherwise the manager's isConnDevice flag is returned.
        if (!bm.isConnDevice) {
            int re = bm.connBlueTooth();
            if (re == 0) {
                return true;
            } else {
                bundle.putInt(TYPE, MSG_CANT);
                bundle.putString(MESSAGE, "蓝牙未连接，请先连接设备!");
                bundle.putString(STATUS,ErrorCode.HBEC_CONNERR);
                iMateCallback.onError(bundle);
            }
        }
        return bm.isConnDevice;
    }

    /**
     * 导入主密钥
     *
     * @param EMK1 密钥分量1，十六进制信息
     * @param EMK2 密钥分量2，十六进制信息
     * @return 结果 0表示成功，失败返回其他
     */
    public int PutMkey(String EMK1, String EMK2) {
        // Both components are hex. Each key byte is x[i] XOR y[i], so bytes 0x12 and 0x34 give
        // 0x26. The key length follows EMK1, so EMK2 must decode to at least as many bytes.
        byte[] x = CHexConver.hexStringToBytes(EMK1);
        byte[] y = CHexConver.hexStringToBytes(EMK2);
        byte[] key = new byte[x.length];
        for (int i = 0; i < x.length; i++) {
            key[i] = (byte) (x[i] ^ y[i]);
        }
        // The combined key is sent to the device as a hex string.
        String re = bm.importMainKey(CHexConver.byte2HexStr(key));
        if (re.startsWith("success")) {
            return 0;
        } else {
            return -1;
        }
    }

    public int setWkeyName(String keyname) {
        return 0;
    }

    /**
     * 导入工作密钥
     *
     * @param EWkey 密钥
     * @param track 拼接在密钥之后的数据
     * @return 结果 0表示成功，失败返回其他
     */
    public int PutEWkey(String EWkey, String track) {
        // The key and track are joined into one string, so "AB" and "CD" are sent as "ABCD".
        // Success is judged by the reply prefix, as in PutMkey.
        String re = bm.importWorkKey(EWkey + track);
        if (re.startsWith("success")) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 账户
     *
     * @param strAccout 账户信息
     * @return 结果 0表示成功，失败返回其他
     */
    public int setAccout(String strAccout) {
        // Stored in the static cardNo and used by the next READ_PASSWORD on any instance; this
        // method always returns 0.
        cardNo = strAccout;
        return 0;
    }

}
