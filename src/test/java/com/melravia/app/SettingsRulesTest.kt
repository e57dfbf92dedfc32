/*
 * Tests the pieces under the settings screens without any UI. These are the binary controller
 * profile codec and its repository fallback, the onboarding show policy and stored step, a preset
 * reload, and the refusals of the Delta skin parser and installer. raw() writes profiles field by
 * field, so each damaged case changes one thing from a profile that would otherwise decode. Skin
 * checks run parseDirectory on throwaway folders and compare the exception message, so the exact
 * wording of each refusal is part of what is tested.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The codecs and policies the settings rest on: controller profiles, onboarding, skin packages. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The device identity shared by the edited profile, the raw encodings and the repository test.
     */
    private val identity = ControllerDeviceIdentity("pad", 1, 2, "Pad", 0, ControllerConnectionType.EXTERNAL, ControllerLayout.GENERIC)

    @Test
    fun controllerProfilesRoundTripUpgradeSchemaOneAndRejectDamagedData() {
        val edited = ControllerProfile(
            "controller-1", identity,
            mapping = remapControllerAction(defaultControllerMapping(), ControllerControl.R1, ControllerAction.GBA_A),
            leftTrigger = ControllerTriggerCalibration().copy(rest = 0.1f),
            createdAt = 5, updatedAt = 9, userEdited = true,
        )
        assertEquals(edited, ControllerProfileCodec.decode(ControllerProfileCodec.encode(edited)))

        // Schema 1 carries no trigger blocks: they come back as defaults under the current schema.
        val schemaOne = raw(schema = 1, triggers = false)
        val upgraded = ControllerProfileCodec.decode(schemaOne)
        // The decoded profile reports the current schema, not schema 1.
        assertEquals(ControllerProfileCodec.CURRENT_SCHEMA, upgraded.schemaVersion)
        assertEquals(ControllerTriggerCalibration(), upgraded.leftTrigger)

        // One change per case: a wrong magic, schema 3, a count of 0 while the mappings are still
        // written, an extra trailing byte, and a mapping without START. Every case must fail with
        // IllegalArgumentException, not with another error.
        listOf(
            raw(magic = 0x12345678),
            raw(schema = 3),
            raw(count = 0),
            raw(trailing = true),
            raw(dropControl = ControllerControl.START),
        ).forEach { damaged ->
            assertTrue(runCatching { ControllerProfileCodec.decode(damaged) }.exceptionOrNull() is IllegalArgumentException)
        }
        // The encoder refuses to write a profile that claims schema 1.
        assertTrue(runCatching { ControllerProfileCodec.encode(edited.copy(schemaVersion = 1)) }.isFailure)

        // A stored profile that no longer decodes is replaced by a fresh default one.
        val storage = object : ControllerProfileStorage {
            // In-memory storage that starts with text that is not an encoded profile under this
            // device's key.
            val values = mutableMapOf(identity.profileKey to "not a profile")
            override fun read(profileKey: String) = values[profileKey]
            override fun write(profileKey: String, encoded: String) { values[profileKey] = encoded }
            override fun remove(profileKey: String) { values.remove(profileKey) }
        }
        // The repository's clock is fixed at 42.
        val fresh = ControllerProfileRepository(storage) { 42 }.loadOrCreate(identity)
        assertFalse(fresh.hasCustomSettings)
        // The unreadable text was overwritten with the fresh profile's encoding.
        assertEquals(fresh, ControllerProfileCodec.decode(storage.values.getValue(identity.profileKey)))
    }

    @Test
    fun onboardingShowsUntilCompletedAndKeepsAClampedStep() {
        // The guide shows for a first start and for a started guide. It stays hidden when settings
        // already exist without a started guide, and once it is completed.
        assertTrue(AppSettingsOnboardingPolicy.shouldShow(completed = false, started = false, hasStoredSettings = false))
        assertTrue(AppSettingsOnboardingPolicy.shouldShow(completed = false, started = true, hasStoredSettings = true))
        assertFalse(AppSettingsOnboardingPolicy.shouldShow(completed = false, started = false, hasStoredSettings = true))
        assertFalse(AppSettingsOnboardingPolicy.shouldShow(completed = true, started = true, hasStoredSettings = false))

        val store = AppSettingsStore(context)
        assertTrue(store.shouldShowOnboarding())
        store.setOnboardingStep(5)
        // Step 5 is stored as 2.
        assertEquals(2, store.onboardingStep())
        // Settings saved meanwhile do not end a started guide.
        store.save(store.load())
        assertTrue(store.shouldShowOnboarding())
        store.completeOnboarding()
        assertFalse(store.shouldShowOnboarding())
        // Completion also resets the step to 0.
        assertEquals(0, store.onboardingStep())
    }

    @Test
    fun aPresetWithoutAControllerSkinStaysWithoutOneAfterReload() {
        val store = AppSettingsStore(context)
        // The controller-clean preset leaves controllerSkinId null, and a save followed by a
        // reload must not fill in a default.
        store.save(store.load().applyPreset(ExperiencePreset.CONTROLLER_CLEAN))
        assertNull(store.load().controllerSkinId)
    }

    @Test
    fun skinPackagesWithoutAUsableGbaLayoutAreRefused() {
        val repository = DeltaSkinRepository(context)
        fun refusal(info: String?, image: Boolean = true): String? {
            // A fresh folder per call, named by nanoTime, so the cases never see each other's
            // files.
            val directory = File(context.cacheDir, "skin-${System.nanoTime()}").apply { mkdirs() }
            info?.let { File(directory, "info.json").writeText(it) }
            if (image) File(directory, "skin.png").writeBytes(byteArrayOf(1))
            // Returns the refusal message, or null when the directory parses.
            return runCatching { repository.parseDirectory(directory) }.exceptionOrNull()?.message
        }
        val valid = skinInfo("ok.skin")
        assertEquals(null, refusal(valid))
        assertEquals("皮肤缺少有效的 info.json", refusal(null))
        assertEquals("info.json 格式错误", refusal("{"))
        assertEquals("info.json 缺少 identifier", refusal(valid.replace("\"identifier\": \"ok.skin\",", "")))
        assertEquals("当前只支持 GBA 皮肤", refusal(skinInfo("ok.skin", gameType = "com.rileytestut.delta.game.nes")))
        assertEquals("皮肤没有 representations", refusal("""{"name": "a", "identifier": "b", "gameTypeIdentifier": "com.rileytestut.delta.game.gba"}"""))
        // A width of 0 in mappingSize leaves no usable phone or tablet layout.
        assertEquals("没有可用的手机或平板布局", refusal(valid.replace("\"width\": 414, \"height\": 896", "\"width\": 0, \"height\": 896")))
        assertEquals("皮肤没有可用的游戏屏幕区域", refusal(valid.replace("gameScreenFrame", "otherFrame")))
        assertEquals("皮肤图片不存在：skin.png", refusal(valid, image = false))

        val unsafe = File(context.cacheDir, "unsafe.deltaskin")
        ZipOutputStream(unsafe.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("../escape.png"))
            zip.write(byteArrayOf(1))
        }
        val error = runCatching { repository.install(android.net.Uri.fromFile(unsafe)) }.exceptionOrNull()
        assertEquals("皮肤包包含不安全路径", error?.message)
        assertTrue(repository.installed().isEmpty())
    }

    /** A profile in the codec's byte layout, with the damage the arguments ask for. */
    private fun raw(
        magic: Int = 0x504C4350,
        schema: Int = 2,
        count: Int? = null,
        triggers: Boolean = true,
        trailing: Boolean = false,
        dropControl: ControllerControl? = null,
    ): String {
        // dropControl removes one control from the default mapping.
        val mapping = defaultControllerMapping().filterKeys { it != dropControl }
        val bytes = ByteArrayOutputStream()
        // DataOutputStream writes big-endian ints and floats and length-prefixed modified UTF-8
        // strings.
        DataOutputStream(bytes).use { out ->
            out.writeInt(magic)
            out.writeInt(schema)
            out.writeUTF("controller-raw")
            out.writeUTF(identity.descriptor); out.writeInt(identity.vendorId); out.writeInt(identity.productId)
            out.writeUTF(identity.name); out.writeInt(identity.sources)
            out.writeUTF(identity.connectionType.name); out.writeUTF(identity.layout.name)
            out.writeLong(1); out.writeLong(2); out.writeBoolean(false)
            // count overrides the declared mapping count without changing the pairs written after
            // it.
            out.writeInt(count ?: mapping.size)
            mapping.forEach { (control, action) -> out.writeUTF(control.name); out.writeUTF(action.name) }
            // Two blocks of five floats and a flag come first; the two blocks of four floats
            // follow only when triggers is true, and the schema-1 case leaves them out.
            repeat(2) { repeat(5) { out.writeFloat(0.5f) }; out.writeBoolean(false) }
            if (triggers) repeat(2) { repeat(4) { out.writeFloat(0.5f) } }
            if (trailing) out.writeByte(0)
        }
        // The bytes are returned as Base64 text, which is the form that decode and the profile
        // storage take.
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }
}
