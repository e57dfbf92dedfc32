// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// there is no native library to load.
package com.google.android.filament.utils;

public class Utils {
    public static void init() { }
}
