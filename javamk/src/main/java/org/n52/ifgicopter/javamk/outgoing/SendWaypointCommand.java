package org.n52.ifgicopter.javamk.outgoing;

import org.n52.ifgicopter.javamk.CommandSend;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

/**
 * Sends one waypoint to the navigation controller, which answers with the number of waypoints it
 * holds. A waypoint with an invalid position resets its list.
 */
public class SendWaypointCommand extends CommandSend {

	public static final char COMMAND = 'w';

	private WaypointStruct waypoint;

	public SendWaypointCommand(WaypointStruct waypoint) {
		super(NAVI_CTRL_ADDRESS, COMMAND);
		this.waypoint = waypoint;
	}

	/**
	 * @param reset
	 *            true gives the reset waypoint, whose position is invalid
	 */
	public SendWaypointCommand(boolean reset) {
		this(new WaypointStruct(0, 0, 0, 0));
		if (reset) {
			this.waypoint.setInvalidPosition();
		}
	}

	public WaypointStruct getWaypoint() {
		return this.waypoint;
	}

	@Override
	protected int[] getData() {
		return this.waypoint.toIntArray();
	}
}
