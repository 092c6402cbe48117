package org.n52.ifgicopter.sensorVis.api;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The result of a spatial interpolation of one observed property: a grid of getHeight rows of
 * getWidth values.
 */
public interface IInterpolation {

	String[] getFiles();

	int getHeight();

	String getObservedProperty();

	Map<String, String> getParameters();

	/** @return the positions whose observations went into the interpolation */
	Collection<ISensorPosition> getPositions();

	String getReport();

	Date getTime();

	int getWidth();

}
