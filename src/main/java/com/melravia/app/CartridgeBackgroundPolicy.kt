/*
 * Turns a background mode, theme and device tilt into drawing choices: parallax pixel offsets, dot
 * visibility and alpha, blur, and icon colours. Tilt in degrees is scaled to -1..1 against 26°,
 * then multiplied by view size and a per-layer fraction and negated, so the picture moves against
 * the tilt. It also sniffs image headers, so the image store accepts only static PNG, JPEG and
 * WebP.
 */
package com.melravia.app

object CartridgeBackgroundPolicy {
    const val MAX_TILT_DEGREES: Float = 26f
    const val DEFAULT_PARALLAX_FRACTION: Float = 0.0125f
    const val MAX_PARALLAX_FRACTION: Float = 0.055f
    const val IMAGE_PARALLAX_X_FRACTION: Float = 0.055f
    const val IMAGE_PARALLAX_Y_FRACTION: Float = 0.040f
    const val IMAGE_ATMOSPHERE_PARALLAX_FRACTION: Float = 0.016f
    const val IMAGE_FOREGROUND_PARALLAX_FRACTION: Float = 0.020f

    const val DEFAULT_DOT_ALPHA: Int = 138

    const val IMAGE_ALPHA: Int = 232
    const val IMAGE_DOT_ALPHA: Int = 46
    /**
     * Shared all-zero result returned for views with no size.
     */
    val NO_IMAGE_PARALLAX = CartridgeBackgroundParallaxLayers(
        imageX = 0f,
        imageY = 0f,
        atmosphereX = 0f,
        atmosphereY = 0f,
        foregroundX = 0f,
        foregroundY = 0f,
    )

    /** Small opposing motion simulates background depth. */
    fun parallax(
        yaw: Float,
        pitch: Float,
        width: Int,
        height: Int,
    ): Pair<Float, Float> = parallaxAtFraction(
        yaw = yaw,
        pitch = pitch,
        width = width,
        height = height,
        fraction = DEFAULT_PARALLAX_FRACTION,
    )

    /**
     * Horizontal image motion uses the X fraction and vertical motion the Y fraction, discarding
     * the other half of each pair. For example, yaw 13° on a 1000 px width gives x = -0.5 × 1000 ×
     * 0.055 = -27.5 px, while the atmosphere layer moves -8 px.
     */
    fun imageParallaxLayers(
        yaw: Float,
        pitch: Float,
        width: Int,
        height: Int,
    ): CartridgeBackgroundParallaxLayers {
        // Zero or negative sizes return the shared NO_IMAGE_PARALLAX instead of a new object.
        if (width <= 0 || height <= 0) return CartridgeBackgroundPolicy.NO_IMAGE_PARALLAX
        val (x, _) = parallaxAtFraction(
            yaw,
            pitch,
            width,
            height,
            IMAGE_PARALLAX_X_FRACTION,
        )
        val (_, y) = parallaxAtFraction(
            yaw,
            pitch,
            width,
            height,
            IMAGE_PARALLAX_Y_FRACTION,
        )
        val (atmosphereX, atmosphereY) = parallaxAtFraction(
            yaw,
            pitch,
            width,
            height,
            IMAGE_ATMOSPHERE_PARALLAX_FRACTION,
        )
        val (foregroundX, foregroundY) = parallaxAtFraction(
            yaw,
            pitch,
            width,
            height,
            IMAGE_FOREGROUND_PARALLAX_FRACTION,
        )
        return CartridgeBackgroundParallaxLayers(
            imageX = x,
            imageY = y,
            atmosphereX = atmosphereX,
            atmosphereY = atmosphereY,
            foregroundX = foregroundX,
            foregroundY = foregroundY,
        )
    }

    /**
     * Tilt beyond ±26° is clamped, so an offset never exceeds size × fraction; at the default
     * fraction a 1000 px width moves at most 12.5 px.
     */
    private fun parallaxAtFraction(
        yaw: Float,
        pitch: Float,
        width: Int,
        height: Int,
        fraction: Float,
    ): Pair<Float, Float> {
        if (width <= 0 || height <= 0) return 0f to 0f
        val x = -normalizedTilt(yaw) * width * fraction
        val y = -normalizedTilt(pitch) * height * fraction
        return x to y
    }

    private fun normalizedTilt(value: Float): Float {
        // NaN or infinite sensor values give no offset instead of propagating into the layout.
        if (value.isNaN() || value.isInfinite()) return 0f
        return (value / MAX_TILT_DEGREES).coerceIn(-1f, 1f)
    }

    /**
     * The when lists every mode without else, so adding a mode will not compile until it is
     * handled here; all three return true.
     */
    fun drawsDots(mode: CartridgePageBackgroundMode): Boolean = when (mode) {
        CartridgePageBackgroundMode.DEFAULT,
        CartridgePageBackgroundMode.CURRENT_CARTRIDGE,
        CartridgePageBackgroundMode.CUSTOM_IMAGE,
        -> true
    }

    /**
     * Only DEFAULT uses the stronger dot alpha; both image modes get the fainter one.
     */
    fun dotAlpha(mode: CartridgePageBackgroundMode): Int =
        if (mode == CartridgePageBackgroundMode.DEFAULT) DEFAULT_DOT_ALPHA else IMAGE_DOT_ALPHA

    fun usesImageTreatment(mode: CartridgePageBackgroundMode): Boolean =
        mode == CartridgePageBackgroundMode.CURRENT_CARTRIDGE ||
            mode == CartridgePageBackgroundMode.CUSTOM_IMAGE

    /**
     * CUSTOM_IMAGE returns false here even though it shares the image treatment.
     */
    fun shouldBlurImage(mode: CartridgePageBackgroundMode): Boolean =
        mode == CartridgePageBackgroundMode.CURRENT_CARTRIDGE

    fun isDarkTheme(theme: UiTheme, systemIsDark: Boolean): Boolean = when (theme) {
        UiTheme.LIGHT -> false
        UiTheme.DARK -> true
        UiTheme.SYSTEM -> systemIsDark
    }

    /**
     * DEFAULT returns null; both image modes keep the theme ink and pick the backing from
     * darkTheme.
     */
    fun iconStyle(
        mode: CartridgePageBackgroundMode,
        themeInkColor: Int,
        darkTheme: Boolean,
    ): CartridgeBackgroundIconStyle? = when (mode) {
        CartridgePageBackgroundMode.DEFAULT -> null
        CartridgePageBackgroundMode.CURRENT_CARTRIDGE,
        CartridgePageBackgroundMode.CUSTOM_IMAGE,
        -> CartridgeBackgroundIconStyle(
            ink = themeInkColor,
            // Dark themes get a translucent black backing, light themes a translucent white one.
            backing = if (darkTheme) 0xDC000000.toInt() else 0xDCFFFFFF.toInt(),
        )
    }

    /**
     * Conservative header guard, not a full codec parser. GIF is always treated as animated;
     * APNG is recognised by its `acTL` chunk, animated WebP by an `ANIM` or `ANMF` chunk.
     */
    fun isAnimatedImageHeader(bytes: ByteArray): Boolean {
        val gif = bytes.size >= 6 &&
            (bytes.copyOfRange(0, 6).toString(Charsets.US_ASCII) == "GIF87a" ||
                bytes.copyOfRange(0, 6).toString(Charsets.US_ASCII) == "GIF89a")
        // Chunk names are searched anywhere in the given bytes, not walked chunk by chunk. Because
        // the store passes up to 1 MiB, four matching letters anywhere in that data mark the file
        // animated.
        val apng = bytes.size >= 8 &&
            bytes[0] == 0x89.toByte() &&
            bytes.copyOfRange(1, 4).toString(Charsets.US_ASCII) == "PNG" &&
            bytes.containsAscii("acTL")
        val animatedWebP = bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
            bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WEBP" &&
            (bytes.containsAscii("ANIM") || bytes.containsAscii("ANMF"))
        return gif || apng || animatedWebP
    }

    /**
     * Naive scan from every offset; the bounds test stops a match from reading past the end, and
     * an empty array never matches.
     */
    private fun ByteArray.containsAscii(value: String): Boolean {
        val needle = value.toByteArray(Charsets.US_ASCII)
        return indices.any { start ->
            start + needle.size <= size &&
                needle.indices.all { offset -> this[start + offset] == needle[offset] }
        }
    }

    /** Only static PNG, JPEG and WebP headers are accepted. */
    fun isSupportedStaticImageHeader(bytes: ByteArray): Boolean {
        // PNG needs eight bytes but only the first four are compared; JPEG needs its three-byte
        // start; WebP needs RIFF at 0 and WEBP at 8, with bytes 4–7 ignored.
        val png = bytes.size >= 8 &&
            bytes[0] == 0x89.toByte() &&
            bytes.copyOfRange(1, 4).toString(Charsets.US_ASCII) == "PNG"
        val jpeg = bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte()
        val webp = bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
            bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WEBP"
        // A recognised format still fails if isAnimatedImageHeader finds animation markers in the
        // same bytes.
        return (png || jpeg || webp) && !isAnimatedImageHeader(bytes)
    }
}
