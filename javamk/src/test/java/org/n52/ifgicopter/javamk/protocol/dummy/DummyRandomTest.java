/*
 * Runs the simulated copter in random mode and collects, over 32.5 s, what a message listener and
 * a sensor-port listener receive. From this it checks the sensor record format and that FollowMe
 * positions stay near one fixed point.
 */
package org.n52.ifgicopter.javamk.protocol.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.MKDataListener;
import org.n52.ifgicopter.javamk.incoming.FollowMeData;
import org.n52.ifgicopter.javamk.incoming.OSDData;
import org.n52.ifgicopter.javamk.structs.GPSPosStruct;

/**
 * The simulated copter without a waypoint file, and its simulated sensor port.
 */
public class DummyRandomTest {

	@Test
	public void randomPositionsNearTheFixedPointAndSensorRecords() throws Exception {
		// as when config/dummy_waypoints.csv is missing
		DummyCommLayer.USE_RANDOM = true;
		final List<CommandReceive> received = Collections.synchronizedList(new ArrayList<CommandReceive>());
		MKDataHandler handler = new MKDataHandler();
		handler.addListener(new MKDataListener() {
			public void receivedCommand(CommandReceive command) {
				received.add(command);
			}
		});
		handler.startDummy();

		final List<String> records = Collections.synchronizedList(new ArrayList<String>());
		// In dummy mode the test expects the simulated sensor port, whatever name is asked for.
		final DummySensorSerialPort port = (DummySensorSerialPort) handler.getOpenPortByIdentifier("any");
		port.addEventListener(new gnu.io.SerialPortEventListener() {
			public void serialEvent(gnu.io.SerialPortEvent event) {
				StringBuilder sb = new StringBuilder();
				try {
					// Each event drains whatever is available into one record.
					while (port.getInputStream().available() > 0) {
						sb.append((char) port.getInputStream().read());
					}
				}
				catch (java.io.IOException e) {
					// serialEvent cannot throw a checked exception, so the exception is wrapped.
					throw new RuntimeException(e);
				}
				records.add(sb.toString());
			}
		});

		// This waits past the 30 s before the first data, so both sensor records and positions
		// have had time to arrive.
		Thread.sleep(32500);
		handler.shutdown();

		// a record every 5 s
		assertTrue(records.size() >= 5);
		for (String r : records) {
			// Numbers may contain a minus sign and an exponent, as Double.toString output can.
			assertTrue(r, r.matches("Temp=[0-9.E-]+;Humi=[0-9.E-]+;@"));
		}

		int follow = 0;
		int osd = 0;
		// A synchronizedList must be locked by hand while it is iterated.
		synchronized (received) {
			for (CommandReceive c : received) {
				if (c instanceof FollowMeData) {
					GPSPosStruct p = ((FollowMeData) c).getWaypoint().getPosition();
					double[] deg = p.getAsDegrees();
					assertEquals(7.58205, deg[0], 0.00006);
					assertEquals(51.94705, deg[1], 0.00006);
					assertTrue(p.getAltitude() >= 5000 && p.getAltitude() < 5090);
					follow++;
				}
				else if (c instanceof OSDData) {
					osd++;
				}
			}
		}
		assertTrue(follow >= 2);
		// index stays 0, so an OSD frame goes out on every pass (the last one may lack its position)
		assertTrue(osd == follow || osd == follow + 1);
	}
}
