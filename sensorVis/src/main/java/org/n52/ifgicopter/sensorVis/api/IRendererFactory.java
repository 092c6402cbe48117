/*
 * Hands out the interpolation, sensor and text-value renderers.
 */
package org.n52.ifgicopter.sensorVis.api;

public interface IRendererFactory {

	IInterpolationRenderer getInterpolationRenderer();

	ISensorRenderer getSensorRenderer();

	ITextValueRenderer getTextValueRenderer();

}
