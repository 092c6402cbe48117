package org.n52.ifgicopter.javamk.sender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.incoming.NumberOfWaypoints;
import org.n52.ifgicopter.javamk.outgoing.SendWaypointCommand;

/**
 * The waypoints sender thread.
 *
 */
public class WaypointsSender extends Thread {

	private final Log log = LogFactory.getLog("org.n52.ifgicopter.javamk");

	/** Array containing all waypoints as sendable commands. */
	private SendWaypointCommand[] waypoints;

	/** Flag telling us if we are currently waiting for a response of the MK. */
	private boolean waiting = true;

	/** Flag telling us if we already sent all waypoints. */
	private boolean ready = false;

	/** Count of waypoints received by the MK, as reported by it. */
	private int receivedCount = -1;

	/** Count of how often we tried to repeat the sending of a waypoint, a sign
	 * on heavy communication problems. If it is too high, we simply stop. */
	private int tries = 0;

	/** Time of the sending of the last waypoint, we need it to calculate timeouts. */
	private long lastSendingTime;

	/** The data handler we need for sending commands. */
	private MKDataHandler handler;

	/**
	 * Rewrites the index of every waypoint in place so they run 1, 2, 3 in array order. The
	 * caller's command objects are changed.
	 */
	public WaypointsSender(SendWaypointCommand[] waypoints, MKDataHandler handler) {
		this.waypoints = waypoints;
		this.handler = handler;
		// fix wrong waypoint indices
		for (int i = 0; i < waypoints.length; i++) {
			if (waypoints[i].getWaypoint().getIndex() != (i+1)) {
				if (log.isInfoEnabled()) log.info("Wrong index of waypoint. Fixing.");
				waypoints[i].getWaypoint().setIndex((byte)(i+1));
			}
		}
	}

	/**
	 * Main method for the waypoint sending thread.
	 */
	@Override
	public void run() {
		if (waypoints == null) {
			return;
		}

		// send each waypoint
		int index = 0;

		// set me as the only user, so no other threads can mess up
		// the status checks I am doing now
		this.handler.setExclusiveUser(this);

		// repeat reseting the waypoint list until we can sure it was resetted
		while (this.receivedCount != 0) {
			// receivedCount starts at -1, so at least one reset is sent. The loop ends once
			// processResponse reports a count of 0. With the check below, up to 7 resets go out,
			// one per second, before giving up.
			this.handler.sendCommand(new SendWaypointCommand(true), this);
			// wait a bit for the answer of the MK
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
			}
			if (tries>5) {
				log.warn("Could not reset the waypoint list in NaviCtrl.");
				// Every exit path releases the exclusive user so other senders are not locked out.
				this.handler.setExclusiveUser(null);
				return;
			}
			tries++;
		}
		// This starts the first 5000 ms window. The reset reply has already cleared waiting, so
		// the first pass sends waypoint 1 at once.
		this.lastSendingTime = System.currentTimeMillis();

		// each sent waypoint is confirmed by the MK with a NumberOfWaypoints
		// command holding the count of received waypoints
		outer:
		while (!this.ready) {
			// where to send next waypoint
			index++; // starts with 1

			// Polls every 100 ms until processResponse clears waiting or 5000 ms pass after the
			// last send. On timeout index steps back so the same waypoint is resent: index 2 after
			// sending waypoint 1 with no reply becomes 1, and waypoints[0] goes out again.
			while (this.waiting) {
				// if the waiting time max is not exceeded
				if (this.lastSendingTime + 5000 >= System.currentTimeMillis()) {

					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						log.warn(e.getMessage(), e);
					}
				}
				else {
					// exceeded time
					index--;
					tries++;
					break;
				}
			}
			if (tries>5) {
				log.warn("Communication timeout while sending waypoints.");
				this.handler.setExclusiveUser(null);
				return;
			}

			// A count that does not match the waypoints sent so far makes index step back, and the
			// previous waypoint is resent.
			if (this.receivedCount != (index-1)) {
				if ((index-1) < 0) {
					log.warn("Unknown communication error while sending waypoints. " +
							"Probably reset of MK waypoint-list failed.");
					this.handler.setExclusiveUser(null);
					return;
				}
				// if the number of waypoints on the NaviCtrl is not equal
				// to the count of waypoints we sent
				if (log.isInfoEnabled()) {
					log.info("Last waypoint not received by NaviCtrl. Repeating.");
				}
				index--;
			}
			else {
				// An empty array finishes here on the first pass: count 0 equals length 0, so
				// nothing is sent.
				if (this.receivedCount == this.waypoints.length) {
					// we are finished
					this.ready = true;
					continue outer;
				}
			}
			// reset flag before sending, so that a fast answer is not overwritten
			this.waiting = true;
			// send the next waypoint or repeat the last one
			this.handler.sendCommand(this.waypoints[index-1], this);
			// save time of sending
			this.lastSendingTime = System.currentTimeMillis();
		}
		this.handler.setExclusiveUser(null);
		if (log.isInfoEnabled()) {
			log.info(new StringBuilder("Sent ").
					append(this.waypoints.length).
					append(" waypoints to MK.").toString());
		}
	}

	/**
	 * Method for incoming MK answers.
	 */
	public void processResponse(NumberOfWaypoints num) {
		// Any NumberOfWaypoints reply, including the one answering a reset, updates the count and
		// ends the current wait in run.
		this.receivedCount = num.getWaypointCount();
		// reset waiting flag, so the sending instruction will continue sending
		this.waiting = false;
	}

}
