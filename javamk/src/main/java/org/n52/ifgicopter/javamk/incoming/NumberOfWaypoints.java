package org.n52.ifgicopter.javamk.incoming;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * The MK's answer to a waypoint: the number of waypoints it now holds.
 */
public class NumberOfWaypoints extends CommandReceive {

	public static final char COMMAND = 'W';

	public NumberOfWaypoints(String originalString, int[] data) {
		super(originalString, data);
	}

	public int getWaypointCount() {
		return getData()[0];
	}
}
