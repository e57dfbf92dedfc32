// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// grading values are accepted and dropped.
package com.google.android.filament;

public class ColorGrading {
    public enum ToneMapping { LINEAR }

    public static class Builder {
        public Builder exposure(float value) { return this; }
        public Builder contrast(float value) { return this; }
        public Builder saturation(float value) { return this; }
        public Builder toneMapper(ToneMapper mapper) { return this; }
        public Builder toneMapping(ToneMapping mapping) { return this; }
        public ColorGrading build(Engine engine) { return new ColorGrading(); }
    }
}
