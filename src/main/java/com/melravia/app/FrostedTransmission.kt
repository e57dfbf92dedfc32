/*
 * Defines a lit, screen-space, thin-refraction glass material for Filament's mobile OpenGL target
 * and exposes it through one shared RuntimeMaterialPackage. The package gets a label, an asset
 * path and a builder lambda. Callers start preparation with prepareAsync, optionally passing a
 * callback, and later ask createIfReady for a material on a given Engine. The shaders turn the
 * uniform parameters into frosted glass with procedural micro-normals and a moving emissive sheen
 * driven by sweepProgress.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.filamat.MaterialBuilder

/**
 * A singleton, so every caller shares the one packageSource and its preparation state.
 */
object FrostedTransmission {
    /**
     * The fragment shader scales world position by 180 times normalDensity and builds a wavy
     * normal whose z is 1 / max(0.0001, normalStrength * 0.025). With normalStrength 1, z is 40
     * while x and y stay within ±1, so the tilt is slight; raising normalStrength shrinks z and
     * roughens the frost. Roughness comes from blur. Clear-coat roughness blends from
     * surfaceRoughness to coatRoughness by coat.
     */
    private val packageSource = RuntimeMaterialPackage(
        "frosted transmission",
        "materials/frosted-transmission.filamat",
    ) {
        // The sweep is a Gaussian band along -z - 0.65y in local vertex space, with its centre
        // moving from -2.5 to 2.5 as the clamped progress goes from 0 to 1, and a width scale of
        // 0.76. It fades in over progress 0 to 0.22 and out over 0.78 to 1, and step() zeroes it
        // for negative raw progress. At progress 0.5, a point where -z - 0.65y = 0 gets sweep 1
        // and emissive tint times 0.05 to 0.075, depending on facing. Clear-coat roughness never
        // drops below 0.12.
        MaterialBuilder()
            .name("Frosted scene transmission")
            .platform(MaterialBuilder.Platform.MOBILE)
            .targetApi(MaterialBuilder.TargetApi.OPENGL)
            .shading(MaterialBuilder.Shading.LIT)
            .specularAntiAliasing(true)
            .refractionMode(MaterialBuilder.RefractionMode.SCREEN_SPACE)
            .refractionType(MaterialBuilder.RefractionType.THIN)
            .doubleSided(false)
            .variable(MaterialBuilder.Variable.CUSTOM0, "sweepPosition")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sweepProgress")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "blur")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "transmission")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "surfaceRoughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coat")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coatRoughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "reflectance")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "normalStrength")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "normalDensity")
            // Capture local vertex space for the sweep gradient.
            .materialVertex(
                """
                void materialVertex(inout MaterialVertexInputs material) {
                    material.sweepPosition = getPosition();
                }
                """.trimIndent(),
            )
            .material(
                """
                void material(inout MaterialInputs material) {
                    vec3 p = getWorldPosition() * (180.0 * materialParams.normalDensity);
                    material.normal = normalize(vec3(
                        sin(p.x + p.z) * sin(p.y * 1.31),
                        cos(p.y + p.x) * sin(p.z * 1.17),
                        1.0 / max(0.0001, materialParams.normalStrength * 0.025)));
                    prepareMaterial(material);
                    material.baseColor = vec4(materialParams.tint, 1.0);
                    material.metallic = 0.0;
                    material.roughness = materialParams.blur;
                    material.transmission = materialParams.transmission;
                    material.ior = 1.45;
                    material.reflectance = materialParams.reflectance;
                    material.microThickness = 0.0;
                    material.clearCoat = materialParams.coat;
                    material.clearCoatRoughness = mix(materialParams.surfaceRoughness,
                        materialParams.coatRoughness, materialParams.coat);
                    float sp = clamp(materialParams.sweepProgress, 0.0, 1.0);
                    float sd = (-variable_sweepPosition.z - variable_sweepPosition.y * 0.65
                        - mix(-2.5, 2.5, sp)) / 0.76;
                    float sweep = exp(-sd * sd * 1.5) * smoothstep(0.0, 0.22, sp)
                        * (1.0 - smoothstep(0.78, 1.0, sp)) * step(0.0, materialParams.sweepProgress);
                    float facing = clamp(abs(dot(getWorldNormalVector(), getWorldViewVector())), 0.0, 1.0);
                    // Surface-only sheen: preserve transmission, IOR and frosting blur.
                    material.emissive = vec4(materialParams.tint * sweep * (0.050 + 0.025 * facing), 0.0);
                    material.clearCoatRoughness = max(0.12, material.clearCoatRoughness - sweep * 0.025);
                }
                """.trimIndent(),
            )
            .build()
    }

    /**
     * Delegates to the shared package; onReady may be null when no callback is needed.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) = packageSource.prepareAsync(onReady)
    /**
     * Delegates to the shared package for the given Engine.
     */
    fun createIfReady(engine: Engine) = packageSource.createIfReady(engine)
}
