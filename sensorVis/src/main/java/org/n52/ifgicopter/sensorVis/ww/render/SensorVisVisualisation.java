package org.n52.ifgicopter.sensorVis.ww.render;

import java.awt.Color;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.Format;

import org.n52.ifgicopter.sensorVis.SensorVis;

/**
 * Colours for values and the look of their legend. Hues run from 0 to 1 (0 and 1 red, 1/3
 * green, 2/3 blue); by default low values are blue and high values red.
 */
public class SensorVisVisualisation implements Serializable {

	private static final long serialVersionUID = -2334460325429478237L;

	public double minHue = 2.0 / 3.0;

	public double maxHue = 0.0;

	public SensorVis.ColourVisualVariable valueColorVisualVariable = SensorVis.ColourVisualVariable.HUE;

	public int legendWidth = 30;

	public int legendHeight = 200;

	public Color legendBorderColor = Color.WHITE;

	public Format getLegendLabelFormat() {
		return new DecimalFormat("#.##");
	}

	/**
	 * Colour of a value between min and max (a max not above min gives the max colour): the hue
	 * between minHue and maxHue, or the brightness or saturation of maxHue. With adjustOpacity
	 * the alpha runs from 0 at min to 1 at max.
	 */
	public Color calculateColor(double value, double min, double max, boolean adjustOpacity) {
		double t = (max > min) ? (value - min) / (max - min) : 1.0;
		t = Math.max(0, Math.min(1, t));
		int rgb;
		switch (this.valueColorVisualVariable) {
			case BRIGHTNESS:
				rgb = Color.HSBtoRGB((float) this.maxHue, 1f, (float) t);
				break;
			case SATURATION:
				rgb = Color.HSBtoRGB((float) this.maxHue, (float) t, 1f);
				break;
			default:
				rgb = Color.HSBtoRGB((float) (this.minHue + (this.maxHue - this.minHue) * t), 1f, 1f);
				break;
		}
		Color c = new Color(rgb);
		if (adjustOpacity) {
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(t * 255));
		}
		return c;
	}
}
