package org.n52.ifgicopter.javamk.structs;

/**
 * GPS position deviation struct (part of {@link NaviDataStruct}).
 */
public class GPSPosDevStruct {

	public static final int STRUCT_SIZE = 4;

	private int distance;
	private int bearing;

	/**
	 * Two unsigned 16-bit values, low byte first, with no sign extension: entries 0x10, 0x02 give
	 * 0x0210 = 528.
	 */
	public GPSPosDevStruct(int[] decodedData, int offset) {
		this.distance = decodedData[offset];
		this.distance |= decodedData[offset+1]<<8;
		this.bearing = decodedData[offset+2];
		this.bearing |= decodedData[offset+3]<<8;
	}

	/** @return the distance */
	public int getDistance() {
		return this.distance;
	}

	/** @return the bearing */
	public int getBearing() {
		return this.bearing;
	}


}
