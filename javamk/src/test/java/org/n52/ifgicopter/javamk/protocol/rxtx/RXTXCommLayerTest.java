/*
 * Runs MKDataHandler's port search, port opening, port freeing and shutdown, and WaypointsSender's
 * upload, against pseudo-terminal pairs from MKDeviceStandIn, some with a device process on the
 * far end. Each test first makes its pairs, starts any device on them, and lists the ports in the
 * gnu.io.rxtx.SerialPorts property before the handler or RXTX looks for ports. setUp gives every
 * test a fresh handler whose listener collects each received command. Tests wait by polling in 100
 * ms steps, either on received or on the device's output lines.
 */
package org.n52.ifgicopter.javamk.protocol.rxtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.MKDataListener;
import org.n52.ifgicopter.javamk.incoming.VersionInfo;
import org.n52.ifgicopter.javamk.outgoing.GetVersionCommand;
import org.n52.ifgicopter.javamk.outgoing.SendWaypointCommand;
import org.n52.ifgicopter.javamk.sender.WaypointsSender;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

/**
 * RXTXCommLayer and WaypointsSender against the MK stand-in on pseudo-terminals.
 */
public class RXTXCommLayerTest {

	/**
	 * Makes the pairs and device processes; tearDown kills them all.
	 */
	private MKDeviceStandIn standIn;

	/**
	 * A new handler for each test, so a port held by one test can't leak into the next.
	 */
	private MKDataHandler handler;

	/**
	 * The handler's listener fills this list while the test thread polls its size and contents, so
	 * it is a synchronized list.
	 */
	private final List<CommandReceive> received = Collections.synchronizedList(new ArrayList<CommandReceive>());

	@Before
	public void setUp() throws Exception {
		standIn = new MKDeviceStandIn();
		handler = new MKDataHandler();
		handler.addListener(new MKDataListener() {
			public void receivedCommand(CommandReceive command) {
				received.add(command);
			}
		});
	}

	/**
	 * The handler lets go of its ports before the processes behind the pseudo-terminals are
	 * destroyed.
	 */
	@After
	public void tearDown() throws Exception {
		handler.shutdown();
		standIn.stop();
	}

	/**
	 * Joins the paths with ':'. For example, ("/tmp/mk1", "/tmp/silent2") gives
	 * "/tmp/mk1:/tmp/silent2". A separator goes before each path but the first, because only then
	 * is the builder still empty.
	 */
	private static void listPorts(String... ports) {
		StringBuilder sb = new StringBuilder();
		for (String p : ports) {
			sb.append(sb.length() > 0 ? ":" : "").append(p);
		}
		System.setProperty("gnu.io.rxtx.SerialPorts", sb.toString());
	}

	/**
	 * Only the mk pair has a device behind it. The search must pick mk over the silent port listed
	 * before it, and then free only the silent one.
	 */
	@Test
	public void findsTheMKAndFreesTheSilentPort() throws Exception {
		String mk = standIn.pair("mk");
		String silent = standIn.pair("silent");
		standIn.device(mk);
		listPorts(silent, mk);

		assertEquals(mk, handler.findMKPort());
		handler.freeUnneededPorts();
		assertFalse(CommPortIdentifier.getPortIdentifier(silent).isCurrentlyOwned());
		// the MK's port stays in use
		handler.sendCommand(new GetVersionCommand(), this);
		// Waits up to 3 s for two commands in all.
		for (int i = 0; i < 30 && received.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, received.size());
	}

	/**
	 * With --split the device sends its reply in pieces, and the handler must still join them into
	 * exactly one VersionInfo with this data.
	 */
	@Test
	public void opensANamedPortAndReceivesSplitFrames() throws Exception {
		String mk = standIn.pair("mk");
		standIn.device(mk, "--split");
		listPorts(mk);
		assertEquals(mk, handler.openPort(mk));

		assertTrue(handler.sendCommand(new GetVersionCommand(), this));
		// Shows that the request reached the device before the test waits for the reply.
		standIn.waitFor("frame v");
		for (int i = 0; i < 30 && received.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, received.size());
		assertArrayEquals(new int[] { 0, 28, 11, 0, 3, 0 }, ((VersionInfo) received.get(0)).getData());
	}

	/**
	 * Opening an unknown name must fail with this exact message and leave none of the listed ports
	 * owned.
	 */
	@Test
	public void aWrongPortNameFreesTheListedPorts() throws Exception {
		String mk = standIn.pair("mk");
		listPorts(mk);
		try {
			handler.openPort(mk + "-none");
			fail();
		}
		catch (Exception e) {
			assertEquals("Could not open port " + mk + "-none.", e.getMessage());
		}
		assertFalse(CommPortIdentifier.getPortIdentifier(mk).isCurrentlyOwned());
	}

	@Test
	public void findsTheMKBehindTheSensorPortAndHandsTheSensorPortOut() throws Exception {
		String a = standIn.pair("a");
		String b = standIn.pair("b");
		listPorts(a, b);
		// the transport keeps its ports in a HashMap: the one that it tries first is the sensor's
		Map<String, Object> tried = new HashMap<String, Object>();
		// Fills a HashMap with the same port names. Its iteration order depends only on the keys
		// and the map's capacity, so its first key matches the port the transport tries first.
		for (Enumeration<?> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();) {
			tried.put(((CommPortIdentifier) e.nextElement()).getName(), null);
		}
		String sensor = tried.keySet().iterator().next();
		// The device goes on the other port, so the search opens the sensor port first and must
		// keep it open after finding the MK.
		String mk = sensor.equals(a) ? b : a;
		standIn.device(mk);

		assertEquals(mk, handler.findMKPort());
		// Claims the sensor port while it is still open from the search, so freeUnneededPorts has
		// to leave it alone.
		SerialPort port = (SerialPort) handler.getOpenPortByIdentifier(sensor);
		handler.freeUnneededPorts();
		assertSensorRecordArrives(port, sensor);
	}

	@Test
	public void extraSensorPortStaysOpen() throws Exception {
		// No device runs here, so openPort(mk) is not a search. Only the claimed sensor port may
		// stay open, and the unclaimed one must be freed.
		String mk = standIn.pair("mk");
		String sensor = standIn.pair("sensor");
		String unused = standIn.pair("unused");
		listPorts(mk, sensor, unused);

		handler.openPort(mk);
		final SerialPort port = (SerialPort) handler.getOpenPortByIdentifier(sensor);
		handler.freeUnneededPorts();
		assertFalse(CommPortIdentifier.getPortIdentifier(unused).isCurrentlyOwned());
		assertSensorRecordArrives(port, sensor);
	}

	/**
	 * Checks that bytes written to the far end reach the given open port unchanged. Events arrive
	 * on RXTX's thread and the test thread reads the result, so the buffer is a StringBuffer.
	 */
	private static void assertSensorRecordArrives(final SerialPort port, String sensor) throws Exception {
		final StringBuffer got = new StringBuffer();
		port.addEventListener(new SerialPortEventListener() {
			public void serialEvent(SerialPortEvent event) {
				try {
					while (port.getInputStream().available() > 0) {
						got.append((char) port.getInputStream().read());
					}
				}
				catch (java.io.IOException e) {
					// the far end was closed
				}
			}
		});
		// Without this call RXTX sends no data-available events, and the listener would never
		// read.
		port.notifyOnDataAvailable(true);
		FileOutputStream far = new FileOutputStream(sensor + "-far");
		far.write("Temp=21.5;Humi=40.1;@".getBytes());
		far.close();
		// The record is 21 characters long (10 for "Temp=21.5;", 10 for "Humi=40.1;", 1 for "@"),
		// so the loop stops once it is complete or after 3 s.
		for (int i = 0; i < 30 && got.length() < 21; i++) {
			Thread.sleep(100);
		}
		assertEquals("Temp=21.5;Humi=40.1;@", got.toString());
	}

	/**
	 * The device prints WaypointStruct(75820000, 519470000, 50000, 5) as "7.582 51.947 50.0": the
	 * first two values scaled by 1e-7 and the third divided by 1000, as the expected lines below
	 * show.
	 */
	private SendWaypointCommand[] waypoints() {
		// indices all 0: the sender renumbers them 1, 2, 3
		return new SendWaypointCommand[] {
				new SendWaypointCommand(new WaypointStruct(75820000, 519470000, 50000, 5)),
				new SendWaypointCommand(new WaypointStruct(75835000, 519472000, 55000, 5)),
				new SendWaypointCommand(new WaypointStruct(75838000, 519480000, 60000, 5)) };
	}

	@Test
	public void uploadsAWaypointListAndRepeatsAnUnconfirmedOne() throws Exception {
		String mk = standIn.pair("mk");
		// "--drop 2" makes the device drop a confirmation, and the sender must repeat that
		// waypoint until it is confirmed.
		standIn.device(mk, "--drop", "2");
		listPorts(mk);
		handler.openPort(mk);

		SendWaypointCommand[] list = waypoints();
		// a waypoint already coded once (as by a log line) still goes out with its new index
		list[0].getDataAsByteArray();
		WaypointsSender sender = new WaypointsSender(list, handler);
		sender.start();
		// Gives the upload, including its repeat, up to 20 s.
		sender.join(20000);
		assertFalse(sender.isAlive());

		// Copying through toArray of the synchronized list gives a consistent snapshot even while
		// the reader thread still appends.
		List<String> lines = new ArrayList<String>(standIn.output);
		// the reset goes first
		assertEquals("frame w", lines.get(1));
		// Right after the reset frame, the device reports that it holds no waypoints.
		assertEquals("holds 0", lines.get(2));
		assertTrue(lines.contains("confirmation dropped"));
		// waypoint 2 went twice, so the list was reported with two entries twice
		assertEquals(2, Collections.frequency(lines, "holds 2 | index 1: 7.582 51.947 50.0 | index 2: 7.5835 51.9472 55.0"));
		// The last line must list all three waypoints with indices 1 to 3, as renumbered by the
		// sender.
		assertEquals("holds 3 | index 1: 7.582 51.947 50.0 | index 2: 7.5835 51.9472 55.0 | index 3: 7.5838 51.948 60.0",
				lines.get(lines.size() - 1));
		// the exclusive user is released
		assertTrue(handler.sendCommand(new GetVersionCommand(), this));
	}

	@Test
	public void uploadHoldsTheHandlerAndGivesUpOnSilence() throws Exception {
		String mk = standIn.pair("mk");
		// With --silent the device never answers, so no confirmation or reset reply ever comes.
		standIn.device(mk, "--silent");
		listPorts(mk);
		handler.openPort(mk);

		WaypointsSender sender = new WaypointsSender(waypoints(), handler);
		sender.start();
		// After 1.5 s the upload is under way and holds the handler, so another sender's command
		// is refused with false.
		Thread.sleep(1500);
		assertFalse(handler.sendCommand(new GetVersionCommand(), this));
		sender.join(15000);
		assertFalse(sender.isAlive());
		// seven resets, then it gives up and releases the handler
		assertEquals(7, Collections.frequency(new ArrayList<String>(standIn.output), "frame w"));
		// The refused GetVersion never went out.
		assertFalse(standIn.output.contains("frame v"));
		// After the sender ends, the handler takes commands again, and the device must see this
		// one.
		assertTrue(handler.sendCommand(new GetVersionCommand(), this));
		standIn.waitFor("frame v");
	}

	/**
	 * A second handler can open the same port only if shutdown released it.
	 */
	@Test
	public void shutdownFreesThePort() throws Exception {
		String mk = standIn.pair("mk");
		listPorts(mk);
		handler.openPort(mk);
		handler.shutdown();

		MKDataHandler second = new MKDataHandler();
		assertEquals(mk, second.openPort(mk));
		second.shutdown();
	}
}
