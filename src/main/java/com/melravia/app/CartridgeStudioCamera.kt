package com.melravia.app

/** Fixed camera constants for the cartridge scene. */
object CartridgeStudioCamera {
    const val FAR = 12.0
    const val MODEL_SCALE = 1f
    /**
     * The model's distance of 4 lies inside the NEAR..FAR span of 1 to 12.
     */
    const val MODEL_DEPTH = -4f
    const val NEAR = 1.0
}
