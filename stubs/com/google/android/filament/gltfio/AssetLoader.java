// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// createAsset reads a GLB's JSON chunk: one entity per mesh node, one renderable primitive per glTF
// primitive bound to an instance named after its glTF material, bounds from the POSITION accessors.
// Geometry, textures and node transforms are not read. Not a GLB: null, as the real loader does.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetLoader {
    private static final int GLB_MAGIC = 0x46546C67;
    private static final int JSON_CHUNK = 0x4E4F534A;

    private final Engine engine;
    private final UbershaderProvider provider;
    private final EntityManager entityManager;

    public AssetLoader(Engine engine, UbershaderProvider provider, EntityManager entityManager) {
        this.engine = engine;
        this.provider = provider;
        this.entityManager = entityManager;
    }

    public FilamentAsset createAsset(Buffer buffer) {
        ByteBuffer bytes = ((ByteBuffer) buffer).slice().order(ByteOrder.LITTLE_ENDIAN);
        // Only a binary GLB passes this test; Filament's loader also accepts a plain JSON glTF,
        // which gives null here.
        if (bytes.remaining() < 20 || bytes.getInt(0) != GLB_MAGIC || bytes.getInt(16) != JSON_CHUNK) return null;
        int length = bytes.getInt(12);
        if (length > bytes.remaining() - 20) return null;
        byte[] json = new byte[length];
        bytes.position(20);
        bytes.get(json);
        try {
            return read(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return null;
        }
    }

    private FilamentAsset read(JSONObject gltf) throws JSONException {
        JSONArray materials = optArray(gltf, "materials");
        JSONArray meshes = optArray(gltf, "meshes");
        JSONArray nodes = optArray(gltf, "nodes");
        JSONArray accessors = optArray(gltf, "accessors");
        Map<Integer, MaterialInstance> instances = new LinkedHashMap<>();
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        int root = entityManager.create();
        engine.getTransformManager().create(root);
        List<Integer> entities = new ArrayList<>();
        for (int n = 0; n < nodes.length(); n++) {
            int entity = entityManager.create();
            engine.getTransformManager().create(entity);
            entities.add(entity);
            int meshIndex = nodes.getJSONObject(n).optInt("mesh", -1);
            if (meshIndex < 0) continue;
            JSONArray primitives = meshes.getJSONObject(meshIndex).getJSONArray("primitives");
            RenderableManager.Builder builder = new RenderableManager.Builder(primitives.length());
            for (int p = 0; p < primitives.length(); p++) {
                JSONObject primitive = primitives.getJSONObject(p);
                int materialIndex = primitive.optInt("material", -1);
                MaterialInstance instance = instances.get(materialIndex);
                if (instance == null) {
                    String name = materialIndex < 0 ? "" : materials.getJSONObject(materialIndex).optString("name");
                    instance = provider.createMaterialInstance(name);
                    instances.put(materialIndex, instance);
                }
                builder.material(p, instance);
                int position = primitive.getJSONObject("attributes").optInt("POSITION", -1);
                JSONObject accessor = position < 0 ? null : accessors.getJSONObject(position);
                if (accessor != null && accessor.has("min") && accessor.has("max")) {
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], (float) accessor.getJSONArray("min").getDouble(i));
                        max[i] = Math.max(max[i], (float) accessor.getJSONArray("max").getDouble(i));
                    }
                }
            }
            builder.build(engine, entity);
        }
        // Bounds here are the union of the raw accessor ranges with no node transform applied,
        // whereas Filament places each primitive's box in asset space through its node's
        // transform.
        Box box = min[0] > max[0] ? new Box(0f, 0f, 0f, 1f, 1f, 1f) : new Box(
            (min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f,
            (max[0] - min[0]) / 2f, (max[1] - min[1]) / 2f, (max[2] - min[2]) / 2f);
        int[] entityIds = new int[entities.size()];
        for (int i = 0; i < entityIds.length; i++) entityIds[i] = entities.get(i);
        MaterialInstance[] materialInstances = instances.values().toArray(new MaterialInstance[0]);
        return new FilamentAsset(root, entityIds, box, new FilamentInstance(materialInstances));
    }

    private static JSONArray optArray(JSONObject gltf, String key) {
        JSONArray array = gltf.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Destroys only the root and node entities; Filament's destroyAsset also frees the asset's
     * material instances and buffers, which are left alone here.
     */
    public void destroyAsset(FilamentAsset asset) {
        engine.destroyEntity(asset.getRoot());
        for (int entity : asset.getEntities()) engine.destroyEntity(entity);
    }

    public void destroy() { }
}
