package org.n52.ifgicopter.sensorVis.impl;

import java.io.Serializable;

import org.n52.ifgicopter.sensorVis.api.ISensorTrackFader;

/**
 * Fades linearly: the newest drawn position keeps its opacity, the oldest of n gets 1/n of it.
 */
public class LinearSensorTrackFader implements ISensorTrackFader, Serializable {

	private static final long serialVersionUID = 1L;

	public double fade(int index, int count) {
		return (index + 1) / (double) count;
	}

	@Override
	public String toString() {
		return "LinearSensorTrackFader";
	}
}
