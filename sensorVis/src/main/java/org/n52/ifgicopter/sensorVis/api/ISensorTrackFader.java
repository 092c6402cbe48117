package org.n52.ifgicopter.sensorVis.api;

/**
 * Fades a track: the older a drawn position, the lower its opacity.
 */
public interface ISensorTrackFader {

	/**
	 * @param index
	 *            0 for the oldest drawn position, count - 1 for the newest
	 * @return the factor (0 to 1) for the opacity of the position
	 */
	double fade(int index, int count);

}
