/*
 * Keeps the ordered positions of one sensor track, their shadow icons and the running minimum and
 * maximum of every numeric observed property, and draws the track with World Wind. addPosition
 * queues the list changes on the AWT event thread but updates min/max on the calling thread at
 * once. calculateRenderLength and calculateFirstMarkerIndex pick the trailing part of the track
 * that is shown. updateVisualization, render, preRender and getVisibleSector all use that same
 * first index. The current SensorVisualization supplies every display option and can be replaced
 * through the setter or the two-argument preRender and render methods.
 */
package org.n52.ifgicopter.sensorVis.ww.model;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.PreRenderable;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.SurfaceIcon;
import gov.nasa.worldwind.render.markers.MarkerAttributes;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.api.ISensorTrack;
import org.n52.ifgicopter.sensorVis.impl.DataSensorPosition;
import org.n52.ifgicopter.sensorVis.util.Utils;
import org.n52.ifgicopter.sensorVis.ww.render.SensorMarker;
import org.n52.ifgicopter.sensorVis.ww.render.SensorVisualization;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindRendererFactory;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindTextValueRenderer;

public class WorldWindSensorTrack implements ISensorTrack, PreRenderable, Renderable {

	/**
	 * Reapplies the point visibility flag and a fresh set of track point attributes to a new
	 * position's marker before the position joins the list.
	 */
	private class MarkerListUpdater implements Runnable {

		private SensorVisualization visualization;
		private WorldWindDataSensorPosition position;

		public MarkerListUpdater(WorldWindDataSensorPosition wwdsp,
				SensorVisualization visualization) {
			this.position = wwdsp;
			this.visualization = visualization;
		}

		@Override
		public void run() {
			SensorMarker marker = position.getMarker();
			marker.setEnabled(visualization.sensorTrackPointsVisible);
			marker.setAttributes(visualization.createSensorTrackPointAttributes());
		}
	}

	/**
	 * Appends a position on the event thread, dropping the oldest entry (index 0) once the list
	 * grows past MAX_TRACK_SIZE.
	 */
	private class PositionListUpdater implements Runnable {

		private ArrayList<WorldWindDataSensorPosition> positions;
		private WorldWindDataSensorPosition position;

		public PositionListUpdater(ArrayList<WorldWindDataSensorPosition> positions, WorldWindDataSensorPosition toBeAdded) {
			this.positions = positions;
			this.position = toBeAdded;
		}

		@Override
		public void run() {
			positions.add(position);
			if (positions.size() > MAX_TRACK_SIZE) {
				positions.remove(0);
			}
		}
	}

	/**
	 * Builds the shadow icon for a position and appends it, using the same oldest-first trimming
	 * as the position list so both lists stay the same length.
	 */
	private class ShadowListUpdater implements Runnable {

		private ArrayList<SurfaceIcon> shadows;
		private SensorVisualization visualization;
		private WorldWindDataSensorPosition position;

		public ShadowListUpdater(ArrayList<SurfaceIcon> shadowPositions, WorldWindDataSensorPosition wwdsp,
                SensorVisualization sensorVisualization) {
			this.shadows = shadowPositions;
			this.position = wwdsp;
			this.visualization = sensorVisualization;
		}

		@Override
		public void run() {
			SurfaceIcon shadow = visualization.createShadowIcon(position);
			shadows.add(shadow);
			if (shadows.size() > MAX_TRACK_SIZE) {
				shadows.remove(0);
			}
		}
	}

	private static Log log = LogFactory.getLog(WorldWindSensorTrack.class);

	/**
	 * Upper bound for both lists, and also the render length used when no length method applies,
	 * which means the whole track is shown.
	 */
	protected static final int MAX_TRACK_SIZE = Integer.MAX_VALUE / 2;

	public static final String ID_POSTFIX = ".track";

	private String id;

	private HashMap<String, Double> maxValues = new HashMap<String, Double>();
	private HashMap<String, Double> minValues = new HashMap<String, Double>();

	private ArrayList<WorldWindDataSensorPosition> positions = new ArrayList<WorldWindDataSensorPosition>();

	private ArrayList<SurfaceIcon> shadowPositions = new ArrayList<SurfaceIcon>();

	private WorldWindTextValueRenderer textRenderer = (WorldWindTextValueRenderer) WorldWindRendererFactory.getInstance()
			.getTextValueRenderer();

	private SensorVisualization visualization;

	public WorldWindSensorTrack(String id, SensorVisualization renderingOptions) {
		this.id = id;
		this.visualization = renderingOptions;
	}

	/**
	 * The three updaters are queued in this order and run in that order on the event thread, so
	 * the marker is set up before the position becomes visible to rendering. Any other
	 * ISensorPosition implementation is only logged and dropped.
	 */
	@Override
	public void addPosition(ISensorPosition position) {
		if (position instanceof WorldWindDataSensorPosition) {
			WorldWindDataSensorPosition wwdsp = (WorldWindDataSensorPosition) position;
			EventQueue.invokeLater(new MarkerListUpdater(wwdsp, visualization));
			EventQueue.invokeLater(new PositionListUpdater(positions, wwdsp));
			EventQueue.invokeLater(new ShadowListUpdater(shadowPositions, wwdsp, visualization));
			// Runs on the caller's thread, so min/max can include a position that is not yet in
			// the list.
			updateMinMax(wwdsp);
		} else {
			log.error("Cannot add position, illegal class: " + position);
		}
	}

	/**
	 * Start index of the shown tail: with 10 positions and a render length of 4, markerCount is 4
	 * and the first index is 6. With a render length of 20, markerCount is 10 and the first index
	 * is 0.
	 */
	private int calculateFirstMarkerIndex() {
		int renderLength = calculateRenderLength();
		int markerCount = Math.min(positions.size(), renderLength);
		int firstMarker = Math.max(0, positions.size() - markerCount);
		return firstMarker;
	}

	/**
	 * Returns how many of the newest positions to show. With no matching method it returns
	 * MAX_TRACK_SIZE, which shows everything.
	 */
	public int calculateRenderLength() {
		int renderLength = MAX_TRACK_SIZE;
		ISensorRenderer.LengthMethod method = visualization.sensorTrackLengthMethod;
		if (method == ISensorRenderer.LengthMethod.FRACTION) {
			// FRACTION uses the shadow count: with 10 shadows and a fraction of 0.25, ceil(2.5)
			// gives 3.
			renderLength = (int) Math.ceil(shadowPositions.size() * visualization.sensorTrackLengthFraction);
		}
		else if (method == ISensorRenderer.LengthMethod.ABSOLUTE) {
			renderLength = visualization.sensorTrackLength;
		}
		else if (method == ISensorRenderer.LengthMethod.AGE) {
			Date now = new Date();
			long maxAgeMillis = now.getTime() - visualization.sensorTrackLengthSeconds * 1000L;
			Date maxAge = new Date(maxAgeMillis);

			int foundPositions = 0;
			for (WorldWindDataSensorPosition wwdsp : positions) {
				Date time = wwdsp.getTime();
				if (time.before(maxAge)) {
					foundPositions++;
				}
			}
			renderLength = positions.size() - foundPositions;
			return renderLength;
		}
		return renderLength;
	}

	@Override
	public double[] getBoundingBox() {
		return Utils.getBoundingBox(positions);
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * On an empty track, get(-1) throws IndexOutOfBoundsException.
	 */
	@Override
	public ISensorPosition getLastPosition() {
		return positions.get(positions.size() - 1);
	}

	/**
	 * Returns {min, max} for a property only after at least one numeric value of it was seen;
	 * otherwise null.
	 */
	@Override
	public double[] getMinMaxValues(String observedProperty) {
		if (minValues.containsKey(observedProperty) && maxValues.containsKey(observedProperty)) {
			return new double[] { minValues.get(observedProperty), maxValues.get(observedProperty) };
		}
		else {
			return null;
		}
	}

	@Override
	public Collection<? extends ISensorPosition> getPositions() {
		// Returns the internal list itself, which the event thread keeps modifying.
		return positions;
	}

	/**
	 * Unions the sectors of shown positions whose marker is not effectively transparent (opacity
	 * 0.001 or more). Returns null when none qualify.
	 */
	public Sector getVisibleSector() {
		Sector s = null;
		for (int i = calculateFirstMarkerIndex(); i < positions.size(); i++) {
			WorldWindDataSensorPosition pos = positions.get(i);
			double opacity = pos.getMarker().getAttributes().getOpacity();
			if (opacity < 0.001) {
				continue;
			}
			if (s == null) {
				s = pos.getSector();
			}
			else {
				s = s.union(pos.getSector());
			}
		}
		return s;
	}

	public SensorVisualization getVisualization() {
		return visualization;
	}

	public void setVisualization(SensorVisualization visualization) {
		this.visualization = visualization;
	}

	@Override
	public void preRender(DrawContext dc) {
		if (visualization.shadowVisible) {
			for (SurfaceIcon si : shadowPositions) {
				si.preRender(dc);
			}
		}
	}

	/**
	 * Stores the given options first so that the following preRender pass, and later render calls,
	 * use them.
	 */
	public void preRender(DrawContext dc, SensorVisualization options) {
		this.visualization = options;

		preRender(dc);
	}

	@Override
	public void render(DrawContext dc) {
		// Nothing is drawn until a visualization has been set.
		if (visualization == null) {
			return;
		}

		if (visualization.valuesTextVisible) {
			int firstMarker = calculateFirstMarkerIndex();

			textRenderer.setDrawContext(dc);

			for (int i = firstMarker; i < positions.size(); i++) {
				WorldWindDataSensorPosition wwdsp = positions.get(i);
				// Labels are clamped to the ground only when track points are drawn in two
				// dimensions.
				boolean clampToGround = visualization.sensorTrackPointDim == ISensorRenderer.RenderingDimensions.TWO;
				textRenderer.drawLabel(visualization.valueTextFont, visualization.valueTextFontColor, wwdsp,
						visualization.valuesTextNames, clampToGround);
			}
		}

		// All shadow icons are rendered; those outside the shown tail were given opacity 0 in
		// updateVisualization.
		if (visualization.shadowVisible) {
			for (SurfaceIcon si : shadowPositions) {
				si.render(dc);
			}
		}
	}

	/**
	 * Only swaps in the options; drawing happens in render(DrawContext).
	 */
	public void render(DrawContext dc, SensorVisualization options) {
		this.visualization = options;
	}

	@Override
	public String toString() {
		return "SensorTrack [id=" + id + "]";
	}

	/**
	 * Values that are not Numbers are skipped. The first numeric value of a property becomes both
	 * its minimum and maximum; later values widen the range.
	 */
	public void updateMinMax(DataSensorPosition wwdsp) {
		Collection<String> observedProperties = wwdsp.getObservedProperties();
		for (String key : observedProperties) {
			Object obj = wwdsp.getObservedProperty(key);
			if (obj instanceof Number) {
				Number n = (Number) obj;
				Double value = n.doubleValue();

				double valueForComparison = n.doubleValue();

				if (!minValues.containsKey(key)) {
					minValues.put(key, value);
				}
				else {
					double oldMin = minValues.get(key);
					value = Math.min(oldMin, valueForComparison);
					minValues.put(key, value);
				}

				value = n.doubleValue();

				if (!maxValues.containsKey(key)) {
					maxValues.put(key, value);
				}
				else {
					double oldMax = maxValues.get(key);
					value = Math.max(oldMax, valueForComparison);
					maxValues.put(key, value);
				}
			}
		}
	}

	/**
	 * Must run after positions change or options change, since markers and shadows keep the
	 * attributes set here until the next call.
	 */
	public void updateVisualization() {
		int firstMarker = calculateFirstMarkerIndex();
		int markerCount = Math.min(positions.size(), calculateRenderLength());

		if (log.isDebugEnabled()) {
			log.debug(String.format("Updating WorldWindSensorTrack [%s] ... showing %s markers starting at no. %s",
					getId(), markerCount, firstMarker));
		}

		double[] minMax = getMinMaxValues(visualization.valueColoredObservedProperty);

		int i = 0;
		for (WorldWindDataSensorPosition wwdsp : positions) {

			MarkerAttributes attributes = wwdsp.getMarker().getAttributes();
			// Markers before the shown tail, or all markers when track points are hidden, are
			// disabled rather than removed.
			if (i < firstMarker || !visualization.sensorTrackPointsVisible) {
				wwdsp.getMarker().setEnabled(false);
			}
			else {
				wwdsp.getMarker().setEnabled(true);

				// The position within the shown tail (0 = oldest shown) drives the fade, so
				// opacity depends on where a marker sits in the tail, not on its age.
				int markerVizIdx = i - firstMarker;

				attributes.setMarkerPixels(visualization.sensorPositionSize);

				double opacity = visualization.getOpacity(markerVizIdx, markerCount);
				attributes.setOpacity(opacity);

				if (wwdsp.isVisible()) {
					Color color = visualization.sensorTrackPointColor;
					// Value coloring needs a known min/max for the chosen property; without one
					// the plain track point color is used.
					if (visualization.valueColoredPoints && minMax != null) {
						Number value = (Number) wwdsp.getObservedProperty(visualization.valueColoredObservedProperty);
						color = visualization.calculateColor(value.doubleValue(), minMax[0], minMax[1],
								visualization.valueColoredInterpolateOpacity);
					}

					attributes.setMaterial(new Material(color));

					wwdsp.setHighlighted(wwdsp.isHighlighted());

					// The size scales with the same property that drives the coloring.
					if (visualization.valueSizedPoints && minMax != null) {
						Number value = (Number) wwdsp.getObservedProperty(visualization.valueColoredObservedProperty);
						double sizePixels = visualization.calculateSize(value.doubleValue(), minMax);
						attributes.setMarkerPixels(sizePixels);
					}
					else {
						attributes.setMarkerPixels(visualization.sensorPositionSize);
					}
				}
			}
			i++;
		}

		if (visualization.shadowVisible) {
			for (int j = 0; j < shadowPositions.size(); j++) {
				SurfaceIcon si = shadowPositions.get(j);
				double opacity;
				// Shadows before the first shown index are hidden. Others fade by their index,
				// though the count passed here is the full shadow count rather than markerCount.
				if (j < firstMarker) {
					opacity = 0;
				}
				else {
					int markerVizIdx = j - firstMarker;
					opacity = visualization.getShadowOpacity(markerVizIdx, shadowPositions.size());
					// Tiny opacities are flattened to exactly zero.
					if (opacity < 0.001) {
						opacity = 0;
					}
				}
				si.setOpacity(opacity);
				si.setScale(visualization.shadowScale);
			}

		}

	}

}
