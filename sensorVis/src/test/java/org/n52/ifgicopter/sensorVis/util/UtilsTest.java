/*
 * Checks three helpers: the value range of a grid that marks empty cells with NaN, the bounding
 * box of sensor positions, and the colour the visualisation gives a value within a range.
 */
package org.n52.ifgicopter.sensorVis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.n52.ifgicopter.sensorVis.TestPositions.position;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.ww.render.SensorVisVisualisation;

public class UtilsTest {

	@Test
	public void minAndMaxSkipCellsWithoutValue() {
		// NaN cells are ignored, and null comes back when no number is left, as for an all-NaN or
		// an empty array.
		assertArrayEquals(new double[] { -2, 7 }, Utils.minAndMax(new double[] { Double.NaN, 3, -2, 7, Double.NaN }), 0);
		assertNull(Utils.minAndMax(new double[] { Double.NaN }));
		assertNull(Utils.minAndMax(new double[0]));
	}

	@Test
	public void boundingBox() {
		Date now = new Date();
		// The box is ordered min lat, max lat, min lon, max lon; an empty list gives null.
		assertArrayEquals(new double[] { 51.9, 52.1, 7.4, 7.6 }, Utils.getBoundingBox(Arrays.<ISensorPosition> asList(
				position(52.1, 7.4, 50, 1, now), position(51.9, 7.5, 50, 1, now), position(52.0, 7.6, 50, 1, now))), 1e-12);
		assertNull(Utils.getBoundingBox(Collections.<ISensorPosition> emptyList()));
	}

	@Test
	public void colourOfAValue() {
		SensorVisVisualisation vis = new SensorVisVisualisation();
		// half way between blue (2/3) and red (0): green
		assertEquals(Color.GREEN, vis.calculateColor(5, 0, 10, false));
		// outside the range: the colour of its end; one value only: the maximum's colour
		assertEquals(Color.RED, vis.calculateColor(12, 0, 10, false));
		assertEquals(Color.RED, vis.calculateColor(3, 3, 3, false));
		// With the last argument true the alpha follows the value as well: 0 at the minimum, 255
		// at the maximum.
		assertEquals(0, vis.calculateColor(0, 0, 10, true).getAlpha());
		assertEquals(255, vis.calculateColor(10, 0, 10, true).getAlpha());
		vis.valueColorVisualVariable = SensorVis.ColourVisualVariable.SATURATION;
		// Under SATURATION the minimum's colour is white.
		assertEquals(Color.WHITE, vis.calculateColor(0, 0, 10, false));
	}
}
