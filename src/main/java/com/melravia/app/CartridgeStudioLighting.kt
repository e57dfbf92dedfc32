package com.melravia.app

/**
 * Lighting constants for the cartridge scene.
 */
object CartridgeStudioLighting {
    const val ENVIRONMENT_ASSET = "env/cartridge_softbox_ibl.ktx"
    const val ENVIRONMENT_INTENSITY = 24_000f

    /**
     * The KEY_X/Y/Z vector has length about 1.10, since its squares sum to 1.215, so it is not a
     * unit vector.
     */
    const val KEY_X = -0.55f
    const val KEY_Y = -0.65f
    const val KEY_Z = -0.70f
    const val KEY_INTENSITY = 32_000f
    const val SUN_RADIUS_DEGREES = 1.9f

    // Optional local point key light, disabled.
    const val USE_LOCAL_KEY = false
    const val LOCAL_KEY_X = -1.4f
    const val LOCAL_KEY_Y = 1.2f
    const val LOCAL_KEY_Z = -0.5f
    const val LOCAL_KEY_LUMENS = 1_600_000f
    const val LOCAL_KEY_FALLOFF = 8f
}
