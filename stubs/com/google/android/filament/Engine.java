// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// it hands out plain objects and keeps the state the app reads back.
package com.google.android.filament;

public class Engine {
    public enum Backend { OPENGL, VULKAN, METAL, WEBGPU }
    public enum FeatureLevel { FEATURE_LEVEL_1, FEATURE_LEVEL_3 }

    private final TransformManager transformManager = new TransformManager();
    private final RenderableManager renderableManager = new RenderableManager();
    private final LightManager lightManager = new LightManager();

    public static Engine create() { return new Engine(); }

    public static class Builder {
        public Builder featureLevel(FeatureLevel level) { return this; }
        public Engine build() { return new Engine(); }
    }

    /**
     * Always OPENGL, with no backend chosen, where Filament returns the backend the engine
     * actually runs on.
     */
    public Backend getBackend() { return Backend.OPENGL; }
    /**
     * destroy and flushAndWait do nothing here, while Filament frees the engine's native resources
     * or waits for pending GPU work.
     */
    public void destroy() { }
    public void flushAndWait() { }

    public TransformManager getTransformManager() { return transformManager; }
    public RenderableManager getRenderableManager() { return renderableManager; }
    public LightManager getLightManager() { return lightManager; }
    public EntityManager getEntityManager() { return EntityManager.get(); }

    public Renderer createRenderer() { return new Renderer(); }
    public Scene createScene() { return new Scene(); }
    public View createView() { return new View(); }
    public Camera createCamera(int entity) { return new Camera(); }
    public SwapChain createSwapChain(Object surface, long flags) { return new SwapChain(); }

    public void destroySwapChain(SwapChain swapChain) { }
    public void destroyRenderer(Renderer renderer) { }
    public void destroyView(View view) { }
    public void destroyScene(Scene scene) { }
    public void destroyCameraComponent(int entity) { }
    public void destroyTexture(Texture texture) { }
    public void destroyRenderTarget(RenderTarget target) { }
    public void destroyMaterial(Material material) { }
    public void destroyMaterialInstance(MaterialInstance instance) { }
    public void destroyVertexBuffer(VertexBuffer buffer) { }
    public void destroyIndexBuffer(IndexBuffer buffer) { }
    public void destroyIndirectLight(IndirectLight light) { }
    public void destroyColorGrading(ColorGrading grading) { }

    /** Drops the entity's components. */
    public void destroyEntity(int entity) {
        transformManager.destroy(entity);
        renderableManager.destroy(entity);
        lightManager.destroy(entity);
    }
}
