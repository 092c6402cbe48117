/*
 * Checks that clicks on a platform's track markers toggle whether a position is selected. click
 * builds the SelectEvent World Wind would send for a marker picked on top in a marker layer. The
 * test follows the selection from the controller to the set of positions that IntamapUtils hands
 * to interpolation.
 */
package org.n52.ifgicopter.sensorVis.ww;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.n52.ifgicopter.sensorVis.TestPositions.platform;
import gov.nasa.worldwind.event.SelectEvent;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.pick.PickedObject;
import gov.nasa.worldwind.pick.PickedObjectList;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.intamap.IntamapUtils;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindDataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindSensorRenderer;

/**
 * Clicks on track points, as World Wind reports them to the controller.
 */
public class WorldWindSelectControllerTest {

	/**
	 * The action and the mouse button are given as a pair, as World Wind reports them, for example
	 * RIGHT_CLICK with BUTTON3; marker is what the picked object wraps.
	 */
	private static SelectEvent click(String action, int button, Object marker) {
		PickedObject picked = new PickedObject(1, marker);
		picked.setParentLayer(new MarkerLayer());
		picked.setOnTop();
		PickedObjectList list = new PickedObjectList();
		list.add(picked);
		MouseEvent mouse = new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, button);
		return new SelectEvent(new Object(), action, mouse, list);
	}

	@Test
	public void rightClickDeselectsAndLeftClickSelectsAgain() throws Exception {
		WorldWindSensorPlatform platform = platform("copter", 4);
		WorldWindSensorRenderer renderer = new WorldWindSensorRenderer();
		renderer.setSensor(platform);
		renderer.setValueColoredPointsVisible(true, "Temp");
		WorldWindSelectController controller = new WorldWindSelectController();
		controller.newSensor(platform);

		List<WorldWindDataSensorPosition> positions = new ArrayList<WorldWindDataSensorPosition>();
		for (ISensorPosition p : platform.getSensorTrack().getPositions()) {
			positions.add((WorldWindDataSensorPosition) p);
		}
		WorldWindDataSensorPosition second = positions.get(1);
		// Positions start out selected.
		assertTrue(second.isSelected());

		SelectEvent right = click(SelectEvent.RIGHT_CLICK, MouseEvent.BUTTON3, second.getMarker());
		controller.selected(right);
		// The controller marks the right click as handled.
		assertTrue(right.isConsumed());
		assertFalse(second.isSelected());
		// the positions used for interpolations follow
		List<ISensorPlatform> platforms = new ArrayList<ISensorPlatform>();
		platforms.add(platform);
		// findUsedPositions gives one collection per platform; with one of the four positions
		// deselected, three are left.
		Collection<ISensorPosition> used = IntamapUtils.findUsedPositions(platforms).iterator().next();
		assertEquals(3, used.size());
		assertFalse(used.contains(second));

		// A left click on the same marker selects the position again.
		controller.selected(click(SelectEvent.LEFT_CLICK, MouseEvent.BUTTON1, second.getMarker()));
		assertTrue(second.isSelected());
	}
}
