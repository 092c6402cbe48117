package org.n52.ifgicopter.sensorVis.api;

import java.util.Collection;

/**
 * A moving platform that carries sensors, with the track of its positions.
 */
public interface ISensorPlatform {

	/** Adds a position to the track; the host then tells the subscribers. */
	void addPosition(ISensorPosition position);

	/** @return the names of all properties observed at the platform's positions */
	Collection<String> getObservedProperties();

	ISensorTrack getSensorTrack();

	String getUniqueIdentifier();

}
