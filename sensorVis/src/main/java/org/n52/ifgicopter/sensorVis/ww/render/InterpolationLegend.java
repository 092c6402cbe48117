/*
 * Draws the color scale legend for an interpolated surface: a gradient image with value labels and
 * a title, placed near the lower right of the viewport. create builds the legend and then fills it
 * through update, which is called again whenever the visualization recomputes its grid. update
 * resets visibility, rebuilds the labels and image from the given range and reuses the last
 * computed screen location. render turns the legend visible once a location exists. isVisible and
 * moveLegend supply the rules for when it is shown and where.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.geom.Extent;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.ScreenImage;
import gov.nasa.worldwind.util.WWMath;
import gov.nasa.worldwindx.examples.analytics.AnalyticSurfaceLegend;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

@SuppressWarnings("restriction")
public class InterpolationLegend extends SensorVisLegend {

	private static final double SURFACE_MIN_SCREEN_SIZE_TO_DRAW_LEGEND = 200;

	private InterpolationVisualization vis;

	/**
	 * The legend must be built with this factory so that update runs right after construction.
	 */
	public static InterpolationLegend create(InterpolationVisualization visualisation, double[] minMax) {
		InterpolationLegend legend = new InterpolationLegend(visualisation);
		legend.update(visualisation, minMax);
		return legend;
	}

	private InterpolationLegend(InterpolationVisualization visualisation) {

		this.horizontalOffset = -60;
		this.verticalOffset = 80;

		this.vis = visualisation;

		this.screenLocation = null;
		this.screenImage = new ScreenImage();

		this.visible = false;
	}

	/**
	 * Picks the gradient style from the visualization's visual variable. Any other value yields
	 * null.
	 */
	protected BufferedImage createLegendBufferedImage() {
		BufferedImage bufferedImage = null;

		switch (vis.valueColorVisualVariable) {
		case BRIGHTNESS:
			bufferedImage = createBrightnessGradientLegendImage(vis.legendWidth, vis.legendHeight, (float) vis.maxHue,
					vis.legendBorderColor, vis.adjustOpacity);
			break;
		case HUE:
			bufferedImage = createHueGradientLegendImage(vis.legendWidth, vis.legendHeight, vis.minHue, vis.maxHue,
					vis.legendBorderColor);
			break;
		case SATURATION:
			bufferedImage = createSaturationGradientLegendImage(vis.legendWidth, vis.legendHeight, (float) vis.maxHue,
					vis.legendBorderColor, vis.adjustOpacity);
			break;
		default:
			break;
		}
		return bufferedImage;
	}

	/**
	 * Hides the legend when the surface lies outside the view frustum or covers fewer than 200
	 * pixels on screen.
	 */
	@Override
	protected boolean isVisible(DrawContext dc) {
		Extent extent = vis.surface.getExtent(dc);
		if (!extent.intersects(dc.getView().getFrustumInModelCoordinates())) {
			return false;
		}

		if (WWMath.computeSizeInWindowCoordinates(dc, extent) < SURFACE_MIN_SCREEN_SIZE_TO_DRAW_LEGEND) {
			return false;
		}

		return true;
	}

	/**
	 * Anchors the legend from the viewport's far corner. With an 800x600 viewport and a 100x300
	 * legend, x = 800 - 100 - 60 = 640 and y = 600 - 300 + 80 = 380.
	 */
	@Override
	protected void moveLegend(DrawContext dc) {
		Rectangle rectangle = new Rectangle(Math.max(vis.legendWidth, getWidth(dc)), Math.max(vis.legendHeight,
				getHeight(dc)));

		Rectangle viewport = dc.getView().getViewport();
		int x = (int) Math.round(viewport.getWidth() - rectangle.getWidth()) + horizontalOffset;
		int y = (int) Math.round(viewport.getHeight() - rectangle.getHeight()) + verticalOffset;

		this.screenLocation = new Point(x, y);

		setScreenLocation(this.screenLocation);
	}

	@Override
	public void render(DrawContext dc) {
		if (screenImage.getScreenLocation() != null) {
			this.visible = true;
		}

		super.render(dc);
	}

	/**
	 * A null range or null title leaves a blank, invisible image. The labels and image are rebuilt
	 * on every call, and the opacity follows the surface interior opacity.
	 */
	public void update(InterpolationVisualization visualisation, double[] minMax) {
		this.visible = false;
		this.vis = visualisation;
		this.format = vis.getLegendLabelFormat();
		this.screenImage = new ScreenImage();

		if (minMax == null || vis.title == null) {
			return;
		}

		Iterable<? extends AnalyticSurfaceLegend.LabelAttributes> labelList = AnalyticSurfaceLegend.createDefaultColorGradientLabels(
				minMax[0], minMax[1], format);
		AnalyticSurfaceLegend.LabelAttributes title = AnalyticSurfaceLegend.createDefaultTitle(vis.title);
		this.labels = createColorGradientLegendLabels(vis.legendWidth, vis.legendHeight, minMax[0], minMax[1],
				labelList, title);

		if (screenLocation != null) {
			screenImage.setScreenLocation(screenLocation);
		}

		BufferedImage image = createLegendBufferedImage();
		screenImage.setImageSource(image);

		setOpacity(vis.surface.getSurfaceAttributes().getInteriorOpacity());
	}
}
