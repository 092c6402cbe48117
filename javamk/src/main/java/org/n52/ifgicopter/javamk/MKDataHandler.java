package org.n52.ifgicopter.javamk;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.incoming.NumberOfWaypoints;
import org.n52.ifgicopter.javamk.protocol.AbstractCommLayer;
import org.n52.ifgicopter.javamk.protocol.dummy.DummyCommLayer;
import org.n52.ifgicopter.javamk.protocol.rxtx.RXTXCommLayer;
import org.n52.ifgicopter.javamk.sender.WaypointsSender;

/**
 * Owns one transport to the MK. Incoming messages are handed to every registered listener, and
 * commands are sent for a sender. While an exclusive user is set, commands of other senders are
 * not sent.
 */
public class MKDataHandler {

	private final Log log = LogFactory.getLog("org.n52.ifgicopter.javamk");

	private AbstractCommLayer commLayer;

	private volatile Object exclusiveUser;

	private List<MKDataListener> listeners = new CopyOnWriteArrayList<MKDataListener>();

	/**
	 * Starts the simulated copter. It reads config/dummy_waypoints.csv from the working directory
	 * and sends its first data after 30 s.
	 */
	public void startDummy() {
		this.commLayer = new DummyCommLayer(this);
	}

	/**
	 * Opens the named serial port.
	 *
	 * @return the name of the port
	 */
	public String openPort(String port) throws Exception {
		this.commLayer = new RXTXCommLayer(this, port);
		return this.commLayer.openPort();
	}

	/**
	 * Tries every free serial port until the MK answers a version request. Call
	 * freeUnneededPorts after it to close the others.
	 *
	 * @return the name of the port the MK was found on
	 */
	public String findMKPort() throws Exception {
		this.commLayer = new RXTXCommLayer(this, null);
		return this.commLayer.findMKPort();
	}

	/** Keeps another port of the transport open, for example for an extra sensor. */
	public Object getOpenPortByIdentifier(String port) throws Exception {
		return this.commLayer.getOpenPortByIdentifier(port);
	}

	public void freeUnneededPorts() {
		this.commLayer.freeUnneededPorts();
	}

	public void shutdown() throws Exception {
		if (this.commLayer != null) {
			this.commLayer.shutdown();
		}
	}

	public void addListener(MKDataListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Only the given user may send while it is set; null lets every sender send again.
	 */
	public void setExclusiveUser(Object user) {
		this.exclusiveUser = user;
	}

	/**
	 * @return false when another sender holds the handler exclusively, so the command was not sent
	 */
	public boolean sendCommand(CommandSend command, Object sender) {
		Object user = this.exclusiveUser;
		if (user != null && user != sender) {
			if (log.isDebugEnabled()) {
				log.debug("Not sent, " + user + " is the exclusive user: " + command);
			}
			return false;
		}
		try {
			this.commLayer.send(command.getDataAsByteArray());
		}
		catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Called by the transport for each received message. A frame that could not be parsed
	 * arrives as null and is dropped.
	 */
	public void processCommandInstance(CommandReceive command) {
		if (command == null) {
			return;
		}
		Object user = this.exclusiveUser;
		if (command instanceof NumberOfWaypoints && user instanceof WaypointsSender) {
			((WaypointsSender) user).processResponse((NumberOfWaypoints) command);
		}
		for (MKDataListener listener : this.listeners) {
			listener.receivedCommand(command);
		}
	}
}
