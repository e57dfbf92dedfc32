// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// lights are only registered, so that getInstance finds them.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class LightManager {
    public enum Type { SUN, SPOT }

    private final Set<Integer> lights = new HashSet<>();

    public static class Builder {
        public Builder(Type type) { }
        public Builder lightChannel(int channel, boolean enable) { return this; }
        public Builder position(float x, float y, float z) { return this; }
        public Builder direction(float x, float y, float z) { return this; }
        public Builder falloff(float radius) { return this; }
        public Builder spotLightCone(float inner, float outer) { return this; }
        public Builder intensity(float intensity) { return this; }
        public Builder castShadows(boolean enable) { return this; }
        public Builder sunAngularRadius(float radius) { return this; }
        public Builder color(float r, float g, float b) { return this; }
        public void build(Engine engine, int entity) { engine.getLightManager().lights.add(entity); }
    }

    /** The instance is the entity itself, or 0 when it has no light. */
    public int getInstance(int entity) { return lights.contains(entity) ? entity : 0; }
    public void setPosition(int instance, float x, float y, float z) { }
    public void setDirection(int instance, float x, float y, float z) { }
    public void setIntensity(int instance, float intensity) { }
    public void setIntensityCandela(int instance, float intensity) { }

    void destroy(int entity) { lights.remove(entity); }
}
