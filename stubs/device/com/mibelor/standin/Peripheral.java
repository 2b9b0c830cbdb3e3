/*
 * Stand-in for the Bluetooth bank peripheral, a device that is not rebuilt here. It plays the
 * device's side of the wire protocol that the app's drivers speak, on a thread of its own per
 * connection: it reads what the app writes and computes each reply from the request and from
 * what it holds (name, id, the card or finger presented, keys, the PIN the user types...), which
 * a run sets in its public fields. It frames and decrypts with javax.crypto itself, not with the
 * app's MessageUtils. Runs attach it at a Bluetooth address; ShadowPeripheralSocket connects the
 * app's RFCOMM socket to it.
 */
package com.mibelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import com.mibelor.util.Pin98Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Peripheral {
	private static final Map<String, Peripheral> ATTACHED = new ConcurrentHashMap<String, Peripheral>();
	/** The DES key of the encrypted frames, "12345678". */
	private static final String FRAME_KEY = "3132333435363738";
	private static final String HEX = "0123456789ABCDEF";

	public final String address;
	/** The Bluetooth name. */
	public volatile String name;
	/** A switched-off device does not answer a connect. */
	public volatile boolean on = true;
	/** The wait for a card, finger or key entry, as the app last set it (7E250C), in ms. */
	public volatile int timeoutMs = 10000;

	/** The resident ID card on the reader, or null. */
	public volatile IdCard idCard;
	/** The card the user swipes, or null. */
	public volatile MagCard magCard;
	/** The bank card in the IC slot or on the contactless pad, or null. */
	public volatile IcCard icCard;
	/** What the PSAM card answers to power-on (status words); 9000 powers on. */
	public volatile String psamStatus = "9000";
	/** The user presses cancel on the device instead of presenting a card or typing. */
	public volatile boolean userCancels;

	/** The device id (GBK text), and the firmware version it reports. */
	public volatile String deviceId = "";
	public volatile String version = "";
	/** While its firmware is being updated the device refuses id and version queries (status 0002). */
	public volatile boolean updating;
	/** The external devices on the serial ports COM1 and COM2: each answers what it is sent; null where none is. */
	public volatile UnaryOperator<byte[]> com1;
	public volatile UnaryOperator<byte[]> com2;
	/** Picture memory, written by picture blocks at their offsets. */
	public final byte[] flash = new byte[0x80000];
	/** The next picture blocks that arrive damaged: the device asks for each again (BB). */
	public volatile int damagedBlocks;
	/** What the printer printed (GB2312 text), paper feeds as line breaks. */
	public final StringBuffer printed = new StringBuffer();

	/** The finger on the fingerprint sensor, or null. */
	public volatile Finger finger;
	/** The sensor's image size, which the module reports (command 61). */
	public volatile int sensorWidth = 152;
	public volatile int sensorHeight = 200;
	/** Noise on the line to the second fingerprint module spoils the LRC of its next reply. */
	public volatile boolean lineNoise;

	/** The PIN the user types on the pin pad, or null if nobody types. */
	public volatile String pin;
	/** The shortest and longest PIN lengths the pin pad can be set to. */
	public volatile int padShortest = 4;
	public volatile int padLongest = 12;
	/** The pin pad's main key (16 bytes, hex); zeros until one is loaded. */
	public volatile String mainKey = "00000000000000000000000000000000";
	/** The pin pad's work keys by index (16 bytes, hex, in clear); null where none is loaded. */
	public final String[] workKeys = new String[10];
	/** The PIN length limits the app set, and the work key it activated. */
	public volatile int padMin;
	public volatile int padMax;
	public volatile int activeKey = -1;

	private Pipe toDevice;
	private Pipe toApp;

	/** A resident ID card: its text fields as printed, codes as the card stores them. */
	public static class IdCard {
		public String name = "";
		/** 1 male, 2 female. */
		public String sexCode = "1";
		/** Two digits of the national table: 01 汉. */
		public String nationCode = "01";
		/** yyyyMMdd, as are the validity dates. */
		public String birthday = "";
		public String address = "";
		public String idNumber = "";
		public String issuer = "";
		public String validFrom = "";
		public String validTo = "";
		/** The 1024-byte WLT photo. */
		public byte[] photo = new byte[1024];
	}

	/** A finger: what the modules compute from it, and its grey image at the sensor's size. */
	public static class Finger {
		/** The enrolment template (hex). */
		public String template = "";
		/** The features of one capture (hex). */
		public String features = "";
		/** One byte per pixel, row after row. */
		public byte[] image = new byte[0];
	}

	/** A magnetic stripe card's tracks as written on it. */
	public static class MagCard {
		public String track1 = "";
		public String track2 = "";
		public String track3 = "";
	}

	/** A bank IC card: the records the reader reads (tags A to J) and its application key. */
	public static class IcCard {
		/** Tapped on the contactless pad rather than put in the slot. */
		public boolean contactless;
		public String cardNo = "";
		public String holderName = "";
		public String credentialType = "";
		public String idNumber = "";
		public String track2 = "";
		public String track1 = "";
		public String balance = "";
		public String balanceCap = "";
		public String expiry = "";
		public String sequence = "";
		/** The 16-byte key (hex) of its cryptograms. */
		public String key = "00112233445566778899AABBCCDDEEFF";
		/** Application transaction counter. */
		public int atc = 1;

		String record(char tag) {
			String[] values = { cardNo, holderName, credentialType, idNumber, track2, track1, balance, balanceCap,
					expiry, sequence };
			return tag >= 'A' && tag <= 'J' ? values[tag - 'A'] : null;
		}
	}

	private Peripheral(String address, String name) {
		this.address = address;
		this.name = name;
	}

	/** A new stand-in that answers at address, replacing any that answered there. */
	public static Peripheral attach(String address, String name) {
		Peripheral peripheral = new Peripheral(address, name);
		Peripheral old = ATTACHED.put(address, peripheral);
		if (old != null) {
			old.hangUp();
		}
		return peripheral;
	}

	/**
	 * A stand-in set up from a properties file: address and name, then any other public field of
	 * the same name as a key.
	 */
	public static Peripheral fromFile(String path) throws IOException, ReflectiveOperationException {
		Properties props = new Properties();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		Peripheral peripheral = attach(props.getProperty("address"), props.getProperty("name"));
		for (String key : props.stringPropertyNames()) {
			if (!key.equals("address") && !key.equals("name")) {
				Field field = Peripheral.class.getField(key);
				String value = props.getProperty(key);
				field.set(peripheral, field.getType() == boolean.class ? Boolean.valueOf(value)
						: field.getType() == int.class ? Integer.valueOf(value) : value);
			}
		}
		return peripheral;
	}

	/** Ends every link and forgets every stand-in. */
	public static void detachAll() {
		for (Peripheral peripheral : ATTACHED.values()) {
			peripheral.hangUp();
		}
		ATTACHED.clear();
	}

	static Peripheral at(String address) {
		Peripheral peripheral = address == null ? null : ATTACHED.get(address);
		return peripheral != null && peripheral.on ? peripheral : null;
	}

	/** Pairs it with the phone: the adapter lists it among its bonded devices, under its name. */
	public BluetoothDevice bond(BluetoothAdapter adapter) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** Whether the app holds a link to it now. */
	public synchronized boolean isLinked() {
		return toApp != null && !toApp.isClosed();
	}

	/** Answers a new link; one link at a time, as the device's serial port has. */
	synchronized void open(Pipe in, Pipe out) {
		hangUp();
		toDevice = in;
		toApp = out;
		Thread thread = new Thread(() -> serve(in, out), "peripheral " + address);
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void hangUp() {
		if (toApp != null) {
			toApp.close();
			toDevice.close();
		}
	}

	private void serve(Pipe link, Pipe reply) {
		InputStream in = link.in;
		OutputStream out = reply.out;
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0x02) {
					onFrame(readFrameBody(in), out);
				} else if (b == 0x7E && in.read() == 0x25) {
					onCommand(in.read(), in, out);
				}
			}
		} catch (IOException e) {
			// the app dropped the link
		} finally {
			link.close();
			reply.close();
		}
	}

	/** A command 7E 25 cmd FF FF FF (cancel: 7E 25 55 00 and its LRC), then its body. */
	private void onCommand(int cmd, InputStream in, OutputStream out) throws IOException {
		if (cmd == 0x55) {
			read(in, 2);
			return;
		}
		read(in, 3);
		switch (cmd) {
		case 0x0C: // timeout, in 100 ms units
			timeoutMs = 100 * toInt(read(in, 2));
			out.write(0x30);
			break;
		case 0xFF: // status
			out.write(bytes("7E25FFFFFFFF"));
			break;
		case 0x41: // pin pad, or PSAM power-on (its frame may follow the header later)
			onPad(readFrame(in), out);
			break;
		case 0x43: // magnetic card or printer
			onReader(readFrame(in), out);
			break;
		case 0x46: // fingerprint module
			onFinger(in, out);
			break;
		case 0x49: // ID card, the card tag after the header
			onIdCard(new String(read(in, in.available()), StandardCharsets.US_ASCII), out);
			break;
		case 0x57: // AT command to the Bluetooth module, ending 0D 0D
			onAt(readUntil(in, "0D0D"), out);
			break;
		case 0x60: // picture block: offset, length, data
			int offset = toInt(read(in, 4));
			onPicture(offset, read(in, toInt(read(in, 4))), out);
			break;
		case 0x91: // IC card: read type, tag list, AID
		case 0x92: // ARQC: read type, transaction data, AID
		case 0x93: // write: read type, transaction data, script
			int readType = in.read();
			onIcCard(cmd, readType, field(in), field(in), out);
			break;
		case 0x94: // IC card details: read type, AID
		case 0x95:
			in.read();
			field(in);
			out.write(0x1B);
			break;
		case 0xBD: // key sensitivity
			in.read();
			out.write(0x30);
			break;
		case 0xF1: // serial ports COM1 and COM2, the data to send after the header
		case 0xF2:
			onSerialPort(cmd - 0xF0, read(in, in.available()), out);
			break;
		default:
			throw new IOException("unknown command " + Integer.toHexString(cmd));
		}
	}

	/** A bare encrypted frame, its plain text as hex. */
	private void onFrame(String plain, OutputStream out) throws IOException {
		String status = updating ? "0002" : "0000";
		if (plain.startsWith("0023")) { // PSAM: the command after power-on
			out.write(frame(psamStatus));
		} else if (plain.equals("0089")) { // firmware version, GBK, and a 00 end
			out.write(frame(status + (updating ? "" : hex(version.getBytes("GBK")) + "00")));
		} else if (plain.equals("00601B210D0A")) { // device id
			out.write(frame(status + (updating ? "" : hex(deviceId.getBytes("GBK")))));
		} else if (plain.startsWith("00601B20") && plain.endsWith("0D0A")) { // set the device id
			if (!updating) {
				deviceId = new String(bytes(plain.substring(8, plain.length() - 4)), "GBK");
			}
			out.write(frame(status));
		} else {
			throw new IOException("unknown frame " + plain);
		}
	}

	private void onPad(String plain, OutputStream out) throws IOException {
		if (plain.startsWith("0022")) { // PSAM power-on
			out.write(frame(psamStatus));
			return;
		}
		if (!plain.startsWith("00601B")) {
			throw new IOException("unknown pad command " + plain);
		}
		// 0060 1B, the command, its arguments (mostly each hex digit as 0x30 + digit), 0D0A
		String cmd = plain.substring(6, 8);
		String args = plain.substring(8, plain.length() - 4);
		switch (cmd) {
		case "4E": // shortest PIN
			int min = Integer.parseInt(unhex30(bytes(args)));
			padMin = min;
			out.write(frame(min >= padShortest ? "0000AA" : "000055"));
			break;
		case "4F": // longest PIN
			int max = Integer.parseInt(unhex30(bytes(args)));
			padMax = max;
			out.write(frame(max <= padLongest ? "0000AA" : "000055"));
			break;
		case "00": // read the PIN in clear
			typePin(out, pin -> add30(pin));
			break;
		case "49": // PIN block, triple DES
		case "35": // PIN block, single DES
			String pan = unhex30(bytes(args)).substring(2);
			String key = workKeys[activeKey];
			typePin(out, pin -> add30(hex(encrypt(cmd.equals("49") ? key : key.substring(0, 16),
					Pin98Utils.getPinBlock(pin, pan)))));
			break;
		case "41": // activate a work key
			int index = Integer.parseInt(unhex30(bytes(args)).substring(0, 2));
			boolean loaded = workKeys[index] != null;
			if (loaded) {
				activeKey = index;
			}
			out.write(frame(loaded ? "0000AA" : "000055"));
			break;
		case "43": // end key entry
			out.write(frame("0000AA"));
			break;
		case "4D": // main key, in clear
			mainKey = unhex30(bytes(args.substring(4)));
			out.write(frame("0000AA"));
			break;
		case "53": // work key: main key index, work key index, the key under the main key
			String keyArgs = unhex30(bytes(args));
			workKeys[Integer.parseInt(keyArgs.substring(2, 4))] = hex(decrypt(mainKey, bytes(keyArgs.substring(4, 36))));
			out.write(frame("0000AA"));
			break;
		case "48": // encrypt 8 bytes with the active work key: the check value after a load
			out.write(frame("000002" + add30(hex(encrypt(workKeys[activeKey], bytes(args)))) + "03"));
			break;
		case "30": // encrypt with the main key
			out.write(frame("000002" + add30(hex(encrypt(mainKey, bytes(unhex30(bytes(args)))))) + "03"));
			break;
		case "52": // clear the keys
			mainKey = "00000000000000000000000000000000";
			Arrays.fill(workKeys, null);
			activeKey = -1;
			out.write(frame("0000AA"));
			break;
		default:
			throw new IOException("unknown pad command " + plain);
		}
	}

	/**
	 * The user types the PIN: a key event per digit (00 2A, the count so far), then enter
	 * (00 0D, the count) and the reply 000002, the answer, 03. Cancel: 00 66 and 000066; nobody
	 * typing within the timeout: 00 1B and 00001B.
	 */
	private void typePin(OutputStream out, java.util.function.Function<String, String> answer) throws IOException {
		String typed = await(() -> pin);
		if (typed == null) {
			String code = userCancels ? "66" : "1B";
			out.write(bytes("00" + code));
			out.write(frame("0000" + code));
			return;
		}
		for (int i = 1; i <= typed.length(); i++) {
			out.write(new byte[] { 0x00, 0x2A, (byte) i });
		}
		out.write(new byte[] { 0x00, 0x0D, (byte) typed.length() });
		out.write(frame("000002" + answer.apply(typed) + "03"));
	}

	/** Triple DES (16-byte key) or DES (8-byte key), ECB. */
	private static byte[] encrypt(String keyHex, byte[] data) {
		return ecb(Cipher.ENCRYPT_MODE, keyHex, data);
	}

	private static byte[] decrypt(String keyHex, byte[] data) {
		return ecb(Cipher.DECRYPT_MODE, keyHex, data);
	}

	private static byte[] ecb(int mode, String keyHex, byte[] data) {
		try {
			boolean triple = keyHex.length() == 32;
			Cipher cipher = Cipher.getInstance(triple ? "DESede/ECB/NoPadding" : "DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(bytes(triple ? keyHex + keyHex.substring(0, 16) : keyHex),
					triple ? "DESede" : "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void onReader(String plain, OutputStream out) throws IOException {
		if (plain.equals("0053")) { // magnetic card: tracks 2, 3 and 1, each after a |
			MagCard card = await(() -> magCard);
			if (card == null) {
				out.write(userCancels ? 0x1C : 0x1B);
				return;
			}
			String tracks = card.track2 + "|" + card.track3 + "|" + card.track1;
			out.write(frame("0000" + hex(tracks.getBytes(StandardCharsets.US_ASCII))));
		} else if (plain.startsWith("0040")) { // printer: initialise
			out.write(frame("0000"));
		} else if (plain.startsWith("0041")) { // printer: feed rows
			for (int i = Integer.parseInt(plain.substring(6, 8), 16); i > 0; i--) {
				printed.append('\n');
			}
			out.write(frame("0000"));
		} else if (plain.startsWith("0042")) { // printer: print text
			printed.append(new String(bytes(plain.substring(6)), "GB2312"));
			out.write(frame("0000"));
		} else {
			throw new IOException("unknown reader command " + plain);
		}
	}

	/**
	 * Two fingerprint modules, told apart by the byte after the header. 0A: 7E 53, then command,
	 * a 4-byte length, data and checksum, each hex digit as 0x30 + digit (replies: with an ack
	 * after the command). 01: 02, then
	 * length, code, 000000, data and LRC the same way, then 03.
	 */
	private void onFinger(InputStream in, OutputStream out) throws IOException {
		int module = in.read();
		if (module == 0x0A) {
			read(in, 2);
			String head = unhex30(read(in, 10));
			read(in, Integer.parseInt(head.substring(2), 16) * 2 + 2);
			onFingerprint(head.substring(0, 2), out);
		} else if (module == 0x01) {
			read(in, 1);
			int len = Integer.parseInt(unhex30(read(in, 4)), 16);
			String code = unhex30(read(in, 2));
			read(in, (len - 1) * 2 + 2 + 1);
			onWeiErFinger(code, out);
		} else {
			throw new IOException("unknown fingerprint module " + module);
		}
	}

	/**
	 * 61 image size (halved, in data bytes 2 and 3), 63 enrol (the template), 64 capture (user
	 * length 0, a byte, the features), 72 image (the grey pixels). No finger within the timeout:
	 * ack 06, no finger; the user cancelling: 1C.
	 */
	private void onFingerprint(String cmd, OutputStream out) throws IOException {
		String data;
		if (cmd.equals("61")) {
			data = String.format("0000%02X%02X", sensorWidth / 2, sensorHeight / 2);
		} else {
			Finger f = await(() -> finger);
			if (f == null && userCancels) {
				out.write(0x1C);
				return;
			}
			if (f == null) {
				out.write(fingerprintReply(cmd, "06", ""));
				return;
			}
			data = cmd.equals("63") ? f.template : cmd.equals("64") ? "0000" + f.features : hex(f.image);
		}
		out.write(fingerprintReply(cmd, "00", data));
	}

	private static byte[] fingerprintReply(String cmd, String ack, String data) {
		String body = cmd + ack + String.format("%08X", data.length() / 2) + data;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x7E);
		b.write(0x53);
		b.writeBytes(hex30(body + xor("53" + body)));
		return b.toByteArray();
	}

	/** 0B enrol (the template), 0C capture (the features); no finger within the timeout: 1B. */
	private void onWeiErFinger(String code, OutputStream out) throws IOException {
		Finger f = await(() -> finger);
		if (f == null) {
			out.write(userCancels ? 0x1C : 0x1B);
			return;
		}
		String data = code.equals("0B") ? f.template : f.features;
		String body = String.format("%04X", data.length() / 2 + 2) + "00" + "00" + data;
		String lrc = xor(body);
		if (lineNoise) {
			lrc = String.format("%02X", Integer.parseInt(lrc, 16) ^ 0x01);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x02);
		b.writeBytes(hex30(body + lrc));
		b.write(0x03);
		out.write(b.toByteArray());
	}

	/** The card data: the 256-byte text block (UTF-16LE, blank-padded fields) and the WLT photo. */
	private void onIdCard(String tag, OutputStream out) throws IOException {
		IdCard card = await(() -> idCard);
		if (card == null) {
			out.write(userCancels ? 0x1C : 0x1B);
			return;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		String[] fields = { card.name, card.sexCode, card.nationCode, card.birthday, card.address, card.idNumber,
				card.issuer, card.validFrom, card.validTo, "" };
		int[] sizes = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
		for (int i = 0; i < fields.length; i++) {
			byte[] text = Arrays.copyOf(fields[i].getBytes(StandardCharsets.UTF_16LE), sizes[i]);
			for (int j = fields[i].length() * 2; j < sizes[i]; j += 2) {
				text[j] = ' ';
			}
			data.write(text);
		}
		data.write(card.photo);
		out.write(0x30);
		writeField(out, data.toByteArray());
	}

	/** AT+NAME=name renames the device; it answers nothing. */
	private void onAt(String command, OutputStream out) throws IOException {
		if (!command.startsWith("AT+NAME=")) {
			throw new IOException("unknown AT command " + command);
		}
		name = command.substring("AT+NAME=".length());
	}

	/** Stores the block at its offset: AA; a damaged block: BB, send it again; past the memory: CC. */
	private void onPicture(int offset, byte[] data, OutputStream out) throws IOException {
		if (damagedBlocks > 0) {
			damagedBlocks--;
			out.write(0xBB);
		} else if (offset < 0 || offset + data.length > flash.length) {
			out.write(0xCC);
		} else {
			System.arraycopy(data, 0, flash, offset, data.length);
			out.write(0xAA);
		}
	}

	private void onIcCard(int cmd, int readType, byte[] data, byte[] more, OutputStream out) throws IOException {
		String text = new String(data, StandardCharsets.US_ASCII);
		IcCard card = readType == 0 ? slotCard() : await(() -> {
			IcCard c = icCard;
			return c != null && (readType != 1 || c.contactless) ? c : null;
		});
		if (cmd == 0x93) {
			writeIcCard(card, text, new String(more, StandardCharsets.US_ASCII), out);
			return;
		}
		if (card == null) {
			out.write(userCancels ? 0x1C : readType == 0 ? 0x32 : 0x1B);
			return;
		}
		out.write(readType != 2 ? 0x30 : card.contactless ? 0x03 : 0x02);
		if (cmd == 0x91) { // the records of the tags asked for: tag, 3-digit length, data (GBK)
			ByteArrayOutputStream records = new ByteArrayOutputStream();
			for (char tag : text.toCharArray()) {
				String value = card.record(tag);
				if (value != null) {
					byte[] bytes = value.getBytes("GBK");
					records.write((tag + String.format("%03d", bytes.length)).getBytes(StandardCharsets.US_ASCII));
					records.write(bytes);
				}
			}
			writeField(out, records.toByteArray());
		} else { // ARQC
			writeField(out, bytes(arqc(card, tags(text))));
		}
	}

	/** The card in the contact slot, or null. */
	private IcCard slotCard() {
		IcCard card = icCard;
		return card != null && !card.contactless ? card : null;
	}

	/**
	 * The ARQC response (TLV): the cryptogram over amount, other amount, terminal country, TVR,
	 * currency, date, type, unpredictable number, AIP and ATC, with the data it covers.
	 */
	private static String arqc(IcCard card, Map<String, String> tx) {
		String atc = String.format("%04X", card.atc++);
		String un = "00" + tx.get("U");
		String tvr = "0000000000";
		String aip = "7C00";
		String cryptogram = mac(card.key, tx.get("P") + tx.get("Q") + "0156" + tvr + tx.get("R") + tx.get("S")
				+ tx.get("T") + un + aip + atc);
		return "9F2608" + cryptogram + "9F270180" + "9F3602" + atc + "9F3704" + un + "9505" + tvr + "9A03"
				+ tx.get("S") + "9C01" + tx.get("T") + "9F0206" + tx.get("P") + "9F0306" + tx.get("Q") + "5F2A02"
				+ tx.get("R") + "8202" + aip + "9F1A020156";
	}

	/**
	 * The issuer's answer (ARPC and scripts): the TC, and for each script template (71 or 72)
	 * its result, 20 and the script id. No card, or a script that does not parse: FF, a length
	 * and the error.
	 */
	private static void writeIcCard(IcCard card, String txData, String script, OutputStream out) throws IOException {
		String results = "";
		try {
			for (int i = 0; i < script.length();) {
				String tag = script.substring(i, i + 2);
				int len = Integer.parseInt(script.substring(i + 2, i + 4), 16);
				String value = script.substring(i + 4, i + 4 + 2 * len);
				if (tag.equals("71") || tag.equals("72")) {
					int id = value.indexOf("9F1804");
					results += "20" + (id < 0 ? "00000000" : value.substring(id + 6, id + 14));
				}
				i += 4 + 2 * len;
			}
		} catch (RuntimeException e) {
			results = null;
		}
		String error = card == null ? "32" : results == null ? "6985" : null;
		if (error != null) {
			out.write(0xFF);
			out.write(error.length() / 2);
			out.write(bytes(error));
			return;
		}
		Map<String, String> tx = tags(txData);
		String tc = mac(card.key, "40" + tx.get("P") + tx.get("S") + tx.get("T") + String.format("%04X", card.atc));
		out.write(0x30);
		writeField(out, bytes(tc));
		writeField(out, bytes(results));
	}

	/** Tag, 3-digit length, value records, as the transaction data comes: P012000000000100... */
	private static Map<String, String> tags(String text) {
		Map<String, String> map = new java.util.HashMap<String, String>();
		for (int i = 0; i + 4 <= text.length();) {
			int len = Integer.parseInt(text.substring(i + 1, i + 4));
			map.put(text.substring(i, i + 1), text.substring(i + 4, i + 4 + len));
			i += 4 + len;
		}
		return map;
	}

	/** The card's MAC: triple DES CBC over the data padded with 80 00.., the last block. */
	private static String mac(String key, String dataHex) {
		StringBuilder padded = new StringBuilder(dataHex).append("80");
		while (padded.length() % 16 != 0) {
			padded.append('0');
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(key + key.substring(0, 16)), "DESede"),
					new IvParameterSpec(new byte[8]));
			byte[] out = cipher.doFinal(bytes(padded.toString()));
			return hex(Arrays.copyOfRange(out, out.length - 8, out.length));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to the timeout for what the user presents; null if nothing comes or the user cancels. */
	private <T> T await(Supplier<T> presented) {
		long end = System.currentTimeMillis() + timeoutMs;
		T t;
		while ((t = presented.get()) == null && !userCancels && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return t;
	}

	/** Passes the data to the external device on the port and returns its answer; 1B when none is there. */
	private void onSerialPort(int port, byte[] data, OutputStream out) throws IOException {
		UnaryOperator<byte[]> device = port == 1 ? com1 : com2;
		out.write(device == null ? new byte[] { 0x1B } : device.apply(data));
	}

	// ---- wire helpers

	static byte[] read(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		for (int n = 0; n < len;) {
			int r = in.read(b, n, len - n);
			if (r < 0) {
				throw new IOException("link closed");
			}
			n += r;
		}
		return b;
	}

	/** Writes a length of 2 bytes and the data. */
	static void writeField(OutputStream out, byte[] data) throws IOException {
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(data);
	}

	/** A field of a length of 2 bytes and that many bytes. */
	static byte[] field(InputStream in) throws IOException {
		return read(in, toInt(read(in, 2)));
	}

	/** The bytes up to the given end (hex), as UTF-8 text without the end. */
	static String readUntil(InputStream in, String endHex) throws IOException {
		byte[] end = bytes(endHex);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			b.write(read(in, 1)[0]);
			byte[] got = b.toByteArray();
			if (got.length >= end.length && Arrays.equals(Arrays.copyOfRange(got, got.length - end.length, got.length), end)) {
				return new String(got, 0, got.length - end.length, StandardCharsets.UTF_8);
			}
		}
	}

	/** Reads an encrypted frame, 02 first, and returns its plain text as hex. */
	static String readFrame(InputStream in) throws IOException {
		if (read(in, 1)[0] != 0x02) {
			throw new IOException("not a frame");
		}
		return readFrameBody(in);
	}

	/** Reads an encrypted frame after its 02 and returns its plain text as hex. */
	static String readFrameBody(InputStream in) throws IOException {
		int len = Integer.parseInt(unhex30(read(in, 4)), 16);
		int padded = (len + 7) / 8 * 8;
		byte[] data = bytes(unhex30(read(in, padded * 2)));
		read(in, 3);
		return hex(ecb(Cipher.DECRYPT_MODE, FRAME_KEY, data)).substring(0, len * 2);
	}

	/** The encrypted frame of a plain hex text: 02, length, DES data and LRC, each hex digit as 0x30 + digit, 03. */
	static byte[] frame(String plainHex) {
		String len = String.format("%04X", plainHex.length() / 2);
		StringBuilder padded = new StringBuilder(plainHex);
		while (padded.length() == 0 || padded.length() % 16 != 0) {
			padded.append('0');
		}
		String data = hex(ecb(Cipher.ENCRYPT_MODE, FRAME_KEY, bytes(padded.toString())));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x02);
		b.writeBytes(hex30(len + data + xor(data)));
		b.write(0x03);
		return b.toByteArray();
	}

	/** The XOR of the bytes of a hex text, as two hex digits. */
	static String xor(String hex) {
		byte x = 0;
		for (byte b : bytes(hex)) {
			x ^= b;
		}
		return hex(new byte[] { x });
	}

	static byte[] hex30(String hex) {
		byte[] b = new byte[hex.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (0x30 + HEX.indexOf(Character.toUpperCase(hex.charAt(i))));
		}
		return b;
	}

	/** A hex text with each digit as the byte 0x30 + digit, as hex text: "0A" gives "303A". */
	static String add30(String hex) {
		return hex(hex30(hex));
	}

	static String unhex30(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(HEX.charAt((x - 0x30) & 0x0F));
		}
		return sb.toString();
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(HEX.charAt((x >> 4) & 0x0F)).append(HEX.charAt(x & 0x0F));
		}
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static int toInt(byte[] b) {
		int v = 0;
		for (byte x : b) {
			v = v << 8 | (x & 0xFF);
		}
		return v;
	}
}
