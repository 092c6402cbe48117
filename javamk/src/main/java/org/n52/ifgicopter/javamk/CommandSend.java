package org.n52.ifgicopter.javamk;

import java.nio.charset.StandardCharsets;

/**
 * Base of every message that goes to the MK. A frame is '#', the address character ('a' +
 * address), the command character, the data coded three bytes to four characters (each six-bit
 * group plus '='), two check characters and byte 13.
 */
public abstract class CommandSend {

	/** Address of the navigation controller, which the serial line talks to. */
	public static final int NAVI_CTRL_ADDRESS = 2;

	private int address;

	private char command;

	protected CommandSend(int address, char command) {
		this.address = address;
		this.command = command;
	}

	/** @return the data of this command, one entry per byte */
	protected abstract int[] getData();

	/**
	 * The frame is built on each call, so changes to the data before sending are included.
	 *
	 * @return the whole frame, ending with byte 13
	 */
	public byte[] getDataAsByteArray() {
		return encodeFrame(this.address, this.command, getData());
	}

	/**
	 * Codes a frame. A data length that is not a multiple of three is filled up with zero bytes.
	 * The check value is the sum of all bytes before it modulo 4096, sent as '=' + crc / 64 and
	 * '=' + crc % 64.
	 */
	public static byte[] encodeFrame(int address, char command, int[] data) {
		int groups = (data.length + 2) / 3;
		byte[] frame = new byte[3 + groups * 4 + 3];
		int pos = 0;
		frame[pos++] = '#';
		frame[pos++] = (byte) ('a' + address);
		frame[pos++] = (byte) command;
		for (int i = 0; i < data.length; i += 3) {
			int a = data[i] & 0xFF;
			int b = (i + 1 < data.length) ? data[i + 1] & 0xFF : 0;
			int c = (i + 2 < data.length) ? data[i + 2] & 0xFF : 0;
			frame[pos++] = (byte) ('=' + (a >> 2));
			frame[pos++] = (byte) ('=' + (((a & 0x03) << 4) | (b >> 4)));
			frame[pos++] = (byte) ('=' + (((b & 0x0F) << 2) | (c >> 6)));
			frame[pos++] = (byte) ('=' + (c & 0x3F));
		}
		int crc = checksum(frame, pos);
		frame[pos++] = (byte) ('=' + crc / 64);
		frame[pos++] = (byte) ('=' + crc % 64);
		frame[pos] = 13;
		return frame;
	}

	/** @return the sum of the first length bytes modulo 4096 */
	public static int checksum(byte[] frame, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc += frame[i] & 0xFF;
		}
		return crc % 4096;
	}

	/** @return the frame text without the closing byte 13 */
	public static String frameToString(byte[] frame) {
		return new String(frame, 0, frame.length - 1, StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + frameToString(getDataAsByteArray()) + "]";
	}
}
