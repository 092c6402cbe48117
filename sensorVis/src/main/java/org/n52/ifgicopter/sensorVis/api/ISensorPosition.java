package org.n52.ifgicopter.sensorVis.api;

import java.util.Date;

/**
 * A position of a sensor platform at a time. A position starts selected, that is used for
 * interpolations.
 */
public interface ISensorPosition {

	Double getLat();

	Double getLon();

	Double getAlt();

	Date getTime();

	boolean isHighlighted();

	void setHighlighted(boolean highlighted);

	boolean isSelected();

	boolean isVisible();

}
