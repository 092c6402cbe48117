/*
 * Draws a colour legend only while the subclass's isVisible holds, after its moveLegend has placed
 * it. It also paints legend images: a hue gradient through the parent class, or row-by-row
 * brightness or saturation gradients of one hue, with the maximum at the top.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwindx.examples.analytics.AnalyticSurfaceLegend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.text.Format;

/**
 * A colour legend placed on the screen by its subclass: it is drawn only while the subclass finds
 * it visible, after the subclass moved it. Besides the hue gradient it has brightness and
 * saturation gradients; the maximum is at the top.
 */
public abstract class SensorVisLegend extends AnalyticSurfaceLegend {

	protected int horizontalOffset;

	protected int verticalOffset;

	protected Point screenLocation;

	protected Format format;

	/**
	 * Checked first in every render; false skips both moving and drawing.
	 */
	protected abstract boolean isVisible(DrawContext dc);

	protected abstract void moveLegend(DrawContext dc);

	@Override
	public void render(DrawContext dc) {
		if (!isVisible(dc)) {
			return;
		}
		// Moving comes before super.render so the parent draws at the place just set.
		moveLegend(dc);
		super.render(dc);
	}

	protected BufferedImage createHueGradientLegendImage(int width, int height, double minHue, double maxHue,
			Color borderColor) {
		return createColorGradientLegendImage(width, height, minHue, maxHue, borderColor);
	}

	protected BufferedImage createBrightnessGradientLegendImage(int width, int height, float hue, Color borderColor,
			boolean adjustOpacity) {
		return createGradientImage(width, height, hue, borderColor, adjustOpacity, true);
	}

	protected BufferedImage createSaturationGradientLegendImage(int width, int height, float hue, Color borderColor,
			boolean adjustOpacity) {
		return createGradientImage(width, height, hue, borderColor, adjustOpacity, false);
	}

	private BufferedImage createGradientImage(int width, int height, float hue, Color borderColor,
			boolean adjustOpacity, boolean brightness) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			for (int y = 0; y < height; y++) {
				// t falls from 1 at the top row to 0 at the bottom: with height 200, y 0 gives 1
				// and y 199 gives 0.
				float t = 1f - y / (float) (height - 1);
				// Brightness fades to black at the bottom, saturation to white.
				Color c = new Color(brightness ? Color.HSBtoRGB(hue, 1f, t) : Color.HSBtoRGB(hue, t, 1f));
				// With adjustOpacity the alpha is round(t * 255), so the top is opaque and the
				// bottom transparent.
				g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), adjustOpacity ? Math.round(t * 255) : 255));
				g.drawLine(0, y, width - 1, y);
			}
			if (borderColor != null) {
				g.setColor(borderColor);
				g.drawRect(0, 0, width - 1, height - 1);
			}
		}
		finally {
			g.dispose();
		}
		return image;
	}
}
