/*
 * Keeps one sensor platform's track and turns its visualization settings into World Wind shapes
 * and markers. addPosition adds to the track and records the position's observed properties. Then,
 * on the AWT event thread, it moves the current-position marker and runs updateVisualization,
 * which rebuilds every shape from the newest positions that the track says to draw. The marker
 * collection is a live view rebuilt from the track on each iteration. The contour is a JTS buffer
 * around the drawn positions, converted back to latitude and longitude.
 */
package org.n52.ifgicopter.sensorVis.ww.model;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.ExtrudedPolygon;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.SurfacePolygon;
import gov.nasa.worldwind.render.SurfacePolyline;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.BasicMarkerShape;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwindx.examples.util.DirectedPath;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.api.ISensorTrack;
import org.n52.ifgicopter.sensorVis.impl.DataSensorPosition;
import org.n52.ifgicopter.sensorVis.util.Utils;
import org.n52.ifgicopter.sensorVis.ww.render.SensorMarker;
import org.n52.ifgicopter.sensorVis.ww.render.SensorVisualization;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

/**
 * One sensor platform on the globe: its track, its visualization, and the renderables and
 * markers that show the settings of the visualization: the track line (2D or 3D, with curtain and
 * arrows), its horizontal shadow on the ground, the reference box of the drawn track's extent,
 * the contour around it and the marker of the current position, which can move to a new position
 * in an animation. The track's lists change on the AWT event thread, so new positions are taken
 * there too.
 */
public class WorldWindSensorPlatform implements ISensorPlatform {

	private static Log log = LogFactory.getLog(WorldWindSensorPlatform.class);

	/** Metres in a degree of latitude. */
	private static final double METRES_PER_DEGREE = 111320;

	/**
	 * Ten steps of 50 ms each, so a move is animated over about half a second.
	 */
	private static final int ANIMATION_STEPS = 10;

	private static final int ANIMATION_STEP_MILLIS = 50;

	private String uniqueIdentifier;

	private WorldWindSensorTrack track;

	private SensorVisualization visualization;

	private Set<String> observedProperties = new LinkedHashSet<String>();

	/**
	 * trackLine and arrows share their positions and attributes; updateVisualization shows at most
	 * one of them.
	 */
	private Path trackLine = new Path();

	private DirectedPath arrows = new DirectedPath();

	private SurfacePolyline horizontalShadow = new SurfacePolyline();

	private ExtrudedPolygon referenceBox = new ExtrudedPolygon();

	private SurfacePolygon contour = new SurfacePolygon();

	/**
	 * Starts at Position.ZERO and stays disabled until the first position arrives.
	 */
	private SensorMarker positionMarker = new SensorMarker(Position.ZERO, new BasicMarkerAttributes());

	/**
	 * False until moveCurrentPosition first runs; the first move is never animated, since there is
	 * no earlier place to start from.
	 */
	private boolean hasPosition = false;

	/**
	 * The running move animation, if any; it is stopped before each new move.
	 */
	private Timer animation;

	/**
	 * A live view: each iteration casts the track's current positions to
	 * WorldWindDataSensorPosition and adds the current-position marker last, so it reflects
	 * positions added after the collection was handed out.
	 */
	private final Collection<Marker> markers = new AbstractCollection<Marker>() {
		@Override
		public Iterator<Marker> iterator() {
			List<Marker> list = new ArrayList<Marker>();
			for (ISensorPosition p : track.getPositions()) {
				list.add(((WorldWindDataSensorPosition) p).getMarker());
			}
			list.add(positionMarker);
			return list.iterator();
		}

		@Override
		public int size() {
			// One more than the number of positions, for the current-position marker.
			return track.getPositions().size() + 1;
		}
	};

	public WorldWindSensorPlatform(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.visualization = new SensorVisualization();
		this.visualization.setId(uniqueIdentifier + ".vis");
		// The track shares this visualization object; setVisualization keeps the two in step.
		this.track = new WorldWindSensorTrack(uniqueIdentifier + WorldWindSensorTrack.ID_POSTFIX, this.visualization);
		this.arrows.setArrowLength(2);
		this.positionMarker.setSelected(false);
		// Gives every shape its attributes before the first render, with the marker disabled
		// because there is no position yet.
		updateVisualization();
	}

	/**
	 * The position joins the track; on the event thread the current position marker moves to it
	 * and the visualization is updated.
	 */
	public void addPosition(final ISensorPosition position) {
		// The track and the observed properties change on the caller's thread; only the marker and
		// the shapes are updated on the event thread.
		this.track.addPosition(position);
		if (position instanceof DataSensorPosition) {
			// Locked together with getObservedProperties, which copies the set under the same
			// lock.
			synchronized (this.observedProperties) {
				this.observedProperties.addAll(((DataSensorPosition) position).getObservedProperties());
			}
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				moveCurrentPosition(Position.fromDegrees(position.getLat(), position.getLon(), position.getAlt()));
				updateVisualization();
			}
		});
	}

	private void moveCurrentPosition(final Position to) {
		// A running animation is stopped, and the next one starts from wherever the marker has got
		// to.
		if (this.animation != null) {
			this.animation.stop();
		}
		// Jumps straight to the target when animation is off or when this is the first position.
		if (!this.visualization.animateNewPosition || !this.hasPosition) {
			this.positionMarker.setPosition(to);
			this.hasPosition = true;
			return;
		}
		final Position from = this.positionMarker.getPosition();
		// A Swing Timer fires on the event thread, so the marker is moved there. Step k places the
		// marker at fraction k/10 of the way: step 3 at 0.3, and step 10 exactly at the target,
		// where the timer stops itself.
		this.animation = new Timer(ANIMATION_STEP_MILLIS, new ActionListener() {
			private int step = 0;

			public void actionPerformed(ActionEvent e) {
				step++;
				positionMarker.setPosition(Position.interpolate(step / (double) ANIMATION_STEPS, from, to));
				if (step >= ANIMATION_STEPS) {
					((Timer) e.getSource()).stop();
				}
			}
		});
		this.animation.start();
	}

	public Collection<String> getObservedProperties() {
		synchronized (this.observedProperties) {
			// Returns a copy, so callers can iterate over it without holding the lock.
			return new ArrayList<String>(this.observedProperties);
		}
	}

	public ISensorTrack getSensorTrack() {
		return this.track;
	}

	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}

	public SensorVisualization getVisualization() {
		return this.visualization;
	}

	/**
	 * @return the visualization replaced
	 */
	public SensorVisualization setVisualization(SensorVisualization visualization) {
		SensorVisualization old = this.visualization;
		this.visualization = visualization;
		// The shapes keep the old settings until updateVisualization runs next.
		this.track.setVisualization(visualization);
		return old;
	}

	/** @return the position of the current position marker */
	public Position getReferencePosition() {
		// Position.ZERO until the first position arrives, and a point along the way during an
		// animation.
		return this.positionMarker.getPosition();
	}

	/** @return the markers of all positions and of the current position, as they are now */
	public Collection<Marker> getMarkers() {
		return this.markers;
	}

	/** @return the track line, its arrows, shadow, reference box, contour and the track itself */
	public Collection<Renderable> getRenderables() {
		// A new fixed-size list on each call, over the same shape objects, whose settings
		// updateVisualization changes in place.
		return Arrays.<Renderable> asList(this.referenceBox, this.contour, this.horizontalShadow, this.trackLine,
				this.arrows, this.track);
	}

	/**
	 * Applies the visualization to the track and to every renderable and marker of the platform.
	 */
	public void updateVisualization() {
		SensorVisualization v = this.visualization;
		// The track gets the settings before drawnPositions asks it for its render length.
		this.track.updateVisualization();

		List<WorldWindDataSensorPosition> drawn = drawnPositions();
		List<Position> positions = new ArrayList<Position>();
		for (WorldWindDataSensorPosition p : drawn) {
			// Only the markers of drawn positions are changed; the others keep their earlier
			// setting.
			p.getMarker().setSelectionShown(v.selectedPositionsHighlighted);
			positions.add(p.getPosition());
		}

		// track line, with arrows or without
		ShapeAttributes line = new BasicShapeAttributes();
		line.setOutlineMaterial(new Material(v.sensorTrackLineColor));
		line.setOutlineOpacity(v.sensorTrackLineOpacity);
		line.setOutlineWidth(v.sensorTrackSize);
		line.setInteriorMaterial(new Material(v.sensorTrackLineColor));
		// The curtain's fill is half as opaque as the line.
		line.setInteriorOpacity(v.sensorTrackLineOpacity / 2);
		line.setDrawInterior(v.sensorTrackLineCurtainInteriorVisible);
		boolean twoD = v.sensorTrackLineDim == ISensorRenderer.RenderingDimensions.TWO;
		for (Path p : new Path[] { this.trackLine, this.arrows }) {
			p.setPositions(positions);
			p.setAttributes(line);
			// In 2D the path is clamped to the ground and follows the terrain; in 3D it uses the
			// positions' absolute elevations, and only there can it show a curtain.
			p.setAltitudeMode(twoD ? WorldWind.CLAMP_TO_GROUND : WorldWind.ABSOLUTE);
			p.setFollowTerrain(twoD);
			p.setExtrude(v.sensorTrackLineCurtainVisible && !twoD);
			p.setDrawVerticals(v.sensorTrackLineCurtainVisible && !twoD);
		}
		// A line needs at least two positions; either the plain line or the arrows is shown, never
		// both.
		boolean lineShown = v.sensorTrackLineVisible && positions.size() > 1;
		this.trackLine.setVisible(lineShown && !v.sensorTrackArrowsVisible);
		this.arrows.setVisible(lineShown && v.sensorTrackArrowsVisible);

		// the line's shadow on the ground
		ShapeAttributes shadow = new BasicShapeAttributes();
		shadow.setOutlineMaterial(new Material(Color.BLACK));
		shadow.setOutlineOpacity(v.shadowOpacity);
		shadow.setOutlineWidth(v.sensorTrackSize);
		this.horizontalShadow.setAttributes(shadow);
		this.horizontalShadow.setLocations(positions);
		// Like the line, the shadow needs two or more positions; it lays the same positions flat
		// on the surface.
		this.horizontalShadow.setVisible(v.horizontalShadowVisible && positions.size() > 1);

		// the box from the ground up to the highest drawn position
		double[] box = Utils.getBoundingBox(drawn);
		if (box != null) {
			// Starts at 0, so the box reaches at least the ground; e.g. elevations of 30, 85 and
			// 60 give a top of 85.
			double top = 0;
			for (Position p : positions) {
				top = Math.max(top, p.getElevation());
			}
			// The corners run (min lat, min lon), (min lat, max lon), (max lat, max lon), (max
			// lat, min lon), taken from getBoundingBox's {min lat, max lat, min lon, max lon}.
			this.referenceBox.setOuterBoundary(Arrays.asList(LatLon.fromDegrees(box[0], box[2]),
					LatLon.fromDegrees(box[0], box[3]), LatLon.fromDegrees(box[1], box[3]),
					LatLon.fromDegrees(box[1], box[2])), top);
			this.referenceBox.setAltitudeMode(WorldWind.ABSOLUTE);
			ShapeAttributes boxAttributes = new BasicShapeAttributes();
			boxAttributes.setInteriorMaterial(new Material(v.sensorTrackLineColor));
			boxAttributes.setInteriorOpacity(0.15);
			boxAttributes.setOutlineMaterial(new Material(v.sensorTrackLineColor));
			this.referenceBox.setAttributes(boxAttributes);
			this.referenceBox.setSideAttributes(boxAttributes);
		}
		// box is null exactly when no position is drawn, so the box is hidden then.
		this.referenceBox.setVisible(v.referenceBoxVisible && box != null);

		// contour
		if (!drawn.isEmpty()) {
			ShapeAttributes contourAttributes = new BasicShapeAttributes();
			contourAttributes.setOutlineMaterial(new Material(v.sensorTrackLineColor));
			contourAttributes.setInteriorMaterial(new Material(v.sensorTrackLineColor));
			contourAttributes.setInteriorOpacity(0.2);
			this.contour.setAttributes(contourAttributes);
			// contourSize is in metres; calculateContour converts it to degrees.
			this.contour.setLocations(calculateContour(drawn, v.contourMethod, v.contourSize));
		}
		// With nothing drawn, the contour keeps its last outline but is hidden.
		this.contour.setVisible(v.contourVisible && !drawn.isEmpty());

		// current position
		this.positionMarker.setAttributes(new BasicMarkerAttributes(new Material(v.sensorPositionColor),
				BasicMarkerShape.CONE, v.sensorPositionOpacity, v.sensorPositionSize * 1.5, SensorVisualization.MIN_MARKER_SIZE));
		// The marker stays hidden until the first position arrives, whatever the setting says.
		this.positionMarker.setEnabled(v.sensorPositionVisible && this.hasPosition);

		if (log.isDebugEnabled()) {
			log.debug("Updated " + this + " showing " + drawn.size() + " positions.");
		}
	}

	private List<WorldWindDataSensorPosition> drawnPositions() {
		List<WorldWindDataSensorPosition> all = new ArrayList<WorldWindDataSensorPosition>();
		for (ISensorPosition p : this.track.getPositions()) {
			all.add((WorldWindDataSensorPosition) p);
		}
		// At most the track's render length, counted from the newest position; e.g. 8 positions
		// with a render length of 5 give subList(3, 8).
		int count = Math.min(all.size(), this.track.calculateRenderLength());
		return all.subList(all.size() - count, all.size());
	}

	/**
	 * @return the outline of a buffer of the given size (metres) around the positions' line, or
	 *         around its convex hull
	 */
	static List<LatLon> calculateContour(List<? extends ISensorPosition> positions, ISensorRenderer.ContourMethod method,
			double size) {
		// JTS coordinates take x as longitude and y as latitude; the outline below swaps them
		// back.
		Coordinate[] coordinates = new Coordinate[positions.size()];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = new Coordinate(positions.get(i).getLon(), positions.get(i).getLat());
		}
		GeometryFactory factory = new GeometryFactory();
		// A JTS line string needs at least two points, so a single position becomes a point
		// instead.
		Geometry g = (coordinates.length == 1) ? factory.createPoint(coordinates[0]) : factory.createLineString(coordinates);
		if (method == ISensorRenderer.ContourMethod.CONVEX_HULL) {
			g = g.convexHull();
		}
		// The size in metres becomes degrees with one factor for both axes; e.g. 50 m gives about
		// 0.000449 degrees.
		g = g.buffer(size / METRES_PER_DEGREE);
		if (g instanceof Polygon) {
			// Only the outer ring is kept, so any holes in the buffer are dropped.
			g = ((Polygon) g).getExteriorRing();
		}
		List<LatLon> outline = new ArrayList<LatLon>();
		for (Coordinate c : g.getCoordinates()) {
			outline.add(LatLon.fromDegrees(c.y, c.x));
		}
		return outline;
	}

	@Override
	public String toString() {
		// Used in the debug message of updateVisualization.
		return this.uniqueIdentifier;
	}
}
