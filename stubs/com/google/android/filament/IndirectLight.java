// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// an indirect light keeps the intensity the app sets as a property.
package com.google.android.filament;

public class IndirectLight {
    private float intensity = 30_000f;

    public float getIntensity() { return intensity; }
    public void setIntensity(float intensity) { this.intensity = intensity; }

    public static class Builder {
        public Builder irradiance(int bands, float[] sh) { return this; }
        public IndirectLight build(Engine engine) { return new IndirectLight(); }
    }
}
