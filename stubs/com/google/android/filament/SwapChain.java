// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a swap chain is a plain token for the window it was made for.
package com.google.android.filament;

public class SwapChain { }
