package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.SurfaceView
import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.Renderer
import com.google.android.filament.VertexBuffer
import com.google.android.filament.filamat.MaterialBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

class OffscreenCartridgeSurface(context: Context) : SurfaceView(context) {
    private val cartridgeQuality: CartridgeRenderQuality
    private val engine: Engine
    private val renderer: Renderer
    private val shellAppearance: CartridgeShellAppearance
    private val lowAppearance: LowQualityCartridgeAppearance?
    private val slots: MutableList<OffscreenSlot>
    private var foilSweepEpoch = 0L
    private var foilSweepGame: String? = null
    internal var foilSweepPaused = false
    private var presentationFrame: CartridgePresentationFrame
    private val dirtyRenderSlotIds: MutableSet<Int>
    private var compositeDirty = true
    private var slotRenderCount = 0
    private val paintFlowEpoch: Long
    private var paintFlowActive = false
    private var sweepFrameActive = false
    // CPU timings recorded while measuring the dirty-slot pass.
    private val dynamicProbeSlotPassCpuNanos: MutableList<Long>
    private val dynamicProbeSlotCpuNanos: MutableList<Long>
    private val dynamicProbeSlotCounts: MutableList<Int>

    private fun updatePaintFlow(now: Long) {
        val selectedGameId = presentationFrame.selectedGameId
        val active =
            CartridgePaintFlowPolicy.phase(
                quality = cartridgeQuality,
                selectedVisible = isShown &&
                    ValueAnimator.areAnimatorsEnabled() &&
                    presentationFrame.slots.firstOrNull {
                        it.renderSpec.gameId == selectedGameId
                    }?.transform?.let { it.visible && it.alpha > 0f } == true,
                material = presentationFrame.slots.firstOrNull {
                    it.renderSpec.gameId == selectedGameId
                }?.renderSpec?.shellMaterial,
                elapsedNanos = now - paintFlowEpoch
            )
        // A negative phase means no paint flow this frame. Only the selected slot is updated, and
        // when lowAppearance exists it alone receives the value.
        paintFlowActive = active >= 0f
        if (!paintFlowActive) return
        val slot = slots.firstOrNull { it.renderSpec.gameId == selectedGameId } ?: return
        val changed =
            lowAppearance?.setPaintFlow(slot.asset, active)
                ?: shellAppearance.setPaintFlow(slot.asset, active)
        if (changed) {
            dirtyRenderSlotIds.add(slot.renderSlotId)
            compositeDirty = true
        }
    }

    private fun updateTimedSweep(now: Long) {
        // Paint flow is refreshed first, so both effects read the same presentationFrame
        // selection.
        updatePaintFlow(now)
        val selectedGameId = presentationFrame.selectedGameId
        val active = isShown && !foilSweepPaused && ValueAnimator.areAnimatorsEnabled()
        // Restarting the epoch while inactive or on a new selection makes the sweep begin at
        // elapsed zero when it resumes, instead of jumping mid-way.
        if (!active || foilSweepGame != selectedGameId) {
            foilSweepEpoch = now
            foilSweepGame = selectedGameId
        }
        val progress =
            CartridgeSweepPolicy.progress(
                quality = cartridgeQuality,
                active = active,
                elapsedNanos = now - foilSweepEpoch
            )
        sweepFrameActive = progress >= 0f
        // Only the selected slot gets the real progress; every other slot gets -1, which clears
        // any sweep left over from an earlier selection.
        for (slot in slots) {
            val slotProgress =
                if (slot.renderSpec.gameId == selectedGameId) progress else -1f
            // Both updates always run before the check below, so the shell and the plastic are
            // kept in step even when only one of them changes.
            val shellChanged =
                lowAppearance?.setFoilSweep(slot.asset, slotProgress)
                    ?: shellAppearance.setFoilSweep(slot.asset, slotProgress)
            val plasticChanged = updatePlasticSweep(slot, slotProgress)
            if (!shellChanged && !plasticChanged) continue
            dirtyRenderSlotIds.add(slot.renderSlotId)
            compositeDirty = true
        }
    }

    /**
     * Returns false without touching the renderer when nothing is dirty. Each measured call
     * appends exactly one pass time and one slot count, so those two lists stay index-aligned.
     */
    private fun renderDirtySlots(measuringTransform: Boolean = false): Boolean {
        if (dirtyRenderSlotIds.isEmpty()) return false
        // Slot textures are cleared to transparent before each slot is rendered.
        renderer.setClearOptions(transparentClearOptions())
        val slotPassStart = if (measuringTransform) System.nanoTime() else 0L
        var measuredSlots = 0
        for (slot in slots) {
            if (dirtyRenderSlotIds.contains(slot.renderSlotId)) {
                val slotStart = if (measuringTransform) System.nanoTime() else 0L
                renderer.render(slot.view)
                dirtyRenderSlotIds.remove(slot.renderSlotId)
                if (measuringTransform) {
                    dynamicProbeSlotCpuNanos.add(System.nanoTime() - slotStart)
                    measuredSlots++
                }
                slotRenderCount++
            }
        }
        if (measuringTransform) {
            dynamicProbeSlotPassCpuNanos.add(System.nanoTime() - slotPassStart)
            dynamicProbeSlotCounts.add(measuredSlots)
        }
        compositeDirty = true
        return true
    }

    private fun createCompositorMaterial(): Material {
        // Only OpenGL, Vulkan and Metal try the packaged material; WebGPU and
        // other backends use the runtime fallback.
        val packagedBackend =
            engine.backend == Engine.Backend.OPENGL ||
                engine.backend == Engine.Backend.VULKAN ||
                engine.backend == Engine.Backend.METAL
        val precompiledMaterial = if (packagedBackend) {
            // Any failure here, including a missing or empty asset, is logged and falls through to
            // the runtime compiler.
            runCatching {
                    val bytes =
                        packagedCompositorBytes ?: context.assets
                            .open("materials/offscreen-compositor.filamat")
                            .use { it.readBytes() }
                            .also {
                                // The bytes are cached only after they pass this check, so an
                                // empty asset is never reused by later instances.
                                check(it.isNotEmpty())
                                packagedCompositorBytes = it
                            }
                    val buffer = ByteBuffer.wrap(bytes)
                    Material.Builder()
                        .payload(buffer, buffer.remaining())
                        .build(engine)
                }
                .onFailure {
                    Log.w(
                        "PocketLink3DPhase2",
                        "Precompiled compositor unavailable; using compiler fallback",
                        it
                    )
                }
                .getOrNull()
        } else null
        if (precompiledMaterial != null) {
            Log.i("PocketLink3DPhase2", "using precompiled compositor; backend=${engine.backend}")
            return precompiledMaterial
        }
        // The shader output is premultiplied: rgb and alpha are both scaled by opacity. Visibility
        // rises from 0 at the lip to 1 at one feather above it; for example, with feather 0.01 and
        // a distance of 0.005 it is 0.5. Contact shade rises from 0.68 to 1.0 over 14 feathers.
        // The feather is floored at 0.00001 so smoothstep never gets equal edges.
        return RuntimeMaterialPackage.withCompiler {
            // Compiles the compositor material at runtime for the active backend.
            val builderMaterial = MaterialBuilder()
                .name("MelraViaOffscreenCompositor")
                .platform(MaterialBuilder.Platform.MOBILE)
                .targetApi(targetApiFor(engine.backend))
                .shading(MaterialBuilder.Shading.UNLIT)
                .blending(MaterialBuilder.BlendingMode.TRANSPARENT)
                .culling(MaterialBuilder.CullingMode.NONE)
                .depthWrite(false)
                .depthCulling(false)
                .require(MaterialBuilder.VertexAttribute.UV0)
                .samplerParameter(
                    MaterialBuilder.SamplerType.SAMPLER_2D,
                    MaterialBuilder.SamplerFormat.FLOAT,
                    MaterialBuilder.ParameterPrecision.DEFAULT,
                    "cardTexture"
                )
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "alpha")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sideBrightness")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT2, "insertionClip")
                .material(
                    """
void material(inout MaterialInputs material) {
    prepareMaterial(material);
    // The Android emulator's OpenGL render-target image has a bottom-left
    // origin while the final Surface uses top-left screen coordinates. Keep
    // X unchanged and flip only Y; rotating the quad would also mirror the
    // carousel's left/right presentation state.
    float2 uv = float2(getUV0().x, 1.0 - getUV0().y);
    float4 color = texture(materialParams_cardTexture, uv);
    // The compositor camera has zero X/Y translation. Its world Y is screen-up NDC.
    float distanceToLip = getWorldPosition().y - materialParams.insertionClip.x;
    float feather = max(materialParams.insertionClip.y, 0.00001);
    float visibility = smoothstep(0.0, feather, distanceToLip);
    float contactShade = mix(0.68, 1.0, smoothstep(0.0, feather * 14.0, distanceToLip));
    float opacity = materialParams.alpha * visibility;
    material.baseColor = float4(color.rgb * contactShade * materialParams.sideBrightness * opacity, color.a * opacity);
}
"""
                )
                .build(engine)
            // An invalid compile fails here, and that exception reaches the caller instead of
            // producing an empty material.
            check(builderMaterial.isValid) { "Unable to compile offscreen compositor material" }
            val buffer = builderMaterial.buffer
            Material.Builder()
                .payload(buffer, buffer.remaining())
                .build(engine)
        }
    }

    /**
     * Every backend not listed, including OPENGL, compiles for the OpenGL target.
     */
    private fun targetApiFor(backend: Engine.Backend): MaterialBuilder.TargetApi =
        when (backend) {
            Engine.Backend.VULKAN -> MaterialBuilder.TargetApi.VULKAN
            Engine.Backend.METAL -> MaterialBuilder.TargetApi.METAL
            Engine.Backend.WEBGPU -> MaterialBuilder.TargetApi.WEBGPU
            else -> MaterialBuilder.TargetApi.OPENGL
        }

    private fun createCompositorVertexBuffer(): VertexBuffer {
        // Each vertex is 20 bytes: three position floats followed by two UV floats at byte offset
        // 12.
        val stride = 5 * Float.SIZE_BYTES
        val buffer =
            VertexBuffer.Builder()
                .vertexCount(6)
                .bufferCount(1)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, stride)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 3 * Float.SIZE_BYTES, stride)
                .build(engine)
        // This is a unit quad centred on the origin, drawn as two triangles. Its six vertices are
        // not shared, so the indices are simply 0 to 5.
        val vertices =
            floatArrayOf(
                -0.5f, -0.5f, 0f, 0f, 0f,
                0.5f, -0.5f, 0f, 1f, 0f,
                0.5f, 0.5f, 0f, 1f, 1f,
                -0.5f, -0.5f, 0f, 0f, 0f,
                0.5f, 0.5f, 0f, 1f, 1f,
                -0.5f, 0.5f, 0f, 0f, 1f
            )
        val floatBuffer =
            ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
        floatBuffer.asFloatBuffer().put(vertices)
        // This keeps the upload starting at the first vertex byte.
        floatBuffer.position(0)
        buffer.setBufferAt(engine, 0, floatBuffer)
        return buffer
    }

    private fun createCompositorIndexBuffer(): IndexBuffer {
        val buffer =
            IndexBuffer.Builder()
                .indexCount(6)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(engine)
        buffer.setBuffer(
            engine,
            ByteBuffer.allocateDirect(6 * Short.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(shortArrayOf(0, 1, 2, 3, 4, 5))
                .rewind()
        )
        return buffer
    }

    private companion object {
        /**
         * This is shared by every instance in the process, so the asset is read at most once after
         * a successful load.
         */
        @Volatile
        var packagedCompositorBytes: ByteArray? = null
    }

}
