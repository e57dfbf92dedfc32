// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// it keeps each renderable's material instances, which the app reads back and swaps.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType { TRIANGLES }

    private final Map<Integer, MaterialInstance[]> renderables = new HashMap<>();

    public static class Builder {
        private final MaterialInstance[] materials;
        public Builder(int count) { materials = new MaterialInstance[count]; }
        public Builder boundingBox(Box box) { return this; }
        public Builder culling(boolean enabled) { return this; }
        public Builder castShadows(boolean enabled) { return this; }
        public Builder receiveShadows(boolean enabled) { return this; }
        public Builder priority(int priority) { return this; }
        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                                int offset, int count) { return this; }
        public Builder material(int index, MaterialInstance material) { materials[index] = material; return this; }
        public void build(Engine engine, int entity) { engine.getRenderableManager().renderables.put(entity, materials); }
    }

    /** The instance is the entity itself, or 0 when it has no renderable. */
    public int getInstance(int entity) { return renderables.containsKey(entity) ? entity : 0; }
    public int getPrimitiveCount(int instance) { return renderables.get(instance).length; }
    public MaterialInstance getMaterialInstanceAt(int instance, int primitive) { return renderables.get(instance)[primitive]; }
    public void setMaterialInstanceAt(int instance, int primitive, MaterialInstance material) { renderables.get(instance)[primitive] = material; }
    public void setLightChannel(int instance, int channel, boolean enable) { }
    public void setBlendOrderAt(int instance, int primitive, int blendOrder) { }

    void destroy(int entity) { renderables.remove(entity); }
}
