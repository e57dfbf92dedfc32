// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// only the colour-space tag the app passes.
package com.google.android.filament;

public class Colors {
    public enum RgbaType { SRGB, LINEAR }
}
