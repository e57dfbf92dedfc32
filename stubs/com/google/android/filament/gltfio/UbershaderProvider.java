// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// one shared material with the glTF PBR parameters; each glTF material becomes an instance of it.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;
import com.google.android.filament.Material;
import com.google.android.filament.MaterialInstance;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class UbershaderProvider {
    private final Material material = new Material("ubershader", new LinkedHashSet<>(Arrays.asList(
        "baseColorFactor", "baseColorMap", "metallicFactor", "roughnessFactor", "normalScale", "normalUvMatrix",
        "clearCoatFactor", "clearCoatRoughnessFactor", "transmissionFactor")));

    public UbershaderProvider(Engine engine) { }

    MaterialInstance createMaterialInstance(String name) { return new MaterialInstance(material, name); }

    public void destroyMaterials() { }
    public void destroy() { }
}
