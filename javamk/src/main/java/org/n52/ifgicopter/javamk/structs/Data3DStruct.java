package org.n52.ifgicopter.javamk.structs;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * Data struct holding nick and roll angles and the heading.
 */
public class Data3DStruct  {

	public static final int STRUCT_SIZE = 12;

	private int angleNick;
	private int angleRoll;
	private int heading;

	/**
	 * Reads three signed 16-bit values of two entries each, in the order nick, roll, heading. Six
	 * entries from offset are consumed.
	 */
	public Data3DStruct(int[] decodedData, int offset) {
		int currentOffset = offset;
		this.angleNick = CommandReceive.convertFromSignedInt(decodedData[currentOffset++], decodedData[currentOffset++]);
		this.angleRoll = CommandReceive.convertFromSignedInt(decodedData[currentOffset++], decodedData[currentOffset++]);
		this.heading = CommandReceive.convertFromSignedInt(decodedData[currentOffset++], decodedData[currentOffset++]);
	}

	/** @return the angleNick */
	public int getAngleNick() {
		return this.angleNick;
	}

	/** @return the angleRoll */
	public int getAngleRoll() {
		return this.angleRoll;
	}

	/** @return the heading */
	public int getHeading() {
		return this.heading;
	}

}
