package org.n52.ifgicopter.sensorVis.api;

public interface IInterpolationSubscriber {

	/** A new interpolation was received. */
	void update(IInterpolation interpolation);

}
