// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// ModelViewer owns an engine, scene, view, camera and one sun light, loads a GLB through the
// stand-in gltfio, and render() submits a frame once UiHelper has handed over a surface.
package com.google.android.filament.utils;

import android.view.Surface;
import android.view.SurfaceView;
import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.LightManager;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.SwapChain;
import com.google.android.filament.Texture;
import com.google.android.filament.TransformManager;
import com.google.android.filament.View;
import com.google.android.filament.android.UiHelper;
import com.google.android.filament.gltfio.AssetLoader;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.android.filament.gltfio.ResourceLoader;
import com.google.android.filament.gltfio.UbershaderProvider;
import java.nio.Buffer;

public class ModelViewer {
    private final Engine engine = Engine.create();
    private final Scene scene = engine.createScene();
    private final View view = engine.createView();
    private final Renderer renderer = engine.createRenderer();
    private final Camera camera = engine.createCamera(EntityManager.get().create());
    private final int light = EntityManager.get().create();
    private final UiHelper uiHelper = new UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK);
    private final AssetLoader assetLoader = new AssetLoader(engine, new UbershaderProvider(engine), EntityManager.get());
    private final ResourceLoader resourceLoader = new ResourceLoader(engine);
    private SwapChain swapChain;
    private FilamentAsset asset;

    public ModelViewer(SurfaceView surfaceView) {
        view.setScene(scene);
        view.setCamera(camera);
        new LightManager.Builder(LightManager.Type.SUN).build(engine, light);
        scene.addEntity(light);
        uiHelper.setRenderCallback(new UiHelper.RendererCallback() {
            @Override public void onNativeWindowChanged(Surface surface) { swapChain = engine.createSwapChain(surface, 0L); }
            // In this stub the swap chain is only dropped, unlike Filament's ModelViewer, which
            // destroys it through the engine before letting go of it.
            @Override public void onDetachedFromSurface() { swapChain = null; }
            // In this stub the new size is ignored, unlike Filament's ModelViewer, which sets the
            // view's viewport and the camera projection from it here.
            @Override public void onResized(int width, int height) { }
        });
        uiHelper.attachTo(surfaceView);
    }

    public Engine getEngine() { return engine; }
    public Scene getScene() { return scene; }
    public View getView() { return view; }
    public Renderer getRenderer() { return renderer; }
    public int getLight() { return light; }
    public FilamentAsset getAsset() { return asset; }
    public float getProgress() { return asset == null ? 0f : resourceLoader.asyncGetLoadProgress(); }

    public void loadModelGlb(Buffer buffer) {
        if (asset != null) {
            scene.removeEntities(asset.getEntities());
            assetLoader.destroyAsset(asset);
        }
        asset = assetLoader.createAsset(buffer);
        if (asset == null) throw new IllegalStateException("Unable to parse glTF asset");
        resourceLoader.asyncBeginLoad(asset);
        scene.addEntities(asset.getEntities());
    }

    /** Scales the asset to fit a cube of side 2 centred at (0, 0, -4), through its root transform. */
    public void transformToUnitCube() {
        if (asset == null) return;
        float[] center = asset.getBoundingBox().getCenter();
        float[] half = asset.getBoundingBox().getHalfExtent();
        float scale = 1f / Math.max(half[0], Math.max(half[1], half[2]));
        float[] transform = new float[16];
        transform[0] = transform[5] = transform[10] = scale;
        transform[12] = -center[0] * scale;
        transform[13] = -center[1] * scale;
        transform[14] = -center[2] * scale - 4f;
        transform[15] = 1f;
        TransformManager tm = engine.getTransformManager();
        tm.setTransform(tm.getInstance(asset.getRoot()), transform);
    }

    public void setIndirectLightCubemap(Texture cubemap) { }

    /** Finishes loading and submits one frame; false while there is no surface or no frame was begun. */
    public boolean render(long frameTimeNanos) {
        if (!uiHelper.isReadyToRender() || swapChain == null) return false;
        resourceLoader.asyncUpdateLoad();
        if (!renderer.beginFrame(swapChain, frameTimeNanos)) return false;
        renderer.render(view);
        renderer.endFrame();
        return true;
    }
}
