// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// tone mappers are plain tags.
package com.google.android.filament;

public class ToneMapper {
    public static class PBRNeutralToneMapper extends ToneMapper { }
}
