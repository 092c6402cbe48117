package org.n52.ifgicopter.sensorVis.api;

import java.util.Collection;

/**
 * The positions of one sensor platform, oldest first.
 */
public interface ISensorTrack {

	void addPosition(ISensorPosition position);

	/** @return {min lat, max lat, min lon, max lon} in degrees, or null without positions */
	double[] getBoundingBox();

	String getId();

	ISensorPosition getLastPosition();

	/** @return {min, max} of the numeric values of the property, or null without any */
	double[] getMinMaxValues(String observedProperty);

	Collection<? extends ISensorPosition> getPositions();

}
