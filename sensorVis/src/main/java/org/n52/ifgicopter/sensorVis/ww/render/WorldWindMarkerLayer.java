/*
 * Wraps a WorldWind MarkerLayer as an IRenderable so callers can name, enable, fill and refresh it
 * through one object. The constructor configures the layer once, set hands it the markers to show,
 * and update fires a LAYER property change so listeners of the layer learn it changed.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.render.markers.Marker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.IRenderable;

public class WorldWindMarkerLayer implements IRenderable {

    private static Log log = LogFactory.getLog(WorldWindMarkerLayer.class);

    private MarkerLayer layer = null;

    public WorldWindMarkerLayer(final String name, final boolean pickable,
            final boolean enabled, final boolean keepSeparated) {
        super();

        layer = new MarkerLayer();
        layer.setName(name);
        layer.setPickEnabled(pickable);
        layer.setEnabled(enabled);
        layer.setKeepSeparated(keepSeparated);
    }

    @Override
    public void clear() {
        // Nothing is removed here; only a warning is logged, so the layer keeps showing its
        // markers until set is given a new collection.
        log.warn("Unsupported Operation 'clear' for " + layer);
    }

    public MarkerLayer getLayer() {
        return layer;
    }

    @Override
    public String getName() {
        return layer.getName();
    }

    @Override
    public boolean isEnabled() {
        return layer.isEnabled();
    }

    /**
     * The markers passed here take the place of the ones the layer showed before.
     */
    public void set(final Iterable<Marker> markers) {
        layer.setMarkers(markers);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        layer.setEnabled(enabled);
    }

    @Override
    public String toString() {
        return "WorldWindMarkerLayer [name = " + getName() + ", layer = " + layer + "]";
    }

    @Override
    public void update() {
        layer.firePropertyChange(AVKey.LAYER, null, layer);
    }

}
