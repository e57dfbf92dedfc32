package com.melravia.app

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.security.MessageDigest
import java.time.Duration

/**
 * The start command (README, "Start"): starts the app under Robolectric through the activity the
 * manifest names as launcher, with one game in the library, and leaves a PNG of the home screen
 * at target/start-home.png. A game started from it plays on the native stand-in the build makes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        useBuiltNativePlayer(context)
        val rom = File(context.filesDir, "roms/GBA/start-test.gba")
        rom.parentFile!!.mkdirs()
        rom.writeBytes(startTestRom())
        val hash = MessageDigest.getInstance("SHA-256").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        GameLibrary(context).addManaged(rom.path, "Start Test", "GBA", hash, rom.length())

        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(requireNotNull(launch.component).className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/start-home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The device's part: the APK's native library folder (the build's, holding the placeholder core) and the ABI it was built for. */
internal fun useBuiltNativePlayer(context: Application) {
    context.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").orEmpty()
        .split(File.pathSeparator).first { File(it, BundledMgba.LIBRARY_NAME).isFile }
    ShadowBuild.setSupportedAbis(arrayOf(if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64-v8a" else "x86_64"))
}
