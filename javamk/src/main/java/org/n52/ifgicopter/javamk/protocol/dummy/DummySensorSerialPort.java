/*
 * Simulates a serial port that delivers sensor records without hardware. A thread started in the
 * constructor wakes every EVENT_INTERVAL, rewinds the shared input stream and then calls each
 * registered listener with a DATA_AVAILABLE event, so a listener that reads getInputStream inside
 * its callback starts at the beginning of the record. Listeners join through addEventListener
 * while the event thread reads the list. Bytes written are dropped, and configuration calls keep
 * no state, so later getters still return their fixed values.
 */
package org.n52.ifgicopter.javamk.protocol.dummy;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SerialPort that serves the simulated sensor stream. Every setting method is a no-op returning 0,
 * false or null.
 */
public class DummySensorSerialPort extends SerialPort {

	/**
	 * Milliseconds between DATA_AVAILABLE events.
	 */
	protected static final long EVENT_INTERVAL = 5000l;

	/**
	 * A copy-on-write list lets addEventListener run on any thread while the event thread
	 * iterates. Each loop sees a snapshot, so a listener added during a dispatch first hears the
	 * next event.
	 */
	protected List<SerialPortEventListener> listeners = new CopyOnWriteArrayList<SerialPortEventListener>();

	/**
	 * One instance for the port's whole life, rewound by the event thread and read by whoever
	 * holds getInputStream. Reads and resets are not coordinated here.
	 */
	protected DummySensorInputStream inputStream = new DummySensorInputStream();

	public DummySensorSerialPort() {
		// Event thread with no exit condition. Every 5 s it refreshes the stream and notifies each
		// listener on this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// The sleep comes before the first dispatch, so the first event arrives
						// about 5 s after construction, not at once.
						Thread.sleep(EVENT_INTERVAL);
					}
					catch (InterruptedException e) {
						// An interrupt only ends the current sleep early. The loop goes on and
						// dispatches at once, so interrupting does not stop this thread.
						e.printStackTrace();
					}

					// Reports the state change as going from false to true.
					SerialPortEvent event = new SerialPortEvent(DummySensorSerialPort.this, SerialPortEvent.DATA_AVAILABLE, false, true);
					// The stream is reset before listeners run so that they see the fresh record
					// from its start.
					DummySensorSerialPort.this.inputStream.resetToStart();
					// Listeners run one after another on this thread, so a slow listener delays
					// the next event. A runtime exception from any listener leaves run() and ends
					// the event loop for good.
					for (SerialPortEventListener li : DummySensorSerialPort.this.listeners) {
						li.serialEvent(event);
					}
				}
			}
		}).start();
	}

	@Override
	public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
		// Never throws TooManyListenersException; any number of listeners may register and all of
		// them get every event.
		this.listeners.add(lsnr);
	}

	@Override
	public int getBaudBase() throws UnsupportedCommOperationException, IOException {
		return 0;
	}

	@Override
	public int getBaudRate() {
		return 0;
	}

	@Override
	public boolean getCallOutHangup() throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public int getDataBits() {
		return 0;
	}

	@Override
	public int getDivisor() throws UnsupportedCommOperationException, IOException {
		return 0;
	}

	@Override
	public byte getEndOfInputChar() throws UnsupportedCommOperationException {
		return 0;
	}

	@Override
	public int getFlowControlMode() {
		return 0;
	}

	@Override
	public boolean getLowLatency() throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public int getParity() {
		return 0;
	}

	@Override
	public byte getParityErrorChar() throws UnsupportedCommOperationException {
		return 0;
	}

	@Override
	public int getStopBits() {
		return 0;
	}

	@Override
	public String getUARTType() throws UnsupportedCommOperationException {
		return null;
	}

	@Override
	public boolean isCD() {
		return false;
	}

	@Override
	public boolean isCTS() {
		return false;
	}

	@Override
	public boolean isDSR() {
		return false;
	}

	@Override
	public boolean isDTR() {
		return false;
	}

	@Override
	public boolean isRI() {
		return false;
	}

	@Override
	public boolean isRTS() {
		return false;
	}

	/**
	 * Like the other notifyOn methods, this stores nothing. Only DATA_AVAILABLE events are ever
	 * produced.
	 */
	@Override
	public void notifyOnBreakInterrupt(boolean enable) {
	}

	@Override
	public void notifyOnCTS(boolean enable) {
	}

	@Override
	public void notifyOnCarrierDetect(boolean enable) {
	}

	@Override
	public void notifyOnDSR(boolean enable) {
	}

	/**
	 * Events are sent whether or not this is enabled, even after a call with false.
	 */
	@Override
	public void notifyOnDataAvailable(boolean enable) {
	}

	@Override
	public void notifyOnFramingError(boolean enable) {
	}

	@Override
	public void notifyOnOutputEmpty(boolean enable) {
	}

	@Override
	public void notifyOnOverrunError(boolean enable) {
	}

	@Override
	public void notifyOnParityError(boolean enable) {
	}

	@Override
	public void notifyOnRingIndicator(boolean enable) {
	}

	/**
	 * Stores nothing, so listeners stay registered and keep getting events after this call.
	 */
	@Override
	public void removeEventListener() {
	}

	@Override
	public void sendBreak(int duration) {
	}

	@Override
	public boolean setBaudBase(int BaudBaseIn) throws UnsupportedCommOperationException, IOException {
		return false;
	}

	@Override
	public boolean setCallOutHangup(boolean NoHup) throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public void setDTR(boolean state) {
	}

	@Override
	public boolean setDivisor(int DivisorIn) throws UnsupportedCommOperationException, IOException {
		return false;
	}

	@Override
	public boolean setEndOfInputChar(byte EOFChar) throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
	}

	@Override
	public boolean setLowLatency() throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public boolean setParityErrorChar(byte ParityErrChar) throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public void setRTS(boolean state) {
	}

	/**
	 * The parameters are discarded, so getBaudRate, getDataBits, getStopBits and getParity still
	 * return 0 afterwards.
	 */
	@Override
	public void setSerialPortParams(int baudrate, int dataBits, int stopbits, int parity) throws UnsupportedCommOperationException {
	}

	@Override
	public boolean setUARTType(String type, boolean test) throws UnsupportedCommOperationException {
		return false;
	}

	@Override
	public void disableReceiveFraming() {
	}

	@Override
	public void disableReceiveThreshold() {
	}

	@Override
	public void disableReceiveTimeout() {
	}

	@Override
	public void enableReceiveFraming(int f) throws UnsupportedCommOperationException {
	}

	@Override
	public void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException {
	}

	@Override
	public void enableReceiveTimeout(int time) throws UnsupportedCommOperationException {
	}

	@Override
	public int getInputBufferSize() {
		return 0;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Returns the same stream on every call, so all readers share one read position.
		return this.inputStream;
	}

	@Override
	public int getOutputBufferSize() {
		return 0;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Returns a new stream on every call; written bytes are discarded.
		return new OutputStream() {			
			// The single-byte write is empty, and the inherited array writes pass through it, so
			// every write finishes without error and keeps nothing.
			@Override
			public void write(int b) throws IOException {}
		};
	}

	@Override
	public int getReceiveFramingByte() {
		return 0;
	}

	@Override
	public int getReceiveThreshold() {
		return 0;
	}

	@Override
	public int getReceiveTimeout() {
		return 0;
	}

	@Override
	public boolean isReceiveFramingEnabled() {
		return false;
	}

	@Override
	public boolean isReceiveThresholdEnabled() {
		return false;
	}

	@Override
	public boolean isReceiveTimeoutEnabled() {
		return false;
	}

	/**
	 * The size is not kept, so getInputBufferSize still returns 0.
	 */
	@Override
	public void setInputBufferSize(int size) {
	}

	/**
	 * As with the input buffer, the size is not kept and getOutputBufferSize returns 0.
	 */
	@Override
	public void setOutputBufferSize(int size) {
	}

}
