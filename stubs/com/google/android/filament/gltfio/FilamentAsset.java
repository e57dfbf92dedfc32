// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// an asset is the entities, material instances and bounds that AssetLoader read from a GLB.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;

public class FilamentAsset {
    private final int root;
    private final int[] entities;
    private final Box boundingBox;
    private final FilamentInstance instance;

    FilamentAsset(int root, int[] entities, Box boundingBox, FilamentInstance instance) {
        this.root = root;
        this.entities = entities;
        this.boundingBox = boundingBox;
        this.instance = instance;
    }

    public int getRoot() { return root; }
    public int[] getEntities() { return entities; }
    public Box getBoundingBox() { return boundingBox; }
    public FilamentInstance getInstance() { return instance; }
    public void releaseSourceData() { }
}
