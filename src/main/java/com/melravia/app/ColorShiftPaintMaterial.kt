/*
 * Defines a lit, double-sided paint material whose color drifts between tints along curved fronts
 * fixed to the model, with an optional sweep band that passes across it. The vertex stage copies
 * each vertex's object-space position into paintPosition, and the fragment stage builds every
 * color and finish value from that position, the view angle and the uniforms. Callers never touch
 * the builder directly: prepareAsync and createIfReady both delegate to the one shared
 * RuntimeMaterialPackage instance.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder

/**
 * Being an object, every caller shares the single packageSource below.
 */
internal object ColorShiftPaintMaterial {
    /**
     * Pairs a label and an asset path with a lambda that builds the material through
     * MaterialBuilder. In its shader, lacquerFinish below 0.5 tints specular color 30% toward
     * pigment and floors roughness at 0.18 and coat roughness at 0.13. From 0.5 those floors drop
     * to 0.15 and 0.035, with neutral specular color. Above 1.5, base color is plain pigment, with
     * reflectance 0.5 and specularFactor 1. sweepProgress slides a Gaussian band along -z - 0.65y
     * from -2.5 to 2.5. At 0.5, points where that sum is 0 get full sweep: up to 3% brighter base
     * color and 0.045 less roughness.
     */
    private val packageSource = RuntimeMaterialPackage(
        label = "color-shift paint",
        assetName = "materials/color-shift-paint.filamat",
    ) {
        // Tints are blended as square roots and the result is squared, so mixing happens in an
        // approximate gamma space. field is a sine in [-1, 1]. travel maps it through
        // smoothstep(-0.65, 0.65) and adds up to 0.14 at grazing angles; for example, field 0 at
        // nv 0 gives 0.5 + 0.14 = 0.64. The tint/shiftTint weight is squeezed into 0.04..0.96.
        // triadMode above 2.5 widens the pattern (scale 0.70) and lets nearTint reach about 0.44
        // and contrastTint about 0.53 at field ±1. Between 0.5 and 2.5 the accents stay near the
        // peaks, reaching about 0.77 and 0.71.
        MaterialBuilder()
            .name("Color-shift paint")
            .platform(MaterialBuilder.Platform.MOBILE)
            .targetApi(MaterialBuilder.TargetApi.OPENGL)
            .shading(MaterialBuilder.Shading.LIT)
            .specularAntiAliasing(true)
            .doubleSided(true)
            .variable(MaterialBuilder.Variable.CUSTOM0, "paintPosition")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "shiftTint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "nearTint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "contrastTint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "triadMode")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "flowPhase")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "metallic")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "roughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coat")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coatRoughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "lacquerFinish")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sweepProgress")
            .materialVertex(
                """
                void materialVertex(inout MaterialVertexInputs material) {
                    material.paintPosition = getPosition();
                }
                """.trimIndent(),
            )
            .material(
                """
                void material(inout MaterialInputs material) {
                    prepareMaterial(material);
                    float nv = clamp(abs(dot(getWorldNormalVector(), getWorldViewVector())), 0.0, 1.0);
                    // Object-space broad, curved color fronts move even at nv == 1.
                    // Integer phase harmonics keep the eight-second wrap continuous.
                    float phase = materialParams.flowPhase;
                    // One wider color pool instead of several narrow stripes. Silver
                    // and custom colors use scale 1 and exactly the previous field.
                    float flowScale = materialParams.triadMode > 2.5 ? 0.70 : 1.0;
                    float bend = sin(variable_paintPosition.y * 1.9 * flowScale - phase) * 0.65;
                    float field = sin(variable_paintPosition.z * 2.4 * flowScale
                        + variable_paintPosition.y * 1.1 * flowScale + phase + bend);
                    float travel = clamp(smoothstep(-0.65, 0.65, field)
                        + (1.0 - nv) * 0.14, 0.0, 1.0);
                    // Gamma-space blending keeps bright pigments from turning muddy.
                    vec3 pigment = mix(sqrt(materialParams.tint),
                        sqrt(materialParams.shiftTint), mix(0.04, 0.96, travel));
                    if (materialParams.triadMode > 2.5) {
                        // The base remains present everywhere. The contrasting tint
                        // gets the broader shoulder; neither accent becomes a flat band.
                        float nearWeight = smoothstep(0.20, 1.05, field) * 0.44;
                        float contrastWeight = smoothstep(0.05, 1.35, -field) * 0.64;
                        pigment = pigment * (1.0 - nearWeight - contrastWeight)
                            + sqrt(materialParams.nearTint) * nearWeight
                            + sqrt(materialParams.contrastTint) * contrastWeight;
                    } else if (materialParams.triadMode > 0.5) {
                        // Approved red hierarchy, with a per-category pigment palette.
                        // Silver uses the same flowing fronts, but only dark/light grays.
                        float strength = 1.0;
                        float nearWeight = smoothstep(0.72, 1.08, field) * 0.88 * strength;
                        float contrastWeight = smoothstep(0.63, 1.13, -field) * 0.85 * strength;
                        pigment = pigment * (1.0 - nearWeight - contrastWeight)
                            + sqrt(materialParams.nearTint) * nearWeight
                            + sqrt(materialParams.contrastTint) * contrastWeight;
                    }
                    pigment *= pigment;
                    material.metallic = materialParams.metallic;
                    material.reflectance = 0.42;
                    // Filament 1.74's colored-specular IBL path also reads specularFactor.
                    // Preserve the silver/custom response; colored lacquer enables it below.
                    material.specularFactor = 0.0;
                    // Equivalent clean-coating floors; shared formula avoids duplicate
                    // shader code while preserving every non-red finish's response.
                    float clean = step(0.5, materialParams.lacquerFinish);
                    material.specularColorFactor = mix(vec3(1.0), pigment, 0.30 * (1.0 - clean));
                    material.clearCoat = materialParams.coat;
                    float sp = clamp(materialParams.sweepProgress, 0.0, 1.0);
                    float sd = (-variable_paintPosition.z - variable_paintPosition.y * 0.65
                        - mix(-2.5, 2.5, sp)) / 0.82;
                    float sweep = exp(-sd * sd * 1.5) * smoothstep(0.0, 0.22, sp)
                        * (1.0 - smoothstep(0.78, 1.0, sp)) * step(0.0, materialParams.sweepProgress);
                    // The color front also changes the polish slightly; highlights still
                    // come from the scene and real shell normals, never painted edge masks.
                    vec3 litPigment = min(pigment * 1.10, vec3(1.0));
                    material.baseColor = vec4(mix(pigment, litPigment, sweep * 0.30), 1.0);
                    material.roughness = max(mix(0.18, 0.15, clean), materialParams.roughness
                        + (1.0 - travel) * 0.025 - sweep * 0.045);
                    material.clearCoatRoughness = max(mix(0.13, 0.035, clean), materialParams.coatRoughness - sweep * 0.04);
                    // Colored lacquer keeps pigment clean: no gray undercoat mixed
                    // into the body. The color front softly varies substrate polish,
                    // beneath a neutral clear coat with reflections from real normals.
                    if (materialParams.lacquerFinish > 1.5) {
                        material.baseColor = vec4(pigment, 1.0);
                        material.reflectance = 0.5;
                        material.specularFactor = 1.0;
                    }
                }
                """.trimIndent(),
            )
            .build()
    }

    /**
     * Forwards onReady unchanged to the shared package source; the callback may be null, so
     * callers can start preparation without waiting on it.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) {
        packageSource.prepareAsync(onReady)
    }

    /**
     * Returns whatever the package source yields for this engine; the nullable type means callers
     * must cope with no material.
     */
    fun createIfReady(engine: Engine): Material? = packageSource.createIfReady(engine)
}
