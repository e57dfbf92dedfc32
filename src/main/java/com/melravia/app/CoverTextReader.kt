/*
 * Runs OCR on cover image files, creating the engine lazily on the first read and reusing it until
 * close. Any error or oversized result yields an empty scan marked failed.
 */
package com.melravia.app

import android.content.Context
import com.melravia.app.ocr.OcrEngine
import java.io.File

internal class CoverTextReader(private val context: Context) : AutoCloseable {
    private var engine: OcrEngine? = null
    private var unavailable = false

    fun read(file: File): CoverTextScan = try {
        if (unavailable) CoverTextScan(emptyList(), failed = true)
        else {
            val active = engine ?: OcrEngine(context).also { engine = it }
            val lines = active.recognize(file)
            // Covers with more than 48 lines or 1024 characters of text are treated as failed reads
            if (lines.size > 48 || lines.sumOf { it.text.length } > 1024) CoverTextScan(emptyList(), failed = true)
            else CoverTextScan(lines)
        }
    } catch (e: Exception) {
        // An exception thrown before any engine exists disables later reads, while one thrown
        // after creation lets the next read retry.
        unavailable = engine == null
        CoverTextScan(emptyList(), failed = true)
    } catch (e: LinkageError) {
        // Linkage errors, like memory errors below, disable every later read, and close does not
        // reset this.
        unavailable = true
        CoverTextScan(emptyList(), failed = true)
    } catch (e: OutOfMemoryError) {
        unavailable = true
        CoverTextScan(emptyList(), failed = true)
    }

    override fun close() {
        try { engine?.close() } finally { engine = null }
    }
}
