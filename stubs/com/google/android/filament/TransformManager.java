// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// it keeps each entity's local transform so the app can read back what it set.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private final Map<Integer, float[]> transforms = new HashMap<>();

    public boolean hasComponent(int entity) { return transforms.containsKey(entity); }

    public int create(int entity) {
        float[] identity = new float[16];
        identity[0] = identity[5] = identity[10] = identity[15] = 1f;
        transforms.put(entity, identity);
        return entity;
    }

    /** The instance is the entity itself, or 0 when it has no transform. */
    public int getInstance(int entity) { return hasComponent(entity) ? entity : 0; }

    public void setTransform(int instance, float[] localTransform) {
        if (instance != 0) transforms.put(instance, localTransform.clone());
    }

    public float[] getTransform(int instance, float[] outLocalTransform) {
        float[] out = outLocalTransform == null ? new float[16] : outLocalTransform;
        float[] stored = transforms.get(instance);
        if (stored != null) System.arraycopy(stored, 0, out, 0, 16);
        return out;
    }

    void destroy(int entity) { transforms.remove(entity); }
}
