package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.OrderedRenderable;
import gov.nasa.worldwind.util.OGLTextRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import com.jogamp.opengl.util.awt.TextRenderer;

/**
 * Text at a screen point (x to the right, y up from the bottom), drawn in the ordered rendering
 * pass by its distance from the eye. Lines are split at '\n' and go downwards.
 */
public class OrderedText implements OrderedRenderable {

	private final String text;
	private final int x;
	private final int y;
	private final Font font;
	private final Color color;
	private final double distanceFromEye;

	public OrderedText(String text, int x, int y, Font font, Color color, double distanceFromEye) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.color = color;
		this.distanceFromEye = distanceFromEye;
	}

	public double getDistanceFromEye() {
		return this.distanceFromEye;
	}

	public void pick(DrawContext dc, Point pickPoint) {
		// text is not pickable
	}

	public void render(DrawContext dc) {
		TextRenderer tr = OGLTextRenderer.getOrCreateTextRenderer(dc.getTextRendererCache(), this.font);
		Rectangle viewport = dc.getView().getViewport();
		tr.beginRendering(viewport.width, viewport.height);
		try {
			tr.setColor(this.color);
			int lineY = this.y;
			for (String line : this.text.split("\n")) {
				tr.draw(line, this.x, lineY);
				lineY -= this.font.getSize() + 2;
			}
		}
		finally {
			tr.endRendering();
		}
	}
}
