/*
 * Keeps the World Wind sensor platforms that have been registered and selects one as current, then
 * feeds their drawables into two layers: a renderable layer for non-marker shapes and a marker
 * layer for markers. Each getter reads a field of the current platform's SensorVisualization. Each
 * setter writes that field, calls updateVisualization on the current platform and refreshes the
 * layer or layers that show the property. setSensor has to be called with a
 * WorldWindSensorPlatform first: until then getCurrentVisualisation returns null and every getter
 * and setter except setSensorTrackFader throws a NullPointerException. showAllSensors decides
 * whether the layers hold every registered platform or only the current one, and visualizations
 * can be saved to and loaded from files through Utils.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.markers.Marker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.IRenderable;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.api.ISensorTrackFader;
import org.n52.ifgicopter.sensorVis.util.Utils;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;

/**
 * All display settings live in the current platform's visualization object rather than in this
 * renderer, so switching sensors with setSensor also switches which settings the getters and
 * setters act on.
 */
public class WorldWindSensorRenderer implements ISensorRenderer {

	private static final String LAYER_NAME = "Sensor Platforms";
	private static Log log = LogFactory.getLog( WorldWindSensorRenderer.class );

	/**
	 * Null until setSensor receives a WorldWindSensorPlatform, and it is never reset to null
	 * afterwards.
	 */
	private WorldWindSensorPlatform currentSensor;
	/**
	 * Receives markers through set(...) in renderPlatform and renderPlatforms; the setters refresh
	 * it when the property they change is shown by markers.
	 */
	private WorldWindMarkerLayer markerLayer;
	/**
	 * Receives each platform's Renderable iterables through add(...); the setters refresh it when
	 * the property they change is drawn as a non-marker shape.
	 */
	private WorldWindRenderableLayer renderableLayer;
	/**
	 * Registered platforms in the order they were added; contains() keeps duplicates out, and
	 * lookups by indexOf rely on the equals of the platform that is passed in.
	 */
	private List<WorldWindSensorPlatform> sensorPlatforms;
	
	/**
	 * Set only when switching track points to 2D hid a shadow that was visible, so a later switch
	 * back to 3D turns the shadow on again; this one flag is shared by all platforms, not kept per
	 * visualization.
	 */
	private boolean setShadowInvisibleFor2D = false;
	private boolean showAllSensors = false;

	/**
	 * Both layers start empty and no platform is selected, so nothing is drawn until setSensor
	 * runs.
	 */
	public WorldWindSensorRenderer() {
		sensorPlatforms = new ArrayList<WorldWindSensorPlatform>();
		this.renderableLayer = new WorldWindRenderableLayer("Sensor Platforms (non-markers)", true, false);
		this.markerLayer = new WorldWindMarkerLayer("Sensor Platforms (markers)", true, false, false	);
	}

	public ContourMethod getContourMethod() {
		return getCurrentVisualisation().contourMethod;
	}

	public double getContourSize() {
		return getCurrentVisualisation().contourSize;
	}

	/**
	 * setSensorTrackFader is the only caller that checks for the null result; every other accessor
	 * dereferences it directly.
	 */
	private SensorVisualization getCurrentVisualisation() {
		if (currentSensor == null) {
			return null;
		}
		return currentSensor.getVisualization();
	}

	/**
	 * Returns a new two-element array, minHue at index 0 and maxHue at index 1, the same layout
	 * setMinMaxHue reads.
	 */
	public double[] getMinMaxHue() {
		return new double[] { getCurrentVisualisation().minHue,
				getCurrentVisualisation().maxHue };
	}

	/**
	 * Builds a new list on each call, renderable layer first and marker layer second; it holds the
	 * layer objects themselves, so later clear and set calls on them change what callers already
	 * hold.
	 */
	public Collection<IRenderable> getRenderables() {
		ArrayList<IRenderable> renderables = new ArrayList<IRenderable>();
		renderables.add(this.renderableLayer);
		renderables.add(this.markerLayer);
		return renderables;
	}

	public ISensorPlatform getSensor() {
		return this.currentSensor;
	}

	public Color getSensorPositionColor() {
		return getCurrentVisualisation().sensorPositionColor;
	}

	public double getSensorPositionOpacity() {
		return getCurrentVisualisation().sensorPositionOpacity;
	}

	public double getSensorPositionSize() {
		return getCurrentVisualisation().sensorPositionSize;
	}

	public ISensorTrackFader getSensorTrackFader() {
		return getCurrentVisualisation().sensorTrackFader;
	}

	public Integer getSensorTrackLength() {
		return getCurrentVisualisation().sensorTrackLength;
	}

	public Long getSensorTrackLengthAge() {
		return getCurrentVisualisation().sensorTrackLengthSeconds;
	}

	public Double getSensorTrackLengthFraction() {
		return getCurrentVisualisation().sensorTrackLengthFraction;
	}

	public LengthMethod getSensorTrackLengthMethod() {
		return getCurrentVisualisation().sensorTrackLengthMethod;
	}

	/**
	 * The return type follows the stored method: ABSOLUTE gives the Integer, FRACTION the Double
	 * and AGE the Long. For example, after setSensorTrackLengthFraction(0.5) this returns 0.5 even
	 * if an absolute length was set before. A null method matches no branch and ends in the
	 * IllegalStateException.
	 */
	public Object getSensorTrackLengthValue() {
		LengthMethod currentMethod = getCurrentVisualisation().sensorTrackLengthMethod;
		if (currentMethod == LengthMethod.ABSOLUTE) {
			return getSensorTrackLength();
		}
		else if (currentMethod == LengthMethod.FRACTION) {
			return getSensorTrackLengthFraction();
		}
		else if (currentMethod == LengthMethod.AGE) {
			return getSensorTrackLengthAge();
		}
		else {
			throw new IllegalStateException("The LengthMethod in the current visualisation is not handled! " + currentMethod);
		}
	}
	
	public Color getSensorTrackLineColor() {
		return getCurrentVisualisation().sensorTrackLineColor;
	}

	public RenderingDimensions getSensorTrackLineDim() {
		return getCurrentVisualisation().sensorTrackLineDim;
	}

	public double getSensorTrackLineOpacity() {
		return getCurrentVisualisation().sensorTrackLineOpacity;
	}

	public Color getSensorTrackPointColor() {
		return getCurrentVisualisation().sensorTrackPointColor;
	}

	public RenderingDimensions getSensorTrackPointDim() {
		return getCurrentVisualisation().sensorTrackPointDim;
	}

	public double getSensorTrackPointOpacity() {
		return getCurrentVisualisation().sensorTrackPointOpacity;
	}

	public double getSensorTrackSize() {
		return getCurrentVisualisation().sensorTrackSize;
	}

	public double getShadowOpacity() {
		return getCurrentVisualisation().shadowOpacity;
	}

	public SensorVis.ColourVisualVariable getValueColoredVisualVariable() {
		return getCurrentVisualisation().valueColorVisualVariable;
	}

	public boolean isAnimateNewPositions() {
		return getCurrentVisualisation().animateNewPosition;
	}

	public boolean isContourVisible() {
		return getCurrentVisualisation().contourVisible;
	}

	public boolean isHorizontalShadowVisible() {
		return getCurrentVisualisation().horizontalShadowVisible;
	}

	public boolean isReferenceBoxVisible() {
		return getCurrentVisualisation().referenceBoxVisible;
	}

	public boolean isSelectedPositionsHighlightVisible() {
		return getCurrentVisualisation().selectedPositionsHighlighted;
	}

	public boolean isSensorPositionVisible() {
		return getCurrentVisualisation().sensorPositionVisible;
	}

	public boolean isSensorTrackArrowsVisible() {
		return getCurrentVisualisation().sensorTrackArrowsVisible;
	}

	public boolean isSensorTrackLineCurtainInteriorVisible() {
		return getCurrentVisualisation().sensorTrackLineCurtainInteriorVisible;
	}

	public boolean isSensorTrackLineCurtainVisible() {
		return getCurrentVisualisation().sensorTrackLineCurtainVisible;
	}

	public boolean isSensorTrackLineVisible() {
		return getCurrentVisualisation().sensorTrackLineVisible;
	}

	public boolean isSensorTrackPointsVisible() {
		return getCurrentVisualisation().sensorTrackPointsVisible;
	}

	public boolean isShadowVisible() {
		return getCurrentVisualisation().shadowVisible;
	}

	public boolean isValueColoredPointsVisible() {
		return getCurrentVisualisation().valueColoredPoints;
	}
	
	public boolean isValueSizedPointsVisible() {
		return getCurrentVisualisation().valueSizedPoints;
	}

	public boolean isValuesTextVisible() {
		return getCurrentVisualisation().valuesTextVisible;
	}

	/**
	 * Replaces the visualization of any registered platform, not only the current one, and then
	 * refreshes both layers. The platform must already be registered: otherwise indexOf returns -1
	 * and get throws, which is why the String overload checks contains first. Any object that is
	 * not a SensorVisualization is logged and changes nothing.
	 */
	public void loadVisualization(ISensorPlatform sensorPlatform, Object loadedVis) {
		if (loadedVis instanceof SensorVisualization) {
			SensorVisualization lv = (SensorVisualization) loadedVis;
			// The id comes from the platform's identifier plus ".vis"; for example, "uav1" becomes
			// "uav1.vis". The id is overwritten no matter which platform the file was saved from.
			lv.setId(sensorPlatform.getUniqueIdentifier() + ".vis");
			WorldWindSensorPlatform platform = this.sensorPlatforms.get(this.sensorPlatforms.indexOf(sensorPlatform));
			// The previous visualization is kept only so that the debug log can show it.
			SensorVisualization old = platform.setVisualization(lv);
			platform.updateVisualization();
			this.markerLayer.update();
			this.renderableLayer.update();
			if (log.isDebugEnabled()) {
				log.debug("Replaced old visualization of " + sensorPlatform + ".\n\tOLD: " + old + "\n\tNEW: " + lv);
			}
		}
		else {
			log.fatal("Loaded object class not supported! Require " + SensorVisualization.class.getName());
		}
	}

	/**
	 * Registration is checked before the file is read, so an unknown platform never causes a load.
	 * A null or wrongly typed result from Utils.loadObject fails the instanceof test and is only
	 * logged.
	 */
	public void loadVisualization(ISensorPlatform sensorPlatform, String filename) {
		if (!this.sensorPlatforms.contains(sensorPlatform)) {
			log.error("Sensor Platform not available, cannot load visualization!");
			return;
		}
		Object loadedObj = Utils.loadObject(filename);
		if (loadedObj instanceof SensorVisualization) {
			SensorVisualization loadedVis = (SensorVisualization) loadedObj;
			loadVisualization(sensorPlatform, loadedVis);
		}
		else {
			log.error("Loaded object was not a valid sensor visualization!");
		}
	}

	/**
	 * Writes the visualization of the given platform, which need not be the current one;
	 * unregistered platforms are logged and skipped.
	 */
	public void saveVisualization(ISensorPlatform sensorPlatform, String filename) {
		if (!this.sensorPlatforms.contains(sensorPlatform)) {
			log.error("Sensor Platform not available, cannot save it's visualization!");
			return;
		}
		SensorVisualization vis = this.sensorPlatforms.get(this.sensorPlatforms.indexOf(sensorPlatform)).getVisualization();
		Utils.saveObject(vis, filename);
	}

	/**
	 * This setter only stores the flag and triggers neither updateVisualization nor a layer
	 * refresh.
	 */
	public void setAnimateNewPositions(boolean animate) {
		getCurrentVisualisation().animateNewPosition = animate;
		if (log.isDebugEnabled()) {
			log.debug("Changed value for animate new positions to " + animate);
		}
	}

	/**
	 * The contour method affects both markers and shapes, so both layers are refreshed here,
	 * whereas contour size and visibility below only refresh the renderable layer.
	 */
	public void setContourMethod(ContourMethod method) {
		getCurrentVisualisation().contourMethod = method;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for contour method to " + method);
		}
	}

	public void setContourSize(double size) {
		getCurrentVisualisation().contourSize = size;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for contour size to " + size);
		}
	}

	public void setContourVisible(boolean visible) {
		getCurrentVisualisation().contourVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for contour visible to " + visible);
		}
	}

	public void setHorizontalShadowVisible(boolean visible) {
		getCurrentVisualisation().horizontalShadowVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for horizontal shadow visibility to " + visible);
		}
	}

	/**
	 * minMax needs at least two elements. A one-element array sets minHue and then throws before
	 * maxHue changes. Only the marker layer is refreshed.
	 */
	public void setMinMaxHue(double[] minMax) {
		getCurrentVisualisation().minHue = minMax[0];
		getCurrentVisualisation().maxHue = minMax[1];
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed values for minMax hue to " + Arrays.toString(minMax));
		}
	}

	public void setReferenceBoxVisible(boolean visible) {
		getCurrentVisualisation().referenceBoxVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for reference box visibility to " + visible);
		}
	}

	public void setSelectedPositionsHighlight(boolean highlighted) {
		getCurrentVisualisation().selectedPositionsHighlighted = highlighted;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for selected positions highlighted to "
					+ highlighted);
		}
	}

	/**
	 * Registers the platform if it is new, redraws the layers and makes it current. Any other
	 * ISensorPlatform type is logged and leaves both the list and the current sensor unchanged. In
	 * show-all mode every registered platform, including a new one, is redrawn; otherwise the
	 * layers are cleared and show only this platform.
	 */
	public void setSensor(ISensorPlatform sensorPlatform) {
		if (sensorPlatform instanceof WorldWindSensorPlatform) {
			WorldWindSensorPlatform wwsp = (WorldWindSensorPlatform) sensorPlatform;
			if (!this.sensorPlatforms.contains(wwsp)) {
				this.sensorPlatforms.add(wwsp);
				if (log.isDebugEnabled()) {
					log.debug("NEW SENSOR PLATFORM: " + sensorPlatform);
				}
			}
			if (showAllSensors) {
				renderPlatforms(this.sensorPlatforms);
			}
			else {
				renderPlatform(wwsp);
			}
			// The platform is assigned after rendering; the render methods take it as an argument,
			// so they do not depend on this field being updated yet.
			this.currentSensor = wwsp;
			this.currentSensor.updateVisualization();

			if (log.isDebugEnabled()) {
				log.debug("Current sensor set: " + sensorPlatform + " using renderable " + renderableLayer);
			}
		}
		else {
			log.warn("Cannot render given sensor, unsupported runtime type: " + sensorPlatform);
		}
	}

	/**
	 * Clears both layers first, so any other platform's shapes and markers are removed. It then
	 * enables both layers and refreshes them once they have been filled. A null argument throws at
	 * getRenderables after the layers are already cleared.
	 */
	private void renderPlatform(WorldWindSensorPlatform wwsp) {
		this.renderableLayer.clear();
		this.markerLayer.clear();
		Iterable<? extends Renderable> renderables = wwsp.getRenderables();
		renderableLayer.add(renderables);
		renderableLayer.setEnabled(true);
		markerLayer.set(wwsp.getMarkers());
		markerLayer.setEnabled(true);
		renderableLayer.update();
		markerLayer.update();
	}

	/**
	 * Gathers drawables from every platform in list order: renderables are added platform by
	 * platform, while markers are collected into one list and passed in a single set call. For
	 * example, two platforms with three markers each give a list of six.
	 */
	private void renderPlatforms(Collection<WorldWindSensorPlatform> platforms) {
		this.renderableLayer.clear();
		this.markerLayer.clear();
		for (WorldWindSensorPlatform wwsp : platforms) {
			Iterable<? extends Renderable> renderables = wwsp.getRenderables();
			renderableLayer.add(renderables);
		}
		renderableLayer.setEnabled(true);
		
		ArrayList<Marker> markers = new ArrayList<Marker>();
		for (WorldWindSensorPlatform wwsp : platforms) {
			markers.addAll(wwsp.getMarkers());
		}
		markerLayer.set(markers);
		markerLayer.setEnabled(true);
		
		this.renderableLayer.update();
		this.markerLayer.update();
	}

	public void setSensorPositionColor(Color color) {
		getCurrentVisualisation().sensorPositionColor = color;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor position color to " + color);
		}
	}

	public void setSensorPositionOpacity(double opacity) {
		getCurrentVisualisation().sensorPositionOpacity = opacity;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor position opacity to " + opacity);
		}
	}

	/**
	 * The shadow scale is recalculated from the new size before updateVisualization, so the
	 * refresh and the debug message both use the new scale.
	 */
	public void setSensorPositionSize(double size) {
		getCurrentVisualisation().sensorPositionSize = size;
		getCurrentVisualisation().calculateAndSetShadowScale();
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor position size to " + size + " and the shadow scale accordingly to " + getCurrentVisualisation().shadowScale);
		}
	}

	public void setSensorPositionVisible(boolean visible) {
		getCurrentVisualisation().sensorPositionVisible = visible;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor position visible to " + visible);
		}
	}

	public void setSensorTrackArrowsVisible(boolean visible) {
		getCurrentVisualisation().sensorTrackArrowsVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for sensor track arrows "
					+ visible);
		}
	}

	/**
	 * The only setter that tolerates a missing sensor: it returns quietly instead of throwing.
	 */
	public void setSensorTrackFader(ISensorTrackFader fader) {
		if (this.getCurrentVisualisation() == null) {
			// We can't save anything without a sensor selected
			return;
		}
		
		getCurrentVisualisation().sensorTrackFader = fader;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track fader to " + fader);
		}
	}

	/**
	 * Setting an absolute length also switches the length method to ABSOLUTE. Any fraction or age
	 * stored earlier is kept but ignored by getSensorTrackLengthValue. Both layers are refreshed
	 * because track length affects markers and lines.
	 */
	public void setSensorTrackLength(Integer length) {
		getCurrentVisualisation().sensorTrackLength = length;
		getCurrentVisualisation().sensorTrackLengthMethod = LengthMethod.ABSOLUTE;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track length to " + length);
		}
	}

	/**
	 * Switches the method to FRACTION in the same way; the absolute and age values stay stored but
	 * unused.
	 */
	public void setSensorTrackLengthFraction(Double fraction) {
		getCurrentVisualisation().sensorTrackLengthFraction = fraction;
		getCurrentVisualisation().sensorTrackLengthMethod = LengthMethod.FRACTION;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track length to fraction of " + fraction);
		}
	}

	/**
	 * Switches the method to AGE; the value is a count of seconds, the same field
	 * getSensorTrackLengthAge returns.
	 */
	public void setSensorTrackLengthMaximumAgeSeconds(Long seconds) {
		getCurrentVisualisation().sensorTrackLengthSeconds = seconds;
		getCurrentVisualisation().sensorTrackLengthMethod = LengthMethod.AGE;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track length age seconds to " + seconds);
		}
	}

	public void setSensorTrackLineColor(Color color) {
		getCurrentVisualisation().sensorTrackLineColor = color;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track line color to " + color);
		}
	}

	public void setSensorTrackLineCurtainInteriorVisible(boolean visible) {
		getCurrentVisualisation().sensorTrackLineCurtainInteriorVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track interior visible to " + visible);
		}
	}

	public void setSensorTrackLineCurtainVisible(boolean visible) {
		getCurrentVisualisation().sensorTrackLineCurtainVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track curtain to " + visible);
		}
	}

	public void setSensorTrackLineDim(RenderingDimensions dim) {
		getCurrentVisualisation().sensorTrackLineDim = dim;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor track line dim to " + dim);
		}
	}

	public void setSensorTrackLineOpacity(double opacity) {
		getCurrentVisualisation().sensorTrackLineOpacity = opacity;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track line opacity to " + opacity);
		}
	}

	public void setSensorTrackLineVisible(boolean visible) {
		getCurrentVisualisation().sensorTrackLineVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track line visible to " + visible);
		}
	}

	public void setSensorTrackPointColor(Color color) {
		getCurrentVisualisation().sensorTrackPointColor = color;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track point color to " + color);
		}
	}

	/**
	 * Handles two mode switches. Going to 2D while the shadow is visible hides the shadow,
	 * remembers that in setShadowInvisibleFor2D and pins marker elevation to 0 through the World
	 * Wind MarkerLayer override. Going back to 3D undoes this only if that flag is set.
	 */
	public void setSensorTrackPointDim(RenderingDimensions dim) {
		getCurrentVisualisation().sensorTrackPointDim = dim;
		MarkerLayer layer = markerLayer.getLayer();
		// If the shadow is already hidden when 2D is chosen, this branch is skipped, so marker
		// elevation is not overridden and the flag stays false.
		if (dim == RenderingDimensions.TWO && isShadowVisible()) {
			// setShadowVisible refreshes the renderable layer itself, and this method refreshes
			// both layers again below.
			setShadowVisible(false);
			setShadowInvisibleFor2D = true;
			layer.setOverrideMarkerElevation(true);
			layer.setElevation(0);
		}
		// A 3D switch with the flag unset, for example when 2D was chosen while the shadow was
		// hidden, leaves shadow and elevation settings as they are.
		if (dim == RenderingDimensions.THREE && setShadowInvisibleFor2D) {
			setShadowVisible(true);
			setShadowInvisibleFor2D = false;
			// Only the override is switched off; the elevation value of 0 set for 2D stays stored
			// on the layer.
			layer.setOverrideMarkerElevation(false);
		}
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed sensor track point dim to " + dim);
		}
	}

	public void setSensorTrackPointOpacity(double opacity) {
		getCurrentVisualisation().sensorTrackPointOpacity = opacity;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track point opacity to " + opacity);
		}
	}

	public void setSensorTrackPointsVisible(boolean visible) {
		getCurrentVisualisation().sensorTrackPointsVisible = visible;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track points visible to " + visible);
		}
	}

	public void setSensorTrackSize(double size) {
		getCurrentVisualisation().sensorTrackSize = size;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed track size to " + size);
		}
	}

	public void setShadowOpacity(double opacity) {
		getCurrentVisualisation().shadowOpacity = opacity;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed shadow opacity to " + opacity);
		}
	}

	/**
	 * Also called by setSensorTrackPointDim to hide and restore the shadow when track points
	 * switch between 2D and 3D.
	 */
	public void setShadowVisible(boolean visible) {
		getCurrentVisualisation().shadowVisible = visible;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed shadow visible to " + visible);
		}
	}

	/**
	 * Both this and setValueSizedPointsVisible write valueColoredObservedProperty, so the last
	 * call of either overwrites the property name set by the other.
	 */
	public void setValueColoredPointsVisible(boolean visible, String valueName) {
		getCurrentVisualisation().valueColoredPoints = visible;
		getCurrentVisualisation().valueColoredObservedProperty = valueName;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for showing color to " + visible + " for " + valueName);
		}
	}

	public void setValueColoredVisualVariable(SensorVis.ColourVisualVariable variable) {
		getCurrentVisualisation().valueColorVisualVariable = variable;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for visual variable for point color to " + variable);
		}
	}
	/**
	 * Stores the property name in the same valueColoredObservedProperty field that
	 * setValueColoredPointsVisible uses.
	 */
	public void setValueSizedPointsVisible(boolean visible, String valueName) {
		getCurrentVisualisation().valueSizedPoints = visible;
		getCurrentVisualisation().valueColoredObservedProperty = valueName;
		this.currentSensor.updateVisualization();
		this.markerLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed value for showing size to " + visible + " for " + valueName);
		}
	}

	/**
	 * The names collection is stored by reference, not copied.
	 */
	public void setValuesTextVisible(boolean visible, Collection<String> valuesNames) {
		getCurrentVisualisation().valuesTextVisible = visible;
		getCurrentVisualisation().valuesTextNames = valuesNames;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed show values text to " + visible + " with values " + valuesNames);
		}
	}

	/**
	 * Reads valueColoredInterpolateOpacity; the setter below writes the same field and refreshes
	 * the renderable layer.
	 */
	public boolean getValueColoredAdjustOpacity() {
		return getCurrentVisualisation().valueColoredInterpolateOpacity;
	}
	
	public void setValueColoredAdjustOpacity(boolean adjust) {
		getCurrentVisualisation().valueColoredInterpolateOpacity = adjust;
		this.currentSensor.updateVisualization();
		this.renderableLayer.update();
		if (log.isDebugEnabled()) {
			log.debug("Changed adjust opacity to " + adjust);
		}
	}

	public boolean isShowAllSensors() {
		return this.showAllSensors;
	}
	
	/**
	 * Clears both layers and then redraws either every registered platform or only the current
	 * one. With show-all switched off and no sensor selected yet, renderPlatform receives null and
	 * throws after the layers have been cleared.
	 */
	public void setShowAllSensors(boolean show) {
		this.showAllSensors = show;
		markerLayer.clear();
		this.renderableLayer.clear();
		if (showAllSensors) {
			renderPlatforms(this.sensorPlatforms);
		}
		else {
			renderPlatform(this.currentSensor);
		}
	}

	public boolean isValueColoredTrackVisible() {
		return false;
	}

	public void setValueColoredTrackVisible(boolean visible) {
	}


}
