package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.SurfaceIcon;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.BasicMarkerShape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;

import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.api.ISensorTrackFader;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindDataSensorPosition;

/**
 * All drawing settings of one sensor platform's track; WorldWindSensorRenderer reads and writes
 * its fields, and it is saved and loaded with Java serialization. Sizes of points are in pixels,
 * the contour size in metres.
 */
public class SensorVisualization extends SensorVisVisualisation {

	private static final long serialVersionUID = 4319834553394009120L;

	/** Diameter of the shadow image in pixels. */
	private static final int SHADOW_IMAGE_SIZE = 32;

	/** Shadow scale per pixel of position size: 8 pixels give a shadow of about 2 m. */
	private static final double SHADOW_SCALE_PER_PIXEL = 1 / 12.0;

	/** Smallest marker size in metres, below the size of a pixel at every zoom used here. */
	public static final double MIN_MARKER_SIZE = 0.01;

	private static transient BufferedImage shadowImage;

	private String id;

	// track points
	public boolean sensorTrackPointsVisible = true;
	public Color sensorTrackPointColor = Color.YELLOW;
	public double sensorTrackPointOpacity = 1.0;
	public ISensorRenderer.RenderingDimensions sensorTrackPointDim = ISensorRenderer.RenderingDimensions.THREE;

	// values shown by the points
	public boolean valueColoredPoints = false;
	public boolean valueSizedPoints = false;
	public String valueColoredObservedProperty;
	public boolean valueColoredInterpolateOpacity = false;

	// shadows of the points on the ground
	public boolean shadowVisible = true;
	public double shadowOpacity = 0.5;
	public double shadowScale;

	// track line
	public boolean sensorTrackLineVisible = true;
	public Color sensorTrackLineColor = Color.WHITE;
	public double sensorTrackLineOpacity = 0.8;
	public double sensorTrackSize = 2;
	public ISensorRenderer.RenderingDimensions sensorTrackLineDim = ISensorRenderer.RenderingDimensions.THREE;
	public boolean sensorTrackLineCurtainVisible = false;
	public boolean sensorTrackLineCurtainInteriorVisible = false;
	public boolean sensorTrackArrowsVisible = false;

	public boolean horizontalShadowVisible = false;
	public boolean referenceBoxVisible = false;

	public ISensorRenderer.ContourMethod contourMethod = ISensorRenderer.ContourMethod.BUFFER;
	public double contourSize = 5;
	public boolean contourVisible = false;

	// current position
	public Color sensorPositionColor = Color.RED;
	public double sensorPositionOpacity = 1.0;
	public double sensorPositionSize = 8;
	public boolean sensorPositionVisible = true;

	// length of the drawn track
	public ISensorRenderer.LengthMethod sensorTrackLengthMethod = ISensorRenderer.LengthMethod.FRACTION;
	public Integer sensorTrackLength = 50;
	public Double sensorTrackLengthFraction = 1.0;
	public Long sensorTrackLengthSeconds = 60L;
	public ISensorTrackFader sensorTrackFader;

	public boolean selectedPositionsHighlighted = false;
	public boolean animateNewPosition = false;

	// value labels
	public boolean valuesTextVisible = false;
	public Collection<String> valuesTextNames = new ArrayList<String>();
	public Font valueTextFont = Font.decode("Arial-PLAIN-12");
	public Color valueTextFontColor = Color.WHITE;

	public SensorVisualization() {
		calculateAndSetShadowScale();
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The shadow grows with the position size. */
	public void calculateAndSetShadowScale() {
		this.shadowScale = this.sensorPositionSize * SHADOW_SCALE_PER_PIXEL;
	}

	private double fade(int index, int count) {
		return (this.sensorTrackFader == null) ? 1.0 : this.sensorTrackFader.fade(index, count);
	}

	/** Opacity of the drawn track point index (0 the oldest) of count. */
	public double getOpacity(int index, int count) {
		return this.sensorTrackPointOpacity * fade(index, count);
	}

	/** Opacity of the shadow index (0 the oldest) of count. */
	public double getShadowOpacity(int index, int count) {
		return this.shadowOpacity * fade(index, count);
	}

	/** Point size for a value: from half to twice the position size between min and max. */
	public double calculateSize(double value, double[] minMax) {
		double t = (minMax[1] > minMax[0]) ? (value - minMax[0]) / (minMax[1] - minMax[0]) : 1.0;
		return this.sensorPositionSize * (0.5 + 1.5 * t);
	}

	public BasicMarkerAttributes createSensorTrackPointAttributes() {
		return new BasicMarkerAttributes(new Material(this.sensorTrackPointColor), BasicMarkerShape.SPHERE,
				this.sensorTrackPointOpacity, this.sensorPositionSize, MIN_MARKER_SIZE);
	}

	/** A round dark icon on the ground below the position. */
	public SurfaceIcon createShadowIcon(WorldWindDataSensorPosition position) {
		SurfaceIcon icon = new SurfaceIcon(getShadowImage(), position.getLatLon());
		icon.setScale(this.shadowScale);
		icon.setOpacity(this.shadowOpacity);
		return icon;
	}

	private static synchronized BufferedImage getShadowImage() {
		if (shadowImage == null) {
			shadowImage = new BufferedImage(SHADOW_IMAGE_SIZE, SHADOW_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = shadowImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.BLACK);
			g.fillOval(0, 0, SHADOW_IMAGE_SIZE - 1, SHADOW_IMAGE_SIZE - 1);
			g.dispose();
		}
		return shadowImage;
	}

	@Override
	public String toString() {
		return "SensorVisualization [id = " + this.id + ", track length " + this.sensorTrackLengthMethod + "]";
	}
}
