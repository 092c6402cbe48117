/*
 * Parses a GPS record from a decoded int array at a given offset. A nested GPSPosStruct is read
 * first, then flags, satellite count and fix as single entries, then accuracy built from four
 * entries.
 */
package org.n52.ifgicopter.javamk.structs;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * GPS data struct.
 *
 */
public class GPSDataStruct {


	public static final int STRUCT_SIZE = 45;

	private GPSPosStruct position;
	private int flags;
	private int numberOfSats;
	private int satFix;
	private int accuracy;

	public GPSDataStruct(int[] decodedData, int offset) {
		// The constructor reads 20 entries from offset: 13 for the position, 3 singles and 4 for
		// accuracy.
		int currentOffset = offset;
		this.position = new GPSPosStruct(decodedData, currentOffset);
		// Skips past the nested position so that flags start at the entry right after it.
		currentOffset += GPSPosStruct.STRUCT_SIZE;
		this.flags = decodedData[currentOffset++];
		this.numberOfSats = decodedData[currentOffset++];
		this.satFix = decodedData[currentOffset++];
		this.accuracy = CommandReceive.convertFromSigned32Bit(
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++]);
	}

	/** @return the position */
	public GPSPosStruct getPosition() {
		return this.position;
	}

	/** @return the flags */
	public int getFlags() {
		return this.flags;
	}

	/** @return the numberOfSats */
	public int getNumberOfSats() {
		return this.numberOfSats;
	}

	/** @return the satFix */
	public int getSatFix() {
		return this.satFix;
	}

	/** @return the accuracy */
	public int getAccuracy() {
		return this.accuracy;
	}

}
