// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// there are no GPU resources to upload: an asynchronous load is at progress 0 after
// asyncBeginLoad and reaches 1 on the next asyncUpdateLoad.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class ResourceLoader {
    private float progress = 1f;

    public ResourceLoader(Engine engine) { }
    public ResourceLoader(Engine engine, boolean normalizeSkinningWeights) { }

    public ResourceLoader loadResources(FilamentAsset asset) { return this; }

    public boolean asyncBeginLoad(FilamentAsset asset) {
        progress = 0f;
        return true;
    }

    public void asyncUpdateLoad() { progress = 1f; }
    public float asyncGetLoadProgress() { return progress; }
    public ResourceLoader evictResourceData() { return this; }
    public void destroy() { }
}
