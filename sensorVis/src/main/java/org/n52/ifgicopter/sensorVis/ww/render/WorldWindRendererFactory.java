/*
 * Hands out the WorldWind renderers through one shared factory reached by getInstance. Each getter
 * builds a new renderer, so two callers never share renderer state; the text renderer made here
 * starts with no draw context, which must be set before it draws anything.
 */
package org.n52.ifgicopter.sensorVis.ww.render;

import org.n52.ifgicopter.sensorVis.api.IInterpolationRenderer;
import org.n52.ifgicopter.sensorVis.api.IRendererFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorRenderer;
import org.n52.ifgicopter.sensorVis.api.ITextValueRenderer;

public class WorldWindRendererFactory implements IRendererFactory {

    private static WorldWindRendererFactory instance = new WorldWindRendererFactory();

    public static IRendererFactory getInstance() {
        return instance;
    }

    private WorldWindRendererFactory() {
    }

    @Override
    public IInterpolationRenderer getInterpolationRenderer() {
        return new WorldWindInterpolationRenderer();
    }

    @Override
    public ISensorRenderer getSensorRenderer() {
        return new WorldWindSensorRenderer();
    }

    @Override
    public ITextValueRenderer getTextValueRenderer() {
        return new WorldWindTextValueRenderer();
    }

}
