/*
 * Receives WorldWind select events, filters them by the layer of the top picked object, and passes
 * each one to at most one handler chosen by event kind and gated by the enable flags. It also
 * subscribes to sensor platform announcements and keeps the WorldWind platforms in a list. A left
 * click on a SensorMarker selects it. A right click deselects it and asks every platform that owns
 * the marker to refresh its visualization. Only platforms already announced through newSensor can
 * be found this way. Rollover highlighting keeps the last highlighted marker together with its
 * original attributes so the next rollover can restore them.
 */
package org.n52.ifgicopter.sensorVis.ww;

import gov.nasa.worldwind.event.SelectEvent;
import gov.nasa.worldwind.event.SelectListener;
import gov.nasa.worldwind.layers.IconLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.ViewControlsLayer;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.SurfaceIcon;
import gov.nasa.worldwind.render.WWIcon;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwind.render.markers.MarkerAttributes;
import gov.nasa.worldwind.util.WWUtil;

import java.awt.Color;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorSubscriber;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;
import org.n52.ifgicopter.sensorVis.ww.render.SensorMarker;

public class WorldWindSelectController implements SelectListener, ISensorSubscriber {

	private static final boolean extensiveDebug = false;

	private static Log log = LogFactory.getLog(WorldWindSelectController.class);

	// This controller manages only the following event types at the moment
	private boolean enableDrag = false;
	private boolean enableDragEnd = false;
	private boolean enableHovering = false;
	private boolean enableLeftClick = true;
	private boolean enableLeftDoubleClick = true;
	private boolean enableLeftPress = false;
	private boolean enableRightClick = true;
	private boolean enableRightPress = false;
	private boolean enableRollover = false;
	/**
	 * Original attributes of the marker highlighted by highlightTopObject, kept so they can be put
	 * back when the highlight moves; set and cleared together with lastPickedMarker.
	 */
	private BasicMarkerAttributes lastBasicMarkerAttrs;
	private BasicMarker lastPickedMarker;
	/**
	 * Icon whose tooltip the last hover turned on, so the next hover can turn it off again.
	 */
	private WWIcon lastToolTipIcon;

	/**
	 * Filled only by newSensor and searched by updateSensorPlatform on each right click.
	 */
	private ArrayList<WorldWindSensorPlatform> sensorPlatforms = new ArrayList<WorldWindSensorPlatform>();

	private void drag(SelectEvent event) {
		// Perhaps using a position dragger here and positioning the objects?
	}

	private void dragEnd(SelectEvent event) {
		// Perhaps using a position dragger here and positioning the objects?
	}

	private void highlightTopObject(SelectEvent event) {
		// Note: The highlighting works a little bit different here than
		// explained in the
		// WorldWind HighlightTopObject example:
		Object to = event.getTopObject();

		// The same marker as last time, or null twice, needs no change, and skipping it avoids
		// deriving highlight attributes from attributes that are already highlighted.
		if (this.lastPickedMarker == to)
			return;

		// Restore the previous marker first so that only one marker is highlighted at a time.
		if (this.lastPickedMarker != null) {
			this.lastPickedMarker.setAttributes(this.lastBasicMarkerAttrs);
			this.lastPickedMarker = null;
			this.lastBasicMarkerAttrs = null;

			System.out.println("Invisible");
		}

		if (to != null && to instanceof BasicMarker) {
			this.lastPickedMarker = (BasicMarker) event.getTopObject();
			MarkerAttributes attrs = this.lastPickedMarker.getAttributes();
			// The cast requires BasicMarkerAttributes; any other attribute type throws here, and
			// selected catches and logs the exception.
			this.lastBasicMarkerAttrs = (BasicMarkerAttributes) attrs;

			// Work on a copy so the saved original attributes stay untouched for the later
			// restore.
			MarkerAttributes highlightAttrs = new BasicMarkerAttributes(this.lastBasicMarkerAttrs);
			Color basicDiffuseColor = attrs.getMaterial().getDiffuse();
			// Tool tip annotation and def markers need to become sync for nicer highlighting:
			Color contrastingColor = WWUtil.computeContrastingColor(basicDiffuseColor);
			highlightAttrs.setMaterial(new Material(contrastingColor));
			highlightAttrs.setOpacity(1);
			this.lastPickedMarker.setAttributes(highlightAttrs);

		} else if (to instanceof SurfaceIcon) {
			// TODO: dont use this method for surface icons. their highlight attribute isn't supported at the moment
		}

		if (to == null)
			this.lastPickedMarker = null;
	}

	private void hover(SelectEvent event) {
		// Hide the previous tooltip before showing a new one, so at most one icon shows a tooltip.
		if (lastToolTipIcon != null) {
			this.lastToolTipIcon.setShowToolTip(false);
			lastToolTipIcon = null;
		}
		if (event.hasObjects() && event.getTopObject() instanceof WWIcon) {
			lastToolTipIcon = (WWIcon) event.getTopObject();
			lastToolTipIcon.setShowToolTip(true);
		}
	}

	private void leftClick(SelectEvent event) {
		Object clickedObject = event.getTopObject();
		if (clickedObject instanceof SensorMarker) {
			SensorMarker marker = (SensorMarker) clickedObject;
			marker.setSelected(true);
		}

		// The event is consumed whether or not a SensorMarker was hit.
		event.consume();
	}

	private void leftDoubleClick(SelectEvent event) {
	}

	private void leftPress(SelectEvent event) {
		// Not implemented, yet.
	}

	@Override
	public void moved(ISensorPlatform sensorPlatform) {
	}

	@Override
	public void newData(ISensorPlatform sensorPlatform) {
	}

	@Override
	public void newSensor(ISensorPlatform sensorPlatform) {
		// Only WorldWindSensorPlatform instances are kept, because updateSensorPlatform needs
		// their markers and reference position; any other platform is logged and dropped.
		if (sensorPlatform instanceof WorldWindSensorPlatform) {
			WorldWindSensorPlatform wwsp = (WorldWindSensorPlatform) sensorPlatform;
			sensorPlatforms.add(wwsp);
		} else {
			log.warn("Incompatible sensor platform, not added!");
		}
	}

	private void rightClick(SelectEvent event) {
		Object clickedObject = event.getTopObject();
		if (clickedObject instanceof SensorMarker) {
			SensorMarker marker = (SensorMarker) clickedObject;
			marker.setSelected(false);
			// Deselecting changes what the owning platform should draw, so its visualization is
			// refreshed right away.
			updateSensorPlatform(marker);
		}

		event.consume();

	}

	private void rightPress(SelectEvent event) {
	}

	private void rollover(SelectEvent event) {
		// Note: Usually you only want highlight the topObject and best is
		// to use the highlight option from other example.
		highlightTopObject(event);
	}

	@Override
	public void selected(SelectEvent event) {
		try {
			if (event.getTopObject() == null) {
				// TODO perhaps render a newly added sensor marker to the top position here?
				return;
			}

			// Events are routed by layer type, so picks without a parent layer cannot be handled.
			if (event.getTopPickedObject() == null || event.getTopPickedObject().getParentLayer() == null)
				return;

			Layer layer = event.getTopPickedObject().getParentLayer();

			if (layer instanceof ViewControlsLayer) {
				// Don't handle for globe rotations here
				return;
			}

			// Both of these layer kinds have to be tested here
			if (layer instanceof RenderableLayer || layer instanceof MarkerLayer) {

				// Only the first kind that matches and is enabled runs, and the double click is
				// tested before the single click; with the default flags, hover and rollover
				// events match nothing and are ignored.
				if (event.isHover() && this.enableHovering) {

					hover(event);
				} else if (event.isRollover() && this.enableRollover) {

					rollover(event);
				} else if (event.isLeftDoubleClick() && this.enableLeftDoubleClick) {
					leftDoubleClick(event);
				} else if (event.isLeftClick() && this.enableLeftClick) {
					leftClick(event);
				} else if (event.isLeftPress() && this.enableLeftPress) {
					leftPress(event);
				} else if (event.isRightClick() && this.enableRightClick) {
					rightClick(event);
				} else if (event.isRightPress() && this.enableRightPress) {
					rightPress(event);
				} else if (event.isDrag() && this.enableDrag) {
					drag(event);
				} else if (event.isDragEnd() && this.enableDragEnd) {
					dragEnd(event);
				}
			} else if (layer instanceof IconLayer) {
				if (log.isDebugEnabled()) {
					log.debug("MarkerLayer related events not handled yet!");
				}
			}

		} catch (Exception e) {
			log.debug("Tried to access null element in event.", e);
		}

	}

	private void updateSensorPlatform(SensorMarker marker) {
		ArrayList<Marker> markers = null;
		// A platform matches if its reference position equals the marker position or if the marker
		// is among its markers. Every match is updated, so one click can refresh several
		// platforms.
		for (WorldWindSensorPlatform s : sensorPlatforms) {
			markers = new ArrayList<Marker>(s.getMarkers());
			if (s.getReferencePosition().equals(marker.getPosition()) || markers.contains(marker)) {
				if (log.isDebugEnabled()) {
					log.debug("Interaction with platform [" + s.getUniqueIdentifier() + "], marker: " + marker + ":");
				}
				s.updateVisualization();
			}
		}
		markers = null;
	}
}
