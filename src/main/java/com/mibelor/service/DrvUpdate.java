/*
 * Issues device maintenance commands over either an FTDI device wrapped in stream adapters or a
 * Bluetooth socket's streams. Some commands go through MessageUtils packetEncryMessage and
 * sendEncryMsgReData, whose reply begins with the status 0000 on success. Others are written as
 * raw hex frames after a fixed header, with replies read byte by byte or not at all. loadPic sends
 * picture data in 2048-byte blocks and needs each block acknowledged before moving on.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 通用正常连接固件下载
 * 
 */
public class DrvUpdate {
	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();
	int fileTotalLen = 0;

	public DrvUpdate(FT_Device ft_Device) {
		this.os = new OsAdapter(ft_Device);
		this.is = new IsAdapter(ft_Device);
	}

	public DrvUpdate(BluetoothChatService mChatService) {
		try {
			this.os = mChatService.getBsocket().getOutputStream();
			this.is = mChatService.getBsocket().getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String readVersionNumEncry() throws IOException {
		String result = "";
		String cmd = "0089";
		String msg = message.packetEncryMessage(cmd);
		result = message.sendEncryMsgReData(os, is, msg);
		// The first four hex digits are the status. The GBK text lies between them and the final
		// byte (two hex digits), which is left out.
		if (result.substring(0, 4).equals("0000")) {
			return "success;" + CHexConver.hexStr2Str(result.substring(4, result.length() - 2), "GBK");
		}
		return result;
	}

	public String updateBtName(String name) throws IOException {
		String way = "7E2557FFFFFF";
		// The name is encoded with the platform default charset. Nothing is read back, so
		// "success" only means the write did not throw.
		String cmd = way + "41542B4E414D45" + "3D" + CHexConver.byte2HexStr(name.getBytes()) + "0D0D";
		os.write(CHexConver.hexStringToBytes(cmd));
		return "success";
	}

	public String selectBtName() throws IOException {
		String result = "";
		String way = "7E2557FFFFFF";
		String cmd = way + "41542B4E414D45";
		os.write(CHexConver.hexStringToBytes(cmd));
		return result;
	}

	public String cancel() throws IOException {
		int result = 0;
		String way = "7E255500";
		byte[] waybt = CHexConver.hexStringToBytes(way);
		// The frame is the four header bytes followed by the byteXOR result over those same bytes.
		byte[] lrc = CHexConver.byteXOR(CHexConver.hexStringToBytes(way));
		byte[] cmd = new byte[waybt.length + lrc.length];
		System.arraycopy(waybt, 0, cmd, 0, waybt.length);
		System.arraycopy(lrc, 0, cmd, waybt.length, lrc.length);
		// Sending repeats while sendData returns 0, so this call returns only after a send reports
		// a nonzero result.
		do {
			result = MessageUtils.sendData(os, cmd);
		} while (result == 0);
		return "";
	}

	public String externalDevices(int type, String date) throws IOException {
		String cmd = "7E25F1FFFFFF";
		if (type == 2) {
			cmd = "7E25F2FFFFFF";
		}
		String hexDate = CHexConver.byte2HexStr(date.getBytes("gb2312"));
		os.write(CHexConver.hexStringToBytes(cmd + hexDate));

		// 接收硬件响应数据
		byte[] ack = new byte[1];
		MessageUtils.read(ack, is, 0, ack.length);
		String ackStr = CHexConver.byte2HexStr(ack);
		if ("1B".equals(ackStr)) {
			return "串口" + type + "连接失败";
		}
		// The ack byte counts as the first reply byte, so date.length() - 1 more are read.
		// date.length() counts characters, which equals the GB2312 bytes sent only when each
		// character encodes to one byte.
		byte[] by = new byte[date.length() - 1];
		MessageUtils.read(by, is, 0, date.length() - 1);
		String result = CHexConver.byte2HexStr(by);
		result = CHexConver.hexStr2Str(ackStr + result);
		return "success:" + result;
	}

	private String read(InputStream is) {
		String resp = "";
		byte[] STX = new byte[1];
		try {
			is.read(STX, 0, 1);
			resp = CHexConver.byte2HexStr(STX);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}

	private void write(OutputStream os, String s) {
		try {
			os.write(CHexConver.hexStringToBytes(s));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads up to len bytes at file position offset into by, starting at index byPos, and creates
	 * dirpath first if it is missing. A failure opening or reading the file is only printed, and
	 * by comes back as it was. RandomAccessFile.read may also fill fewer than len bytes.
	 */
	public byte[] LoadFileData(String dirpath, String filename, byte[] by, int offset, int len, int byPos) {
		try {
			File dirs = new File(dirpath);
			if (!dirs.exists()) {
				dirs.mkdirs();
			}
			try {
				File file = new File(dirpath + "/" + filename);
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					raf.seek(offset);
					raf.read(by, byPos, len);
				} finally {
					raf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return by;
		} catch (Exception e) {
			return null;
		}
	}

	public String setDeviceId(String deviceid) throws IOException {
		String result = "";
		String cmd = "00601B20" + CHexConver.byte2HexStr(deviceid.getBytes()) + "0D0A";
		String msg = message.packetEncryMessage(cmd);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result.substring(0, 4).equals("0000")) {
			return "success";
		}
		return result;
	}

	public String getDeviceId() throws IOException {
		String result = "";
		String cmd = "00601B210D0A";
		String msg = message.packetEncryMessage(cmd);
		result = message.sendEncryMsgReData(os, is, msg);
		if (result.substring(0, 4).equals("0000")) {
			result = result.substring(4, result.length());
			return "success;" + CHexConver.hexStr2Str(result, "GBK");
		}
		return result;
	}

	/**
	 * 
	 * @param picData
	 *            图片数据
	 * @param indexPos
	 *            写入起始位置
	 * @return 设备最后一次应答（十六进制）
	 * @throws IOException
	 */
	public String loadPic(byte[] picData, int indexPos) throws IOException {
		String cmd = "7E2560FFFFFF";
		byte[] ack = new byte[1];
		// Blocks are 2048 bytes. For example, 5000 bytes go out as blocks at 0 and 2048 plus a
		// last 904-byte block at 4096. An exact multiple such as 4096 stops when it reaches the
		// zero-length remainder.
		for (int i = 0; i <= picData.length / 2048;) {
			byte[] data;
			if (i < picData.length / 2048) {
				data = new byte[2048];
			} else {
				int len = picData.length % 2048;
				if (len == 0) {
					break;
				}
				data = new byte[len];
			}
			System.arraycopy(picData, 2048 * i, data, 0, data.length);

			os.write(CHexConver.hexStringToBytes(cmd));
			// Each block carries its device position (indexPos plus 2048 * i) and then its own
			// length before the data.
			MessageUtils.writeLenBy4(indexPos + 2048 * i, os);
			MessageUtils.writeLenBy4(data.length, os);
			os.write(data);

			MessageUtils.read(ack, is, 0, ack.length);
			// AA moves on to the next block, and BB resends the same block because i is unchanged.
			// Any other byte ends the transfer, and that byte is returned.
			if (CHexConver.byte2HexStr(ack).equals("AA")) {
				i++;
				continue;
			}
			if (!CHexConver.byte2HexStr(ack).equals("BB")) {
				break;
			}
			// BB: 重发当前数据块
		}
		return CHexConver.byte2HexStr(ack);
	}
}
