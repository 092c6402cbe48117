package org.n52.ifgicopter.javamk.incoming;

import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.CommandSend;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

/**
 * A target position to follow, carried as a waypoint.
 */
public class FollowMeData extends CommandReceive {

	public static final char COMMAND = 's';

	private WaypointStruct waypoint;

	public FollowMeData(String originalString, int[] data) {
		super(originalString, data);
		this.waypoint = new WaypointStruct(data, 0);
	}

	/** Builds the message and its frame from a waypoint. */
	public FollowMeData(WaypointStruct waypoint) {
		super(CommandSend.NAVI_CTRL_ADDRESS, COMMAND, waypoint.toIntArray());
		this.waypoint = waypoint;
	}

	public WaypointStruct getWaypoint() {
		return this.waypoint;
	}
}
