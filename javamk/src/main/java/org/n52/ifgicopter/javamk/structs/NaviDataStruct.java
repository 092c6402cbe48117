/*
 * Parses a navigation record from a decoded int array, reading fields in a fixed order from the
 * offset: a version entry, the current and target positions with a target deviation, the home
 * position with its deviation, three single-entry counters and a two-entry altimeter value. Each
 * nested struct parses its own span. currentOffset is then advanced by that struct's STRUCT_SIZE
 * so that the next field starts right after it.
 */
package org.n52.ifgicopter.javamk.structs;

/**
 * Holds all navigation data.
 */
public class NaviDataStruct {

	public static final int STRUCT_SIZE = 76;

	private int version;
	private GPSPosStruct currentPosition;
	private GPSPosStruct targetPosition;
	private GPSPosDevStruct targetDeviation;
	private GPSPosStruct homePosition;
	private GPSPosDevStruct homeDeviation;
	private int waypointIndex;
	private int waypointNumber;
	private int satellitesInUse;
	private int altimeter;

	/**
	 * The constructor reads 1 + 13 + 13 + 4 + 13 + 4 + 3 + 2 = 53 entries from offset.
	 */
	public NaviDataStruct(int[] decodedData, int offset) {
		int currentOffset = offset;
		this.version = decodedData[currentOffset++];
		this.currentPosition = new GPSPosStruct(decodedData, currentOffset);
		currentOffset += GPSPosStruct.STRUCT_SIZE;
		this.targetPosition = new GPSPosStruct(decodedData, currentOffset);
		currentOffset += GPSPosStruct.STRUCT_SIZE;
		this.targetDeviation = new GPSPosDevStruct(decodedData, currentOffset);
		currentOffset += GPSPosDevStruct.STRUCT_SIZE;
		this.homePosition = new GPSPosStruct(decodedData, currentOffset);
		currentOffset += GPSPosStruct.STRUCT_SIZE;
		this.homeDeviation = new GPSPosDevStruct(decodedData, currentOffset);
		currentOffset += GPSPosDevStruct.STRUCT_SIZE;
		this.waypointIndex = decodedData[currentOffset++];
		this.waypointNumber = decodedData[currentOffset++];
		this.satellitesInUse = decodedData[currentOffset++];
		// Altimeter is combined low entry first: the second entry is shifted left 8 bits and ORed
		// in, so entries 0x10 and 0x02 give 0x0210 = 528. No sign conversion is applied here,
		// unlike the convertFromSignedInt calls in the sibling structs.
		this.altimeter = decodedData[currentOffset++];
		this.altimeter |= decodedData[currentOffset++]<<8;
	}

	/** @return the version */
	public int getVersion() {
		return this.version;
	}

	/** @return the currentPosition */
	public GPSPosStruct getCurrentPosition() {
		return this.currentPosition;
	}

	/** @return the targetPosition */
	public GPSPosStruct getTargetPosition() {
		return this.targetPosition;
	}

	/** @return the targetDeviation */
	public GPSPosDevStruct getTargetDeviation() {
		return this.targetDeviation;
	}

	/** @return the homePosition */
	public GPSPosStruct getHomePosition() {
		return this.homePosition;
	}

	/** @return the homeDeviation */
	public GPSPosDevStruct getHomeDeviation() {
		return this.homeDeviation;
	}

	/** @return the waypointIndex */
	public int getWaypointIndex() {
		return this.waypointIndex;
	}

	/** @return the waypointNumber */
	public int getWaypointNumber() {
		return this.waypointNumber;
	}

	/** @return the satellitesInUse */
	public int getSatellitesInUse() {
		return this.satellitesInUse;
	}

	/**
	 * Returns the altitude according to the altimeter.
	 * @return the altimeter
	 */
	public int getAltimeter() {
		return this.altimeter;
	}

	@Override
	public String toString() {
		// Only the three positions are printed, each through GPSPosStruct.toString, in the order
		// current, home, target; the deviations, version and counters are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("current position: ");
		sb.append(this.currentPosition);
		sb.append("; home position: ");
		sb.append(this.homePosition);
		sb.append("; target position: ");
		sb.append(this.targetPosition);
		return sb.toString();
	}
}
