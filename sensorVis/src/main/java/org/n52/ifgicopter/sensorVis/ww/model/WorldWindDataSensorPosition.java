/*
 * WorldWind form of a data sensor position. At construction it creates one SensorMarker from the
 * converted position. Highlight, selection and visibility state are read from and written to that
 * marker. The geographic accessors convert this position again through WorldWindConverter on every
 * call.
 */
package org.n52.ifgicopter.sensorVis.ww.model;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.impl.DataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.render.SensorMarker;
import org.n52.ifgicopter.sensorVis.ww.util.WorldWindConverter;

public class WorldWindDataSensorPosition extends DataSensorPosition {
	
	private static Log log = LogFactory.getLog(WorldWindDataSensorPosition.class);
	
	private SensorMarker marker;
	
	public WorldWindDataSensorPosition(Map<String, Object> data, Double lat, Double lon, Double alt, Date time) {
		super(data, lat, lon, alt, time);
		// The marker's position is taken once, here; getPosition builds a new Position on each
		// call.
		marker = new SensorMarker(getPosition(), new BasicMarkerAttributes());
		log.info("NEW " +  this.toString());
	}

	public Angle getLatitude() { 
		return WorldWindConverter.getLatitudeAngle(this);
	}
	
	public LatLon getLatLon() {
		return WorldWindConverter.asLatLon(this);
	}
	
	public Angle getLongitude() {
		return WorldWindConverter.getLongitudeAngle(this);
	}
	
	public SensorMarker getMarker() {
		return marker;
	}
	
	public Position getPosition() {
		return WorldWindConverter.asPosition(this);
	}
	
	/**
	 * A sector whose minimum and maximum are the same point, covering only this position.
	 */
	public Sector getSector() {
		double lat = this.getLat();
		double lon = this.getLon();
		return new Sector(Angle.fromDegreesLatitude(lat), Angle.fromDegreesLatitude(lat), Angle.fromDegreesLongitude(lon), Angle.fromDegreesLongitude(lon));
	}

	@Override
	public boolean isHighlighted() {
		return this.marker.isHighlighted();
	}

	@Override
	public boolean isSelected() {
		return this.marker.isSelected();
	}
	
	@Override
	public boolean isVisible() {
		// Reported visible only when the marker is both enabled and visible.
		if (this.marker.isEnabled() && this.marker.isVisible())
			return true;
		else
			return false;
	}

	@Override
	public void setHighlighted(boolean b) {
		this.marker.setHighlighted(b);
	}

	@Override
	public String toString() {
		// deepToString on the entry array also prints any array values in the data map element by
		// element.
		return "DataSensorPosition [id = " + getId() + ", lat = " + getLat() + ", lon = " + getLon() + ", alt = " + getAlt() + ", data = " + Arrays.deepToString (getData().entrySet().toArray()) + ", marker = " + marker + "]";
	}
}
