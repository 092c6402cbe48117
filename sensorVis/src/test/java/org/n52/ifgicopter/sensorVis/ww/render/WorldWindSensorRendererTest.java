/*
 * Drives a WorldWindSensorRenderer over test platforms and checks how each setter changes markers,
 * paths, polygons and layers, by inspecting the World Wind objects it keeps rather than by
 * drawing. Each test starts from a renderer whose current sensor is a five-position platform named
 * copter. The helpers pick out the marker and renderable layers the renderer exposes, and the
 * platform's track markers and renderables by class. After adding a position the tests call flush
 * before checking.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.n52.ifgicopter.sensorVis.TestPositions.flush;
import static org.n52.ifgicopter.sensorVis.TestPositions.platform;
import static org.n52.ifgicopter.sensorVis.TestPositions.position;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.ExtrudedPolygon;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.SurfacePolygon;
import gov.nasa.worldwind.render.SurfacePolyline;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwindx.examples.util.DirectedPath;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.IRenderable;
import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.impl.LinearSensorTrackFader;
import org.n52.ifgicopter.sensorVis.util.Utils;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;

/**
 * WorldWindSensorRenderer with WorldWindSensorPlatforms, as the example joins them; no OpenGL.
 */
public class WorldWindSensorRendererTest {

	private WorldWindSensorRenderer renderer;

	private WorldWindSensorPlatform platform;

	/**
	 * A fresh renderer and platform for each test, so settings changed in one test never carry
	 * over.
	 */
	@Before
	public void setUp() throws Exception {
		renderer = new WorldWindSensorRenderer();
		platform = platform("copter", 5);
		renderer.setSensor(platform);
	}

	/**
	 * Relies on getMarkers listing the track markers in position order, followed by the
	 * current-position marker; for five positions it returns five of the six.
	 */
	private List<SensorMarker> trackMarkers() {
		List<SensorMarker> markers = new ArrayList<SensorMarker>();
		for (Marker m : platform.getMarkers()) {
			markers.add((SensorMarker) m);
		}
		// the last one marks the current position
		markers.remove(markers.size() - 1);
		return markers;
	}

	private SensorMarker currentPositionMarker() {
		List<Marker> markers = new ArrayList<Marker>(platform.getMarkers());
		return (SensorMarker) markers.get(markers.size() - 1);
	}

	/**
	 * Counts enabled track markers; the current-position marker is not counted.
	 */
	private int enabled() {
		int n = 0;
		for (SensorMarker m : trackMarkers()) {
			n += m.isEnabled() ? 1 : 0;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private <T> T renderable(Class<T> type) {
		for (Renderable r : platform.getRenderables()) {
			// An exact class match, not instanceof, so that asking for Path does not return the
			// DirectedPath, which is a Path too.
			if (r.getClass() == type) {
				return (T) r;
			}
		}
		throw new AssertionError(type);
	}

	private static int count(Iterable<?> items) {
		int n = 0;
		for (Object o : items) {
			n++;
		}
		return n;
	}

	/**
	 * The test fails if the renderer exposes no marker layer.
	 */
	private MarkerLayer markerLayer() {
		for (IRenderable r : renderer.getRenderables()) {
			if (r instanceof WorldWindMarkerLayer) {
				return ((WorldWindMarkerLayer) r).getLayer();
			}
		}
		throw new AssertionError();
	}

	private RenderableLayer renderableLayer() {
		for (IRenderable r : renderer.getRenderables()) {
			if (r instanceof WorldWindRenderableLayer) {
				return ((WorldWindRenderableLayer) r).getLayer();
			}
		}
		throw new AssertionError();
	}

	private Color color(Marker m) {
		return m.getAttributes().getMaterial().getDiffuse();
	}

	@Test
	public void showsAPlatformsTrack() throws Exception {
		// Five track markers plus the current-position marker, all five track points enabled, and
		// all of the platform's renderables in the renderable layer.
		assertEquals(6, count(markerLayer().getMarkers()));
		assertEquals(platform.getRenderables().size(), renderableLayer().getNumRenderables());
		assertEquals(5, enabled());
		assertEquals(Color.YELLOW, color(trackMarkers().get(0)));
		// the current position is marked
		assertTrue(currentPositionMarker().isEnabled());
		assertEquals(51.9474, currentPositionMarker().getPosition().getLatitude().degrees, 1e-9);
		assertEquals(5, count(renderable(Path.class).getPositions()));
		assertTrue(renderable(Path.class).isVisible());

		// a new position joins the track and becomes the current one
		platform.addPosition(position(51.948, 7.583, 60, 20, new Date()));
		flush();
		// Seven markers, six track points and the current one; the new Temp value 20 becomes the
		// track's maximum.
		assertEquals(7, count(markerLayer().getMarkers()));
		assertEquals(51.948, platform.getReferencePosition().getLatitude().degrees, 1e-9);
		assertEquals(20, platform.getSensorTrack().getMinMaxValues("Temp")[1], 1e-9);
	}

	@Test
	public void pointSettings() throws Exception {
		renderer.setSensorTrackPointColor(Color.GREEN);
		renderer.setSensorTrackPointOpacity(0.4);
		// This one size setter sizes the track points as well as the current-position marker,
		// which gets the 1.5 factor seen in sensorPositionSettings.
		renderer.setSensorPositionSize(12);
		SensorMarker m = trackMarkers().get(2);
		assertEquals(Color.GREEN, color(m));
		assertEquals(0.4, m.getAttributes().getOpacity(), 1e-9);
		assertEquals(12, m.getAttributes().getMarkerPixels(), 1e-9);
		assertEquals(1.0, platform.getVisualization().shadowScale, 1e-9);

		// Two dimensions pin the markers to the surface through the layer's elevation override and
		// hide the shadow; three undoes both.
		renderer.setSensorTrackPointDim(ISensorRenderer.RenderingDimensions.TWO);
		assertTrue(markerLayer().isOverrideMarkerElevation());
		assertFalse(renderer.isShadowVisible());
		renderer.setSensorTrackPointDim(ISensorRenderer.RenderingDimensions.THREE);
		assertFalse(markerLayer().isOverrideMarkerElevation());
		assertTrue(renderer.isShadowVisible());

		renderer.setSensorTrackPointsVisible(false);
		// Hidden points stay in the layer as disabled markers.
		assertEquals(0, enabled());
	}

	@Test
	public void valueColoredAndSizedPoints() throws Exception {
		renderer.setValueColoredPointsVisible(true, "Temp");
		// Temp 10 is the minimum (blue), 14 the maximum (red)
		assertEquals(Color.BLUE, color(trackMarkers().get(0)));
		assertEquals(Color.RED, color(trackMarkers().get(4)));
		// Hues for minimum and maximum: with a third, green, at the minimum, the first point, Temp
		// 10, turns green.
		renderer.setMinMaxHue(new double[] { 1.0 / 3.0, 0.0 });
		assertEquals(Color.GREEN, color(trackMarkers().get(0)));
		// Under BRIGHTNESS the minimum is black and the maximum keeps the maximum hue, red.
		renderer.setValueColoredVisualVariable(SensorVis.ColourVisualVariable.BRIGHTNESS);
		assertEquals(Color.BLACK, color(trackMarkers().get(0)));
		assertEquals(Color.RED, color(trackMarkers().get(4)));

		// Sizes run from 4 pixels for the minimum Temp to 16 for the maximum.
		renderer.setValueSizedPointsVisible(true, "Temp");
		assertEquals(4, trackMarkers().get(0).getAttributes().getMarkerPixels(), 1e-9);
		assertEquals(16, trackMarkers().get(4).getAttributes().getMarkerPixels(), 1e-9);
	}

	@Test
	public void lineSettings() throws Exception {
		Path line = renderable(Path.class);
		DirectedPath arrows = renderable(DirectedPath.class);
		renderer.setSensorTrackLineColor(Color.MAGENTA);
		renderer.setSensorTrackLineOpacity(0.3);
		renderer.setSensorTrackSize(5);
		assertEquals(Color.MAGENTA, line.getAttributes().getOutlineMaterial().getDiffuse());
		assertEquals(0.3, line.getAttributes().getOutlineOpacity(), 1e-9);
		assertEquals(5, line.getAttributes().getOutlineWidth(), 1e-9);
		// The line uses absolute altitudes until two dimensions clamp it to the ground, which also
		// turns the curtain (extrusion) off.
		assertEquals(WorldWind.ABSOLUTE, line.getAltitudeMode());

		renderer.setSensorTrackLineCurtainVisible(true);
		renderer.setSensorTrackLineCurtainInteriorVisible(true);
		assertTrue(line.isExtrude());
		assertTrue(line.getAttributes().isDrawInterior());
		renderer.setSensorTrackLineDim(ISensorRenderer.RenderingDimensions.TWO);
		assertEquals(WorldWind.CLAMP_TO_GROUND, line.getAltitudeMode());
		assertFalse(line.isExtrude());

		assertFalse(arrows.isVisible());
		// The arrows take the place of the plain line, and hiding the line hides the arrows as
		// well.
		renderer.setSensorTrackArrowsVisible(true);
		assertTrue(arrows.isVisible());
		assertFalse(line.isVisible());
		renderer.setSensorTrackLineVisible(false);
		assertFalse(arrows.isVisible());
	}

	@Test
	public void shadowBoxAndContour() throws Exception {
		SurfacePolyline shadow = renderable(SurfacePolyline.class);
		ExtrudedPolygon box = renderable(ExtrudedPolygon.class);
		SurfacePolygon contour = renderable(SurfacePolygon.class);
		// Shadow, reference box and contour are all hidden at first.
		assertFalse(shadow.isVisible() || box.isVisible() || contour.isVisible());
		renderer.setHorizontalShadowVisible(true);
		renderer.setShadowOpacity(0.9);
		assertTrue(shadow.isVisible());
		assertEquals(0.9, shadow.getAttributes().getOutlineOpacity(), 1e-9);
		renderer.setReferenceBoxVisible(true);
		assertTrue(box.isVisible());
		assertEquals(54, box.getHeight(), 1e-9);

		// a bent track: the hull differs from the buffer around the line
		platform.addPosition(position(51.947, 7.5824, 50, 12, new Date()));
		flush();
		// The contour size is in metres around the track; the default method gives a buffer along
		// the line, CONVEX_HULL the hull of the positions.
		renderer.setContourVisible(true);
		renderer.setContourSize(5);
		List<LatLon> buffer = new ArrayList<LatLon>();
		for (LatLon l : contour.getLocations()) {
			buffer.add(l);
		}
		renderer.setContourMethod(ISensorRenderer.ContourMethod.CONVEX_HULL);
		List<LatLon> hull = new ArrayList<LatLon>();
		for (LatLon l : contour.getLocations()) {
			hull.add(l);
		}
		assertTrue(contour.isVisible());
		assertNotEquals(buffer, hull);
		renderer.setContourSize(50);
		// 45 m more on each side
		assertEquals(Sector.boundingSector(hull).getDeltaLatDegrees() + 90 / 111320.0,
				Sector.boundingSector(contour.getLocations()).getDeltaLatDegrees(), 0.00005);
	}

	@Test
	public void sensorPositionSettings() throws Exception {
		renderer.setSensorPositionColor(Color.BLUE);
		renderer.setSensorPositionOpacity(0.5);
		renderer.setSensorPositionSize(10);
		assertEquals(Color.BLUE, color(currentPositionMarker()));
		assertEquals(0.5, currentPositionMarker().getAttributes().getOpacity(), 1e-9);
		// The current-position marker is drawn at 1.5 times the size, so 10 gives 15 pixels.
		assertEquals(15, currentPositionMarker().getAttributes().getMarkerPixels(), 1e-9);
		renderer.setSensorPositionVisible(false);
		assertFalse(currentPositionMarker().isEnabled());
	}

	@Test
	public void trackLengthByEachMethodAndFading() throws Exception {
		// A count of 2 leaves two enabled track points and two positions on the line.
		renderer.setSensorTrackLength(2);
		assertEquals(2, enabled());
		assertEquals(2, count(renderable(Path.class).getPositions()));
		// A fraction of the five positions: 0.5 gives three.
		renderer.setSensorTrackLengthFraction(0.5);
		assertEquals(3, enabled());
		// the first position is 10 minutes old
		renderer.setSensorTrackLengthMaximumAgeSeconds(60L);
		// Only the first position is older than 60 seconds, so four remain and the first is the
		// one disabled.
		assertEquals(4, enabled());
		assertFalse(trackMarkers().get(0).isEnabled());
		// The getter returns the age just set, as a Long.
		assertEquals(Long.valueOf(60), renderer.getSensorTrackLengthValue());

		renderer.setSensorTrackFader(new LinearSensorTrackFader());
		// With four points shown, the first shown point, index 1, gets opacity 0.25 and the last
		// gets 1.0.
		assertEquals(0.25, trackMarkers().get(1).getAttributes().getOpacity(), 1e-9);
		assertEquals(1.0, trackMarkers().get(4).getAttributes().getOpacity(), 1e-9);
	}

	@Test
	public void newPositionsAnimated() throws Exception {
		renderer.setAnimateNewPositions(true);
		platform.addPosition(position(51.95, 7.59, 60, 20, new Date()));
		flush();
		// With animation on, the reference position moves toward the new position instead of
		// jumping there; 800 ms and another flush later it has arrived.
		assertTrue(platform.getReferencePosition().getLatitude().degrees < 51.95);
		Thread.sleep(800);
		flush();
		assertEquals(51.95, platform.getReferencePosition().getLatitude().degrees, 1e-9);
	}

	@Test
	public void showAllSensorsOrTheCurrentOne() throws Exception {
		WorldWindSensorPlatform other = platform("other", 3);
		renderer.setSensor(other);
		// The other platform has three positions, so three track markers plus its current marker.
		assertEquals(4, count(markerLayer().getMarkers()));
		renderer.setShowAllSensors(true);
		// All sensors shown gives 6 markers of copter plus 4 of other; since both platforms have
		// as many renderables, the layer holds twice other's count.
		assertEquals(10, count(markerLayer().getMarkers()));
		assertEquals(2 * other.getRenderables().size(), renderableLayer().getNumRenderables());
		renderer.setShowAllSensors(false);
		assertEquals(4, count(markerLayer().getMarkers()));
		// Turning all sensors off shows only the current sensor again, still the one set last.
		assertSame(other, renderer.getSensor());
	}

	@Test
	public void savedVisualizationLoadsIntoAFreshRenderer() throws Exception {
		renderer.setSensorTrackPointColor(Color.GREEN);
		renderer.setSensorTrackLineDim(ISensorRenderer.RenderingDimensions.TWO);
		File file = File.createTempFile("vis", ".ser");
		renderer.saveVisualization(platform, file.getPath());

		WorldWindSensorRenderer fresh = new WorldWindSensorRenderer();
		WorldWindSensorPlatform loaded = platform("loaded", 3);
		fresh.setSensor(loaded);
		// Loading gives the platform the saved settings under its own id, the platform name plus
		// ".vis", and applies them to its markers at once.
		fresh.loadVisualization(loaded, file.getPath());
		assertEquals(Color.GREEN, fresh.getSensorTrackPointColor());
		assertEquals(ISensorRenderer.RenderingDimensions.TWO, fresh.getSensorTrackLineDim());
		assertEquals("loaded.vis", loaded.getVisualization().getId());
		assertEquals(Color.GREEN, ((Marker) loaded.getMarkers().iterator().next()).getAttributes().getMaterial().getDiffuse());

		// into a platform that is not the current one; the track line is redrawn
		WorldWindSensorPlatform other = platform("other", 2);
		fresh.setSensor(other);
		// Switching away and back leaves loaded as the current sensor, so other is a platform that
		// is not current.
		fresh.setSensor(loaded);
		final List<Object> redraws = new ArrayList<Object>();
		((WorldWindRenderableLayer) fresh.getRenderables().iterator().next()).getLayer().addPropertyChangeListener(
				AVKey.LAYER, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						redraws.add(e);
					}
				});
		fresh.loadVisualization(other, file.getPath());
		assertEquals("other.vis", other.getVisualization().getId());
		assertEquals("loaded.vis", loaded.getVisualization().getId());
		// Loading into other changes only other's visualisation, yet still fires a layer event.
		assertFalse(redraws.isEmpty());

		// a file that holds something else is refused
		SensorVisualization before = loaded.getVisualization();
		// A serialised list in place of a visualisation: loading it leaves the platform's
		// visualisation object as it was.
		Utils.saveObject(Arrays.asList("no visualization"), file.getPath());
		fresh.loadVisualization(loaded, file.getPath());
		assertSame(before, loaded.getVisualization());
		file.delete();
	}
}
