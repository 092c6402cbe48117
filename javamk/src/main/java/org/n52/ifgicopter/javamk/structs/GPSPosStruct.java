package org.n52.ifgicopter.javamk.structs;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * GPS position struct (part of several other messages), representing the data
 * related to a GPS position.
 *
 */
public class GPSPosStruct  {

	/**
	 * Wire layout is longitude, latitude and altitude as signed 32-bit values of four entries
	 * each, then one status entry: 13 in all.
	 */
	public static final int STRUCT_SIZE = 13;

	private int longitude;
	private int latitude;
	/** height */
	private int altitude;
	/** 1 = value valid, 0 = if invalid */
	private byte status = 1;

	/** NOTE: long and lat must be converted with this formula: gpsdegree * 1e7. */
	public GPSPosStruct(int longitude, int latitude, int altitude, byte status) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.status = status;
	}

	/** constructor for parsing */
	public GPSPosStruct(int[] decodedData, int offset) {
		int currentOffset = offset;
		this.longitude = CommandReceive.convertFromSigned32Bit(
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++]);
		this.latitude = CommandReceive.convertFromSigned32Bit(
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++]);
		this.altitude = CommandReceive.convertFromSigned32Bit(
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++],
				decodedData[currentOffset++]);
		this.status = (byte)decodedData[currentOffset++];
	}


	/** @return the longitude */
	public int getLongitude() {
		return this.longitude;
	}

	/** @return the latitude */
	public int getLatitude() {
		return this.latitude;
	}

	/** @return the altitude */
	public int getAltitude() {
		return this.altitude;
	}

	/** @return the status */
	public byte getStatus() {
		return this.status;
	}

	/** @return [long, lat, alt] */
	public double[] getAsDegrees() {
		// Longitude and latitude are held as degrees times 1e7 and altitude in thousandths. For
		// example, longitude 75000000 gives 7.5 and altitude 50000 gives 50.0.
		double[] result = new double[3];
		result[0] = this.longitude * 1e-7;
		result[1] = this.latitude * 1e-7;
		result[2] = this.altitude * 1e-3;
		return result;
	}

	@Override
	public String toString() {
		double[] deg = getAsDegrees();
		StringBuilder sb = new StringBuilder();
		// Latitude is printed before longitude, the reverse of the array order.
		sb.append("GPS Position: ").
			append(deg[1]).append(" lat, ").
			append(deg[0]).append(" lon, ").
			append(deg[2]).append(" height; status=").append(this.status);
		return sb.toString();
	}

	public void setStatus(int value) {
		// Only the low 8 bits of value are kept.
		this.status = (byte)value;
	}

}
