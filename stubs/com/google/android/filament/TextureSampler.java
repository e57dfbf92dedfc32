// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a sampler keeps its anisotropy, which the app sets as a property.
package com.google.android.filament;

public class TextureSampler {
    public enum MinFilter { NEAREST, LINEAR, LINEAR_MIPMAP_LINEAR }
    public enum MagFilter { NEAREST, LINEAR }
    public enum WrapMode { CLAMP_TO_EDGE, REPEAT }

    private float anisotropy = 1f;

    public TextureSampler(MinFilter minMag, MagFilter mag, WrapMode wrap) { }

    public float getAnisotropy() { return anisotropy; }
    public void setAnisotropy(float anisotropy) { this.anisotropy = anisotropy; }
}
