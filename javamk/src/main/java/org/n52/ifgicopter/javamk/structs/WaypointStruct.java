package org.n52.ifgicopter.javamk.structs;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * Struct for a waypoint.
 */
public class WaypointStruct  {

	/**
	 * 30 entries on the wire: a 13-entry position, a 2-entry heading, seven single entries from
	 * tolerance to altitude rate, and 8 reserve entries.
	 */
	public static final int STRUCT_SIZE = 30;

	private GPSPosStruct position;
	private short heading = 0;
	private byte toleranceRadius;
	private byte holdTime;
	private byte eventFlag = 0;
	/** Should be 1 for the first waypoint, then 2, etc. */
	private byte index;
	private byte type;
	private byte wpEventChannelValue;
	private byte altitudeRate;

	// [8]	Reserve for further expansion
	private byte[] reserve = new byte[8];
	private boolean reservedActive = false;

	private int[] parameters;

	/**
	 *
	 * @param lon longitude.
	 * @param lat latitude.
	 * @param alt altitude.
	 */
	public WaypointStruct(int lon, int lat, int alt, int tolerance) {
		// Defaults are hold time 5 and index 0. WaypointsSender renumbers indices before sending.
		this(lon, lat, alt, tolerance, 5, 0);
	}

	/**
	 *
	 * @param lon Longitude
	 * @param lat Latitude
	 * @param alt Altitude
	 * @param tolerance How accurate the MK should hit the position
	 * @param hold time to stay at the waypoint
	 */
	public WaypointStruct(int lon, int lat, int alt, int tolerance, int hold, int index) {
		// Status 1 marks the position valid. Altitude rate defaults to 20, while heading, event
		// flag and type stay 0.
		this.position = new GPSPosStruct(lon, lat, alt, (byte) 1);
		this.toleranceRadius = (byte) tolerance;
		this.holdTime = (byte) hold;
		this.index = (byte) index;
		this.altitudeRate = 20;
	}

	/**
	 * Parsing reads fields in the same order toIntArray writes them, including the 8 reserve
	 * entries.
	 */
	public WaypointStruct(int[] decodedData, int offset) {
		this.position = new GPSPosStruct(decodedData, offset);
		int currentOffset = offset + GPSPosStruct.STRUCT_SIZE;
		this.heading = (short)CommandReceive.convertFromSignedInt(
				decodedData[currentOffset++],
				decodedData[currentOffset++]);
		this.toleranceRadius = (byte)decodedData[currentOffset++];
		this.holdTime = (byte)decodedData[currentOffset++];
		this.eventFlag = (byte)decodedData[currentOffset++];
		this.index = (byte)decodedData[currentOffset++];
		this.type = (byte)decodedData[currentOffset++];
		this.wpEventChannelValue = (byte)decodedData[currentOffset++];
		this.altitudeRate = (byte)decodedData[currentOffset++];
		for (int c = 0; c < this.reserve.length; c++) {
			this.reserve[c] = (byte)decodedData[currentOffset++];
		}
	}

	@Override
	public String toString() {
		StringBuilder rev = new StringBuilder();
		for (byte b : this.reserve) {
			rev.append(b).append(", ");
		}
		return this.position.toString() +
			" || heading " + this.heading +
			" || radius " + this.toleranceRadius +
			" || hold " + this.holdTime +
			" || eventflag " + this.eventFlag +
			" || index " + this.index +
			" || type " + this.type +
			" || wpEventChannel " + this.wpEventChannelValue +
			" || altiRate " + this.altitudeRate +
			" || reserved: " + rev;
	}

	/**
	 * Serializes this waypoint into its 30 byte representation.
	 */
	public int[] toIntArray() {
		// The array is built once and cached, and callers receive the cached array itself.
		// setInvalidPosition and setIndex drop the cache so the new values get serialized.
		if (this.parameters != null) {
			return this.parameters;
		}

		int tmp;
		this.parameters = new int[STRUCT_SIZE];

		// bytes 1-4
		tmp = this.position.getLongitude();
		// Little endian: longitude 75000000 = 0x047868C0 becomes 0xC0, 0x68, 0x78, 0x04.
		// Arithmetic shift plus mask also yields the two's-complement bytes of negative values.
		this.parameters[0] = tmp & 0xFF;
		this.parameters[1] = (tmp >> 8) & 0xFF;
		this.parameters[2] = (tmp >> 16) & 0xFF;
		this.parameters[3] = (tmp >> 24) & 0xFF;
		// bytes 5-8
		tmp = this.position.getLatitude();
		this.parameters[4] = tmp & 0xFF;
		this.parameters[5] = (tmp >> 8) & 0xFF;
		this.parameters[6] = (tmp >> 16) & 0xFF;
		this.parameters[7] = (tmp >> 24) & 0xFF;
		// bytes 9-12
		tmp = this.position.getAltitude();
		this.parameters[8] = tmp & 0xFF;
		this.parameters[9] = (tmp >> 8) & 0xFF;
		this.parameters[10] = (tmp >> 16) & 0xFF;
		this.parameters[11] = (tmp >> 24) & 0xFF;

		// byte 13
		this.parameters[12] = this.position.getStatus();

		// heading, bytes 14-15
		this.parameters[13] = this.heading & 0xFF;
		// Heading is written as 16 bits, low byte first, matching the parse order.
		this.parameters[14] = (this.heading>>8) & 0xFF;

		this.parameters[15] = this.toleranceRadius;
		this.parameters[16] = this.holdTime;

		this.parameters[17] = this.eventFlag;

		this.parameters[18] = this.index;

		this.parameters[19] = this.type;

		// [1]	WPEventChannelValue //Value for triggering Events during waypoint
		this.parameters[20] = this.wpEventChannelValue;

		// [1]	AltitudeRate
		this.parameters[21] = this.altitudeRate;

		// Otherwise entries 22-29 stay 0 from the array allocation.
		if (this.reservedActive) {
			for (int i=0; i<this.reserve.length; i++) {
				this.parameters[22+i] = this.reserve[i];
			}
		}
		return this.parameters;
	}

	/**
	 * Sets this as an invalid position.
	 */
	public void setInvalidPosition() {
		this.position.setStatus(0);
		// Clearing the cache forces toIntArray to rebuild with status 0.
		this.parameters = null;
	}

	/** @return the position */
	public GPSPosStruct getPosition() {
		return this.position;
	}

	/** @return the heading */
	public short getHeading() {
		return this.heading;
	}

	/** @return the toleranceRadius */
	public byte getToleranceRadius() {
		return this.toleranceRadius;
	}

	/** @return the holdTime */
	public byte getHoldTime() {
		return this.holdTime;
	}


	/** @return the eventFlag */
	public byte getEventFlag() {
		return this.eventFlag;
	}

	/** @return the index */
	public byte getIndex() {
		return this.index;
	}
	/** @param index to set
	 */
	public void setIndex(byte index) {
		this.index = index;
		this.parameters = null;
	}

	/** @return the type */
	public byte getType() {
		return this.type;
	}

	/** @return the wpEventChannelValue */
	public byte getWpEventChannelValue() {
		return this.wpEventChannelValue;
	}

	/** @return the altitudeRate */
	public byte getAltitudeRate() {
		return this.altitudeRate;
	}

}
