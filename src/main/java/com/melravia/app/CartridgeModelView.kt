/*
 * Renders one glTF cartridge model with Filament into a transparent SurfaceView that sits on top
 * of the window, with fixed studio lighting, a tintable shell and tilt control. A Choreographer
 * loop redraws only when a change marks the content dirty or while transparent rendering is
 * forced, and it skips frames according to a stride the caller chooses. Loading a model resets the
 * presentation state, turns the model a quarter turn and reapplies the shell appearance. Tilt then
 * rebuilds the root transform from the stored oriented base. Callers learn that a cartridge is on
 * screen through a callback that fires only after its resources finish loading and two frames
 * render for the same bound game id.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.opengl.Matrix
import android.view.Choreographer
import android.view.SurfaceView
import com.google.android.filament.ColorGrading
import com.google.android.filament.Colors
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.View
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import java.nio.ByteBuffer
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * A SurfaceView that owns a Filament ModelViewer. Passing sharedStudioIblBytes lets several
 * instances reuse one IBL buffer instead of each reading the asset.
 */
class CartridgeModelView(
    context: Context,
    private val sharedStudioIblBytes: ByteArray? = null,
) : SurfaceView(context) {
    private val choreographer = Choreographer.getInstance()
    private var rendering = false
    private val modelViewer = ModelViewer(this)
    private var currentAsset: String? = null
    /**
     * Id of the cartridge whose model is loaded. It is set before loading, so it can differ from
     * presentedGameId until the presentation gate confirms that the model has appeared.
     */
    var boundGameId: String? = null
        private set
    var presentedGameId: String? = null
        private set
    private var shellColorOverride: Int? = null
    private var shellMaterial: CartridgeShellMaterial = CartridgeShellMaterial.ORIGINAL_GRAIN
    private var frostedPreviewEnabled = false
    private var pendingPresentationGameId: String? = null
    private var onResourcesPresented: (() -> Unit)? = null
    private var onNextRenderedFrame: (() -> Unit)? = null
    private var presentationReadyFrameCount = 0
    /**
     * The oriented unit-cube transform of the root. Tilt multiplies onto this copy so rotations
     * never accumulate across calls.
     */
    private var baseRootTransform: FloatArray? = null
    /**
     * Scratch matrices reused on every tilt change so that no arrays are allocated per frame.
     */
    private val yawMatrix = FloatArray(16)
    private val pitchMatrix = FloatArray(16)
    private val rollMatrix = FloatArray(16)
    private val yawPitchMatrix = FloatArray(16)
    private val dynamicRotation = FloatArray(16)
    private val localTransform = FloatArray(16)
    private val screenRollMatrix = FloatArray(16)
    private val screenRolledTransform = FloatArray(16)
    /**
     * NaN never equals itself, so the first setModelTilt after a load always applies, even for
     * zero angles.
     */
    private var lastYaw = Float.NaN
    private var lastPitch = Float.NaN
    private var lastRoll = Float.NaN
    private var lastScreenRoll = Float.NaN
    /**
     * Set by any change that needs a redraw and cleared only after a frame actually renders.
     */
    private var contentDirty = true
    /**
     * Draws happen only on frames where frameCounter is a multiple of this value. For example, a
     * stride of 8 allows at most 7.5 draws per second at 60 Hz.
     */
    private var frameStride = 1
    /**
     * When true, the loop draws on every stride frame even at near-zero alpha and even when
     * nothing is dirty.
     */
    internal var renderWhenTransparent = false
        set(value) {
            field = value
            if (value) {
                contentDirty = true
            }
        }
    private var frameCounter = 0
    /**
     * Two separate runnables let both delayed redraws be pending at once and be cancelled
     * independently.
     */
    private val earlyAppearanceRetry = Runnable { contentDirty = true }
    private val lateAppearanceRetry = Runnable { contentDirty = true }

    private val frameCallback = object : Choreographer.FrameCallback {
        // The callback reposts itself first on each vsync, so the loop keeps running for as long
        // as rendering is true, whether or not this frame draws.
        override fun doFrame(frameTimeNanos: Long) {
            if (rendering) {
                choreographer.postFrameCallback(this)
                frameCounter += 1
                // An alpha at or below 0.01 counts as hidden unless transparent rendering is
                // forced.
                val visibleAlpha = alpha > 0.01f
                if (visibility == VISIBLE && (visibleAlpha || renderWhenTransparent) &&
                    (contentDirty || renderWhenTransparent) &&
                    frameCounter % frameStride == 0 && modelViewer.render(frameTimeNanos)
                ) {
                    // The dirty flag is cleared and the callbacks run only when render reports a
                    // drawn frame, so a skipped frame leaves the request pending for the next one.
                    contentDirty = false
                    onNextRenderedFrame?.let { callback ->
                        onNextRenderedFrame = null
                        // The one-shot callback is cleared before it is posted, and it runs on the
                        // next animation tick rather than inside the frame callback.
                        postOnAnimation { callback() }
                    }
                    advancePresentationGate()
                }
            }
        }
    }

    init {
        // Transparent surface drawn on top of the window so only the model shows.
        setZOrderOnTop(true)
        setBackgroundColor(Color.TRANSPARENT)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        // The view settings below use an HDR color buffer, keep dynamic resolution pinned at scale
        // 1, enable MSAA with post-process AA off, disable SSAO, add faint bloom and PCSS soft
        // shadows, and blend translucently over the window.
        modelViewer.view.apply {
            val qualityOptions = renderQuality
            qualityOptions.hdrColorBuffer = View.QualityLevel.HIGH
            renderQuality = qualityOptions
            dynamicResolutionOptions = dynamicResolutionOptions.apply {
                enabled = false
                homogeneousScaling = true
                minScale = 1.0f
                maxScale = 1.0f
                sharpness = 1.0f
                quality = View.QualityLevel.HIGH
            }
            multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions.apply {
                enabled = true
            }
            antiAliasing = View.AntiAliasing.NONE
            ambientOcclusionOptions = ambientOcclusionOptions.apply {
                enabled = false
            }
            bloomOptions = bloomOptions.apply {
                enabled = true
                strength = 0.01f
            }
            setShadowType(View.ShadowType.PCSS)
            softShadowOptions = softShadowOptions.apply {
                penumbraScale = 1.35f
                penumbraRatioScale = 1.2f
            }
            blendMode = View.BlendMode.TRANSLUCENT
            setColorGrading(
                ColorGrading.Builder()
                    .exposure(-0.10f)
                    .contrast(1.16f)
                    .saturation(1.16f)
                    .build(modelViewer.engine)
            )
        }
        // With no skybox and a zero-alpha clear color, only the model's pixels are opaque.
        modelViewer.scene.skybox = null
        modelViewer.engine.lightManager.setDirection(
            modelViewer.light,
            -0.38f,
            -0.28f,
            0.88f,
        )
        modelViewer.engine.lightManager.setIntensity(modelViewer.light, 68_000f)
        // The fill lights are tinted directional lights that cast no shadows, so only the main
        // light contributes shadows.
        addFillLight(0.68f, -0.12f, -0.62f, 30_000f, 0.78f, 0.88f, 1.0f)
        addFillLight(-0.05f, -0.16f, 1.00f, 24_000f, 0.95f, 0.97f, 1.0f)
        addFillLight(-0.76f, 0.08f, 0.36f, 10_000f, 1.00f, 0.74f, 0.56f)
        modelViewer.scene.indirectLight = loadStudioIbl()
        modelViewer.renderer.clearOptions = modelViewer.renderer.clearOptions.apply {
            clear = true
            clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        }
    }

    /**
     * Throws IllegalStateException when the KTX bundle holds no indirect light. The cubemap is
     * also handed to the viewer before the light is returned.
     */
    private fun loadStudioIbl(): IndirectLight {
        val bytes = sharedStudioIblBytes
            ?: context.assets.open("env/default_env_ibl.ktx").use { it.readBytes() }
        val bundle = KTX1Loader.createIndirectLight(modelViewer.engine, ByteBuffer.wrap(bytes))
        modelViewer.setIndirectLightCubemap(bundle.cubemap)
        val indirectLight = checkNotNull(bundle.indirectLight) {
            "Studio IBL did not contain an indirect light"
        }
        indirectLight.intensity = 24_000f
        return indirectLight
    }

    private fun addFillLight(
        x: Float,
        y: Float,
        z: Float,
        intensity: Float,
        r: Float,
        g: Float,
        b: Float,
    ) {
        val fillLight = modelViewer.engine.entityManager.create()
        LightManager.Builder(LightManager.Type.SUN)
            .color(r, g, b)
            .intensity(intensity)
            .direction(x, y, z)
            .castShadows(false)
            .build(modelViewer.engine, fillLight)
        modelViewer.scene.addEntity(fillLight)
    }

    fun bindCartridge(profile: DemoCartridgeProfile) {
        // The same id with a different asset still reloads, and only an exact repeat is ignored.
        if (boundGameId == profile.gameId && currentAsset == profile.modelAsset) return
        boundGameId = profile.gameId
        loadModelAsset(profile.modelAsset)
    }

    fun loadModel(assetName: String) {
        // A synthetic id for raw assets lets the presentation gate compare ids the same way it
        // does for profiles.
        val generatedGameId = "asset:$assetName"
        if (boundGameId == generatedGameId && currentAsset == assetName) return
        boundGameId = generatedGameId
        loadModelAsset(assetName)
    }

    /**
     * The presentation state is cleared before the new bytes load, so a gate armed for the
     * previous model cannot fire for this one. The whole GLB is read synchronously on the calling
     * thread.
     */
    private fun loadModelAsset(assetName: String) {
        currentAsset = assetName
        presentedGameId = null
        pendingPresentationGameId = null
        presentationReadyFrameCount = 0
        onResourcesPresented = null
        lastYaw = Float.NaN
        lastPitch = Float.NaN
        lastRoll = Float.NaN
        lastScreenRoll = Float.NaN
        val bytes = context.assets.open(assetName).use { it.readBytes() }
        modelViewer.loadModelGlb(ByteBuffer.wrap(bytes))
        modelViewer.transformToUnitCube()
        orientModelForLibrary()
        applyShellAppearance()
    }

    /**
     * Marks the view dirty now and again at 120 ms and 420 ms, forcing two more renders after the
     * one that consumes the current flag. Removing the runnables first keeps at most one of each
     * pending.
     */
    private fun requestAppearanceFrames() {
        contentDirty = true
        removeCallbacks(earlyAppearanceRetry)
        removeCallbacks(lateAppearanceRetry)
        postDelayed(earlyAppearanceRetry, 120L)
        postDelayed(lateAppearanceRetry, 420L)
    }

    fun setShellColor(color: Int?) {
        if (shellColorOverride == color) return
        shellColorOverride = color
        applyShellAppearance()
    }

    fun setShellMaterial(material: CartridgeShellMaterial) {
        if (shellMaterial === material) return
        shellMaterial = material
        applyShellAppearance()
    }

    fun setShellAppearance(color: Int?, material: CartridgeShellMaterial) {
        if (shellColorOverride == color && shellMaterial === material) return
        shellColorOverride = color
        shellMaterial = material
        applyShellAppearance()
    }

    /**
     * Only the flag is stored here, and no rendering state changes.
     */
    fun setFrostedPreview(enabled: Boolean) {
        if (frostedPreviewEnabled == enabled) return
        frostedPreviewEnabled = enabled
    }

    private fun applyShellAppearance() {
        // This does nothing until a model is loaded. loadModelAsset calls it again after each
        // load, so stored colors and materials apply then.
        val asset = modelViewer.asset ?: return
        val pigment = cartridgePigmentForMaterial(
            shellColorOverride ?: DEFAULT_CARTRIDGE_SHELL_COLOR,
            shellMaterial,
        )
        // Channels are normalized against the linear value of this reference channel.
        val defaultChannel = 0.20392157f
        val defaultLinear = srgbChannelToLinear(defaultChannel)

        // Each channel is pushed toward white by whiteScatter, converted to linear and divided by
        // the reference linear value. For example, with no pigment and a whiteScatter of 0, every
        // factor is exactly 1.0. With a channel of 0.5 and a whiteScatter of 0.2, the sRGB value
        // becomes 0.6 before conversion.
        val r = run {
            val channel = pigment?.let { Color.red(it) / 255f } ?: defaultChannel
            srgbChannelToLinear(channel + (1f - channel) * shellMaterial.whiteScatter) / defaultLinear
        }
        val g = run {
            val channel = pigment?.let { Color.green(it) / 255f } ?: defaultChannel
            srgbChannelToLinear(channel + (1f - channel) * shellMaterial.whiteScatter) / defaultLinear
        }
        val b = run {
            val channel = pigment?.let { Color.blue(it) / 255f } ?: defaultChannel
            srgbChannelToLinear(channel + (1f - channel) * shellMaterial.whiteScatter) / defaultLinear
        }

        // Only the two named shell materials are changed, and every other material in the model
        // keeps its authored values.
        asset.instance.materialInstances.forEach { instance ->
            if (instance.name != "Cartrough" && instance.name != "cARTsmooth") return@forEach
            val material = instance.material
            // Each parameter is set only when the material declares it, so a material without one
            // simply skips it.
            if (material.hasParameter("baseColorFactor")) {
                instance.setParameter(
                    "baseColorFactor",
                    Colors.RgbaType.LINEAR,
                    r,
                    g,
                    b,
                    shellMaterial.alpha,
                )
            }
            if (material.hasParameter("metallicFactor")) {
                instance.setParameter("metallicFactor", 0.0f)
            }
            if (material.hasParameter("roughnessFactor")) {
                instance.setParameter("roughnessFactor", shellMaterial.roughness)
            }
            if (material.hasParameter("normalScale")) {
                instance.setParameter("normalScale", shellMaterial.normalScale)
            }
            if (material.hasParameter("reflectance")) {
                instance.setParameter("reflectance", shellMaterial.reflectance)
            }
            if (material.hasParameter("clearCoatFactor")) {
                instance.setParameter("clearCoatFactor", shellMaterial.clearCoat)
            }
            if (material.hasParameter("clearCoatRoughnessFactor")) {
                instance.setParameter("clearCoatRoughnessFactor", shellMaterial.clearCoatRoughness)
            }
            // Only an effectively opaque shell writes depth, so a translucent shell does not hide
            // surfaces behind it. Both faces are drawn so that interior faces appear through a
            // translucent shell.
            instance.setDepthWrite(shellMaterial.alpha >= 0.999f)
            instance.setDoubleSided(true)
        }
        requestAppearanceFrames()
    }

    /**
     * The standard sRGB-to-linear curve. For example, 0.5 maps to about 0.214, and 0.02 falls in
     * the linear segment and maps to about 0.00155.
     */
    private fun srgbChannelToLinear(channel: Float): Float =
        if (channel <= 0.04045f) {
            channel / 12.92f
        } else {
            ((channel + 0.055f) / 1.055f).pow(2.4f)
        }

    private fun orientModelForLibrary() {
        val asset = modelViewer.asset ?: return
        val tm = modelViewer.engine.transformManager
        val root = tm.getInstance(asset.root)
        val transform = FloatArray(16)
        tm.getTransform(root, transform)
        val correction = FloatArray(16)
        Matrix.setRotateM(correction, 0, -90f, 0f, 1f, 0f)
        val oriented = FloatArray(16)
        // Quarter turn about Y applied on top of the unit-cube transform.
        Matrix.multiplyMM(oriented, 0, transform, 0, correction, 0)
        tm.setTransform(root, oriented)
        baseRootTransform = oriented.copyOf()
    }

    /**
     * Angles are in degrees, as android.opengl.Matrix expects. The call does nothing before a
     * model is loaded or when all four angles repeat the last call.
     */
    fun setModelTilt(
        yaw: Float,
        pitch: Float,
        roll: Float,
        screenRoll: Float = 0f,
    ) {
        val asset = modelViewer.asset ?: return
        val baseTransform = baseRootTransform ?: return
        if (yaw == lastYaw && pitch == lastPitch &&
            roll == lastRoll && screenRoll == lastScreenRoll
        ) return
        lastYaw = yaw
        lastPitch = pitch
        lastRoll = roll
        lastScreenRoll = screenRoll
        val tm = modelViewer.engine.transformManager
        val root = tm.getInstance(asset.root)
        Matrix.setRotateM(yawMatrix, 0, yaw, 0f, 1f, 0f)
        Matrix.setRotateM(pitchMatrix, 0, pitch, 1f, 0f, 0f)
        Matrix.setRotateM(rollMatrix, 0, roll, 0f, 0f, 1f)
        Matrix.multiplyMM(yawPitchMatrix, 0, yawMatrix, 0, pitchMatrix, 0)
        Matrix.multiplyMM(dynamicRotation, 0, yawPitchMatrix, 0, rollMatrix, 0)
        // Roll is applied first, then pitch, then yaw, all in model space, followed by the base
        // transform. Screen roll is premultiplied, so it spins the finished result about the world
        // Z axis.
        Matrix.multiplyMM(localTransform, 0, baseTransform, 0, dynamicRotation, 0)
        // Roll around the Z axis after the model-local rotation.
        Matrix.setRotateM(screenRollMatrix, 0, screenRoll, 0f, 0f, 1f)
        Matrix.multiplyMM(screenRolledTransform, 0, screenRollMatrix, 0, localTransform, 0)
        tm.setTransform(root, screenRolledTransform)
        contentDirty = true
    }

    /**
     * Interaction draws on every vsync, the primary view draws on every 8th frame and others on
     * every 12th.
     */
    fun setRenderPriority(primary: Boolean, interacting: Boolean) {
        frameStride = when {
            interacting -> 1
            primary -> 8
            else -> 12
        }
    }

    fun startRendering() {
        if (rendering) return
        rendering = true
        contentDirty = true
        // Rendering is forced even while transparent for the first 1.5 seconds after start. The
        // forcing is left on if a presentation is still pending at that time.
        renderWhenTransparent = true
        choreographer.postFrameCallback(frameCallback)
        postDelayed({
            if (pendingPresentationGameId == null) {
                renderWhenTransparent = false
            }
            contentDirty = true
        }, 1500L)
    }

    fun runAfterNextRenderedFrame(callback: () -> Unit) {
        // A later call replaces an earlier callback that has not run yet.
        onNextRenderedFrame = callback
        contentDirty = true
    }

    fun runAfterNextPresentedFrame(callback: () -> Unit) {
        // The gate is keyed to the id bound at call time, and it resets the frame count and
        // replaces any earlier pending callback.
        pendingPresentationGameId = boundGameId
        presentationReadyFrameCount = 0
        onResourcesPresented = callback
        // Keep producing frames even while the view is transparent.
        renderWhenTransparent = true
        contentDirty = true
    }

    private fun advancePresentationGate() {
        val pendingGameId = pendingPresentationGameId ?: return
        // The pending request is dropped without running its callback when a different cartridge
        // was bound.
        if (boundGameId != pendingGameId) {
            pendingPresentationGameId = null
            presentationReadyFrameCount = 0
            onResourcesPresented = null
            return
        }
        // A progress dip below 0.999 restarts the two-frame count, so the frames must be
        // consecutive drawn frames with loading complete.
        if (modelViewer.progress < 0.999f) {
            presentationReadyFrameCount = 0
            return
        }
        presentationReadyFrameCount += 1
        // Wait for two rendered frames after resources have finished loading.
        if (presentationReadyFrameCount < 2) return
        val callback = onResourcesPresented
        // The state is cleared before posting so that a new request made meanwhile is not wiped by
        // this one.
        pendingPresentationGameId = null
        presentationReadyFrameCount = 0
        onResourcesPresented = null
        postOnAnimation {
            // Skip if a different cartridge was bound in the meantime.
            if (boundGameId == pendingGameId) {
                presentedGameId = pendingGameId
                callback?.invoke()
            }
        }
    }

    fun stopRendering() {
        if (!rendering) return
        rendering = false
        // The loop stops but dirty and pending state are kept, so a later start resumes the same
        // requests.
        choreographer.removeFrameCallback(frameCallback)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The buffer size is set before the loop starts, so the first frames draw at the
        // supersampled size.
        syncSurfaceSize()
        startRendering()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        syncSurfaceSize()
    }

    /**
     * For example, a 100×200 view gets a 160×320 buffer. Zero-sized layouts are ignored until a
     * real size arrives.
     */
    fun syncSurfaceSize() {
        if (width > 0 && height > 0) {
            // Render at a larger size than the view for supersampling.
            val scale = 1.6f
            holder.setFixedSize(
                (width * scale).roundToInt(),
                (height * scale).roundToInt(),
            )
            contentDirty = true
        }
    }

    override fun onDetachedFromWindow() {
        // The delayed redraws and the frame loop are cancelled before the superclass detaches.
        removeCallbacks(earlyAppearanceRetry)
        removeCallbacks(lateAppearanceRetry)
        stopRendering()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * Runs when the class is first loaded, before the constructor creates the ModelViewer, and
         * loads the Filament utility native libraries it depends on.
         */
        init {
            Utils.init()
        }
    }
}
