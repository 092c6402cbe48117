/*
 * Wraps a WorldWind RenderableLayer as an IRenderable; the interpolation renderer puts its surface
 * and legend into the layer returned by getLayer. add appends to what is already in the layer,
 * clear removes every renderable, and setEnabled calls update itself so a change of visibility is
 * announced with no extra call. update fires a LAYER property change to the layer's listeners.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.Renderable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.IRenderable;

public class WorldWindRenderableLayer implements IRenderable {

    private static Log log = LogFactory.getLog(WorldWindRenderableLayer.class);

    private RenderableLayer layer = null;

    public WorldWindRenderableLayer(final String name, final boolean pickable,
            final boolean enabled) {
        super();

        this.layer = new RenderableLayer();
        this.layer.setName(name);
        this.layer.setPickEnabled(pickable);
        this.layer.setEnabled(enabled);

        // Logged through toString after the setters run, so the entry already shows the configured
        // name and layer.
        log.info("NEW " + this);
    }

    public void add(final Iterable<? extends Renderable> renderables) {
        layer.addRenderables(renderables);
    }

    @Override
    public void clear() {
        layer.removeAllRenderables();
    }

    public RenderableLayer getLayer() {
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

    @Override
    public void setEnabled(final boolean enabled) {
        layer.setEnabled(enabled);
        update();
    }

    @Override
    public String toString() {
        return "WorldWindRenderableLayer [name = " + getName() + ", layer = " + layer + "]";
    }

    @Override
    public void update() {
        layer.firePropertyChange(AVKey.LAYER, null, layer);
    }

}
