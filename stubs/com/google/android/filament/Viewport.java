// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a viewport is a plain token.
package com.google.android.filament;

public class Viewport {
    public Viewport(int left, int bottom, int width, int height) { }
}
