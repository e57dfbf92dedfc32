/*
 * Tracks the last values submitted for a composite draw so callers can skip redundant updates.
 * Each changed-check compares the new value with the stored one, stores it, and returns true only
 * when it differs or was never set. Floats are compared by raw bits, so 0.0 and -0.0 count as
 * different. A bitmask records which scalar fields have been set, so the first call for each
 * always reports a change. The texture is compared by reference.
 */
package com.melravia.app

internal class CartridgeCompositeSubmissionState<T : Any> {
    private var texture: T? = null
    private val matrix = FloatArray(16)
    private var hasMatrix = false
    /**
     * Holds one companion flag per field once that field has been stored, so its zero default is
     * never mistaken for a real value.
     */
    private var initialized = 0
    private var alpha = 0
    private var brightness = 0
    private var clipY = 0
    private var clipWidth = 0
    private var blendOrder = 0

    fun textureChanged(value: T): Boolean {
        if (texture === value) return false
        texture = value
        return true
    }

    fun alphaChanged(value: Float): Boolean {
        val bits = value.toRawBits()
        if (initialized and Alpha != 0 && alpha == bits) return false
        initialized = initialized or Alpha
        alpha = bits
        return true
    }

    fun brightnessChanged(value: Float): Boolean {
        val bits = value.toRawBits()
        if (initialized and Brightness != 0 && brightness == bits) return false
        initialized = initialized or Brightness
        brightness = bits
        return true
    }

    fun clipChanged(y: Float, width: Float): Boolean {
        val yBits = y.toRawBits()
        val widthBits = width.toRawBits()
        // Y and width are checked as a pair: a change in either one stores both.
        if (initialized and Clip != 0 && clipY == yBits && clipWidth == widthBits) return false
        initialized = initialized or Clip
        clipY = yBits
        clipWidth = widthBits
        return true
    }

    fun blendOrderChanged(value: Int): Boolean {
        if (initialized and BlendOrder != 0 && blendOrder == value) return false
        initialized = initialized or BlendOrder
        blendOrder = value
        return true
    }

    fun transformChanged(value: FloatArray): Boolean {
        // Only 16-float (4x4) matrices are accepted; any other size throws
        // IllegalArgumentException.
        require(value.size == 16)
        if (hasMatrix) {
            var changed = false
            for (index in matrix.indices) {
                if (matrix[index].toRawBits() != value[index].toRawBits()) {
                    changed = true
                    break
                }
            }
            if (!changed) return false
        } else {
            hasMatrix = true
        }
        // Copying instead of keeping the caller's array means a later change to that array is
        // still detected on the next call.
        value.copyInto(matrix)
        return true
    }

    private companion object {
        const val Alpha = 1 shl 0
        const val Brightness = 1 shl 1
        const val Clip = 1 shl 2
        const val BlendOrder = 1 shl 3
    }
}
