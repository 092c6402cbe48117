package org.n52.ifgicopter.javamk;

/**
 * Base of every message that comes from the MK. It keeps the frame as it was received (without
 * the closing byte 13) and its decoded data, one entry (0..255) per byte.
 */
public class CommandReceive {

	private String originalString;

	private int[] data;

	public CommandReceive(String originalString, int[] data) {
		this.originalString = originalString;
		this.data = data;
	}

	/**
	 * Builds a message from values, as the simulation does. The frame is coded from the data, so
	 * it reads like one received from the MK.
	 */
	protected CommandReceive(int address, char command, int[] data) {
		this(CommandSend.frameToString(CommandSend.encodeFrame(address, command, data)), data);
	}

	/** @return the frame text, from '#' to the check characters */
	public String getOriginalString() {
		return this.originalString;
	}

	/** @return the decoded data, one entry per byte */
	public int[] getData() {
		return this.data;
	}

	/**
	 * Signed 16-bit value, low byte first: entries 0xFE, 0xFF give -2.
	 */
	public static int convertFromSignedInt(int low, int high) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	/**
	 * Signed 32-bit value, lowest byte first: entries 0xC0, 0x68, 0x78, 0x04 give 75000000.
	 */
	public static int convertFromSigned32Bit(int b0, int b1, int b2, int b3) {
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}
}
