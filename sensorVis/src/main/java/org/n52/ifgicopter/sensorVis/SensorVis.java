package org.n52.ifgicopter.sensorVis;

/**
 * Shared definitions of the sensor visualisation.
 */
public class SensorVis {

	/**
	 * The visual variable that shows a value in a colour: the hue between a minimum and a maximum
	 * hue, or the brightness or saturation of the maximum hue.
	 */
	public enum ColourVisualVariable {
		HUE, BRIGHTNESS, SATURATION
	}

}
