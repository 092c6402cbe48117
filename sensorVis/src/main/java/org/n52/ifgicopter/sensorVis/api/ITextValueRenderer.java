package org.n52.ifgicopter.sensorVis.api;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;

/**
 * Draws the chosen values of a position as a label beside it.
 */
public interface ITextValueRenderer {

	void drawLabel(Font valueTextFont, Color valueTextFontColor, ISensorPosition sensorPosition,
			Collection<String> includedData, boolean clampToGround);

}
