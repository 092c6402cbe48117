package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.MarkerAttributes;

/**
 * Marker of a sensor position. A position starts selected (used for interpolations); a disabled
 * marker is not drawn, a highlighted one is drawn larger, and a selected one carries a star while
 * its platform shows the selection.
 */
public class SensorMarker extends BasicMarker {

	private boolean enabled = true;
	private boolean highlighted = false;
	private boolean selected = true;
	private boolean selectionShown = false;

	public SensorMarker(Position position, MarkerAttributes attrs) {
		super(position, attrs);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Whether a selected marker carries its star. */
	public void setSelectionShown(boolean shown) {
		this.selectionShown = shown;
	}

	/** @return true while the marker is not fully transparent */
	public boolean isVisible() {
		return getAttributes().getOpacity() > 0;
	}

	@Override
	public void render(DrawContext dc, Vec4 point, double radius, boolean isPicking) {
		if (!this.enabled) {
			return;
		}
		super.render(dc, point, this.highlighted ? radius * InterpolationVisualization.HIGHLIGHT_SIZE_FACTOR : radius,
				isPicking);
		if (this.selected && this.selectionShown && !isPicking) {
			Vec4 screen = dc.getView().project(point);
			dc.addOrderedRenderable(new OrderedText(InterpolationVisualization.USE_FOR_INTERPOLATION_STRING,
					(int) screen.x, (int) screen.y, InterpolationVisualization.USE_FOR_INTERPOLATION_FONT,
					InterpolationVisualization.USE_FOR_INTERPOLATION_COLOR, dc.getView().getEyePoint().distanceTo3(point)));
		}
	}

	@Override
	public void render(DrawContext dc, Vec4 point, double radius) {
		render(dc, point, radius, false);
	}

	@Override
	public String toString() {
		return "SensorMarker [position = " + getPosition() + ", selected = " + this.selected + ", enabled = "
				+ this.enabled + "]";
	}
}
