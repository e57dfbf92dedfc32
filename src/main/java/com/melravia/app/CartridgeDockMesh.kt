/*
 * Builds a tilted, octagonal cartridge dock from stacked rings and bakes a fixed directional shade
 * into per-vertex colors. The result is uploaded once into one vertex buffer with a sequential
 * index buffer. Two renderables draw consecutive ranges of that buffer at different priorities.
 * Geometry is fixed by the alignment given at construction. A later alignment only rescales and
 * moves the dock through the transform that resize writes, so realign needs a following resize.
 * refreshTheme rewrites colors in place, and release frees the engine objects the constructor
 * made.
 */
package com.melravia.app

import android.opengl.Matrix
import android.util.Log
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.VertexBuffer
import com.google.android.filament.filamat.MaterialBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Vertex-lit cartridge dock, drawn as a rear and a front renderable sharing one vertex buffer. */
internal class CartridgeDockMesh(
    private val engine: Engine,
    private val scene: Scene,
    alignment: CartridgeInsertionAlignment,
    dark: Boolean,
) {
    private var alignment = alignment
    private val entities = IntArray(2) { EntityManager.get().create() }
    /**
     * Snapshot of the construction alignment; meshData always reads this, so a rebuilt mesh keeps
     * the same shape and vertex count.
     */
    private val meshAlignment = this.alignment
    var designY = 492f
    private val originalMouthHalfWidth = meshAlignment.mouthHalfWidth
    /**
     * meshData rotates every vertex by this angle about the X axis: y' = y·c − z·s and z' = y·s +
     * z·c.
     */
    private val angle = Math.toRadians(55.0)
    private val c = cos(angle).toFloat()
    private val s = sin(angle).toFloat()
    private val material: Material
    private val instance: MaterialInstance
    private val vertices: VertexBuffer
    private val indices: IndexBuffer
    private val vertexCount: Int
    internal var darkTheme = dark
        private set
    private val matrix = FloatArray(16)

    init {
        val mesh = meshData(dark)
        val components = mesh.values
        val rearVertexCount = mesh.rearVertexCount
        // Each vertex is seven floats, position xyz then RGBA color, which matches the 28-byte
        // stride and 12-byte color offset below.
        vertexCount = components.size / 7
        val packageBuffer = ByteBuffer.wrap(packageBytes())
        // packageBytes may compile the material on this thread when neither prepareAsync nor a
        // precompiled asset has filled the cache.
        material = Material.Builder().payload(packageBuffer, packageBuffer.remaining()).build(engine)
        instance = material.createInstance().also { it.setParameter("opacity", 1f) }
        vertices = VertexBuffer.Builder().vertexCount(vertexCount).bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 28)
            .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.FLOAT4, 12, 28)
            .build(engine)
        val vertexData = ByteBuffer.allocateDirect(components.size * 4).order(ByteOrder.nativeOrder())
        components.forEach(vertexData::putFloat)
        vertexData.flip()
        vertices.setBufferAt(engine, 0, vertexData)
        // Vertices are already unrolled triangles, so the indices just run from 0 to vertexCount −
        // 1. USHORT caps this at 65535, and the mesh has 288 vertices: 5 bands of 48 plus a
        // 48-vertex floor fan.
        indices = IndexBuffer.Builder().indexCount(vertexCount)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
        val ids = ByteBuffer.allocateDirect(vertexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        repeat(vertexCount) { ids.put(it.toShort()) }
        ids.flip()
        indices.setBuffer(engine, ids)

        entities.forEachIndexed { index, entity ->
            val front = index == 0
            // Entity 0 (priority 0) draws the first rearVertexCount vertices, the rear list, and
            // entity 1 (priority 7) draws the remaining front list. The material neither writes
            // nor tests depth, so Filament's priority order alone layers the two halves. Culling
            // is off, so the bounding box never hides the dock.
            RenderableManager.Builder(1)
                .priority(if (front) 0 else 7)
                .boundingBox(Box(0f, 0f, 0f, 400f, 100f, 100f))
                .culling(false)
                .castShadows(false)
                .receiveShadows(false)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertices, indices, if (front) 0 else rearVertexCount, if (front) rearVertexCount else vertexCount - rearVertexCount)
                .material(0, instance)
                .build(engine, entity)
            // resize sets the transform through getInstance, which needs this component to exist.
            if (!engine.transformManager.hasComponent(entity)) engine.transformManager.create(entity)
            scene.addEntity(entity)
        }
    }

    /** Only the transform follows the new alignment; the mesh keeps its original geometry. */
    fun realign(value: CartridgeInsertionAlignment) {
        // Takes effect only at the next resize, which reads this field.
        alignment = value
    }

    private data class MeshData(val values: FloatArray, val rearVertexCount: Int)

    private fun meshData(dark: Boolean): MeshData {
        val rear = ArrayList<Float>()
        val front = ArrayList<Float>()
        val mouth = meshAlignment.mouthHalfWidth
        val brightness = if (dark) 0.2f else 0.7f
        /**
         * Eight corners of a chamfered rectangle at height y, in order around it. Corner i to i+1
         * is one side, so sides 2..6 are the +X side, the +Z edge, the −X side and the two
         * chamfers between them.
         */
        fun box(width: Float, depth: Float, y: Float, radius: Float): Array<FloatArray> = arrayOf(
            floatArrayOf(-width + radius, y, -depth), floatArrayOf(width - radius, y, -depth),
            floatArrayOf(width, y, -depth + radius), floatArrayOf(width, y, depth - radius),
            floatArrayOf(width - radius, y, depth), floatArrayOf(-width + radius, y, depth),
            floatArrayOf(-width, y, depth - radius), floatArrayOf(-width, y, -depth + radius),
        )
        val outer0 = box(mouth + 24f, 32f, -16f, 7f)
        val outer1 = box(mouth + 24f, 32f, -3f, 7f)
        val inner0 = box(mouth + 20f, 28f, 0f, 6f)
        val inner1 = box(mouth + 3f, 13f, 0f, 3f)
        val floor0 = box(mouth, 10f, -3f, 2f)
        val floor1 = box(mouth, 10f, -24f, 2f)
        /**
         * Joins ring a to ring b with one quad per side, split into triangles (v0,v1,v2) and
         * (v0,v2,v3); listFor picks the output list by side index.
         */
        fun band(listFor: (Int) -> ArrayList<Float>, a: Array<FloatArray>, b: Array<FloatArray>, light: Float) {
            for (index in a.indices) {
                val i = index
                val target = listFor(index)
                val j = (i + 1) % a.size
                val p0 = a[i]; val p1 = a[j]; val p2 = b[j]; val p3 = b[i]
                fun face(v0: FloatArray, v1: FloatArray, v2: FloatArray, v3: FloatArray, scale: Float) {
                    val ux = v1[0] - v0[0]; val uy = v1[1] - v0[1]; val uz = v1[2] - v0[2]
                    val vx = v2[0] - v0[0]; val vy = v2[1] - v0[1]; val vz = v2[2] - v0[2]
                    // The normal comes from the cross product of two edges in unrotated space, so
                    // the shade stays fixed to the dock, not to its tilt.
                    var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
                    // The .001 floor avoids dividing by zero on a zero-area face.
                    val length = max(sqrt(nx * nx + ny * ny + nz * nz), .001f)
                    nx /= length; ny /= length; nz /= length
                    val sunX = -.35f
                    val sunY = .85f
                    // abs makes the shade independent of winding, which matters with culling off.
                    // A flat lip face with normal (0,1,0) gives .48 + .52·.85 = .922; with the
                    // dark brightness .2·1.18 this becomes ≈ .218.
                    val light = (.48f + .52f * abs(nx * sunX + ny * sunY + nz * .4f)).coerceIn(0f, 1f) * scale
                    for (vertex in arrayOf(v0, v1, v2, v0, v2, v3)) {
                        target += vertex[0]; target += vertex[1] * c - vertex[2] * s; target += vertex[1] * s + vertex[2] * c
                        // Red and green are .96 and .985 of blue, giving a slightly cool gray;
                        // alpha is 1.
                        target += .96f * light; target += .985f * light; target += light; target += 1f
                    }
                }
                face(p0, p1, p2, p3, light)
            }
        }
        /**
         * Sides 2..6 go to the front list and sides 7, 0 and 1 go to the rear list, so each band
         * adds 30 front and 18 rear vertices.
         */
        band({ if (it in 2..6) front else rear }, outer0, outer1, brightness * .64f)
        band({ if (it in 2..6) front else rear }, outer1, inner0, brightness * 1.18f)
        band({ if (it in 2..6) front else rear }, inner0, inner1, brightness)
        band({ if (it in 2..6) front else rear }, inner1, floor0, brightness * .54f)
        band({ if (it in 2..6) front else rear }, floor0, floor1, if (dark) .025f else .07f)
        // Close the bottom ring with a fan of faces around its center.
        for (index in floor1.indices) {
            fun face(v0: FloatArray, v1: FloatArray, v2: FloatArray, v3: FloatArray, scale: Float) {
                val ux = v1[0] - v0[0]; val uy = v1[1] - v0[1]; val uz = v1[2] - v0[2]
                val vx = v2[0] - v0[0]; val vy = v2[1] - v0[1]; val vz = v2[2] - v0[2]
                var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
                val length = max(sqrt(nx * nx + ny * ny + nz * nz), .001f); nx /= length; ny /= length; nz /= length
                val light = (.48f + .52f * abs(nx * -.35f + ny * .85f + nz * .4f)).coerceIn(0f, 1f) * scale
                for (vertex in arrayOf(v0, v1, v2, v0, v2, v3)) {
                    rear += vertex[0]; rear += vertex[1] * c - vertex[2] * s; rear += vertex[1] * s + vertex[2] * c
                    rear += .96f * light; rear += .985f * light; rear += light; rear += 1f
                }
            }
            // The center (0, −24, 0) is passed as both v0 and v3, so the second triangle of each
            // quad has zero area.
            face(floatArrayOf(0f, -24f, 0f), floor1[index], floor1[(index + 1) % floor1.size], floatArrayOf(0f, -24f, 0f), if (dark) .009f else .025f)
        }
        /**
         * The rear block comes first: 3 rear sides × 6 vertices × 5 bands = 90, plus 48 for the
         * fan, gives rearVertexCount 138.
         */
        return MeshData(ArrayList<Float>(rear.size + front.size).apply {
            addAll(rear); addAll(front)
        }.toFloatArray(), rear.size / 7)
    }

    /** Returns whether the vertex buffer was rebuilt for the new theme. */
    fun refreshTheme(dark: Boolean): Boolean {
        if (darkTheme == dark) return false
        val refreshed = meshData(dark).values
        // Geometry depends only on meshAlignment, so only colors change. The check keeps the data
        // within the buffer size fixed at construction.
        check(refreshed.size == vertexCount * 7) { "Dock theme update changed mesh geometry" }
        val refreshedData = ByteBuffer.allocateDirect(refreshed.size * 4).order(ByteOrder.nativeOrder())
        refreshed.forEach(refreshedData::putFloat)
        refreshedData.flip()
        // Replaces the whole buffer; the index buffer and both renderables are reused as they are.
        vertices.setBufferAt(engine, 0, refreshedData)
        darkTheme = dark
        return true
    }

    fun resize(width: Int, height: Int) {
        // A zero or negative size would divide by zero, so the previous transform is kept.
        if (width <= 0 || height <= 0) return
        // Fits the 1280×720 design space into the viewport: 1920×1080 gives 1.5, and 1920×720
        // gives 1.0 because height limits it.
        val scale = min(width / 1280f, height / 720f)
        Matrix.setIdentityM(matrix, 0)
        // Column-major matrix. X is stretched by current over original mouth width, so realign
        // widens the existing mesh.
        matrix[0] = 2f * scale / width * alignment.mouthHalfWidth / originalMouthHalfWidth
        matrix[5] = 2f * scale / height
        matrix[10] = .001f
        matrix[12] = 2f * (alignment.centerX - 640f) * scale / width
        // Design Y grows downward, so it is negated around 360 and then lifted by 10·s + 3·c ≈
        // 9.91. At 1920×1080 with designY 492 this gives (−132 + 9.91)·2·1.5/1080 ≈ −0.339.
        matrix[13] = 2f * (-(designY - 360f) + 10f * s + 3f * c) * scale / height
        matrix[14] = -.1f
        entities.forEach { entity ->
            engine.transformManager.setTransform(engine.transformManager.getInstance(entity), matrix)
        }
    }

    /**
     * Entities leave the scene before they are destroyed, and the instance is destroyed before its
     * material. The object must not be used afterwards.
     */
    fun release() {
        entities.forEach { entity ->
            scene.removeEntity(entity)
            engine.destroyEntity(entity)
            EntityManager.get().destroy(entity)
        }
        engine.destroyVertexBuffer(vertices)
        engine.destroyIndexBuffer(indices)
        engine.destroyMaterialInstance(instance)
        engine.destroyMaterial(material)
    }

    /**
     * The shader multiplies all four color channels by this value, and blending is transparent.
     */
    fun opacity(value: Float) = instance.setParameter("opacity", value)

    companion object {
        // Shared by all instances; volatile so that a package stored on the compiler thread is
        // visible to other threads.
        @Volatile private var cachedPackage: ByteArray? = null

        fun prepareAsync() {
            // Warms the cache off-thread. A failure is swallowed here, so the next packageBytes
            // call retries and throws then.
            RuntimeMaterialPackage.compilerExecutor.execute { runCatching { packageBytes() } }
        }

        // Tries the cache first, then the precompiled asset, then runtime compilation.
        private fun packageBytes(): ByteArray {
            cachedPackage?.let { return it }
            RuntimeMaterialPackage.loadPrecompiled("materials/cartridge-dock.filamat")?.let {
                cachedPackage = it
                Log.i("MelraViaMaterial", "Loaded precompiled dock (${it.size} bytes)")
                return it
            }
            // No precompiled package: compile the material at runtime.
            return RuntimeMaterialPackage.withCompiler {
                // Re-checks the cache inside the compiler block, so a package stored meanwhile is
                // reused.
                cachedPackage ?: MaterialBuilder().name("MelraViaDockVertexLit")
                    .platform(MaterialBuilder.Platform.MOBILE).targetApi(MaterialBuilder.TargetApi.OPENGL)
                    .shading(MaterialBuilder.Shading.UNLIT).culling(MaterialBuilder.CullingMode.NONE)
                    .blending(MaterialBuilder.BlendingMode.TRANSPARENT)
                    .depthWrite(false).depthCulling(false).require(MaterialBuilder.VertexAttribute.COLOR)
                    .uniformParameter(MaterialBuilder.UniformType.FLOAT, "opacity")
                    .material("void material(inout MaterialInputs material) { prepareMaterial(material); material.baseColor = getColor() * materialParams.opacity; }")
                    .build().run {
                        if (!isValid) error("Dock material compilation failed")
                        // Copies the compiled buffer's remaining bytes into a new array and caches
                        // it.
                        ByteArray(buffer.remaining()).also(buffer::get).also { cachedPackage = it }
                    }
            }
        }
    }
}
