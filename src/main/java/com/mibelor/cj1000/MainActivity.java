/*
 * Serves as a test console for a Bluetooth card-terminal peripheral. Its buttons read ID cards,
 * magnetic stripes, IC and PSAM cards, fingerprints and the pin pad, and they drive the printer,
 * key loading and picture loading, all through the shared BluedeviceManager singleton. Most device
 * calls run on short-lived worker threads that post a Message with a numeric what code to
 * myHandler. On the UI thread, myHandler fills the matching views and dismisses the ProgressDialog
 * its button opened. Connection changes go through btHandler, discovered devices through mReceiver
 * and worker-side toasts through toastHandle. Several XML-bound click methods instead wait on the
 * volatile result field until a worker fills it.
 */
package com.mibelor.cj1000;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bankcomm.peripheral.PeripheralCallback;
import com.ftdi.j2xx.D2xxManager;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.hbnx.bean.BankCardInfoBean;
import com.mibelor.hbnx.bean.IdentityInfoBean;
import com.mibelor.hbnx.impl.iMateInfo;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.service.BluetootnPrinter;
import com.mibelor.service.DrvPinPad;
import com.mibelor.service.LogService;
import com.mibelor.util.CHexConver;
import com.mibelor.util.Log4jUtil;
import com.mibelor.util.ResultUtil;
import com.mibelor.util.MessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Mailbox shared by a worker thread and the thread waiting for it. An empty string means no
	 * answer yet, so every waiter resets it to "" before starting its worker. It is volatile so
	 * that the worker's write becomes visible to the polling loop.
	 */
	volatile String result = "";
	TextView tv_mac;
	TextView tv_connect;
	TextView tv_idcard_id;
	TextView tv_idcard_name;
	TextView tv_idcard_sex;
	TextView tv_idcard_nation;
	TextView tv_idcard_birthday;
	TextView tv_idcard_address;
	TextView tv_magcard_id;
	TextView tv_magcard_track2;
	TextView tv_magcard_track3;
	TextView et_printer_data;
	TextView tv_pinpad_pwd;
	TextView tv_iccard_id;
	TextView tv_finger_info;
	ImageView iv_fingerprint;
	ImageView iv_idcard;
	TextView tv_psamcard_id;
	TextView tv_updata_info;
	EditText etBTName;
	EditText et_loadpic;

	LinearLayout layout_dev;

	LinearLayout layout_fingerprint_img;
	LinearLayout layout_fingerprint_txt;
	Button bt_devSearch;

	Handler initHandler = null;
	/**
	 * Singleton through which every device call goes. Connection and pin-entry state are read from
	 * static flags on BluedeviceManager rather than from this instance.
	 */
	BluedeviceManager service = BluedeviceManager.getInstance();
	private BluetootnPrinter bp;
	File sdpath = null;
	Context context;
	Animation left = null;
	/**
	 * MyThread increments this once per fingerprint attempt, whether the read succeeded or not.
	 */
	int fpCount = 0;

	HorizontalScrollView hsv_pf = null;
	/**
	 * Decoded once in onCreate; being static, these bitmaps are shared by every instance of the
	 * activity.
	 */
	public static Bitmap ERROR1 = null;
	public static Bitmap ERROR2 = null;
	MyThread myThread;
	MyIDThread myIDThread;
	MyMAGThread myMAGThread;
	MyPrinterThread myPrinterThread;
	MyPinPadThread myPinPadThread;
	ReadPublicKeyThread readPublicKeyThread;
	SetPublicKeyThread setPublicKeyThread;
	MyICThread myICThread;
	MyPSAMThread myPSAMThread;
	PingTestThread pingTestThread;
	ExternalDevThread externalDevThread;
	/**
	 * Set false when a fingerprint scan starts and true once myHandler has handled the result;
	 * what 2 in myHandler only reconnects while it is still false.
	 */
	boolean flagFinish = false;
	/**
	 * Cancelled and cleared by myHandler after what 1 and what 2 whenever it is non-null.
	 */
	Timer timer;

	ProgressDialog progressDialog;
	ProgressDialog btProgressDialog;
	ProgressDialog IDprogressDialog;
	ProgressDialog MAGprogressDialog;
	ProgressDialog PrinterprogressDialog;
	ProgressDialog PinPadprogressDialog;
	ProgressDialog ICprogressDialog;
	ProgressDialog PSAMprogressDialog;

	String publicKey = "";
	/**
	 * Transaction parameter string that iccardArqc stores and validateARPC sends to writeIcCard;
	 * while it is still empty, validateARPC builds its own from the current date.
	 */
	String txData = "";

	public static int READMAG = 1001;
	public static int READID = 1002;
	public static int READIC = 1003;
	public static int READFJIC = 1004;
	/**
	 * Used as the what code for picture-loading progress in myHandler, outside the 1 to 10 range
	 * that the worker threads post.
	 */
	public static int LOADPIC = 1005;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;

		// LogService is started on every creation of the activity, before any device work.
		Intent svcIntent = new Intent(this, LogService.class);
		startService(svcIntent);

		ERROR1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.i_finger_err1);
		ERROR2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.i_finger_err2);

		sdpath = Environment.getExternalStorageDirectory();

		// The views must be looked up before initDevice runs, because it writes tv_connect and
		// tv_mac and fills layout_dev with device buttons.
		layout_dev = findViewById(R.id.layout_devices);

		layout_fingerprint_img = findViewById(R.id.layout_fingerprint_img);
		layout_fingerprint_txt = findViewById(R.id.layout_fingerprint_txt);
		hsv_pf = findViewById(R.id.hsv_pf);

		tv_mac = findViewById(R.id.tv_mac);
		tv_connect = findViewById(R.id.tv_connect);

		tv_idcard_id = findViewById(R.id.tv_idcard_id);
		tv_idcard_name = findViewById(R.id.tv_idcard_name);
		tv_idcard_sex = findViewById(R.id.tv_idcard_sex);
		tv_idcard_nation = findViewById(R.id.tv_idcard_nation);
		tv_idcard_birthday = findViewById(R.id.tv_idcard_birthday);
		tv_idcard_address = findViewById(R.id.tv_idcard_address);

		tv_magcard_id = findViewById(R.id.tv_magcard_id);
		tv_magcard_track2 = findViewById(R.id.tv_magcard_track2);
		tv_magcard_track3 = findViewById(R.id.tv_magcard_track3);

		et_printer_data = findViewById(R.id.et_printer_data);
		tv_pinpad_pwd = findViewById(R.id.tv_pinpad_pwd);
		tv_iccard_id = findViewById(R.id.tv_iccard_id);
		iv_idcard = findViewById(R.id.iv_idcard);
		tv_finger_info = findViewById(R.id.tv_finger_info);
		tv_psamcard_id = findViewById(R.id.tv_psamcard_id);
		etBTName = findViewById(R.id.editText1);
		Button bt_disconnect = findViewById(R.id.bt_disconnect);
		bt_devSearch = findViewById(R.id.bt_devSearch);
		Button bt_devClean = findViewById(R.id.bt_devClean);
		et_loadpic = findViewById(R.id.et_loadpic);

		// One button toggles discovery, judged by isDiscovering. A tap while discovering cancels
		// it and restores the label. Otherwise the device list is emptied so that only newly found
		// devices appear, and discovery starts. mReceiver also restores the label when discovery
		// finishes on its own.
		bt_devSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// 已经在搜索设备时，再次点击相当于中止搜索设备
				if(service.mBluetoothAdapter.isDiscovering()){
					service.mBluetoothAdapter.cancelDiscovery();
					bt_devSearch.setText("搜索设备");
				}
				else
				{
					layout_dev.removeAllViews();
					bt_devSearch.setText("中止搜索");
					service.mBluetoothAdapter.startDiscovery();
				}
			}
		});

		bt_devClean.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				layout_dev.removeAllViews();
			}
		});

		bt_disconnect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The dialog is indeterminate and not cancelable. The worker posts what 2 to
				// btHandler whatever disconnect did, so the status always ends as interrupted and
				// the dialog is dismissed there.
				btProgressDialog = ProgressDialog.show(context, "请等待...",
						"断开外设连接中。。。。。。", true, false);
				new Thread() {

					public void run() {
						if (service != null) {
							service.disConnect();
						}
						Message msg = new Message();
						msg.what = 2;
						btHandler.sendMessage(msg);
					}
				}.start();
			}
		});

		Button bt_idcard = findViewById(R.id.bt_idcard);
		bt_idcard.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Fields are cleared first, so a failed read leaves only the failure text that
				// myHandler writes for what 4.
				tv_idcard_id.setText("");
				tv_idcard_name.setText("");
				tv_idcard_sex.setText("");
				tv_idcard_nation.setText("");
				tv_idcard_birthday.setText("");
				tv_idcard_address.setText("");
				IDprogressDialog = ProgressDialog
						.show(context, "请等待...", "读取证件中，请将二代证放在设备上。",
								true, false);
				myIDThread = new MyIDThread();
				myIDThread.start();
			}
		});

		Button bt_idcardphoto = findViewById(R.id.bt_idcardphoto);
		bt_idcardphoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
			}
		});

		Button bt_fingerprint_scan = findViewById(R.id.bt_fingerprint_scan);
		bt_fingerprint_scan.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Reset before the worker starts, so a what 2 arriving while this scan is pending
				// triggers the reconnect path in myHandler.
				flagFinish = false;
				progressDialog = ProgressDialog.show(context, "请等待...",
						"读取指纹中，请将手指按在指纹仪上。", true, false);
				myThread = new MyThread();
				myThread.start();
			}
		});

		Button bt_fingerprint_clean = findViewById(R.id.bt_fingerprint_clean);
		bt_fingerprint_clean.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				layout_fingerprint_img.removeAllViews();
				layout_fingerprint_txt.removeAllViews();
			}
		});

		Button bt_magcard = findViewById(R.id.bt_magcard);
		bt_magcard.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				tv_magcard_id.setText("");
				tv_magcard_track2.setText("");
				tv_magcard_track3.setText("");
				// MAGprogressDialog stays up until myHandler handles what 5, which MyMAGThread
				// posts even when no card info was read.
				MAGprogressDialog = ProgressDialog.show(context, "请等待...",
						"请将设备上刷磁卡...", true, false);
				myMAGThread = new MyMAGThread();
				myMAGThread.start();
			}
		});

		Button bt_printer_data = findViewById(R.id.bt_printer_data);
		bt_printer_data.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				et_printer_data.setText("");
				// PrinterprogressDialog is dismissed under what 6, which this button, the two COM
				// buttons and their threads all share.
				PrinterprogressDialog = ProgressDialog.show(context, "请等待...",
						"打印中...", true, false);
				myPrinterThread = new MyPrinterThread();
				myPrinterThread.start();
			}
		});
		Button bt_externalDev_com1 = findViewById(R.id.bt_com1);
		bt_externalDev_com1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				et_printer_data.setText("");
				PrinterprogressDialog = ProgressDialog.show(context, "请等待...",
						"操作中...", true, false);
				externalDevThread = new ExternalDevThread();
				// COM1 and COM2 differ only in the comType handed to ExternalDevThread before
				// start; both show their answer in et_printer_data.
				externalDevThread.setComType(1);
				externalDevThread.start();
			}
		});
		Button bt_externalDev_com2 = findViewById(R.id.bt_com2);
		bt_externalDev_com2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				et_printer_data.setText("");
				PrinterprogressDialog = ProgressDialog.show(context, "请等待...",
						"操作中...", true, false);
				externalDevThread = new ExternalDevThread();
				externalDevThread.setComType(2);
				externalDevThread.start();
			}
		});

		Button bt_pinpad_readPWD = findViewById(R.id.bt_pinpad_readPWD);
		bt_pinpad_readPWD.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_pinpad_pwd.setText("");
				// PinPadprogressDialog is also dismissed under what 9, so public-key and work-key
				// threads reuse this dialog field if they are started.
				PinPadprogressDialog = ProgressDialog.show(context, "请等待...",
						"读取中...", true, false);
				myPinPadThread = new MyPinPadThread();
				myPinPadThread.start();
			}
		});

		Button bt_iccard = findViewById(R.id.bt_iccard);
		bt_iccard.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				tv_iccard_id.setText("");
				ICprogressDialog = ProgressDialog.show(context, "请等待...",
						"读IC卡中...", true, false);
				myICThread = new MyICThread();
				// Type 0 is used by the contact-card button and type 1 by the contactless button
				// below; the value goes to readICCardInfo unchanged.
				myICThread.setIdCardType(0);
				myICThread.start();
			}
		});

		//非接IC卡读取
		Button bt_iccard_feijie = findViewById(R.id.bt_iccard_feijie);
		bt_iccard_feijie.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				tv_iccard_id.setText("");
				ICprogressDialog = ProgressDialog.show(context, "请等待...",
						"读IC卡中...", true, false);
				myICThread = new MyICThread();
				myICThread.setIdCardType(1);
				myICThread.start();
			}
		});

		Button bt_psamcard = findViewById(R.id.bt_psamcard);
		bt_psamcard.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				tv_psamcard_id.setText("");
				// The PSAM read and the network ping both post what 10, so both write into
				// tv_psamcard_id and share PSAMprogressDialog.
				PSAMprogressDialog = ProgressDialog.show(context, "请等待...",
						"读PSAM卡中...", true, false);
				myPSAMThread = new MyPSAMThread();
				myPSAMThread.start();
			}
		});

		Button bt_network = findViewById(R.id.bt_network);
		bt_network.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				tv_psamcard_id.setText("");
				PSAMprogressDialog = ProgressDialog.show(context, "请等待...",
						"平板网络测试中......", true, false);
				pingTestThread = new PingTestThread();
				pingTestThread.start();
			}
		});

		// 第一次开启应用
		initDevice();
		// Handles three driver callback codes by showing a dialog. For 0xFE and 0xEF, confirming
		// the dialog also resets the search label and the connection status to interrupted. Any
		// other code is only logged.
		initHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Failures while building a dialog are printed and dropped so that they do not
				// escape handleMessage.
				try
				{
					int what = msg.what;
					Log4jUtil.debug(this.getClass(), "MainActivity:initHandler what=" + what);
					if (what == 0xFF)
					{
						new AlertDialog.Builder(MainActivity.this.context).setTitle("驱动回调信息")
								.setMessage("what=" + "0XFF")
								.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
						Log4jUtil.debug(this.getClass(), "MainActivity:initHandler what=" + "0xFF");
					}
					else if(what == 0xFE)
					{
						new AlertDialog.Builder(MainActivity.this.context).setTitle("驱动回调信息")
								.setMessage("what=" + "0XFE")
								.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which) {
										bt_devSearch.setText("搜索设备");
										tv_connect.setTextColor(Color.RED);
										tv_connect.setText("中断");
										tv_mac.setText("无");
									}
								}).show();
						Log4jUtil.debug(this.getClass(), "MainActivity:initHandler what=" + "0xFE");
					}
					else if(what == 0xEF)
					{
						new AlertDialog.Builder(MainActivity.this.context).setTitle("驱动回调信息")
								.setMessage("巡检发现蓝牙连接已断开")
								.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which) {
										bt_devSearch.setText("搜索设备");
										tv_connect.setTextColor(Color.RED);
										tv_connect.setText("中断");
										tv_mac.setText("无");
									}
								}).show();
						Log4jUtil.debug(this.getClass(), "MainActivity:initHandler what=" + "0xEF");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};

	}


	/*************************************************************************************
	 * <b>Function Name</b>:MyThread <br>
	 * <b>Description</b>:读指纹线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyThread extends Thread {

		/**
		 * Reads a fingerprint with a 10000 ms timeout and fetches the image only when the answer
		 * begins with "success"; otherwise bmp stays null. what 1 is posted on every path,
		 * including when no device is connected, so the progress dialog always closes and a null
		 * image shows as a failed scan.
		 */
		public void run() {
			Bitmap bmp = null;
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					if (service.readFinger(10000).startsWith("success")) {
						byte[] image = service.readFingerImage(10000);
						if (image != null) {
							bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
						}
					}
				} else {
					// Toasts go through toastMsg because this code runs on a worker thread, and
					// toastHandle shows them on the thread that created the activity.
					toastMsg("请先连接设备");
				}
			} else {
				toastMsg("请先连接设备");
			}


			fpCount++;
			Message msg = new Message();
			msg.what = 1;
			msg.obj = bmp;
			myHandler.sendMessage(msg);
		}
	}


	/*************************************************************************************
	 * <b>Function Name</b>:MyIDThread <br>
	 * <b>Description</b>:读身份证线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyIDThread extends Thread {

		/**
		 * idinfo stays null when no device is connected. myHandler treats null the same as a read
		 * whose getResult is false and shows the failure text.
		 */
		public void run() {

			IDCardBean idinfo = null;
			if (service != null) {
				if (BluedeviceManager.isConnDevice)
					idinfo = service.readIDCardInfo(5000,"0");
						

			}
			Message msg = new Message();
			msg.what = 4;
			msg.obj = idinfo;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:MyMAGThread <br>
	 * <b>Description</b>:读磁卡线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyMAGThread extends Thread {

		public void run() {
			MagCardInfo info = null;
			if (service != null) {
				if (BluedeviceManager.isConnDevice)
					info = service.readMAGCard(10000);
			}
			Message msg = new Message();
			msg.what = 5;
			msg.obj = info;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:MyPrinterThread <br>
	 * <b>Description</b>:打印线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyPrinterThread extends Thread {

		/**
		 * Starts as "", so what 6 shows an empty text when service is null. Unlike the other
		 * threads, printText is called without checking isConnDevice.
		 */
		String result="";

		public void run() {
			if (service != null) {
				result = service.printText("打印测试\r\n", 3);
			}
			Message msg = new Message();
			msg.what = 6;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:ExternalDevThread <br>
	 * <b>Description</b>:外部设备操作 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class ExternalDevThread extends Thread {

		/**
		 * Defaults to 1; both COM buttons set it before start, and it reaches service.externalDev
		 * unchanged.
		 */
		private int comType =1;

		public int getComType() {
			return comType;
		}

		public void setComType(int comType) {
			this.comType = comType;
		}

		public void run() {
			String result = "";
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					result = service.externalDev(comType);
				}
			}
			Message msg = new Message();
			msg.what = 6;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:MyPinPadThread <br>
	 * <b>Description</b>:读密码键盘线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyPinPadThread extends Thread {

		/**
		 * Waits for a pin entry on this worker. The actual getPin call runs on a second thread,
		 * which writes its answer into the shared result field, while this thread polls the pad
		 * and then waits for that answer. The outcome is posted as what 7.
		 */
		public void run() {			
			int inputTimes = 1;
			int timeOut = 30000;
			String pwd ="";
			String[] val;
			// The field is reset before the inner worker starts, so the wait loops below block
			// until this entry's answer arrives rather than seeing an earlier one.
			result="";
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					//普通密码
					if(inputTimes==1){
						// Single-entry path. getPin(6, timeOut) runs on its own thread. Meanwhile
						// pollPinInput keeps querying the typed length while the pad reports input
						// mode, and then this thread sleeps in 200 ms steps.
						new Thread(new Runnable() {
							@Override
							public void run() {
								result = service.getPin(6,timeOut);
							}
						}).start();

						pollPinInput();
						// The loop ends only once the service has written a non-empty answer. An
						// empty answer keeps it waiting.
						while(result.equals(""))
						{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}else{
						// Two-entry path through getPinDouble. The first loop polls while
						// DrvPinPad.isInputPwd is set and the second while isInputPwd2 is set.
						// Each loop leaves when its flag clears after a getInputPwdLen call, or
						// when BluedeviceManager.isSetInputPwd clears.
						new Thread(new Runnable() {
							@Override
							public void run() {
								result = service.getPinDouble(6,timeOut);
							}
						}).start();

						while(BluedeviceManager.isSetInputPwd){
							if(DrvPinPad.isInputPwd)
							{
								service.getInputPwdLen();
								if(!DrvPinPad.isInputPwd)
								{
									break;
								}
							}
						}
						while(BluedeviceManager.isSetInputPwd && result.equals("")){
							if(DrvPinPad.isInputPwd2)
							{
								service.getInputPwdLen();
								if(!DrvPinPad.isInputPwd2)
								{
									break;
								}
							}
						}
						while(result.equals(""))
						{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// A successful answer has the form "success;payload" and only the payload is
					// shown; for example "success;abc" splits into ["success","abc"] and pwd
					// becomes "abc". Any other answer is shown as it is. Without a connection, pwd
					// stays "".
					if (result.contains("success")) {
						val = result.split(";");
						pwd = val[1];

					} else {
						pwd = result;

					}
				}
			}

			Message msg = new Message();
			msg.what = 7;
			msg.obj = pwd;
			myHandler.sendMessage(msg);
		}
	}


	/**
	 * <b>Function Name</b>：ReadPublicKeyThread<br>
	 * <b>Description</b>：读密码键盘公钥 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	class ReadPublicKeyThread extends Thread {

		/**
		 * Posts getPublicKey(1)'s answer, or "" without a connection, as what 9, which myHandler
		 * shows in tv_pinpad_pwd.
		 */
		public void run() {
			String publicKey = "";
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					publicKey = service.getPublicKey(1);
				}
			}
			Message msg = new Message();
			msg.what = 9;
			msg.obj = publicKey;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * <b>Function Name</b>：SetPublicKeyThread<br>
	 * <b>Description</b>：写密码键盘工作密钥 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	class SetPublicKeyThread extends Thread {

		/**
		 * Loads a fixed work key with arguments 1, 1 and 2, and posts the answer under what 9. It
		 * therefore lands in the same view as a public-key read.
		 */
		public void run() {
			String result = "";
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					result = service.loadWorkKey("E9201B38D276C38E38388489E7645772", 1, 1, 2);
				}
			}
			Message msg = new Message();
			msg.what = 9;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:MyICThread <br>
	 * <b>Description</b>:读IC卡线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyICThread extends Thread {
		/**
		 * Defaults to 1 until a button overrides it; the contact button passes 0 and the
		 * contactless button passes 1.
		 */
		private int idCardType=1;

		public int getIdCardType() {
			return idCardType;
		}

		public void setIdCardType(int idCardType) {
			this.idCardType = idCardType;
		}

		public void run() {

			ICCardInfo info = null;
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					// The type, a fixed application identifier string, a fixed string argument and
					// a 5000 ms timeout go to readICCardInfo. info stays null without a
					// connection.
					info = service.readICCardInfo(idCardType, "A000000333010101", "ABCDEFGHIJ", 5000);
				}

			}
			Message msg = new Message();
			msg.what = 8;
			msg.obj = info;
			myHandler.sendMessage(msg);
		}
	}

	/*************************************************************************************
	 * <b>Function Name</b>:MyPSAMThread <br>
	 * <b>Description</b>:读PSAM卡线程 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 *************************************************************************************/
	class MyPSAMThread extends Thread {
		private int idCardType=1;

		public int getIdCardType() {
			return idCardType;
		}

		public void setIdCardType(int idCardType) {
			this.idCardType = idCardType;
		}

		/**
		 * Posts readPSAMCard's answer, or "" without a connection, under what 10. A String is
		 * always sent, which what 10's toString call needs.
		 */
		public void run() {
			String result = "";
			if (service != null) {
				if (BluedeviceManager.isConnDevice) {
					result = service.readPSAMCard();
				}

			}
			Message msg = new Message();
			msg.what = 10;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Calls pingTest without checking service or the connection flag, and posts its answer under
	 * what 10, the same code as a PSAM read.
	 */
	class PingTestThread extends Thread {
		public void run() {
			String result = service.pingTest();
			Message msg = new Message();
			msg.what = 10;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}


	/**
	 * Created during construction of the activity, so it runs on the main thread. It dispatches on
	 * msg.what, and each branch fills its views and then dismisses and nulls the dialog its button
	 * opened, so the next tap starts with a fresh dialog.
	 */
	Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			try{
				int what = msg.what;
				Log4jUtil.debug(this.getClass(), "handler:what="+what);
				// Fingerprint result. Images and captions are kept in two parallel rows that
				// always end in an empty placeholder pair, and each new scan is inserted just
				// before that placeholder.
				if (what == 1) {
					Bitmap bmp = (Bitmap) msg.obj;

					// 图片加描述首次显示
					int n = layout_fingerprint_img.getChildCount();
					if (n == 0) {
						ImageView iv = new ImageView(context);
						ViewGroup.LayoutParams lparams1 = new ViewGroup.LayoutParams(
								152, 200);
						iv.setLayoutParams(lparams1);
						layout_fingerprint_img.addView(iv, 0);

						TextView tv = new TextView(context);
						LayoutParams lparams = new ViewGroup.LayoutParams(152,
								90);
						tv.setLayoutParams(lparams);
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						layout_fingerprint_txt.addView(tv, 0);
						n++;
					}
					// 图片加描述
					ImageView iv = new ImageView(context);
					ViewGroup.LayoutParams lparams1 = new ViewGroup.LayoutParams(
							152, 200);
					iv.setLayoutParams(lparams1);

					iv.setImageBitmap(bmp);

					// Inserting at n - 1 places the new image before the trailing placeholder.
					// First scan: n = 1, so it goes to index 0. Second scan: n = 2 (one image plus
					// the placeholder), so it goes to index 1.
					layout_fingerprint_img.addView(iv, n - 1);

					// Counted before the new caption is added, so it equals the scan number: 1 on
					// the first scan (placeholder only) and 2 on the second.
					int count = layout_fingerprint_txt.getChildCount();

					// 显示描述
					TextView tv = new TextView(context);
					LayoutParams lparams = new ViewGroup.LayoutParams(152, 90);
					tv.setLayoutParams(lparams);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);

					// A null bitmap, from a failed read or no connection, gets the error caption;
					// any decoded image gets the success-or-timeout caption.
					if (bmp == null) {
						tv.setText("第" + count + "次扫描异常");
					} else {
						tv.setText("第" + count + "次扫描成功/超时");
					}

					layout_fingerprint_txt.addView(tv, n - 1);

					// Scrolls right by the view's right edge so that the newest entry is shown.
					hsv_pf.smoothScrollBy(hsv_pf.getRight(), 0);
					flagFinish = true;
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				} else if (what == 2) {
					// Acts only while the fingerprint scan is unfinished. It interrupts the scan
					// thread, drops any connection and reconnects on this thread. connBlueTooth
					// returning 0 means connected; any other value disconnects again and shows the
					// disconnected state.
					if (!flagFinish) {
						if (myThread != null) {
							myThread.interrupt();
							myThread = null;
						}
						if (BluedeviceManager.isConnDevice)
							service.disConnect();
						int btResult = service.connBlueTooth();
						if(btResult == 0)
						{
							tv_connect.setTextColor(Color.GREEN);
							tv_connect.setText("已连接");
							tv_mac.setText(service.macAddr);
						}
						else{
							service.disConnect();
							tv_connect.setTextColor(Color.RED);
							tv_connect.setText("已断开");
							tv_mac.setText("");
						}

						flagFinish = true;

						if(progressDialog!=null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					// Any timer is cancelled whether or not the reconnect ran.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				} else if (what == 3) {
				} else if (what == 4) {
					IDCardBean idinfo = (IDCardBean) msg.obj;
					// null means that no device was connected, and getResult false means that the
					// read failed; both show only "读卡失败" in the ID field.
					if (idinfo!=null && idinfo.getResult()) {

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

						tv_idcard_id.setText(idinfo.getIdNumber());
						tv_idcard_name.setText(idinfo.getName());
						tv_idcard_sex.setText(idinfo.getSex());
						tv_idcard_nation.setText(idinfo.getNation());
						tv_idcard_birthday.setText("生日："+idinfo.getBirthday());
						// The address and the validity period share one view, on two lines.
						StringBuffer message = new StringBuffer();
						message.append(idinfo.getAddress()+"\n");
						message.append("有效期"+idinfo.getValidDateBegin()+"--"+idinfo.getValidDateEnd());
						tv_idcard_address.setText(message);
						// The photo is decoded only when the bean carries one, so a card without
						// photo data leaves the previous image in place.
						if (idinfo.getPhoto() != null) {
							iv_idcard.setImageBitmap(BitmapFactory.decodeByteArray(
									idinfo.getPhoto(), 0,
									idinfo.getPhoto().length));
						}
					} else {
						tv_idcard_id.setText("读卡失败");
					}

					if (IDprogressDialog != null) {
						IDprogressDialog.dismiss();
						IDprogressDialog = null;
					}
				} else if (what == 5) {
					MagCardInfo info = (MagCardInfo) msg.obj;
					// A null info from a disconnected device leaves the fields as the click
					// cleared them; a failed read shows the device's result message.
					if(info!=null){
						if (info.getResult()) {
							tv_magcard_id.setText("卡号：" + info.getId()
									+ " 一磁道：" + info.getTrack1());
							tv_magcard_track2.setText("二磁道：" + info.getTrack2());
							tv_magcard_track3.setText("三磁道：" + info.getTrack3());
						} else {
							tv_magcard_id.setText("");
							tv_magcard_track2.setText("");
							tv_magcard_track3.setText("");
							tv_magcard_id.setText("失败：" + info.getResultMsg());
						}
					}
					if (MAGprogressDialog != null) {
						MAGprogressDialog.dismiss();
						MAGprogressDialog = null;
					}

				} else if (what == 6) {
					// Shared by the printer and both COM threads, all of which send a String,
					// possibly "".
					et_printer_data.setText((String) msg.obj);
					if (PrinterprogressDialog != null) {
						PrinterprogressDialog.dismiss();
						PrinterprogressDialog = null;
					}
				} else if (what == 7) {
					String pwd = (String) msg.obj;
					// A null pwd leaves the view as the click cleared it; MyPinPadThread itself
					// always sends a non-null String.
					if (pwd != null) {
						tv_pinpad_pwd.setText(pwd);
					}
					if (PinPadprogressDialog != null) {
						PinPadprogressDialog.dismiss();
						PinPadprogressDialog = null;
					}
				} else if (what == 8) {
					ICCardInfo info = (ICCardInfo) msg.obj;
					// As for what 5, a null info only dismisses the dialog; otherwise the card
					// number or the failure message is shown.
					if (info!=null) {
						if (info.getResult()) {
							tv_iccard_id.setText("卡号：" + info.getId());
						} else {
							tv_iccard_id.setText("失败：" + info.getResultMsg());
						}
					}
					if (ICprogressDialog != null) {
						ICprogressDialog.dismiss();
						ICprogressDialog = null;
					}
				}else if (what == 9) {
					String publicKey = (String) msg.obj;
					if (publicKey != null) {
						tv_pinpad_pwd.setText(publicKey);
					}
					if (PinPadprogressDialog != null) {
						PinPadprogressDialog.dismiss();
						PinPadprogressDialog = null;
					}
				}else if (what == 10) {
					// toString needs a non-null obj. The PSAM and ping threads are the only
					// senders of what 10 shown here.
					String result = msg.obj.toString();
					tv_psamcard_id.setText(result);

					if (PSAMprogressDialog != null) {
						PSAMprogressDialog.dismiss();
						PSAMprogressDialog = null;
					}
				}
				else if (what == LOADPIC) {
					// Progress from the picture-loading worker. "clear" replaces the text, "add"
					// appends a line and "end" appends a completion line. getString throws
					// JSONException on a missing key, which the catch below absorbs; loadPicMsg
					// always puts both keys.
					JSONObject pic = (JSONObject)msg.obj;
					String opera = pic.getString("opera");
					if("clear".equals(opera)) {
						et_loadpic.setText("烧录图片中......");
					} else if("add".equals(opera)) {
						String data = pic.getString("data");
						String cur = et_loadpic.getText().toString();
						et_loadpic.setText(cur + "\r\n" + data);
					} else if("end".equals(opera)) {
						String cur = et_loadpic.getText().toString();
						et_loadpic.setText(cur + "\r\n执行完毕");
					}
				}
			}catch(Exception e){
				// Any exception in a branch is printed and the rest of that branch is skipped.
				e.printStackTrace();
			}

		}
	};


	// 设备点击
	View.OnClickListener bluetoothClt = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Device buttons carry "name\naddress". The last 17 characters are the Bluetooth
			// address: six two-digit hex pairs plus five colons. Placeholder buttons have no
			// listener and never reach this code.
			final String info = ((Button) v).getText().toString();
			String address = info.substring(info.length() - 17);
			// The target is passed to the service before the dialog opens, so it is set even if
			// the user cancels.
			service.setArgs(address);

			new AlertDialog.Builder(context).setTitle("连接设备").setMessage(info)
					.setPositiveButton("连接", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {

							btProgressDialog = ProgressDialog.show(context, "请等待...",
									"连接外设中。。。。。。", true, false);
							Log4jUtil.debug(this.getClass(), "开始连接外设...");
							// The worker cancels a running discovery and drops any existing
							// connection before connecting. connBlueTooth returning 0 posts what 1
							// to btHandler; any other value posts what 2.
							new Thread() {

								public void run() {
									if (service.mBluetoothAdapter
											.isDiscovering()) {
										service.mBluetoothAdapter.cancelDiscovery();
									}
									if (service != null) {
										if (BluedeviceManager.isConnDevice)
											service.disConnect();
									}
									int flag = service.connBlueTooth();
									if (flag == 0) {
										Message msg = new Message();
										msg.what = 1;
										btHandler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 2;
										btHandler.sendMessage(msg);
									}
								}
							}.start();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).show();
		}
	};
	/**
	 * Updates the connection display: what 1 shows connected in green with the service's MAC, and
	 * what 2 shows interrupted. Every message, whatever its code, dismisses btProgressDialog.
	 */
	Handler btHandler = new Handler()
	{
		public void handleMessage(Message msg) {

			try{
				int what = msg.what;
				Log4jUtil.debug(this.getClass(), "btHandler what="+what);
				if (what == 1) {
					bt_devSearch.setText("搜索设备");
					tv_connect.setTextColor(Color.GREEN);
					tv_connect.setText("已连接");
					tv_mac.setText(service.macAddr);
				}
				else if(what == 2)
				{
					bt_devSearch.setText("搜索设备");
					tv_connect.setTextColor(Color.RED);
					tv_connect.setText("中断");
					tv_mac.setText("无");
				}

				if(btProgressDialog!=null)
				{
					btProgressDialog.dismiss();
					btProgressDialog = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	};

	/**
	 * 初始化设备
	 */
	private void initDevice()
	{

		// 设置 BluetoothDevice 连接状态
		if(BluedeviceManager.isConnDevice)
		{
			// Reflects a connection that already exists when the activity is created, since the
			// state lives in a static flag.
			tv_connect.setTextColor(Color.GREEN);
			tv_connect.setText("已连接");
			tv_mac.setText(service.macAddr);
		}
		else{
			tv_connect.setTextColor(Color.RED);
			tv_connect.setText("中断");
			tv_mac.setText("无");
		}


		// mReceiver acts only on ACTION_FOUND and ACTION_DISCOVERY_FINISHED; the other registered
		// actions reach it and fall through.
		IntentFilter discoveryFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		discoveryFilter
		.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoveryFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		discoveryFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Registered here and unregistered in onDestroy; the two calls must stay paired, or
		// unregistering fails.
		registerReceiver(mReceiver, discoveryFilter);

		Set<BluetoothDevice> pairedDevices = service.mBluetoothAdapter.getBondedDevices();

		// Each bonded device becomes a button wired to bluetoothClt. An empty set yields a single
		// placeholder button with no listener.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				Button bt_history_devs = new Button(context);
				bt_history_devs
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				bt_history_devs.setBackgroundResource(R.drawable.bg_btn2);
				bt_history_devs.setText(device.getName() + "\n"
						+ device.getAddress());
				bt_history_devs.setOnClickListener(bluetoothClt);
				layout_dev.addView(bt_history_devs);
			}
		} else {
			Button bt_history_devs = new Button(context);
			bt_history_devs
			.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			bt_history_devs.setBackgroundResource(R.drawable.bg_btn2);
			bt_history_devs.setText("没有设备已经配对");
			layout_dev.addView(bt_history_devs);
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Each found device adds another button. The list is only emptied by a search tap
				// or the clean button.
				Button bt_search_devs = new Button(context);
				bt_search_devs
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				bt_search_devs.setBackgroundResource(R.drawable.bg_btn3);
				bt_search_devs.setText(device.getName() + "\n"
						+ device.getAddress());
				bt_search_devs.setOnClickListener(bluetoothClt);
				layout_dev.addView(bt_search_devs);
			}

			// When discovery is finished, reset the search button
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)){
				setProgressBarIndeterminateVisibility(false);
				// The placeholder is added only when the list is still empty when discovery ends,
				// because a search tap empties it first.
				if (layout_dev.getChildCount() == 0) {

					Button bt_search_devs = new Button(context);
					bt_search_devs
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					bt_search_devs.setBackgroundResource(R.drawable.bg_btn3);
					bt_search_devs.setText("没有发现蓝牙设备");
					layout_dev.addView(bt_search_devs);
				}
				bt_devSearch.setText("搜索设备");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Discovery is cancelled and the receiver unregistered after the superclass call, so no
		// broadcast reaches a destroyed activity.
		Log.d("", "OlmanageSetBusiness Activity destory...");
		super.onDestroy();
		// 取消搜索
		if(service.mBluetoothAdapter != null)
			service.mBluetoothAdapter.cancelDiscovery();
		// 取消注册广播
		unregisterReceiver(mReceiver);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Checked on every start. A disabled adapter prompts the user with request code 3, and the
		// answer arrives in onActivityResult.
		if (!service.mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 3);
		}
	}

	// 为返回键添加监听函数
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The method returns true for every key, so no key reaches the default handling, and back
		// only opens the quit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return true;
	};

	/**
	 * 退出
	 */
	private void quit() {
		new AlertDialog.Builder(this).setTitle("退出")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Sends the user to the home screen, then ends the whole process with
				// System.exit(0) instead of finishing the activity.
				Intent exit = new Intent(Intent.ACTION_MAIN);
				exit.addCategory(Intent.CATEGORY_HOME);
				exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(exit);
				System.exit(0);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setMessage("您确定要退出本系统?").show();
	}


	public void cordovaUsbConnFlag(View view) throws D2xxManager.D2xxException {
	}

	public void checkConnectState(View v){
	}

	/**
	 * 获取特征值协议
	 * @param view
	 */
	public void getInfo(View view) {
		// Resets the shared mailbox, runs getFingerInfo on a worker and blocks the calling thread,
		// polling every 2000 ms until an answer arrives. The field is reset afterwards so the next
		// waiter starts clean.
		result = "";
		tv_finger_info.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				result = service.getFingerInfo();
			}
		}).start();

		while("".equals(result))
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		tv_finger_info.setText(result);
		result = "";
	}

	/**
	 * 注册指纹协议
	 * @param view
	 */
	public void regist(View view) {
		result = "";
		tv_finger_info.setText("");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same wait pattern as getInfo, with registFinger as the worker call.
				result = service.registFinger();
			}
		}).start();

		while("".equals(result))
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		tv_finger_info.setText(result);
		result="";
	}

	public void readfinger(View view) {
		result = "";
		tv_finger_info.setText("");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same pattern with readWeiErFinger(10000); the caller waits at least one 2000 ms
				// sleep, even if the answer comes sooner.
				result = service.readWeiErFinger(10000);
			}
		}).start();

		while("".equals(result))
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		tv_finger_info.setText(result);
		result="";
	}

	/**
	 * 清除密码键盘密钥
	 * @param view
	 */
	public void clearPinpad(View view) {
		boolean result = false;
		try {
			// false is kept when clearPinpad throws IOException, so an I/O error is shown as
			// initialisation failure.
			result = service.clearPinpad();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(result) {
			tv_pinpad_pwd.setText("初始化成功");
		} else {
			tv_pinpad_pwd.setText("初始化失败");
		}
	}

	public void desRsa(View view) {
		String result = "";
		try {
			// A fixed 16-character argument is passed; if the call throws, the empty string is
			// shown.
			result = service.desRsa("0000000000000000");
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_pinpad_pwd.setText(result);
	}


	/**
	 * Spins without sleeping while the pin pad is in input mode, polling the typed length. It
	 * leaves once DrvPinPad.isInputPwd turns false, the worker has answered in result, or
	 * BluedeviceManager.isSetInputPwd clears.
	 */
	private void pollPinInput() {
		while(BluedeviceManager.isSetInputPwd && result.equals("")){
			if(DrvPinPad.isInputPwd)
			{
				// The flag is read again right after getInputPwdLen, so the loop leaves as soon as
				// that call has cleared it.
				service.getInputPwdLen();
				if(!DrvPinPad.isInputPwd)
				{
					break;
				}
			}
		}
	}

	public void pinBlock(View view){
		String cardNo = "6217231105000876203";
		result = "";
		tv_pinpad_pwd.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the five-argument getPinBlock overload, with length 6, a fixed card number,
				// 2, 1 and a 5000 ms timeout, while this thread runs pollPinInput and then waits
				// in 2000 ms steps.
				result = service.getPinBlock(6, cardNo, 2, 1, 5000);
			}
		}).start();

		pollPinInput();

		while("".equals(result))
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A separator and a newline are appended before display; the shared field is reset
		// afterwards.
		result = result  + ";\n";
		tv_pinpad_pwd.setText(result);
		result = "";
	}
	
	/**
	 * 方法描述：读取IC卡ARQC，并保存本次交易数据
	 */
	public void iccardArqc(View view) {
		tv_iccard_id.setText("");
		// "yyMMdd/hhmmss" splits on "/" into a six-digit date part and a six-digit time part. hh
		// is the 12-hour clock, so the hour runs from 01 to 12.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd/hhmmss");
		String date = sDateFormat.format(new Date());  

		String[] dateVal = date.split("/");
		
		//参数数据
		String value = "P012000000000000Q012000000000000R0040156S006" + dateVal[0] + "T00260U006" + dateVal[1]
				+ "W012321321321321";
		String aidList = "A000000333010101";
		// Runs synchronously on the calling thread with type 2, a fixed AID list, the built
		// parameters and a 5000 ms timeout.
		String result = service.getArqc(2, aidList, value, 5000);


		// Saved so that a later validateARPC sends the same transaction parameters that this ARQC
		// was generated with.
		txData = value;
		// Every occurrence of "9F3401" in the displayed text is replaced by "9F3403"; txData is
		// not affected.
		result = result.replace("9F3401","9F3403");
		tv_iccard_id.setText(result);
	}
	
	/**
	 * 方法描述：以ARPC脚本写IC卡
	 */
	public void writeiccard(View view) {
		tv_iccard_id.setText("");
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd/hhmmss");
		String date = sDateFormat.format(new Date());  

		String[] dateVal = date.split("/");
		
		//电子账户写卡后台验证参数
		//参数数据
		String value = "P012000000000000Q012000000000000R0040156S006160330T00260U006" + dateVal[1] + "W012321321321321";
		String ScriptStr = "910AA71D487F6416DCD8303072319F180400065491862804DC020C22701C9F61124040404040404040404040404040404040409F6201055F20008F0B551400";
		// The script is fixed and no callback is passed, so the outcome is seen only through the
		// shared result field. validateARPC sends txData, which iccardArqc left or which
		// validateARPC builds itself.
		validateARPC(2, value,ScriptStr, 1, null, 10000);
        // result is the shared field that validateARPC filled with writeIcCard's answer.
        tv_iccard_id.setText(result);
	}

	/**
	 * <b>Function Name</b>：updateBtName<br>
	 * <b>Description</b>：修改蓝牙名称 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void updateBtName(View view) {
		String btName = etBTName.getText().toString();
		String result = service.updateBtName(btName);
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}

	public int validateARPC(int ICtype, final String content,
			String script, int authflag,
			final PeripheralCallback callback, int timeout) {
		Bundle bundle = new Bundle();
		// Maps ICtype to the reader type: 2 becomes 0, 3 becomes 1 and any other value becomes 2;
		// for example, the 2 passed by writeiccard sends readType 0.
		int readType = 2;
		String[] val;
		String arpcExeResult = "";
		String tc = "";
		if(ICtype==2) {
			readType = 0;
		} else if(ICtype == 3) {
			readType = 1;
		} else {
			readType = 2;
		}
		
		// Without a prior iccardArqc, the default parameters use today's date part and a fixed
		// time part.
		if("".equals(txData)) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd/hhmmss");
			String date = sDateFormat.format(new Date());  

			String[] dateVal = date.split("/");
			//电子账户写卡后台验证参数
			//参数数据
			txData = "P012000000000000Q012000000000000R0040156S006" + dateVal[0] + "T00260U006121212W012321321321321";
		}
		
		result = service.writeIcCard(readType, txData, script);
		
		// A successful answer has the form "success;tc;scriptResult". For example "success;T;S"
		// gives TC "T" and ScriptResult "S". Any other answer puts code "0" and the whole answer
		// as message. The callback is optional on both paths, and 1 is returned either way.
		if(result.contains("success")){
			val = result.split(";");
			tc = val[1];
			arpcExeResult = val[2];
			bundle.putString("ScriptResult", arpcExeResult);
        	bundle.putString("TC", tc);
        	if (callback != null) {
        		callback.onSuccess(bundle);
        	}
		}else {
				bundle.putString("code", "0");
            	bundle.putString("message", result);
        	if (callback != null) {
        		callback.onFail(bundle);
        	}
		}
		return 1;
	}
	
	// Base64编码的图片保存为文件
	public void photoBase64(String content) {
		// Decodes with Base64.DEFAULT, turns the bytes into a Bitmap and writes it through
		// saveBitmap.
		byte[] decode = Base64.decode(content, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0,
				decode.length);
		saveBitmap(bitmap);
	}
	
	private void saveBitmap(Bitmap bitmap) {
		String path = "";
		try {
			// The wltlib folder on external storage is created on first use, and every call
			// overwrites the same decodeimage.png.
			path = Environment.getExternalStorageDirectory()+"/wltlib";
			File file = new File(path);
			if (file != null && !file.exists()) {
				file.mkdirs();
			}
			String filename = path +File.separator+"decodeimage.png";
			OutputStream stream = new FileOutputStream(filename);
			try {
				// PNG is lossless, so Bitmap.compress ignores the quality value 90. The stream is
				// closed in finally even when compress throws.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <b>Function Name</b>:loadMainkey<br>
	 * <b>Description</b>:主密钥的烧录 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void loadMainkey(View view) {
		// Returns silently when no device is connected, without a toast.
		if(!BluedeviceManager.isConnDevice) {
			return;
		}
		EditText et_x = findViewById(R.id.et_xkey);
		EditText et_y = findViewById(R.id.et_ykey);
		String keyx = et_x.getText().toString();
		String keyy = et_y.getText().toString();
		// Each half must be exactly 32 hex characters, which is 16 bytes; any other length shows
		// the input-error toast.
		if(keyx != null && keyx.length() == 32 && keyy != null && keyy.length() == 32) {
			byte[] x = CHexConver.hexStringToBytes(keyx);
			byte[] y = CHexConver.hexStringToBytes(keyy);
			byte[] key = new byte[x.length];
			for(int i = 0; i < x.length; i++) {
				// The key is the byte-wise XOR of the two halves; for example 0x0F ^ 0xF0 gives
				// 0xFF. Its hex form goes to importMainKey.
				key[i] = (byte)(x[i] ^ y[i]);
			}
			
			String mainkey = CHexConver.byte2HexStr(key);
			String re =  service.importMainKey(mainkey);
			Toast.makeText(this, re, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "请输入正确的主密钥", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * <b>Function Name</b>:loadWorkkey<br>
	 * <b>Description</b>:工作密钥的烧录 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void loadWorkkey(View view) {
		if(!BluedeviceManager.isConnDevice) {
			return;
		}
		
		String workkey = "11111111111111111111111111111111";
		String validate = "0000000000000000";
		
		// The 32-character key and the 16-character check value are joined into one 48-character
		// argument.
		String re = service.importWorkKey(workkey +validate);
		Toast.makeText(this, re, Toast.LENGTH_SHORT).show();
	}

	/**
	 * <b>Function Name</b>:getPinblock<br>
	 * <b>Description</b>:获取Pinblock <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void getPinblock(View view) {
		if(!BluedeviceManager.isConnDevice) {
			return;
		}
		String cardNo = "6224522711000336926";
		result = "";
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the three-argument getPinBlock overload with a 10000 ms timeout; then the
				// calling thread runs pollPinInput and waits in 200 ms steps. The answer stays in
				// the shared field after display.
				result = service.getPinBlock(cardNo, 6, 10000);
			}
		}).start();

		pollPinInput();
		
		while(result.equals(""))
		{
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		tv_pinpad_pwd.setText(result);
	}

	/**
	 * <b>Function Name</b>:getDeviceId<br>
	 * <b>Description</b>:获取设备ID <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void getDeviceId(View view) {
		String re = service.getDeviceId();
		Toast.makeText(context, re, Toast.LENGTH_SHORT).show();
	}

	/**
	 * <b>Function Name</b>:setDeviceId<br>
	 * <b>Description</b>:设置设备ID <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void setDeviceId(View view) {
		EditText et_area_no = findViewById(R.id.et_area_no);
		EditText et_devid = findViewById(R.id.et_devid);
		// The area number and the device id are joined without a separator; for example "01" and
		// "23" give "0123".
		String devId = et_area_no.getText().toString()+et_devid.getText().toString();
		String re = service.setDeviceId(devId);
		Toast.makeText(context, re, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * <b>Function Name</b>:getDeviceVersion<br>
	 * <b>Description</b>:获取设备版本 <br>
	 * <b>Input</b> <br>
	 * <!-- 输入参数st -->
	 * <b>Output</b> <br>
	 * <!-- 输出参数 --> <br>
	 * <b>Constraint</b>: <br>
	 */
	public void getDeviceVersion(View view) {
		String re = service.readVersionNum();
		Toast.makeText(context, re, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lets worker threads and iMateInfo callbacks show toasts: toastMsg posts the text here, and
	 * it is shown on the thread that created the activity.
	 */
	Handler toastHandle = new Handler() {
		public void handleMessage(Message msg) {
			String s = (String)msg.obj;
			Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Holds the most recent iMateInfo; each test method replaces it with a new one for its own
	 * operation.
	 */
	iMateInfo imf;
	private void toastMsg(String msg) {
		Message message = new Message();
		message.obj = msg;
		toastHandle.sendMessage(message);
	}
	
	/**
	 * 方法描述：连接状态查询
	 */
	public void connTest(View view) {
		// Link-status query. The callbacks only post through toastMsg, so they can run on any
		// thread; success shows the int stored under TYPE.
		imf = new iMateInfo(context, iMateInfo.Operate.BLUETOOTH_LINK_STATUS, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				int state = bundle.getInt(iMateInfo.TYPE);
				toastMsg(""+state);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.startImate();
	}
	/**
	 * 方法描述：主动断开蓝牙
	 */
	public void disconnTest(View view) {
		// Asks for a disconnect and toasts the string stored under MESSAGE.
		imf = new iMateInfo(context, iMateInfo.Operate.DISCON_BLUETOOTH, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				String state = bundle.getString(iMateInfo.MESSAGE);
				toastMsg(""+state);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.startImate();
	}
	/**
	 * 方法描述：读取身份证信息
	 */
	public void idCardTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.READ_IDENTITY, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				// The identity bean is read as a Parcelable under DATA and its fullName is shown.
				// The 10000 ms timeout is set before startImate.
				IdentityInfoBean idinfo = bundle.getParcelable(iMateInfo.DATA);
				toastMsg(idinfo.fullName);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.settimeOut(10000);
		imf.startImate();
	}
	
	/**
	 * 方法描述：读取ic卡信息
	 */
	public void icCardTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.READ_IC_CARD, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				// Success shows the card number stored under CARDNUM.
				String cardNo = bundle.getString(iMateInfo.CARDNUM);
				toastMsg(cardNo);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.settimeOut(10000);
		imf.startImate();
	}
	/**
	 * 方法描述：读取磁卡信息
	 */
	public void magCardTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.READ_MAGNETISM, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				// The stripe result is a BankCardInfoBean under DATA; only its cardNo is shown.
				BankCardInfoBean bcifo = bundle.getParcelable(iMateInfo.DATA);
				toastMsg(bcifo.cardNo);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.settimeOut(10000);
		imf.startImate();

	}
	/**
	 * 方法描述：密码键盘初始化
	 */
	public void pinpadInit(View view) {
		// Runs its setup calls synchronously and never calls startImate, so the empty callbacks
		// are not needed. Each call returns an int code, which is toasted in order: account, key
		// name, master key, encrypted work key.
		imf = new iMateInfo(context, iMateInfo.Operate.READ_PASSWORD, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
			}
			
			@Override
			public void onError(Bundle bundle) {
			}
		});
		int re = imf.setAccout("6224522711000336926");
		Toast.makeText(context, "设置账号结果：" + re, Toast.LENGTH_SHORT).show();
		re = imf.setWkeyName("12345");
		Toast.makeText(context, "设置密钥名：" + re, Toast.LENGTH_SHORT).show();
		// Same sequence as pinpadInit, with a different second master-key argument.
		re = imf.PutMkey("00000000000000000000000000000000","66666666666666666666666666666666");
		Toast.makeText(context, "设置主密钥：" + re, Toast.LENGTH_SHORT).show();
		re = imf.PutEWkey("8B465B6A902CCE043E2D14E6C5BE7036","0000000000000000");
		Toast.makeText(context, "设置工作密钥：" + re, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 方法描述：密码键盘初始化
	 */
	public void pinpadTestInit(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.READ_PASSWORD, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
			}
			
			@Override
			public void onError(Bundle bundle) {
			}
		});
		int re = imf.setAccout("6224522711000336926");
		Toast.makeText(context, "设置账号结果：" + re, Toast.LENGTH_SHORT).show();
		re = imf.setWkeyName("12345");
		Toast.makeText(context, "设置密钥名：" + re, Toast.LENGTH_SHORT).show();
		re = imf.PutMkey("00000000000000000000000000000000","11111111111111111111111111111111");
		Toast.makeText(context, "设置主密钥：" + re, Toast.LENGTH_SHORT).show();
		re = imf.PutEWkey("8B465B6A902CCE043E2D14E6C5BE7036","0000000000000000");
		Toast.makeText(context, "设置工作密钥：" + re, Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * 方法描述：读密码键盘信息
	 */
	public void pinpadTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.READ_PASSWORD, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				String pwd = bundle.getString("password");
				toastMsg(pwd);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		// The account is set before startImate; success shows the string under "password".
		imf.setAccout("6224522711000336926");
		imf.settimeOut(10000);
		imf.startImate();
	}
	/**
	 * 方法描述：扫描指纹信息
	 */
	public void fingerTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.FINGERPRINTEROLL, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				String key = bundle.getString("key");
				toastMsg(key);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		// The fingerprint type must be set before startImate; success shows the string under
		// "key".
		imf.setFingerType(iMateInfo.Finger.FINGER_GET_INPUT);
		imf.settimeOut(10000);
		imf.startImate();
	}
	/**
	 * 方法描述：获取该app使用的设备名字
	 */
	public void deviceNameTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.GET_SERVICE_NAME, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				// Success shows the name under NAME.
				String name = bundle.getString(iMateInfo.NAME);
				toastMsg(name);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.settimeOut(10000);
		imf.startImate();
	}
	/**
	 * 方法描述：获取设备id
	 */
	public void deviceIdTest(View view) {
		imf = new iMateInfo(context, iMateInfo.Operate.GET_DEV_SERIALNUMBER, new iMateInfo.iMateCallback() {
			
			@Override
			public void onSucceed(Bundle bundle) {
				// Success shows the serial number under SERIALNO.
				String name = bundle.getString(iMateInfo.SERIALNO);
				toastMsg(name);
			}
			
			@Override
			public void onError(Bundle bundle) {
				toastMsg("error");
			}
		});
		imf.settimeOut(10000);
		imf.startImate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("resultCode:" + requestCode);
		// The enable-Bluetooth request answers without data.
		if (data == null) {
			return;
		}
		String s = data.getStringExtra("test");
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Guards loadPic against overlapping runs; it is volatile because the worker clears it while
	 * the UI thread reads it.
	 */
	private volatile boolean loadPicing = false;
	public void loadPic(View view) {
		if(!BluedeviceManager.isConnDevice) {
			return;
		}

		if(!loadPicing) {
			// loadPicing is set before the worker starts and cleared by it after the end message.
			// A tap while it is set starts nothing.
			loadPicing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String re = "";
					// Sends clear, then loads two assets in order, the second at position 0x64000,
					// reporting each result with add, and finally sends end. Each load's answer is
					// turned into a success or failure line by loadPicMsg.
					loadPicMsg("clear", null, null);
					re = loadPic("pic/open1.txt", 0);
					loadPicMsg("add", "开机1", re);
					re = loadPic("pic/BGHuBeiNx.txt", 0x64000);
					loadPicMsg("add", "背景", re);
					loadPicMsg("end", null, null);
					loadPicing = false;
				}
			}).start();
		}
	}

	private String loadPic(String path, int position) {
		AssetManager am = getResources().getAssets();
		try (InputStream is = am.open(path)) {
			// The buffer is sized by available() and filled by MessageUtils.read. The asset holds
			// hex text, so for example the characters "0A1B" become the two bytes 0x0A and 0x1B
			// before they go to service.loadPic.
			byte[] data=new byte[is.available()];
			MessageUtils.read(data, is, 0, data.length);
			String hexData = new String(data);
			String re = service.loadPic(CHexConver.hexStringToBytes(hexData), position);
			return re;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returned when the asset cannot be opened or read. loadPicMsg then reports it as a
		// failure, since it is not "AA".
		return ResultUtil.IOERROR;
	}

	private void loadPicMsg(String opera, String picType, String re) {
		Message msg = new Message();
		msg.what = LOADPIC;
		JSONObject jsonObject = new JSONObject();
		String data = "";
		if(re != null) {
			// Only the answer "AA" counts as success; any other value, including the I/O error
			// marker, is reported as failure. For clear and end, re is null and data stays "".
			data = "加载"+picType+"图片结果："+("AA".equals(re) ? "成功":"失败");
		}
		try {
			jsonObject.put("opera", opera);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		msg.obj = jsonObject;
		myHandler.sendMessage(msg);
	}
}
