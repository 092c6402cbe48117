/*
 * Parses a debug record from a decoded int array at a given offset: two digital values copied as
 * they are, then 32 analog values, each built from a pair of entries by
 * CommandReceive.convertFromSignedInt.
 */
package org.n52.ifgicopter.javamk.structs;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * Debug info struct.
 *
 */
public class DebugOutStruct {

	/**
	 * Two single digital entries plus 32 two-entry analog values give 2 + 64 = 66.
	 */
	public static final int STRUCT_SIZE = 66;

	private int[] digitalData = new int[2];
	private int[] analogData = new int[32];

	public DebugOutStruct(int[] decodedData, int offset) {
		this.digitalData[0] = decodedData[offset];
		this.digitalData[1] = decodedData[offset+1];
		for (int i=0; i<32; i++) {
			this.analogData[i] =
				CommandReceive.convertFromSignedInt(
					decodedData[offset+2+i*2],
					decodedData[offset+3+i*2]);
		}
	}

	/** @return the digitalData */
	public int[] getDigitalData() {
		return this.digitalData;
	}

	/** @return the analogData */
	public int[] getAnalogData() {
		return this.analogData;
	}

}
