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
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Peripheral {
	private static final Map<String, Peripheral> ATTACHED = new ConcurrentHashMap<String, Peripheral>();
	private static final byte[] FRAME_KEY = "12345678".getBytes(StandardCharsets.US_ASCII);
	private static final String HEX = "0123456789ABCDEF";

	public final String address;
	/** The Bluetooth name. */
	public volatile String name;
	/** A switched-off device does not answer a connect. */
	public volatile boolean on = true;
	/** The wait for a card, finger or key entry, as the app last set it (7E250C), in ms. */
	public volatile int timeoutMs = 10000;

	private Pipe toDevice;
	private Pipe toApp;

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

	/** A command 7E 25 cmd FF FF FF (cancel: 7E 25 55 00), then its body. */
	private void onCommand(int cmd, InputStream in, OutputStream out) throws IOException {
		if (cmd == 0x55) {
			in.read();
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
		throw new IOException("unknown frame " + plain);
	}

	private void onPad(String plain, OutputStream out) throws IOException {
		throw new IOException("unknown pad command " + plain);
	}

	private void onReader(String plain, OutputStream out) throws IOException {
		throw new IOException("unknown reader command " + plain);
	}

	private void onFinger(InputStream in, OutputStream out) throws IOException {
		throw new IOException("no fingerprint module");
	}

	private void onIdCard(String tag, OutputStream out) throws IOException {
		throw new IOException("no ID card reader");
	}

	private void onAt(String command, OutputStream out) throws IOException {
		throw new IOException("unknown AT command " + command);
	}

	private void onPicture(int offset, byte[] data, OutputStream out) throws IOException {
		throw new IOException("no picture store");
	}

	private void onIcCard(int cmd, int readType, byte[] data, byte[] more, OutputStream out) throws IOException {
		throw new IOException("no IC card reader");
	}

	private void onSerialPort(int port, byte[] data, OutputStream out) throws IOException {
		throw new IOException("no serial port");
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

	/** A field of a length of 2 bytes and that many bytes. */
	static byte[] field(InputStream in) throws IOException {
		return read(in, toInt(read(in, 2)));
	}

	/** The bytes up to the given end (hex), as ASCII text without the end. */
	static String readUntil(InputStream in, String endHex) throws IOException {
		byte[] end = bytes(endHex);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			b.write(read(in, 1)[0]);
			byte[] got = b.toByteArray();
			if (got.length >= end.length && java.util.Arrays.equals(java.util.Arrays.copyOfRange(got, got.length - end.length, got.length), end)) {
				return new String(got, 0, got.length - end.length, StandardCharsets.US_ASCII);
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
		return hex(des(Cipher.DECRYPT_MODE, data)).substring(0, len * 2);
	}

	/** The encrypted frame of a plain hex text: 02, length, DES data and LRC, each hex digit as 0x30 + digit, 03. */
	static byte[] frame(String plainHex) {
		String len = String.format("%04X", plainHex.length() / 2);
		StringBuilder padded = new StringBuilder(plainHex);
		while (padded.length() == 0 || padded.length() % 16 != 0) {
			padded.append('0');
		}
		byte[] data = des(Cipher.ENCRYPT_MODE, bytes(padded.toString()));
		byte lrc = 0;
		for (byte d : data) {
			lrc ^= d;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x02);
		b.writeBytes(hex30(len + hex(data) + hex(new byte[] { lrc })));
		b.write(0x03);
		return b.toByteArray();
	}

	private static byte[] des(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(FRAME_KEY, "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hex30(String hex) {
		byte[] b = new byte[hex.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (0x30 + HEX.indexOf(Character.toUpperCase(hex.charAt(i))));
		}
		return b;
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
