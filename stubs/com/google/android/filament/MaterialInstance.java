// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// an instance keeps the parameters and render state set on it, so they can be read back.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    public enum FloatElement { MAT3 }

    private final Material material;
    private final String name;
    private final Map<String, Object> parameters = new HashMap<>();
    private boolean doubleSided;
    private Material.CullingMode cullingMode = Material.CullingMode.BACK;

    public MaterialInstance(Material material, String name) {
        this.material = material;
        this.name = name;
    }

    public Material getMaterial() { return material; }
    public String getName() { return name; }

    public void setParameter(String name, float x) { parameters.put(name, x); }
    public void setParameter(String name, float x, float y) { parameters.put(name, new float[] {x, y}); }
    public void setParameter(String name, float x, float y, float z) { parameters.put(name, new float[] {x, y, z}); }
    public void setParameter(String name, Colors.RgbaType type, float r, float g, float b, float a) {
        parameters.put(name, new float[] {r, g, b, a});
    }
    public void setParameter(String name, FloatElement type, float[] v, int offset, int count) {
        float[] copy = new float[9 * count];
        System.arraycopy(v, offset, copy, 0, copy.length);
        parameters.put(name, copy);
    }
    public void setParameter(String name, Texture texture, TextureSampler sampler) { parameters.put(name, texture); }

    /** The value last set under this name: a Float, a float[] or a Texture; null if never set. */
    public Object getParameter(String name) { return parameters.get(name); }

    public boolean isDoubleSided() { return doubleSided; }
    public void setDoubleSided(boolean doubleSided) { this.doubleSided = doubleSided; }
    public void setDepthWrite(boolean enable) { }
    public Material.CullingMode getCullingMode() { return cullingMode; }
    public void setCullingMode(Material.CullingMode mode) { cullingMode = mode; }
}
