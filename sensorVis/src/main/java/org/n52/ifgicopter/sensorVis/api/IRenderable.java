package org.n52.ifgicopter.sensorVis.api;

/**
 * A layer of things to draw.
 */
public interface IRenderable {

	void clear();

	String getName();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/** Tells the view that the content changed. */
	void update();

}
