package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwindx.examples.analytics.AnalyticSurface;
import gov.nasa.worldwindx.examples.analytics.AnalyticSurfaceAttributes;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

/**
 * Settings for a coloured analytic surface and its legend. minValue and maxValue define the colour
 * range.
 */
public class InterpolationVisualization extends SensorVisVisualisation {

	private static final boolean DEFAULT_DRAW_INTERIOR = true;
	private static final boolean DEFAULT_DRAW_OUTLINE = false;
	private static final boolean DEFAULT_DRAW_SHADOW = true;
	private static final double DEFAULT_OPACITY = 1.0;
	private static final double DEFAULT_OUTLINE_OPACITY = 1.0;
	private static final double DEFAULT_OUTLINE_WIDTH = 2.0;
	private static final double DEFAULT_SHADOW_OPACITY = 1.0;

	public static final double HIGHLIGHT_SIZE_FACTOR = 1.5;

	private static final long serialVersionUID = 6763170458159557461L;

	public static final Color USE_FOR_INTERPOLATION_COLOR = Color.WHITE;
	public static final Font USE_FOR_INTERPOLATION_FONT = Font.decode("Arial-BOLD-14");
	public static final String USE_FOR_INTERPOLATION_STRING = "*";

	/**
	 * Indicates whether to scale the alpha value of each cell's color according to the value that cell represents. Each pixel's opacity is scale from zero
	 * for pixels representing the minimum value to the pixel's configured opacity [<code>alpha</code>] for pixels representing the maximum value. Values
	 * other than the minimum and maximum are scaled relative to those values. The default value is <code>false</code>.
	 */
	public boolean adjustOpacity = false;

	public AnalyticSurfaceAttributes attr;

	public InterpolationLegend legend;

	public double maxValue;

	public double minValue;

	public AnalyticSurface surface;

	public String title;

	public double[] values;

	public InterpolationVisualization() {
		super();

		// Runs before the surface exists, with min and max still 0. This works only because title
		// is still null, so update returns before reading surface.
		this.legend = InterpolationLegend.create(this, new double[] { minValue, maxValue });
		this.surface = new AnalyticSurface();

		this.attr = new AnalyticSurfaceAttributes();
		this.attr.setDrawShadow(DEFAULT_DRAW_SHADOW);
		this.attr.setDrawInterior(DEFAULT_DRAW_INTERIOR);
		this.attr.setDrawOutline(DEFAULT_DRAW_OUTLINE);
		this.attr.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
		this.attr.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
		this.attr.setInteriorOpacity(DEFAULT_OPACITY);
		this.attr.setShadowOpacity(DEFAULT_SHADOW_OPACITY);

		// The surface keeps this attribute object, so later changes to attr apply to the drawn
		// surface.
		this.surface.setSurfaceAttributes(attr);
	}

	/**
	 * Expects values to be non-null, with one entry per grid point in grid order. The surface's
	 * sector and dimensions must already be set.
	 */
	public void calculateGrid() {
		// Create a color for each grid element according to its value.
		ArrayList<AnalyticSurface.GridPointAttributes> gridPointList = new ArrayList<AnalyticSurface.GridPointAttributes>();
		for (int i = 0; i < values.length; i++) {
			double v = values[i];
			gridPointList.add(createColorGradientAttributes(v));
		}

		// Configure the analytic surface. This assumes the sector and dimensions have already been set.
		this.surface.setValues(gridPointList);
		// Rebuilds the legend so its labels match the current minValue and maxValue.
		this.legend.update(this, new double[] { minValue, maxValue });
	}

	public AnalyticSurface.GridPointAttributes createColorGradientAttributes(double v) {
		// With adjustOpacity, the minimum value becomes fully transparent.
		Color color = calculateColor(v, minValue, maxValue, adjustOpacity);
		return AnalyticSurface.createGridPointAttributes(v, color);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InterpolationVisualization [");
		sb.append(" min,max: ");
		sb.append(minValue);
		sb.append(",");
		sb.append(maxValue);
		sb.append(", sector: ");
		sb.append(surface.getSector());
		sb.append("]");
		return sb.toString();
	}

}
