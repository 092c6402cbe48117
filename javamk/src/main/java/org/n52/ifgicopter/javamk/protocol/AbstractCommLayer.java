package org.n52.ifgicopter.javamk.protocol;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.MKDataHandler;

/**
 * Base for the transports that carry MK messages to and from an MKDataHandler. Every subclass gets
 * a non-null handler from this constructor.
 */
public abstract class AbstractCommLayer {

	public static final String COMMAND_LOGGER_IDENTIFIER = AbstractCommLayer.class.getName();

	/**
	 * Shared logger for raw command traffic. The field is not final, and subclasses may declare
	 * their own logger under the same identifier.
	 */
	public static Log COMMAND_LOGGER = LogFactory.getLog(COMMAND_LOGGER_IDENTIFIER);

	protected MKDataHandler handler;

	/**
	 * A null handler is rejected with IllegalArgumentException, so subclasses can use the handler
	 * field without checking it.
	 */
	public AbstractCommLayer(final MKDataHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("Instance of MKDataHandler needed!");
		}

		this.handler = handler;
	}

	/**
	 * Try to find an serial port for communication.
	 * 
	 * @return the name of the port the MK was found on
	 */
	public abstract String findMKPort() throws UnsupportedOperationException, Exception;

	/**
	 * Open a serial com port for communication. This must be invoked after calling findMKPort() to know what port can be opened. E.g. used after
	 * findMKPort() returned "COM3" the method must open this port.
	 * 
	 * @return The name of the serial port.
	 * @see #findMKPort()
	 */
	public abstract String openPort() throws Exception;

	/**
	 * Attempt to set the port to listen to requests
	 * 
	 * @param portToCheck
	 *            String : com port identifier
	 * @return Object
	 */
	public abstract Object getOpenPortByIdentifier(String portToCheck) throws Exception;

	/**
	 * Free ports that are not used.
	 *
	 */
	public abstract void freeUnneededPorts();

	/** Send bytes to MK over specifies connection */
	public abstract void send(byte[] msg) throws IOException;

	/** Close the serial port */
	public abstract void shutdown() throws Exception;
	
	/**
	 * Get name of serial port.
	 * 
	 * @return the name of the serial port
	 */
	public abstract String getSerialPortName();

}
