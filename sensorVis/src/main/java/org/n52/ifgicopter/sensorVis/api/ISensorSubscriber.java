package org.n52.ifgicopter.sensorVis.api;

/**
 * Is told by the host about sensor platforms.
 */
public interface ISensorSubscriber {

	/** The platform moved without new observations. */
	void moved(ISensorPlatform sensorPlatform);

	/** The platform has a new position with observations. */
	void newData(ISensorPlatform sensorPlatform);

	/** A platform is known for the first time. */
	void newSensor(ISensorPlatform sensorPlatform);

}
