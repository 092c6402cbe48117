/*
 * Keeps one interpolation together with its drawing settings: whether the interior and outline are
 * drawn and how opaque each is, the outline width, and the colour visual variable with its hue
 * range. It also holds whether used or selected positions are highlighted and the layers that show
 * the result. Most settings come as a getter and setter pair.
 */
package org.n52.ifgicopter.sensorVis.api;

import java.util.Collection;

import org.n52.ifgicopter.sensorVis.SensorVis;

/**
 * Shows one interpolation at a time, with its drawing settings.
 */
public interface IInterpolationRenderer {

	boolean getAdjustOpacity();

	double getInteriorOpacity();

	IInterpolation getInterpolation();

	double[] getMinMaxHue();

	double getOutlineOpacity();

	double getOutlineWidth();

	Collection<IRenderable> getRenderables();

	SensorVis.ColourVisualVariable getVisualVariable();

	boolean isDrawInterior();

	boolean isDrawOutline();

	boolean isHighlightSelectedPositions();

	boolean isHighlightUsedPositions();

	/** @return true once an interpolation is shown */
	boolean isValid();

	void setAdjustOpacity(boolean adjustOpacity);

	void setDrawInterior(boolean drawInterior);

	void setDrawOutline(boolean drawOutline);

	void setHighlightSelectedPositions(boolean highlight);

	void setHighlightUsedPositions(boolean highlight);

	void setInteriorOpacity(double opacity);

	void setInterpolation(IInterpolation interpolation);

	void setMinMaxHue(double[] minMax);

	void setOutlineOpacity(double opacity);

	void setOutlineWidth(double width);

	void setVisualVariable(SensorVis.ColourVisualVariable variable);

}
