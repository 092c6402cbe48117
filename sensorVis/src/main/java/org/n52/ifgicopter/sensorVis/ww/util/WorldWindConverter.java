/*
 * Turns a sensor position's latitude and longitude in degrees, and its altitude, into World Wind
 * positions, lat-lon pairs and angles.
 */
package org.n52.ifgicopter.sensorVis.ww.util;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;

import org.n52.ifgicopter.sensorVis.api.ISensorPosition;

/**
 * Converts sensor positions (degrees, metres) to World Wind's types.
 */
public class WorldWindConverter {

	/**
	 * Static helpers only, so no instances are made.
	 */
	private WorldWindConverter() {
	}

	public static Position asPosition(ISensorPosition p) {
		// The altitude becomes the elevation in metres.
		return Position.fromDegrees(p.getLat(), p.getLon(), p.getAlt());
	}

	public static LatLon asLatLon(ISensorPosition p) {
		return LatLon.fromDegrees(p.getLat(), p.getLon());
	}

	public static Angle getLatitudeAngle(ISensorPosition p) {
		return Angle.fromDegreesLatitude(p.getLat());
	}

	public static Angle getLongitudeAngle(ISensorPosition p) {
		return Angle.fromDegreesLongitude(p.getLon());
	}
}
