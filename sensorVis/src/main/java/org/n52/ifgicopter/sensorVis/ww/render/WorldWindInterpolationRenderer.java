package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.RenderableLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.SensorVis;
import org.n52.ifgicopter.sensorVis.api.IInterpolation;
import org.n52.ifgicopter.sensorVis.api.IInterpolationRenderer;
import org.n52.ifgicopter.sensorVis.api.IRenderable;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.intamap.IntamapInterpolation;
import org.n52.ifgicopter.sensorVis.util.Utils;

/**
 * wrapper for {@link AnalyticSurface} which handles drawing...
 * 
 */
public class WorldWindInterpolationRenderer implements IInterpolationRenderer {

    private static Log log = LogFactory.getLog(WorldWindInterpolationRenderer.class);
    private static final String RENDERABLE_NAME = "Interpolations";

    /** the current interpolation to show. */
    private IInterpolation currentInterpolation = null;
    /**
     * Entry in surfaces for currentInterpolation. It stays null until setInterpolation runs, so
     * every getter and setter that dereferences it throws NullPointerException before then.
     */
    private InterpolationVisualization currentVisualization = null;

    /**
     * Only stored and reported here. Setting it just triggers a refresh through updatedAttributes.
     */
    private boolean highlightSelected;
    private boolean highlightUsed = false;
    /** the renderable which manages the all other visualizations. */
    private WorldWindRenderableLayer renderable;

    /**
     * all visualized interpolations.
     * 
     * map interpolation -> AnalyticSurface
     */
    private Map<IInterpolation, InterpolationVisualization> surfaces = new HashMap<IInterpolation, InterpolationVisualization>();

    public WorldWindInterpolationRenderer() {
        super();
        // The layer starts unpickable and disabled. setInterpolation enables it once the first
        // surface and legend are added.
        renderable = new WorldWindRenderableLayer(RENDERABLE_NAME, false, false);
    }

    /**
     * create a new {@link AnalyticSurface} representing the interpolation
     * 
     * @param interpolation
     *        must be a supported interpolation class (so use instance checks if you
     *        support multiple ones)
     * @return the {@link AnalyticSurface} which represents the visualization
     */
    private InterpolationVisualization createAnalyticSurface(final IInterpolation interpolation) {
        // IntamapInterpolation is the only supported type. Any other type logs an error and yields
        // null, and setInterpolation then keeps the current interpolation.
        if (interpolation instanceof IntamapInterpolation) {
            return createVisualisation((IntamapInterpolation) interpolation);
        }
        else {
            log.error("Unsupported interpolation given: " + interpolation);
            return null;
        }
    }

    /**
     * creates a new visualisation for {@link IntamapInterpolation}s.
     * 
     * @param interpolation
     * @return
     */
    private InterpolationVisualization createVisualisation(final IntamapInterpolation interpolation) {
        // Builds the surface from the interpolation's values, value range, sector and grid size.
        // Returns null if no min/max can be found.
        final InterpolationVisualization visualization = new InterpolationVisualization();

        visualization.surface.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
        visualization.title = interpolation.getObservedProperty() + " ["
                + interpolation.getMethod() + "]";

        // set the borders
        final double[] values = interpolation.getValues();
        // The values are reordered so each row holds one column of the original grid, read right
        // to left. WorldWind reads the array in that row order.
        final double[] rotatedValues = rotate90DegreesCounterclockwise(interpolation, values);

        // A null result aborts creation before any range, sector or dimensions are set.
        final double[] minMax = Utils.minAndMax(rotatedValues);

        if (log.isDebugEnabled()) {
            log.debug("Min,max or values: " + Arrays.toString(minMax));
        }

        if (minMax == null) {
            log.error("Cannot detect min and max values from rotated values: " + rotatedValues);
            return null;
        }

        visualization.minValue = minMax[0];
        visualization.maxValue = minMax[1];
        visualization.values = rotatedValues;
        // This runs only after minValue, maxValue and values are filled. setMinMaxHue,
        // setVisualVariable and setAdjustOpacity re-run it after each change.
        visualization.calculateGrid();

        // set the sector
        final double[] sector = interpolation.getSector();
        visualization.surface.setSector(Sector.fromDegrees(sector));

        // set the grid size
        final int width = interpolation.getHeight();
        final int height = interpolation.getWidth();
        visualization.surface.setDimensions(width, height);

        if (log.isDebugEnabled()) {
            log.debug("Created AnalyticSurface with sector: "
                    + visualization.surface.getSector()
                    + " with dimensions (width, height): "
                    + Arrays.toString(visualization.surface.getDimensions()));
        }

        // Binds the surface to this renderer's single layer, the same one the surface is added to
        // in setInterpolation.
        visualization.surface.setClientLayer(renderable.getLayer());
        return visualization;
    }

    @Override
    public double getInteriorOpacity() {
        return currentVisualization.attr.getInteriorOpacity();
    }

    @Override
    public IInterpolation getInterpolation() {
        return currentInterpolation;
    }

    @Override
    public double[] getMinMaxHue() {
        return new double[] { currentVisualization.minHue, currentVisualization.maxHue };
    }

    @Override
    public double getOutlineOpacity() {
        return currentVisualization.attr.getOutlineOpacity();
    }

    @Override
    public double getOutlineWidth() {
        return currentVisualization.attr.getOutlineWidth();
    }

    @Override
    public Collection<IRenderable> getRenderables() {
        // Builds a new list on each call. It always holds exactly the one layer created in the
        // constructor.
        final ArrayList<IRenderable> renderables = new ArrayList<IRenderable>();
        renderables.add(renderable);
        return renderables;
    }

    @Override
    public SensorVis.ColourVisualVariable getVisualVariable() {
        return currentVisualization.valueColorVisualVariable;
    }

    /**
     * helper method to set the highlighted flag of all involved sensor positions
     * 
     * @param interpolation
     * @param highlight
     */
    private void highlightUsed(final IInterpolation interpolation, final boolean highlight) {
        // This tests the field, not the parameter. Every caller passes currentInterpolation, so a
        // null argument is skipped as well.
        if (currentInterpolation == null) {
            if (log.isDebugEnabled()) {
                log.debug("Interpolation is null, can not set highlight = " + highlight);
            }
            return;
        }

        final Collection<ISensorPosition> positions = interpolation.getPositions();
        for (final ISensorPosition iSensorPosition : positions) {
            iSensorPosition.setHighlighted(highlight);
        }
    }

    @Override
    public boolean isDrawInterior() {
        return currentVisualization.attr.isDrawInterior();
    }

    @Override
    public boolean isDrawOutline() {
        return currentVisualization.attr.isDrawOutline();
    }

    @Override
    public boolean isHighlightSelectedPositions() {
        return highlightSelected;
    }

    @Override
    public boolean isHighlightUsedPositions() {
        return highlightUsed;
    }

    @Override
    public boolean isValid() {
        // updatedAttributes relies on this. Nothing is pushed to the surface until an
        // interpolation and its visualization are both present.
        if ((currentInterpolation == null) || (currentVisualization == null)) {
            return false;
        }

        return true;
    }

    /**
     * rotates the values along a 90 degree axis so that the y axis looks down and the x axis to the
     * left side (into the screen). after this a conversion to a c array is done. This is necessary
     * because the underlying worldwind {@link AnalyticSurface.setValues(values)} method assumes the
     * values to be a <b>c</b>-like array.
     * 
     * AFTER rotation, the values will be rebuild, meaning -> [0][0] == top-left.
     * 
     * @param interpolation
     *        interpolation to extract from width and height
     * @param values
     *        the values to rotate
     */
    private double[] rotate90DegreesCounterclockwise(final IInterpolation interpolation,
            final double[] values) {
        // Precondition: values are laid out row by row, getWidth entries per row and getHeight
        // rows. Example: width 3, height 2, values [a b c d e f] becomes [c f b e a d].
        final double[] rotatedValues = new double[values.length];

        // The extra row is never read, because the copy loop stops at raster.length - 1. It only
        // receives entries beyond getWidth * getHeight.
        final double[][] raster = new double[interpolation.getHeight() + 1][interpolation.getWidth()];

        int line = 0;
        int linePos = 0;
        for (int i = 0; i < values.length; i++) {
            raster[line][linePos] = values[i];
            linePos++;
            if (linePos == interpolation.getWidth()) {
                linePos = 0;
                line++;
            }
        }

        // raster is array built from top to bottom

        // now build counter clockwise rotated vector starting at bottom right
        int out = 0;
        // The outer loop walks columns from the right edge. The inner loop walks the rows of that
        // column from top to bottom, so each output row is one original column.
        for (linePos = interpolation.getWidth() - 1; linePos >= 0; linePos--) {
            for (line = 0; line < raster.length - 1; line++) {
                // line : going until raster-1 because the last line contains no information
                rotatedValues[out] = raster[line][linePos];
                out++;
            }
        }
        return rotatedValues;
    }

    @Override
    public void setDrawInterior(final boolean drawInterior) {
        currentVisualization.attr.setDrawInterior(drawInterior);
        if (log.isDebugEnabled()) {
            log.debug("set draw interior to " + drawInterior + " for " + currentVisualization);
        }
        // Every setter ends here so the changed attributes reach the surface and the layer is
        // redrawn.
        updatedAttributes();
    }

    @Override
    public void setDrawOutline(final boolean drawOutline) {
        currentVisualization.attr.setDrawOutline(drawOutline);

        if (log.isDebugEnabled()) {
            log.debug("draw outline set to " + drawOutline + " for " + currentVisualization);
        }

        updatedAttributes();
    }

    @Override
    public void setHighlightSelectedPositions(final boolean highlight) {
        this.highlightSelected = highlight;
        if (log.isDebugEnabled()) {
            log.debug("set highlight selected to " + highlightSelected);
        }
        updatedAttributes();
    }

    @Override
    public void setHighlightUsedPositions(final boolean highlight) {
        // The flag is applied to the sensor positions in updatedAttributes, not here.
        highlightUsed = highlight;
        if (log.isDebugEnabled()) {
            log.debug("set highlight used to " + highlightUsed);
        }
        updatedAttributes();
    }

    @Override
    public void setInteriorOpacity(final double opacity) {
        currentVisualization.attr.setInteriorOpacity(opacity);

        // The legend's opacity follows the interior opacity so both stay in step.
        currentVisualization.legend.setOpacity(opacity);

        if (log.isDebugEnabled()) {
            log.debug("interior opacity set to " + opacity + " for " + currentVisualization);
        }

        updatedAttributes();
    }

    /**
     * set the interpolation the renderer should visualize.
     * 
     * if currently another interpolation exists, a remove from the renderable is done and a new
     * AnalyticSurface is initilaized.
     * 
     * @param interpolation
     */
    @Override
    public void setInterpolation(final IInterpolation interpolation) {
        // Visualizations are cached per interpolation, so switching back reuses the existing
        // surface. This depends on IInterpolation equality.
        if (!surfaces.containsKey(interpolation)) {
            final InterpolationVisualization visualization = createAnalyticSurface(interpolation);
            if (visualization == null) {
                return;
            }
            surfaces.put(interpolation, visualization);
        }

        // remove old interpolation from renderable (if any) and set new one
        highlightUsed(currentInterpolation, false);

        currentInterpolation = interpolation;

        currentVisualization = surfaces.get(currentInterpolation);

        // enable this new interpolation
        final RenderableLayer layer = renderable.getLayer();

        if (layer instanceof RenderableLayer) {
            // Only one surface and its legend are shown at a time. Everything from the previous
            // interpolation is removed first.
            layer.removeAllRenderables();

            layer.addRenderable(currentVisualization.surface);
            layer.addRenderable(currentVisualization.legend);

            // set also from properties by user
            highlightUsed(currentInterpolation, highlightUsed);
            renderable.setEnabled(true);
        }
        else {
            final String msg = "Given WorldWindRenderable does not provide compatible layer, require RenderableLayer but got "
                    + layer.getClass();
            log.fatal(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * set the minimum and maximum hue values to the
     * {@link ColorGradient} of the associated {@link AnalyticSurface}.
     * 
     * 
     * @param minMax
     *        a double array where [0] represents the minimum value and [1] the maximum value.
     */
    @Override
    public void setMinMaxHue(final double[] minMax) {
        // Ignored when null or before any interpolation is set. Otherwise at least two elements
        // are expected: [0] is the minimum and [1] the maximum.
        if ((minMax == null) || (currentVisualization == null)) {
            return;
        }

        currentVisualization.minHue = minMax[0];
        currentVisualization.maxHue = minMax[1];

        if (log.isDebugEnabled()) {
            log.debug("set min,max hue to " + Arrays.toString(minMax) + " for "
                    + currentVisualization);
        }
        // The grid is recomputed because the hue range changed.
        currentVisualization.calculateGrid();
        updatedAttributes();
    }

    @Override
    public void setOutlineOpacity(final double opacity) {
        currentVisualization.attr.setOutlineOpacity(opacity);
        if (log.isDebugEnabled()) {
            log.debug("outline opacity set to " + opacity + " for " + currentVisualization);
        }
        updatedAttributes();
    }

    @Override
    public void setOutlineWidth(final double width) {
        currentVisualization.attr.setOutlineWidth(width);
        if (log.isDebugEnabled()) {
            log.debug("width outline set to " + width + " for " + currentVisualization);
        }
        updatedAttributes();
    }

    @Override
    public void setVisualVariable(final SensorVis.ColourVisualVariable variable) {
        currentVisualization.valueColorVisualVariable = variable;

        if (log.isDebugEnabled()) {
            log.debug("set visual variable to " + variable);
        }

        currentVisualization.calculateGrid();
        updatedAttributes();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("WorldWindInterpolationRenderer [");
        sb.append("...");

        sb.append(", current: ");
        sb.append(currentVisualization);

        sb.append("]");
        return sb.toString();
    }

    /**
     * helper method to call everytime something changed.
     * 
     * it notifies all listeners that something changed and calls a redraw on the surface
     */
    private void updatedAttributes() {
        // A silent no-op until setInterpolation has run.
        if (!isValid()) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Updated attributes!");
        }

        currentVisualization.surface.setSurfaceAttributes(currentVisualization.attr);

        // update also indicated pins (used for interpolation)
        highlightUsed(currentInterpolation, highlightUsed);

        // Fires a layer change so WorldWind redraws.
        renderable.update();
    }

    @Override
    public boolean getAdjustOpacity() {
        return currentVisualization.adjustOpacity;
    }

    @Override
    public void setAdjustOpacity(final boolean adjustOpacity) {
        currentVisualization.adjustOpacity = adjustOpacity;
        if (log.isDebugEnabled()) {
            log.debug("set adjust opacity to " + adjustOpacity);
        }
        currentVisualization.calculateGrid(); // force calculation here
        updatedAttributes();
    }
}
