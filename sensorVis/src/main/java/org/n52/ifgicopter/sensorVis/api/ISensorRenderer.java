package org.n52.ifgicopter.sensorVis.api;

/**
 * Shows sensor platforms.
 */
public interface ISensorRenderer {

	/** How the length of the drawn track is given: a number of positions, a fraction of all, or an age. */
	enum LengthMethod {
		ABSOLUTE, FRACTION, AGE
	}

	enum RenderingDimensions {
		TWO, THREE
	}

	/** How the contour around a track is made: a buffer around the line, or around its convex hull. */
	enum ContourMethod {
		BUFFER, CONVEX_HULL
	}

}
