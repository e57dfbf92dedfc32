// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a view keeps the scene, camera, viewport and options the app sets as properties.
package com.google.android.filament;

public class View {
    public enum QualityLevel { LOW, HIGH }
    public enum AntiAliasing { NONE, FXAA }
    public enum BlendMode { OPAQUE, TRANSLUCENT }
    public enum ShadowType { PCSS }

    public static class RenderQuality { public QualityLevel hdrColorBuffer = QualityLevel.HIGH; }
    public static class DynamicResolutionOptions {
        public boolean enabled; public boolean homogeneousScaling;
        public float minScale = 0.5f; public float maxScale = 1f; public float sharpness = 0.9f;
        public QualityLevel quality = QualityLevel.LOW;
    }
    public static class MultiSampleAntiAliasingOptions { public boolean enabled; public int sampleCount = 4; }
    public static class AmbientOcclusionOptions {
        public boolean enabled; public float radius = 0.3f; public float intensity = 1f; public float power = 1f; public float resolution = 0.5f;
    }
    public static class BloomOptions { public boolean enabled; public float strength = 0.1f; }
    public static class SoftShadowOptions { public float penumbraScale = 1f; public float penumbraRatioScale = 1f; }

    private Scene scene;
    private Camera camera;
    private Viewport viewport = new Viewport(0, 0, 0, 0);
    private RenderQuality renderQuality = new RenderQuality();
    private DynamicResolutionOptions dynamicResolutionOptions = new DynamicResolutionOptions();
    private MultiSampleAntiAliasingOptions multiSampleAntiAliasingOptions = new MultiSampleAntiAliasingOptions();
    private AmbientOcclusionOptions ambientOcclusionOptions = new AmbientOcclusionOptions();
    private BloomOptions bloomOptions = new BloomOptions();
    private SoftShadowOptions softShadowOptions = new SoftShadowOptions();
    private AntiAliasing antiAliasing = AntiAliasing.FXAA;
    private BlendMode blendMode = BlendMode.OPAQUE;
    private boolean postProcessingEnabled = true;

    public Scene getScene() { return scene; }
    public void setScene(Scene scene) { this.scene = scene; }
    public Camera getCamera() { return camera; }
    public void setCamera(Camera camera) { this.camera = camera; }
    public Viewport getViewport() { return viewport; }
    public void setViewport(Viewport viewport) { this.viewport = viewport; }
    /**
     * Ignored here; in Filament the view then renders into the target's textures instead of the
     * swap chain.
     */
    public void setRenderTarget(RenderTarget target) { }
    public RenderQuality getRenderQuality() { return renderQuality; }
    public void setRenderQuality(RenderQuality quality) { renderQuality = quality; }
    public DynamicResolutionOptions getDynamicResolutionOptions() { return dynamicResolutionOptions; }
    public void setDynamicResolutionOptions(DynamicResolutionOptions options) { dynamicResolutionOptions = options; }
    public MultiSampleAntiAliasingOptions getMultiSampleAntiAliasingOptions() { return multiSampleAntiAliasingOptions; }
    public void setMultiSampleAntiAliasingOptions(MultiSampleAntiAliasingOptions options) { multiSampleAntiAliasingOptions = options; }
    public AmbientOcclusionOptions getAmbientOcclusionOptions() { return ambientOcclusionOptions; }
    public void setAmbientOcclusionOptions(AmbientOcclusionOptions options) { ambientOcclusionOptions = options; }
    public BloomOptions getBloomOptions() { return bloomOptions; }
    public void setBloomOptions(BloomOptions options) { bloomOptions = options; }
    public SoftShadowOptions getSoftShadowOptions() { return softShadowOptions; }
    public void setSoftShadowOptions(SoftShadowOptions options) { softShadowOptions = options; }
    public AntiAliasing getAntiAliasing() { return antiAliasing; }
    public void setAntiAliasing(AntiAliasing type) { antiAliasing = type; }
    public BlendMode getBlendMode() { return blendMode; }
    public void setBlendMode(BlendMode mode) { blendMode = mode; }
    /**
     * Ignored here; Filament applies the grading during post-processing.
     */
    public void setColorGrading(ColorGrading grading) { }
    public boolean isPostProcessingEnabled() { return postProcessingEnabled; }
    public void setPostProcessingEnabled(boolean enabled) { postProcessingEnabled = enabled; }
    /**
     * Ignored, like setShadowType below; in Filament it turns shadow rendering on or off for this
     * view.
     */
    public void setShadowingEnabled(boolean enabled) { }
    public void setShadowType(ShadowType type) { }
}
