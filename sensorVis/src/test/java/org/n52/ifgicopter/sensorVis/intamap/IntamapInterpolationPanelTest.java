/*
 * Drives an IntamapInterpolationPanel together with its IntamapInterpolator and the renderer from
 * WorldWindRendererFactory, against a local IntamapStandIn service that is started once for the
 * whole class. Each test builds a five-position platform, hands it to the interpolator, and works
 * the panel on the Swing event thread through invokeAndWait. It then polls and flushes until the
 * interpolator's current interpolation is a new object. The checks cover which positions go into a
 * request, the service's report text, the values of each output kind, the history box, the saved
 * TIFF, automatic mode, renderer settings and a service that does not answer.
 */
package org.n52.ifgicopter.sensorVis.intamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.n52.ifgicopter.sensorVis.TestPositions.flush;
import static org.n52.ifgicopter.sensorVis.TestPositions.platform;
import static org.n52.ifgicopter.sensorVis.TestPositions.position;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindDataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindInterpolationRenderer;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindRendererFactory;

/**
 * The interpolation panel, its interpolator and the interpolation renderer, as the example joins
 * them, against the INTAMAP stand-in. Positions of the platform: Temp 10 to 14 from south-west
 * to north-east.
 */
public class IntamapInterpolationPanelTest {

	/**
	 * Shared by all tests: started before the first and stopped after the last, so each test's
	 * panel selects the same URL.
	 */
	private static IntamapStandIn service;

	private IntamapInterpolator interpolator;

	private WorldWindInterpolationRenderer renderer;

	private IntamapInterpolationPanel panel;

	private WorldWindSensorPlatform platform;

	/**
	 * Kept in the order getPositions returns them; the subList checks below rely on that order.
	 */
	private List<WorldWindDataSensorPosition> positions = new ArrayList<WorldWindDataSensorPosition>();

	@BeforeClass
	public static void startService() throws Exception {
		service = new IntamapStandIn();
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void setUp() throws Exception {
		interpolator = new IntamapInterpolator();
		renderer = (WorldWindInterpolationRenderer) WorldWindRendererFactory.getInstance().getInterpolationRenderer();
		// The panel is Swing, so it is built and given the service URL on the event thread;
		// invokeAndWait makes sure it is ready before the platform exists.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel = new IntamapInterpolationPanel(interpolator, renderer);
				panel.getServicesComboBox().addItem(service.url);
				panel.getServicesComboBox().setSelectedItem(service.url);
			}
		});
		platform = platform("copter", 5);
		for (ISensorPosition p : platform.getSensorTrack().getPositions()) {
			positions.add((WorldWindDataSensorPosition) p);
		}
		// The two flushes wait for the events this queues, and for events posted while the first
		// batch ran, so the panel lists the platform before a test starts.
		interpolator.newSensor(platform);
		flush();
		flush();
	}

	@After
	public void tearDown() {
		// Turns automatic mode off so that automatic interpolation started in one test does not go
		// on into the next.
		interpolator.setInterpolateAutomatically(false, null);
	}

	/** Runs the panel's request and waits for the new interpolation to be shown. */
	private IntamapInterpolation interpolate() throws Exception {
		// Taken before the request so the wait can tell the new result from the old one by
		// identity.
		IntamapInterpolation before = interpolator.getCurrentInterpolation();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// This only starts the request; the result arrives later, which is why the caller
				// polls for it.
				panel.doInterpolation();
			}
		});
		return waitForNewInterpolation(before);
	}

	private IntamapInterpolation waitForNewInterpolation(IntamapInterpolation before) throws Exception {
		// Polls at most 100 times, 100 ms apart, so about 10 s; on timeout the assertNotSame below
		// fails instead of the loop hanging.
		for (int i = 0; i < 100 && interpolator.getCurrentInterpolation() == before; i++) {
			Thread.sleep(100);
		}
		// Lets the event-thread updates of panel and renderer that follow a new result finish
		// before the caller asserts on them.
		flush();
		flush();
		IntamapInterpolation now = interpolator.getCurrentInterpolation();
		assertNotSame(before, now);
		return now;
	}

	private String status() throws Exception {
		// Flushes first so that label text set by queued events can be read.
		flush();
		return panel.statusLabel.getText();
	}

	/**
	 * Depth-first search of the component tree: a button matches on its exact text, a combo box on
	 * its first item's text as a prefix, which is how the history box is found by "[most recent";
	 * returns null when nothing matches.
	 */
	private Component find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return child;
			}
			if (child instanceof JComboBox && ((JComboBox) child).getItemCount() > 0
					&& String.valueOf(((JComboBox) child).getItemAt(0)).startsWith(text)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void click(String button) throws Exception {
		((AbstractButton) find(panel, button)).doClick();
		// doClick runs the listeners; the flushes let the events they queue complete.
		flush();
		flush();
	}

	@Test
	public void requestsWithEachPositionsMode() throws Exception {
		// the first and third are deselected (right click), the last is hidden
		positions.get(0).getMarker().setSelected(false);
		positions.get(2).getMarker().setSelected(false);
		positions.get(4).getMarker().setEnabled(false);

		// Visible-and-manual mode uses only positions that are both enabled and selected: of 0 to
		// 4 that leaves 1 and 3, hence a size of 2.
		panel.getRdbtnVisibleAndManual().setSelected(true);
		IntamapInterpolation manual = interpolate();
		assertEquals(2, manual.getPositions().size());
		assertTrue(manual.getPositions().contains(positions.get(1)) && manual.getPositions().contains(positions.get(3)));
		assertSame(manual, renderer.getInterpolation());
		assertTrue(renderer.isValid());
		assertEquals("Temp", manual.getObservedProperty());
		assertTrue(status(), status().contains("Received interpolation of Temp"));
		// Item 0 starts with "[most recent", and one item follows per interpolation: 2 after one
		// request.
		assertEquals(2, ((JComboBox) find(panel, "[most recent")).getItemCount());

		panel.getRdbtnAll().setSelected(true);
		// All mode ignores selection and the hidden flag, so all five positions go in.
		assertEquals(5, interpolate().getPositions().size());

		// from the first to the last selected position, deselected ones between included
		panel.getRdbtnBeginEnd().setSelected(true);
		// Position 4 is hidden but still selected, so the span runs from 1 to 4, with the
		// deselected position 2 inside it.
		List<ISensorPosition> beginEnd = new ArrayList<ISensorPosition>(interpolate().getPositions());
		assertEquals(positions.subList(1, 5), beginEnd);

		panel.getRdbtnVisible().setSelected(true);
		// Visible mode takes every enabled position whatever its selection: 0 to 3, four of the
		// five, matching the 4 observations in the report.
		List<ISensorPosition> visible = new ArrayList<ISensorPosition>(interpolate().getPositions());
		assertEquals(positions.subList(0, 4), visible);
		// the request the service got
		assertTrue(service.output.contains("200 report=Inverse distance weighting (power 2) of 4 observations of Temp, mean, method automatic"));

		// With no platform selected in the list, the panel makes no request and says so in its
		// status.
		panel.getSensorsList().clearSelection();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel.doInterpolation();
			}
		});
		assertTrue(status().contains("No sensor selected!"));
	}

	@Test
	public void eachOutputAndMethod() throws Exception {
		panel.getRdbtnAll().setSelected(true);
		panel.getMethodsComboBox().setSelectedItem("idw");
		IntamapInterpolation mean = interpolate();
		assertEquals("idw", mean.getParameters().get("method"));
		double[] minMax = org.n52.ifgicopter.sensorVis.util.Utils.minAndMax(mean.getValues());
		// Inverse distance weighting of values 10 to 14 stays inside their range, and a spread
		// above 2 shows the surface is not flat.
		assertTrue(minMax[0] >= 10 && minMax[1] <= 14 && minMax[1] - minMax[0] > 2);
		// a row runs south to north: the north end is warmer
		int w = mean.getWidth();
		// Index w - 1 is the last cell of the first row, its north end, compared with index 0, its
		// south end.
		assertTrue(mean.getValues()[w - 1] > mean.getValues()[0]);

		panel.getMeanCheckBox().setSelected(false);
		panel.getVarianceCheckBox().setSelected(true);
		minMax = org.n52.ifgicopter.sensorVis.util.Utils.minAndMax(interpolate().getValues());
		// Variance is never negative, and at least one cell must exceed 0.5.
		assertTrue(minMax[0] >= 0 && minMax[1] > 0.5);

		panel.getVarianceCheckBox().setSelected(false);
		panel.getProbabilityGTCheckBox().setSelected(true);
		panel.getProbabilityGTField().setText("12.5");
		IntamapInterpolation probability = interpolate();
		minMax = org.n52.ifgicopter.sensorVis.util.Utils.minAndMax(probability.getValues());
		// With threshold 12.5 between 10 and 14, the probability must be low somewhere (below 0.3)
		// and high somewhere (above 0.7), all within 0 to 1.
		assertTrue(minMax[0] >= 0 && minMax[0] < 0.3 && minMax[1] > 0.7 && minMax[1] <= 1);
		assertEquals("12.5", probability.getParameters().get("probabilityGreaterThan"));

		panel.getProbabilityGTCheckBox().setSelected(false);
		panel.getQuantileCheckBox().setSelected(true);
		panel.getQuantileField().setText("0.5");
		// Each cell of the 0.5 quantile must equal one of the observed Temp values.
		for (double v : interpolate().getValues()) {
			assertTrue(v == 10 || v == 11 || v == 12 || v == 13 || v == 14);
		}
		// The service's log line shows all five observations, the quantile output and the idw
		// method.
		assertTrue(service.output.contains(
				"200 report=Inverse distance weighting (power 2) of 5 observations of Temp, quantile 0.5, method idw"));
	}

	@Test
	public void phenomenonBoxWithoutASelectedPlatform() throws Exception {
		// all platforms deselected, then a new one comes
		panel.getSensorsList().clearSelection();
		flush();
		final WorldWindSensorPlatform second = platform("second", 2);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Panel changes run on the event thread, as everywhere else in these tests.
				panel.addSensorPlatform(second);
			}
		});
		// The list holds both platforms even though none is selected.
		assertEquals(2, panel.getSensorsList().getModel().getSize());

		// no platform yet: the sensor placeholder selected shows the phenomenon placeholder
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// A fresh panel with a new interpolator has no platforms, so index 0 is the
				// placeholder entry.
				panel = new IntamapInterpolationPanel(new IntamapInterpolator(), renderer);
				panel.getSensorsList().setSelectedIndex(0);
			}
		});
		flush();
		assertEquals("[no phenomenon]", panel.getObservedPropertyComboBox().getItemAt(0));
	}

	@Test
	public void savesATiff() throws Exception {
		panel.getSaveTiffCheckBox().setSelected(true);
		IntamapInterpolation i = interpolate();
		// The first file is the saved TIFF, which must land in the interpolator's output folder.
		File file = new File(i.getFiles()[0]);
		assertEquals(new File(interpolator.getOutputFolder()), file.getParentFile());
		// World Wind's own TIFF reader knows no float images: read it with Java's
		ImageReader reader = null;
		// Keeps the last reader whose class lies in the com.sun.imageio package; reader stays null
		// if none is found.
		for (Iterator<ImageReader> r = ImageIO.getImageReadersByFormatName("tiff"); r.hasNext();) {
			ImageReader next = r.next();
			if (next.getClass().getName().startsWith("com.sun.imageio")) {
				reader = next;
			}
		}
		reader.setInput(ImageIO.createImageInputStream(file));
		BufferedImage image = reader.read(0);
		// north up: the first row of a grid (the west end) becomes the left column
		assertEquals(i.getHeight(), image.getWidth());
		assertEquals(i.getWidth(), image.getHeight());
		// Cell width - 1 is the north end of the west row, which is the top-left pixel; band 0 is
		// compared within 1e-4.
		assertEquals(i.getValues()[i.getWidth() - 1], image.getRaster().getSampleFloat(0, 0, 0), 1e-4);
		// Deletes the file so that repeated runs start without it.
		file.delete();
	}

	@Test
	public void automaticInterpolation() throws Exception {
		IntamapInterpolation first = interpolate();
		// The button is clicked by its current label, which changes after each click.
		click(panel.getAutomaticInterpolationButton().getText());
		assertTrue(interpolator.isInterpolateAutomatically());
		// The expected label ends in a space.
		assertEquals("Stop Automatic Interpolation ", panel.getAutomaticInterpolationButton().getText());
		// While automatic mode runs, the manual request button is disabled.
		assertFalse(panel.getRequestInterpolationButton().isEnabled());

		// A sixth position with Temp 20 is added; newData then lets the interpolator request on
		// its own, giving 5 + 1 = 6 positions.
		platform.addPosition(position(51.948, 7.583, 60, 20, new Date()));
		flush();
		interpolator.newData(platform);
		IntamapInterpolation second = waitForNewInterpolation(first);
		assertEquals(6, second.getPositions().size());

		click(panel.getAutomaticInterpolationButton().getText());
		assertFalse(interpolator.isInterpolateAutomatically());
		assertEquals("Start Automatic Interpolation", panel.getAutomaticInterpolationButton().getText());
		// After stopping, newData must not start a request: a second later the current
		// interpolation is still the same object.
		interpolator.newData(platform);
		Thread.sleep(1000);
		assertSame(second, interpolator.getCurrentInterpolation());
	}

	@Test
	public void historyShowsAnEarlierInterpolation() throws Exception {
		IntamapInterpolation first = interpolate();
		IntamapInterpolation second = interpolate();
		final JComboBox history = (JComboBox) find(panel, "[most recent");
		// The "[most recent" item plus two interpolations makes 3 items.
		assertEquals(3, history.getItemCount());
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Index 1 brings the first interpolation back onto the renderer.
				history.setSelectedIndex(1);
			}
		});
		flush();
		assertSame(first, renderer.getInterpolation());
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Index 0, the most-recent item, shows the second interpolation again.
				history.setSelectedIndex(0);
			}
		});
		flush();
		assertSame(second, renderer.getInterpolation());
	}

	@Test
	public void visualisationSettingsChangeTheSurface() throws Exception {
		IntamapInterpolation i = interpolate();
		// an interpolation without a single value can't be shown: the current one stays
		IntamapInterpolation noValues = new IntamapInterpolation("Temp", "idw", new Date(), new double[] { Double.NaN },
				1, 1, i.getSector(), "", new String[0], i.getParameters(), i.getPositions());
		renderer.setInterpolation(noValues);
		// Set a second time, to show that a repeated attempt does not replace the shown
		// interpolation either.
		renderer.setInterpolation(noValues);
		assertSame(i, renderer.getInterpolation());

		assertTrue(renderer.isDrawInterior());
		// Each click toggles a setting: the interior starts on, so one click turns it off, while
		// the outline goes on.
		click("Show interior");
		assertFalse(renderer.isDrawInterior());
		click("Show outline");
		assertTrue(renderer.isDrawOutline());
		panel.outlineWidthSpinner.setValue(3.0);
		flush();
		assertEquals(3.0, renderer.getOutlineWidth(), 1e-9);

		// The opacity reaches the renderer even while the slider is still adjusting, with no
		// flush: 40 gives 0.4.
		panel.opacitySlider.getModel().setValueIsAdjusting(true);
		panel.opacitySlider.setValue(40);
		assertEquals(0.4, renderer.getInteriorOpacity(), 1e-9);

		// The hue sliders are in degrees: 120 / 360 = 1/3 and 300 / 360; clicking Set colors
		// applies them.
		panel.minHueSlider.setValue(120);
		panel.maxHueSlider.setValue(300);
		click("Set colors");
		assertEquals(1.0 / 3.0, renderer.getMinMaxHue()[0], 1e-9);
		assertEquals(300 / 360.0, renderer.getMinMaxHue()[1], 1e-9);

		panel.getColorVisualVariableComboBox().setSelectedItem(SensorVis.ColourVisualVariable.SATURATION);
		flush();
		flush();
		assertEquals(SensorVis.ColourVisualVariable.SATURATION, renderer.getVisualVariable());
		// Adjust opacity becomes enabled once saturation is chosen.
		assertTrue(panel.getChckbxAdjustOpacity().isEnabled());
		click("Adjust opacity");
		assertTrue(renderer.getAdjustOpacity());

		click("Highlight used positions");
		assertTrue(renderer.isHighlightUsedPositions());
		// Each position used by the interpolation must now report itself highlighted.
		for (ISensorPosition p : i.getPositions()) {
			assertTrue(p.isHighlighted());
		}
	}

	@Test
	public void serviceNotRunning() throws Exception {
		// A second service is started and stopped at once, which gives a URL where nothing
		// answers.
		IntamapStandIn down = new IntamapStandIn();
		down.stop();
		Thread.sleep(500);
		panel.getServicesComboBox().addItem(down.url);
		panel.getServicesComboBox().setSelectedItem(down.url);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel.doInterpolation();
			}
		});
		// Polls the status up to 50 times, 100 ms apart, for the failure message.
		for (int i = 0; i < 50 && !status().contains("Interpolation failed"); i++) {
			Thread.sleep(100);
		}
		assertTrue(status(), status().contains("Interpolation failed: could not use the service " + down.url));
		// No interpolation was made in this test before, so the current one stays null.
		assertNull(interpolator.getCurrentInterpolation());

		// the panel keeps working
		panel.getServicesComboBox().setSelectedItem(service.url);
		// Switched back to the running service, a request succeeds again; interpolate asserts that
		// a new result arrives.
		interpolate();
	}
}
