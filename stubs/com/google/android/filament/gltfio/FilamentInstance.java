// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// the material instances of a loaded asset.
package com.google.android.filament.gltfio;

import com.google.android.filament.MaterialInstance;

public class FilamentInstance {
    private final MaterialInstance[] materialInstances;

    FilamentInstance(MaterialInstance[] materialInstances) { this.materialInstances = materialInstances; }

    public MaterialInstance[] getMaterialInstances() { return materialInstances; }
}
