/*
 * Singleton facade that drives a Bluetooth peripheral's card readers, PIN pad, fingerprint units,
 * printer and maintenance commands over one shared BluetoothChatService link. connBlueTooth opens
 * the link for macAddr and sets the static connection flags. Each device method then lazily builds
 * its driver object on the current mChatService and runs one command. disConnect drops every
 * driver and the link, so the next call after a reconnect builds fresh drivers. Any IOException
 * from a driver also triggers disConnect, so later calls fail fast until connBlueTooth is called
 * again.
 */
package com.mibelor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.util.Log4jUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

public class BluedeviceManager extends BluetoothService {
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object, so all
	 * callers share the link, the drivers and the flags below.
	 */
	private static BluedeviceManager uniqueInstance = new BluedeviceManager();
	private final static String IOERROR = "设备连接断开";
	/**
	 * Read once when the class initialises; on hardware with no Bluetooth this is null, and
	 * connBlueTooth then falls into its generic catch and returns 7.
	 */
	public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Static master flag checked by most device methods before they touch a driver; set only by
	 * connBlueTooth and cleared by disConnect or a failed connect.
	 */
	public static boolean isConnDevice = false;
	/**
	 * When false, the timeOut arguments are ignored and each driver keeps whatever timeout it was
	 * last given.
	 */
	public boolean isSetTimeOut = true;
	public static boolean isSetInputPwd = true;
	public BluetoothChatService mChatService = null;
	private Fingerprint fingerprint = null;
	private ParseSFZ parseIDCard = null;
	private DrvMagCard drvMagCard = null;
	private DrvPinPad drvPinPad = null;
	private DrvICCard drvICCard = null;
	private DrvUpdate drvUpdate = null;
	private DrvPrinter drvPrinter = null;
	private ParseSFZ.People peopleMsg = null;
	private WeiErFinger weiErFinger;
	public String macAddr = "";
	public String btName = "";
	public static boolean IsConId = false;
	public static boolean IsConIC = false;
	public static boolean IsConMag = false;
	public static boolean IsConPrinter = false;
	public static boolean IsConPwd = false;
	public static boolean IsConFin = false;
	
	/**
	 * Re-entry guard shared by both getPinBlock variants with a String first parameter and by
	 * loadPic, so while any one of them runs, the other two also return at once.
	 */
	boolean usedFlag = false;
	
	/**
	 * Resets the static flag because the only instance is built during class initialisation.
	 */
	private BluedeviceManager() {
		isConnDevice = false;		
	}
	public static BluedeviceManager getInstance() {
		return uniqueInstance;
	}

	@Override
	public void setArgs(Context context, String macAddr, Handler handler) {
		this.macAddr = macAddr;
	}

	public void setArgs(String macAddr){
		this.macAddr = macAddr;
	}
	
	@Override
	public int connBlueTooth(){
		if (!isConnDevice) {
			// Runs while isConnDevice is false, so this call only clears drivers if the flag was
			// set, which it is not here.
			disConnect();

			try {
				if (mBluetoothAdapter.isEnabled()) {
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(macAddr);

					// Closes a link left open by an earlier attempt that failed after connecting.
					if (mChatService != null) {
						mChatService.disconnect();
					}
					mChatService = new BluetoothChatService(null);
					long stime = System.currentTimeMillis();
					long etime = 0;

					while (!isConnDevice) {
						etime = System.currentTimeMillis();
						if ( (etime - stime)/1000 > 8) {
							return 0;
						}
						try {
							mChatService.connect(device);
							isConnDevice = true;
							// Waits after the socket opens and before the per-device flags are
							// raised, giving the peripheral time to settle before the first
							// command.
							Thread.sleep(800);
							setConnectState();
						} catch (IOException e) {
							e.printStackTrace();
							isConnDevice = false;
							setDisConnectState();
							
							return 6;
						}
					}
				} else {
					return 4;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isConnDevice = false;
				setDisConnectState();
				
				return 7;
			}
		}
		return 0;
	}

	@Override
	public boolean disConnect() {
		try {
			if (isConnDevice) {
				parseIDCard = null;
				fingerprint = null;
				weiErFinger = null;
				drvMagCard = null;
				drvPinPad = null;
				drvICCard = null;
				drvUpdate = null;
				drvPrinter = null;
				if (mChatService != null) {
					mChatService.disconnect();				
				}				
				// Short pause between closing the link and dropping the reference; an
				// InterruptedException lands in the catch and returns false with the flag still
				// set.
				Thread.sleep(100);
				mChatService = null;
				isConnDevice = false;
				setDisConnectState();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 磁道刷卡
	 * 
	 * @param timeOut
	 * @return
	 */
	public MagCardInfo readMAGCard(int timeOut) {
		// All card-reading methods return a result object with code "-0000" and the disconnect
		// message on both "not connected" and I/O failure, so callers cannot tell the two apart
		// from the object.
		MagCardInfo magcardInfo = new MagCardInfo();
		if (!isConnDevice) {
			magcardInfo.setResult(false);
			magcardInfo.setCode("-0000");
			magcardInfo.setResultMsg(IOERROR);
			return magcardInfo;
		}
		try {
			if (drvMagCard == null) {
				drvMagCard = new DrvMagCard(mChatService);
			}
			if (isSetTimeOut) {
				drvMagCard.setOutTime(timeOut);
			}
			magcardInfo = drvMagCard.read();
			return magcardInfo;
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			magcardInfo.setResult(false);
			magcardInfo.setCode("-0000");
			magcardInfo.setResultMsg(IOERROR);
			return magcardInfo;
		}

	}

	/**
	 * 初始化IC卡驱动
	 * 
	 * @throws IOException 
	 */
	private void initDrvIcCard() throws IOException {
		if (drvICCard == null) {
			drvICCard = new DrvICCard(mChatService);
		}
	}

	/**
	 * 新的批量读卡指令
	 */
	public ICCardInfo readICCardInfo(int input, String strAIDList,
			String aryTagList,
			int timeOut) {
		ICCardInfo iccardInfo = new ICCardInfo();
		if (!isConnDevice) {
			iccardInfo.setResult(false);
			iccardInfo.setCode("-0000");
			iccardInfo.setResultMsg(IOERROR);
			return iccardInfo;
		}
		try {
			initDrvIcCard();
			if (isSetTimeOut) {
				drvICCard.setOutTime(timeOut);
			}
			// On IOException, control falls through to the lines below the catch, which mark the
			// same freshly created iccardInfo as failed.
			iccardInfo = drvICCard.readNew(input, strAIDList, aryTagList);
			return iccardInfo;
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
		}
		iccardInfo.setResult(false);
		iccardInfo.setCode("-0000");
		iccardInfo.setResultMsg(IOERROR);
		return iccardInfo;
	}

	/**
	 * 获取ARQC指令
	 */
	public String getArqc(int readType, String aidList,String txData,int timeOut) {
		if (!isConnDevice) {
			return IOERROR;
		}
		String result = null;
		try {
			initDrvIcCard();
			if (isSetTimeOut) {
				drvICCard.setOutTime(timeOut);
			}
			result = drvICCard.getArqc(readType, aidList, txData);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}

	/**
	 * 写卡指令
	 */
	public String writeIcCard(int readType, String txData,String arpc){
		// Unlike getArqc and getDetail, no timeout is applied here; the driver keeps its last
		// timeout.
		if (!isConnDevice) {
			return IOERROR;
		}
		String result = null;
		try {
			initDrvIcCard();
			Log4jUtil.debug(this.getClass(),"DeviceService:--drvICCard"+drvICCard);
			result = drvICCard.writeIcCard(readType, txData,arpc);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}

	/**
	 * ic卡明细
	 */
	public String getDetail(int readType, String aidList, int timeOut, int type) {
		if (!isConnDevice) {
			return IOERROR;
		}
		String result = null;
		try {
			initDrvIcCard();
			if (isSetTimeOut) {
				drvICCard.setOutTime(timeOut);
			}
			result = drvICCard.getDetail(readType, aidList, type);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}

	/**
	 * 密码键盘
	 * 
	 * @return
	 * @throws IOException
	 */
	private int initDrvPinPad() throws IOException {
		if (drvPinPad == null) {
			drvPinPad = new DrvPinPad(mChatService);
		}
		return 0;
	}

	public int getInputPwdLen() {
		// Returns -1 both when not connected and on I/O failure, otherwise the length reported by
		// the pad.
		if (!isConnDevice) {
			return -1;
		}
		int len = 0;
		try {
			initDrvPinPad();
			len = drvPinPad.getInputPwd();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return -1;
		}
		return len;
	}

	/**
	 * @param putLen
	 * @param timeOut
	 */
	public String getPin(int putLen, int timeOut) {
		if (!isConnDevice) {
			// PIN and fingerprint-capture methods report failure as "-0000;" followed by the
			// disconnect message, the same code used in the card result objects.
			return "-0000;设备连接断开";
		}
		String oripwd = "";
		try {
			initDrvPinPad();
			if (isSetTimeOut) {
				drvPinPad.setOutTime(timeOut);
			}
		    oripwd = drvPinPad.getPin(putLen);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return "-0000;设备连接断开";
		}
		return oripwd;
	}
	
	/**
	 * 双倍长加密获取密码
	 * @param putLen
	 * @param timeOut
	 * @return
	 */
	public String getPinDouble(int putLen, int timeOut) {
		if (!isConnDevice) {
			return "-0000;设备连接断开";
		}
		String oripwd = "";
		try {
			initDrvPinPad();
			if (isSetTimeOut) {
				drvPinPad.setOutTime(timeOut);
			}
		    oripwd = drvPinPad.getPinDouble(putLen);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return "-0000;设备连接断开";
		}
		return oripwd;
	}

	/**
	 * @param putLen
	 * @param bankCardNo
	 * @param cipherTpye
	 * @param workKeyCode
	 * @param timeOut
	 */
	public String getPinBlock(int putLen, String bankCardNo, int cipherTpye,int workKeyCode,int timeOut) {
		if (!isConnDevice) {
			return "-0000;设备连接断开";
		}
		String oripwd = "";
		try {
			initDrvPinPad();
			if (isSetTimeOut) {
				drvPinPad.setOutTime(timeOut);
			}
			// The pad's first parameter is passed as an empty string; the card number goes in the
			// second.
			oripwd = drvPinPad.getPinBlock("", bankCardNo, cipherTpye, putLen, workKeyCode);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return "-0000;设备连接断开";
		}
		return oripwd;
	}
	
	/**
	 * 双倍长加密获取Pinblock
	 * @param putLen
	 * @param cryptdata
	 * @param cipherTpye
	 * @param workKeyCode
	 * @param timeOut
	 * @return
	 */
	public String getPinBlockDouble(int putLen, String cryptdata, int cipherTpye,int workKeyCode,int timeOut) {
		if (!isConnDevice) {
			return "-0000;设备连接断开";
		}
		String oripwd = "";
		try {
			initDrvPinPad();
			if (isSetTimeOut) {
				drvPinPad.setOutTime(timeOut);
			}
			oripwd = drvPinPad.getPinBlockDouble(cryptdata, cipherTpye, putLen, workKeyCode);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return "-0000;设备连接断开";
		}
		return oripwd;
	}

	/**
	 * 获取公钥
	 * 
	 * @param enctype
	 */
	public String getPublicKey(int enctype) {
		if (!isConnDevice) {
			return IOERROR;
		}
		String publicKey = "";
		try {
			initDrvPinPad();
			publicKey = drvPinPad.getPublicKey(enctype);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
		return publicKey;
	}

	/**
	 * POS 键盘序列号
	 */
	public String getSerialNo() {
		// Unlike most methods here, this one and the key-loading methods below do not check
		// isConnDevice first; without a link, the driver is built on a null mChatService.
		String serialNo = "";
		try {
			int result = initDrvPinPad();
			if (result == 0) {
				serialNo = drvPinPad.getSerialNo();
			} else {
				serialNo = IOERROR;
			}
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
		return serialNo;
	}

	/**
	 * 
	 * @param mainKey
	 * @param mainKeyCode
	 * @param encType
	 */
	public String loadMainKey(String mainKey,int mainKeyCode,
			int encType) {
		
		String result = "";
		try {
			int resultInt = initDrvPinPad();
			if (resultInt == 0) {
				result = drvPinPad.setMainKey(mainKey,mainKeyCode,encType);
			} else {
				result = IOERROR;
			}
		} catch (IOException e) {
			e.printStackTrace();

			disConnect();
			return IOERROR;

		}
		return result;
	}

	/**
	 * @param workKey
	 * @param mainKeyIndex
	 * @param workKeyIndex
	 * @param enctype
	 */

	public String loadWorkKey(String workKey,int mainKeyIndex,int workKeyIndex,
			int enctype) {

		String result = "";
		try {
			int resultInt = initDrvPinPad();
			if (resultInt == 0) {
				result = drvPinPad.loadWorkKey(workKey,mainKeyIndex,workKeyIndex,
						enctype);
			} else {
				result = IOERROR;
			}
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
		return result;
	}

	/**
	 * @param keysty
	 */
	public String desRsa(String keysty) {
		String result = "";
		try {
			int resultInt = initDrvPinPad();
			if (resultInt == 0) {
				result = drvPinPad.desRsa(keysty);
			} else {
				result = IOERROR;
			}
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
		return result;
	}

	/**
	 * 重置密码键盘缓存
	 * 
	 * @throws IOException
	 */
	public boolean clearPinpad() throws IOException {
		// Both pad settings methods let IOException propagate to the caller, and the link is not
		// torn down on failure.
		initDrvPinPad();
		return drvPinPad.clear();
	}

	/**
	 * 设置键盘灵敏度
	 * 
	 * @param sensitivity
	 * @throws IOException
	 */
	public boolean setSensitivity(int sensitivity) throws IOException {
		initDrvPinPad();
		return drvPinPad.setSensitivity(sensitivity);
	}

	/**
	 * 身份证类
	 * 
	 * @param timeOut
	 * @param fCardTag
	 * @return
	 */
	public IDCardBean readIDCardInfo(int timeOut,String fCardTag) {
		IDCardBean identityCardInfo = new IDCardBean();
		if (!isConnDevice) {
			identityCardInfo.setResult(false);
			identityCardInfo.setCode("-0000");
			identityCardInfo.setResultMsg(IOERROR);
			return identityCardInfo;
		}
		try {
			if (parseIDCard == null) {
				parseIDCard = new ParseSFZ(mChatService);
			}
			// Clears any earlier parsed person record before a new read.
			peopleMsg = null;
			if (isSetTimeOut) {
				parseIDCard.setOutTime(timeOut);
			}
			identityCardInfo = parseIDCard.read(fCardTag);
			return identityCardInfo;
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			identityCardInfo.setResult(false);
			identityCardInfo.setCode("-0000");
			identityCardInfo.setResultMsg(IOERROR);
			return identityCardInfo;
		}
	}

	/**
	 * 获取指纹图像
	 * 
	 * @return
	 */
	public String getFingerInfo() {
		if (!isConnDevice) {
			return IOERROR;
		}
		String result = "";
		try {
			if (fingerprint == null) {
				fingerprint = new Fingerprint(mChatService);
			}
			if (isSetTimeOut) {
				// Uses a fixed 50000 timeout, so callers cannot shorten the image capture;
				// registFinger does the same.
				fingerprint.setOutTime(50000);
			}
			result = fingerprint.getInfo();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}
	
	/**
	 * 指纹注册
	 * @return
	 */
	public String registFinger() {
		if (!isConnDevice) {
			return IOERROR;
		}
		String result = "";
		try {
			if (fingerprint == null) {
				fingerprint = new Fingerprint(mChatService);
			}
			if (isSetTimeOut) {
				fingerprint.setOutTime(50000);
			}
			result = fingerprint.regist();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}

	/**
	 * 采集指纹
	 * 
	 * @param timeOut
	 * @return
	 */
	public String readFinger(int timeOut) {
		if (!isConnDevice) {
			return "-0000;设备连接断开";
		}
		String result = "";
		try {
			if (fingerprint == null) {
				fingerprint = new Fingerprint(mChatService);
			}
			if (isSetTimeOut) {
				fingerprint.setOutTime(timeOut);
			}
			result = fingerprint.fingerPrinter();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "-0000;设备连接断开";
		}
		return result;
	}
	
	/**
	 * 指纹图像: the last captured finger as a BMP, or null.
	 *
	 * @param timeOut
	 * @return
	 */
	public byte[] readFingerImage(int timeOut) {
		// Returns null both when not connected and on I/O failure.
		if (!isConnDevice) {
			return null;
		}
		try {
			if (fingerprint == null) {
				fingerprint = new Fingerprint(mChatService);
			}
			if (isSetTimeOut) {
				fingerprint.setOutTime(timeOut);
			}
			return fingerprint.PSUpImage();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return null;
		}
	}

	/**
	 * 指纹采集
	 * @param timeOut
	 * @return
	 */
	public String readWeiErFinger(int timeOut) {
		// No connection check and no timeout setting; the collector runs with its own defaults.
		String result = "";
		try {
			if (weiErFinger == null) {
				weiErFinger = new WeiErFinger(mChatService);
			}
			
			Log4jUtil.debug(this.getClass(),"DeviceService:--fingerprint"+fingerprint);
			result = weiErFinger.collectFiger();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "-0000;设备连接断开";
		}
		return result;
	}

	/**
	 * 设备升级指令
	 * 
	 */
	private void initDrvUpdate() throws IOException {
		if (drvUpdate == null) {
			drvUpdate = new DrvUpdate(mChatService);
		}
	}

	public String cancelCmd() {
		String result = "";
		if (!isConnDevice) {
			return "操作失败";
		}
		try {
			initDrvUpdate();
			result = drvUpdate.cancel();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "操作失败";
		}
		return result;
	}

	public String readVersionNum() {
		String result = "";
		if (!isConnDevice) {
			return "查询失败";
		}
		try {
			initDrvUpdate();
			result = drvUpdate.readVersionNumEncry();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "查询失败";
		}
		return result;
	}

	/**
	 * On success, waits 200 ms and then drops the link, so the caller must reconnect before any
	 * further command; the driver's result is still returned.
	 */
	public String updateBtName(String btName) {
		String result;
		if (!isConnDevice) {
			return "操作失败";
		}
		try {
			initDrvUpdate();
			result = drvUpdate.updateBtName(btName);

		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return "操作失败";
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		disConnect();
		return result;
	}

	public String externalDev(int iDevType) {
		if (!isConnDevice) {
			return "操作失败";
		}
		String res = "";
		try {
			initDrvUpdate();
			// A fixed string is passed as the second argument on every call.
			res = drvUpdate.externalDevices(iDevType, "1234ASDF");
		} catch (IOException e) {

			e.printStackTrace();
			disConnect();
			res = "操作失败";
		}
		return res;

	}
	
	/**
	 * 打印: prints the text, then feeds the paper by rows.
	 *
	 * @param content
	 * @param rows
	 * @return
	 */
	public String printText(String content, int rows) {
		if (!isConnDevice) {
			return IOERROR;
		}
		try {
			if (drvPrinter == null) {
				drvPrinter = new DrvPrinter(mChatService);
			}
			// The && short-circuits, so paper is fed only if printing the text succeeded; either
			// false gives the failure message.
			boolean printed = drvPrinter.printData(content) && drvPrinter.printRows(rows);
			return printed ? "打印成功" : "打印失败";
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
	}

	/**
	 * 读取psam卡
	 * @return
	 */
	public String readPSAMCard(){
		if (!isConnDevice) {
			return "操作失败";
		}
		String res = "";
		try {
			// On I/O failure, this reports a different message from the "not connected" case.
			initDrvIcCard();
			res = drvICCard.readPSAM();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			res = "上电失败";
		}
		return res;
	}

	public String pingTest() {
		String result = "";
		String s = "";
		// 4 pings at 1 s intervals, to the address the setting cj1000.ping.address names.
		String ip = System.getProperty("cj1000.ping.address", "202.108.22.5");
		Process p;
	try {
			// -c 为 ping 的次数, -i 为间隔秒数, -w 为超时秒数
			p = Runtime.getRuntime().exec("ping -c 4 -i 1 -w 1000 " + ip);
			// Output is read only after ping exits; a non-zero status discards it and returns the
			// failure message. On any exception, result stays "" and is returned as is.
			int status = p.waitFor();
			if (status == 0) {
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				while ((s = buf.readLine()) != null) {
					// Lines are joined with CRLF, so four replies plus the summary come back as
					// one multi-line string.
					result += s + "\r\n";
				}
			} else {
				result = "网络连接失败！";
			}
			p.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * All six per-device flags move together; none of them is ever set on its own in this class.
	 */
	private void setConnectState() {
		IsConId = true;
		IsConIC = true;
		IsConMag = true;
		IsConPrinter = true;
		IsConPwd = true;
		IsConFin = true;
	}

	private void setDisConnectState() {
		IsConId = false;
		IsConIC = false;
		IsConMag = false;
		IsConPrinter = false;
		IsConPwd = false;
		IsConFin = false;
	}

	

	@Override
	public boolean openPower() {
		return true;
	}

	@Override
	public boolean closePower() {
		return true;
	}

	/**
	 * Returns "1" when Bluetooth is off, "" when there is no adapter, no bonded device or no name
	 * match, and otherwise the MAC of the first bonded device, in set iteration order, whose name
	 * contains defaultBT. btName is cleared first and filled only on a match.
	 */
	public String getMacAddr(String defaultBT) {
		String addr = "";
		btName = "";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();		
		if (null != adapter) {
			/* 判断是否有蓝牙设备 */
			System.out.println("本机有蓝牙设备！");
			if (adapter.isEnabled() == false) {
				/* 蓝牙未开启 */
				return "1";
				
			} else {
				/* 获取已配对的蓝牙设备 */
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				if (devices.size() > 0) {
					/* 按名称查找第一个匹配的设备 */
					Iterator<BluetoothDevice> it = devices.iterator();
					while (it.hasNext()) {
						BluetoothDevice device = it.next();
						System.out.println(device.getAddress());
						// Devices without a name are skipped so contains is never called on null.
						if(device.getName() != null && device.getName().contains(defaultBT)){
							addr = device.getAddress();
							btName = device.getName();
							break;
						}
					}
					return addr;
				} else {
					return "";
				}
			}
		} else {
			return "";
		}
	}
	
	public String importMainKey(String primaryKey) {
		String result = "";
		try {
			int resultInt = initDrvPinPad();
			if (resultInt == 0) {
				// Maps the driver's boolean to "success" or the download-failure message.
				result = drvPinPad.loadPrimaryKey(primaryKey) ? "success": "下载失败！";
			} else {
				result = IOERROR;
			}
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		}
		return result;
	}
	
	public String importWorkKey(String workKey){
		// Always loads into main key index 0 and work key index 0 with encryption type 1.
		return loadWorkKey(workKey, 0, 0, 1);
	}
	
	/**
	 * Does not check isConnDevice, and the timeout is always applied regardless of isSetTimeOut.
	 */
	public String getPinBlock(String cryptdata, int pwdLen, int timeout) {
		String oripwd = "";
		// 重复调用时直接返回, 不清除正在进行的调用的标志
		if(usedFlag) {
			Log4jUtil.debug(this.getClass(),"DeviceService:多击返回.");
			return "";
		}
		try {
			// Set inside try so the finally clears it on every path after this point, including
			// the IOException return.
			usedFlag = true;
			if (drvPinPad == null) {
				drvPinPad = new DrvPinPad(mChatService);
			}
			Log4jUtil.debug(this.getClass(),"DeviceService:--drvPinPad"+drvPinPad);
			drvPinPad.setOutTime(timeout);
			// Brief pause between setting the timeout and issuing the PIN command; an interrupt
			// here also drops the link.
			Thread.sleep(50);
            oripwd = drvPinPad.getPinBlock(cryptdata, pwdLen);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		} finally {
			usedFlag = false;
		}

		return oripwd;
	}
	
	public String getPinBlockDouble(String cryptdata, int pwdLen,int timeout){
		String oripwd = "";
		// 重复调用时直接返回, 不清除正在进行的调用的标志
		if(usedFlag) {
			Log4jUtil.debug(this.getClass(),"DeviceService:多击返回.");
			return "";
		}
		try {
			usedFlag = true;
			if (drvPinPad == null) {
				drvPinPad = new DrvPinPad(mChatService);
			}
			Log4jUtil.debug(this.getClass(),"DeviceService:--drvPinPad"+drvPinPad);
			drvPinPad.setOutTime(timeout);
			Thread.sleep(50);
			oripwd = drvPinPad.getPinBlockDouble(cryptdata, pwdLen);
		} catch (Exception e) {
			e.printStackTrace();
			disConnect();
			return IOERROR;
		} finally {
			usedFlag = false;
		}

		return oripwd;
	}
	
	/**
	 * 获取设备ID
	 * @return
	 */
	public String getDeviceId(){
		String result = "";
		if (!isConnDevice) {
			// Not connected and I/O failure give two distinct messages, unlike the card methods.
			return "设备未连接";
		}
		try {
			initDrvUpdate();
			result = drvUpdate.getDeviceId();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "通讯异常";
		}
		return result;
	}
	
	/**
	 * 设置设备ID
	 * @return
	 */
	public String setDeviceId(String devId){
		String result = "";
		if (!isConnDevice) {
			return "设备未连接";
		}
		try {
			initDrvUpdate();
			result = drvUpdate.setDeviceId(devId);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = "通讯异常";
		}
		return result;
	}
	
	/**
	 * 下载图片
	 * @return
	 */
	public String loadPic(byte[] picData,int indexPos) {
		String result = "";
		// 重复调用时直接返回, 不清除正在进行的调用的标志
		if(usedFlag) {
			Log4jUtil.debug(this.getClass(),"DeviceService:多击返回.");
			// Returns null rather than "" when another guarded call is in progress, so callers
			// should check for null.
			return null;
		}
		try {
			usedFlag = true;
			if (drvUpdate == null) {
				drvUpdate = new DrvUpdate(mChatService);
			}
			
			result = drvUpdate.loadPic(picData, indexPos);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		} finally {
			usedFlag = false;
		}
		return result;
	}

}
