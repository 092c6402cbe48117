/*
 * Holds a position in degrees and metres with a map of observed values keyed by property name. The
 * highlight flag is the only field that changes after construction. Ids come from one static
 * AtomicLong, so positions made on different threads still get distinct ids. isSelected and
 * isVisible always answer true.
 */
package org.n52.ifgicopter.sensorVis.impl;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.n52.ifgicopter.sensorVis.api.ISensorPosition;

/**
 * A position (degrees, metres) with the values observed there, by the name of the observed
 * property. Each position gets its own id.
 */
public class DataSensorPosition implements ISensorPosition {

	/**
	 * incrementAndGet runs before the first use, so the first position's id is "position-1".
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	private String id;

	/**
	 * The map passed in is kept, not copied, so later changes to it show in this position.
	 */
	private Map<String, Object> data;

	private Double lat;

	private Double lon;

	private Double alt;

	private Date time;

	private boolean highlighted = false;

	public DataSensorPosition(Map<String, Object> data, Double lat, Double lon, Double alt, Date time) {
		this.id = "position-" + NEXT_ID.incrementAndGet();
		this.data = data;
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
		this.time = time;
	}

	public String getId() {
		return this.id;
	}

	public Map<String, Object> getData() {
		return this.data;
	}

	public Collection<String> getObservedProperties() {
		// The key set is a view of the same map, not a copy.
		return this.data.keySet();
	}

	public Object getObservedProperty(String key) {
		return this.data.get(key);
	}

	public Double getLat() {
		return this.lat;
	}

	public Double getLon() {
		return this.lon;
	}

	public Double getAlt() {
		return this.alt;
	}

	public Date getTime() {
		return this.time;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/** A plain position is always used for interpolations. */
	public boolean isSelected() {
		return true;
	}

	public boolean isVisible() {
		return true;
	}

}
