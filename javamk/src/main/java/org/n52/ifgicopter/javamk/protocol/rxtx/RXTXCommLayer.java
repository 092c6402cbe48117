package org.n52.ifgicopter.javamk.protocol.rxtx;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.incoming.CommandReceiveFactory;
import org.n52.ifgicopter.javamk.incoming.VersionInfo;
import org.n52.ifgicopter.javamk.outgoing.GetVersionCommand;
import org.n52.ifgicopter.javamk.protocol.AbstractCommLayer;

/**
 * Every free serial port stays open from construction on. activePorts records which of them must
 * survive freeUnneededPorts.
 */
public class RXTXCommLayer extends AbstractCommLayer implements SerialPortEventListener {

	private InputStream inputStream;
	private SerialPort serialPort;
	private String preferredPort;
	private OutputStream outputStream;
	private ByteArrayOutputStream byteBuffer;
	private final Log log = LogFactory.getLog("org.n52.ifgicopter.javamk");
	private Map<String, SerialPort> openPorts = new HashMap<String, SerialPort>();
	private Object hasResponseWaiter = new Object();
	private boolean hasResponse;
	private Set<String> activePorts = new HashSet<String>();

	public RXTXCommLayer(MKDataHandler handler, String port) throws Exception {
		super(handler);
		this.preferredPort = port;
		initialize();
	}

	/** see gnu.io which COM Ports are available and open all free serial ports. */
	private void initialize() throws Exception {
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId = null;
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				try {
					// Each free serial port is opened up front with a 2000 ms timeout. A port
					// already in use elsewhere is skipped and never appears in openPorts.
					SerialPort port = (SerialPort) portId.open("MK Com Handler " + portId.getName(), 2000);
					openPorts.put(portId.getName(), port);
				}
				catch (PortInUseException e) {
					// skip this port
				}
			}
		}
	}


	/** free port. */
	@Override
	public void shutdown() throws Exception {
		// Only the port chosen by openPort or findMKPort is closed here. If none was chosen, this
		// returns quietly.
		if (this.serialPort == null) {
			// no initialized yet
			return;
		}
		this.inputStream.close();
		this.outputStream.close();
		this.serialPort.close();
		if (log.isInfoEnabled()) {
			log.info("COM Port module shutdown. Port " + this.preferredPort + " freed.");
		}
	}

	@Override
	public SerialPort getOpenPortByIdentifier(String port) throws Exception  {
		// The port is marked active even if it is not in openPorts, in which case null is
		// returned.
		activePorts.add(port);
		return openPorts.get(port);
	}

	/**
	 * Opens the preferred COM port if it is among the available ports;
	 * returns the COM port identifier.
	 */
	@Override
	public String openPort() throws Exception {
		boolean found = false;
		// Throws if preferredPort is null or was not among the ports opened at construction.
		for (String p : openPorts.keySet()) {
			if (this.preferredPort != null && p.equals(this.preferredPort)) {
				if (log.isInfoEnabled()) log.info("Using port: " + this.preferredPort);
				found = true;
				break;
			}
		}
		if (!found) {
			freeUnneededPorts();
			throw new Exception("Could not open port " + this.preferredPort + ".");
		}
		initializePort(this.preferredPort);
		return this.preferredPort;
	}

	/**
	 * Method to automatically find the correct serial port. Each open port is
	 * tried until the MK answers a version request. This method also sets
	 * {@link #preferredPort} to the found port.
	 */
	@Override
	public String findMKPort() throws UnsupportedOperationException, Exception {
		log.info("Trying to find the correct MK communication port.");
		String currentPortID;

		if (openPorts.size() > 0) {
			SerialPort port = find();
			if (port == null) {
				// On failure, every port not marked active is closed before throwing. On success
				// the other ports stay open until freeUnneededPorts is called.
				freeUnneededPorts();
				throw new Exception("Could not find a port for communicating with the MK.");
			}
			// find() has stored the answering port in preferredPort.
			currentPortID =  this.preferredPort;
		}
		else {
			throw new Exception("Could not find a port for communicating with the MK.");
		}
		return currentPortID;
	}

	private void initializePort(String p) throws Exception {
		this.serialPort = openPorts.get(p);
		if (this.serialPort == null) {
			throw new Exception("Could not open port " + p + ".");
		}
		// 57600 baud, 8 data bits, 1 stop bit, no parity. The data-available notification is what
		// drives serialEvent.
		this.serialPort.setSerialPortParams(57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		this.serialPort.notifyOnDataAvailable(true);
		this.serialPort.notifyOnOutputEmpty(false);
		this.inputStream = this.serialPort.getInputStream();
		this.outputStream = this.serialPort.getOutputStream();
		// A fresh buffer drops any partial frame left over from a previously tried port.
		this.byteBuffer = new ByteArrayOutputStream();
		this.serialPort.addEventListener(this);
		// Marking the port active keeps freeUnneededPorts from closing it.
		activePorts.add(p);
	}

	private SerialPort find() throws Exception {
		for (String p : openPorts.keySet()) {
			this.log.info(new StringBuilder("Trying port '").append(p).append("'...").toString());
			initializePort(p);

			// send getVersion
			try {
				// A failed write is only logged. The wait below still runs and simply times out.
				this.outputStream.write(new GetVersionCommand().getDataAsByteArray());
			}
			catch (IOException e) {
				this.log.warn(e.getMessage(), e);
			}

			// wait for first received command or timeout
			try {
				synchronized (hasResponseWaiter) {
					// wait max 1000 milliseconds
					long start = System.currentTimeMillis();
					// Waits at most 1000 ms from start. wait can return early on notifyAll or
					// spuriously, so the loop rechecks both the deadline and the flag set in
					// serialEvent.
					while ((start + 1000) > System.currentTimeMillis() &&
							!hasResponse) {
						hasResponseWaiter.wait(1000);
					}
				}
			}
			catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
			}

			// if the correct port was found
			if (hasResponse) {
				log.info(new StringBuilder("Using COM port '").append(p).append("'.").toString());
				preferredPort = p;
				return this.serialPort;
			}
			// A silent port loses its active mark, so freeUnneededPorts will close it.
			activePorts.remove(p);
			// It also loses this layer as its listener, for whoever takes it by getOpenPortByIdentifier.
			this.serialPort.removeEventListener();
		}
		return null;
	}

	/** free all ports that are not in use */
	@Override
	public void freeUnneededPorts() {
		for (String p : openPorts.keySet()) {
			if (activePorts.contains(p)) {
				continue;
			}
			SerialPort port = openPorts.get(p);
			if (port != null) {
				try {
					port.getInputStream().close();
					port.getOutputStream().close();
				}
				catch (IOException e) {
					this.log.warn(e.getMessage(), e);
				}
				port.close();
			}
		}
	}

	/**
	 * Called by the serial port when there is an event, e.g. new data
	 * available.
	 */
	@Override
	public void serialEvent(SerialPortEvent event) {
		if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				// read available data
				while (this.inputStream.available() > 0) {

					int nextByte = this.inputStream.read();
					// Byte 13 ends a frame. Bytes before it accumulate across events, so a frame
					// split over several DATA_AVAILABLE events is still assembled whole.
					if (nextByte == 13) {
						// end of command reached.
						// now handle command.
						this.byteBuffer.flush();
						// skip empty responses
						if (this.byteBuffer.size() > 0) {
							if (COMMAND_LOGGER.isInfoEnabled()) {
								COMMAND_LOGGER.info(
										new StringBuilder("[in] ").
										append(this.byteBuffer.toString()).toString());
							}
							CommandReceive recv = CommandReceiveFactory.parseCommand(this.byteBuffer.toByteArray());

							// A version reply marks this port as the MK port and wakes find()
							// under the lock it waits on. The command still goes to the handler
							// below like any other.
							if (recv instanceof VersionInfo) {
								// if this is a version info, we found the correct port
								// and we got a established connection with a MK device
								synchronized (hasResponseWaiter) {
									hasResponse = true;
									hasResponseWaiter.notifyAll();
								}
							}
							this.handler.processCommandInstance(recv);
						}
						// The buffer is cleared after every byte 13, whether the frame was empty
						// or not, so the next frame starts from zero.
						this.byteBuffer.reset();
					}
					else {
						// fill up the command array with the incoming bytes
						this.byteBuffer.write(nextByte);
					}
				}
			}
			catch (IOException e) {
				this.log.warn(e.getMessage(), e);
			}
		}
		else {
			// handle other event types here
			String type = "";
			// Other event types are only logged. An unlisted type logs an empty name.
			switch (event.getEventType()) {
				case SerialPortEvent.BI:
					type = "BI";
					break;
				case SerialPortEvent.CD:
					type = "CD";
					break;
				case SerialPortEvent.CTS:
					type = "CTS";
					break;
				case SerialPortEvent.DSR:
					type = "DSR";
					break;
				case SerialPortEvent.FE:
					type = "FE";
					break;
				case SerialPortEvent.OE:
					type = "OE";
					break;
				case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
					type = "OUTPUT_BUFFER_EMPTY";
					break;
				case SerialPortEvent.PE:
					type = "PE";
					break;
				case SerialPortEvent.RI:
					type = "RI";
					break;
			}
			if (log.isInfoEnabled()) log.info("Event type with no handling: " + type);
		}
	}


	/**
	 * Sends a byte array.
	 */
	@Override
	public void send(byte[] data) throws IOException {
		// Without a selected port the data is dropped without error.
		if (this.serialPort == null) {
			return;
		}
		CharArrayWriter cw = null;
		if (COMMAND_LOGGER.isInfoEnabled()) {
			cw = new CharArrayWriter();

		}
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// The last byte is written to the port but left out of the log line.
			if (COMMAND_LOGGER.isInfoEnabled() && i < (data.length-1)) {
				cw.append((char)b);
			}
			this.outputStream.write(b);
		}
		// Bytes are written one at a time; the flush pushes them to the port before logging.
		this.outputStream.flush();
		if (COMMAND_LOGGER.isInfoEnabled()) {
			COMMAND_LOGGER.info(
					new StringBuilder("[out] ").
					append(cw.toString()).toString());
		}
	}

	@Override
	public String getSerialPortName() {
		return preferredPort;
	}
}
