/*
 * Reads cartridge asset bytes, normally from the app's bundled assets. Two known paths may instead
 * come from a named candidate folder under the external cartridge-lab directory, after the name,
 * resolved path and file size pass checks; those bytes' SHA-256 is logged.
 */
package com.melravia.app

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest

class CartridgeAssetSource(context: Context) {
    private val app = context.applicationContext
    private val candidate: String? = null

    fun read(path: String): ByteArray {
        val file = when (path) {
            "models/melravia-gba-cartridge-production.glb" -> "model.glb"
            "env/cartridge_softbox_ibl.ktx" -> "environment.ktx"
            else -> null
        }
        if (candidate == null || file == null) return app.assets.open(path).use { it.readBytes() }
        // One lowercase letter or digit, then up to 47 lowercase letters, digits or hyphens.
        require(candidate.matches(Regex("[a-z0-9][a-z0-9-]{0,47}"))) { "Invalid cartridge lab candidate" }
        val root = checkNotNull(app.getExternalFilesDir("cartridge-lab")).canonicalFile
        val source = File(File(root, candidate), file).canonicalFile
        // Canonical paths resolve dot segments and links, so this rejects files resolving outside
        // the lab root.
        check(source.toPath().startsWith(root.toPath())) { "Candidate escapes lab directory" }
        // Size must be 1 byte to 16 MiB inclusive; empty or missing files fail.
        check(source.isFile && source.length() in 1..16L * 1024L * 1024L) {
            "Missing or oversized lab asset: $file"
        }
        val bytes = source.readBytes()
        Log.i("PocketLink3DPhase2", "cartridge-lab candidate=$candidate file=$file sha256=${hash(bytes)}")
        return bytes
    }

    private fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
