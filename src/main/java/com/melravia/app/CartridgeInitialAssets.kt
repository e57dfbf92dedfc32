/*
 * Loads the shared environment map and each model through a caller-supplied reader. It rejects an
 * empty path list and any empty resource.
 */
package com.melravia.app

/** Environment and model bytes of a cartridge, keyed by model path. */
internal data class CartridgeInitialAssets(
    val environment: ByteArray,
    val models: Map<String, ByteArray>,
) {
    companion object {
        fun read(
            modelPaths: List<String>,
            reader: (String) -> ByteArray,
        ): CartridgeInitialAssets {
            require(modelPaths.isNotEmpty())
            fun readNonempty(path: String): ByteArray =
                reader(path).also { check(it.isNotEmpty()) { "Empty cartridge resource: $path" } }

            return CartridgeInitialAssets(
                environment = readNonempty("env/cartridge_softbox_ibl.ktx"),
                models = modelPaths.distinct().associateWith { readNonempty(it) },
            )
        }
    }
}
