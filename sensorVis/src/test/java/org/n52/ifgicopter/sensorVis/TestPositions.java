package org.n52.ifgicopter.sensorVis;

import java.awt.EventQueue;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.n52.ifgicopter.sensorVis.ww.model.WorldWindDataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;

/**
 * Test helper: platforms fed as the example feeds them, and the event thread they change on.
 */
public class TestPositions {

	/** A position with Temp and Humi values. */
	public static WorldWindDataSensorPosition position(double lat, double lon, double alt, double temp, Date time) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Temp", temp);
		data.put("Humi", 40.0);
		return new WorldWindDataSensorPosition(data, lat, lon, alt, time);
	}

	/**
	 * A platform with n positions going north-east from 51.947 / 7.582, Temp 10, 11, ...; the
	 * first is 10 minutes old, the others are new.
	 */
	public static WorldWindSensorPlatform platform(String id, int n) throws Exception {
		WorldWindSensorPlatform platform = new WorldWindSensorPlatform(id);
		for (int i = 0; i < n; i++) {
			Date time = new Date(System.currentTimeMillis() - (i == 0 ? 600000 : 0));
			platform.addPosition(position(51.947 + i * 0.0001, 7.582 + i * 0.0001, 50 + i, 10 + i, time));
		}
		flush();
		return platform;
	}

	/** Waits until the event thread has run all that was queued. */
	public static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}
}
