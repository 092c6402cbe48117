/*
 * Draws text labels for sensor positions on the WorldWind globe. drawLabel projects a position to
 * screen coordinates with the held draw context, builds the text from the time and the data fields
 * named in includedData, and queues it as an OrderedText keyed by its distance from the eye. The
 * no-argument constructor leaves the draw context null, so setDrawContext has to run before
 * drawLabel.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.render.DrawContext;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.api.ITextValueRenderer;
import org.n52.ifgicopter.sensorVis.impl.DataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.util.WorldWindConverter;
import org.n52.ifgicopter.sensorVis.ww.util.WorldWindUtils;

public class WorldWindTextValueRenderer implements ITextValueRenderer {

    private static Log log = LogFactory.getLog(WorldWindTextValueRenderer.class);

    private DrawContext drawContext = null;

    public WorldWindTextValueRenderer() {
        this(null);
    }

    public WorldWindTextValueRenderer(final DrawContext dc) {
        super();
        drawContext = dc;
    }

    @Override
    public void drawLabel(final Font valueTextFont, final Color valueTextFontColor,
            final ISensorPosition sensorPosition, final Collection<String> includedData,
            final boolean clampToGround) {
        final Position pos = WorldWindConverter.asPosition(sensorPosition);
        Vec4 screenPoint = null;
        // Clamped labels use the terrain point at the position's latitude and longitude with no
        // offset, so the position's altitude is ignored; otherwise the full position, altitude
        // included, goes to the screen projection.
        if (clampToGround) {
            final Vec4 surfacePoint =
                    drawContext.getTerrain().getSurfacePoint(pos.latitude, pos.longitude, 0.0);
            screenPoint = surfacePoint == null ? null : drawContext.getView().project(surfacePoint);
        }
        else {
            screenPoint = WorldWindUtils.getScreenPoint(drawContext, pos);
        }
        // A position outside the terrain loaded now has no screen point and no label in this frame.
        if (screenPoint == null) {
            return;
        }

        // Measured to the globe point of the full position, even when the label is clamped, and
        // used as the sort key of the queued text.
        final double distanceFromEye =
                drawContext.getView().getEyePoint()
                        .distanceTo3(drawContext.getGlobe().computePointFromPosition(pos));

        final StringBuilder sb = new StringBuilder();

        // Switches the label to key = value lines, which needs both several included names and a
        // data position. Example: includedData {time, temp} gives the time, a colon and a line
        // break, then "temp = 21"; with only {temp} the label is just "21".
        final boolean moreThanOne =
                includedData.size() > 1 && (sensorPosition instanceof DataSensorPosition);
        if (includedData.contains("time")) {
            sb.append(sensorPosition.getTime());
            if (moreThanOne) {
                sb.append(":\n");
            }
        }

        if (sensorPosition instanceof DataSensorPosition) {
            final DataSensorPosition dsp = (DataSensorPosition) sensorPosition;
            final Map<String, Object> data = dsp.getData();
            for (final Map.Entry<String, Object> entry : data.entrySet()) {
                if (includedData.contains(entry.getKey())) {
                    if (!moreThanOne) {
                        // only include value
                        sb.append(entry.getValue());
                        // In single-value mode the first matching entry in the map's iteration
                        // order is the only one shown.
                        break;
                    }
                    else {
                        // have key = value
                        sb.append(entry.getKey());
                        sb.append(" = ");
                        sb.append(entry.getValue());
                        sb.append("\n");
                    }
                }
            }
        }
        else {
            // The label is still queued below, holding at most the time, or an empty string.
            log.warn("Cannot create data text because position does not extend "
                    + DataSensorPosition.class.getName());
        }
        drawText(drawContext,
                sb.toString(),
                (int) screenPoint.x,
                (int) screenPoint.y,
                valueTextFont,
                valueTextFontColor,
                distanceFromEye);
    }

    private void drawText(final DrawContext dc, final String text, final int x, final int y,
            final Font font, final Color color, final double distanceFromEye) {
        // Nothing is drawn yet; the text is queued on the draw context and rendered later in the
        // frame, ordered among other ordered renderables by distanceFromEye.
        dc.addOrderedRenderable(new OrderedText(text, x, y, font, color, distanceFromEye));
    }

    public void setDrawContext(final DrawContext dc) {
        drawContext = dc;
    }
}
