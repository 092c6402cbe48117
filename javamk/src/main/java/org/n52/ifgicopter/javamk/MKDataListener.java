package org.n52.ifgicopter.javamk;

/**
 * Receives every message that reaches an MKDataHandler.
 */
public interface MKDataListener {

	/** Called on the transport's thread for each message that was received. */
	void receivedCommand(CommandReceive command);

}
