package org.n52.ifgicopter.sensorVis.ww.util;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.render.DrawContext;

public class WorldWindUtils {

	private WorldWindUtils() {
	}

	/** @return the screen point of the position, its altitude scaled like the terrain */
	public static Vec4 getScreenPoint(DrawContext dc, Position pos) {
		Vec4 point = dc.getGlobe().computePointFromPosition(pos.getLatitude(), pos.getLongitude(),
				pos.getElevation() * dc.getVerticalExaggeration());
		return dc.getView().project(point);
	}
}
