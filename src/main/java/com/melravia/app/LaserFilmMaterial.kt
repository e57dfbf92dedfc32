/*
 * Supplies a lit, double-sided Filament material whose fragment shader paints an iridescent foil
 * with diagonal diamond facets, a view-dependent rainbow tint, sparse glints and a light sweep
 * driven by sweepProgress. The definition sits in a RuntimeMaterialPackage that holds an asset
 * name and a MaterialBuilder lambda. Callers trigger prepareAsync first and later ask
 * createIfReady for a Material, and both calls are forwarded unchanged to that package. The vertex
 * stage passes getPosition() and a rotated foil axis to the fragment stage through the CUSTOM0 and
 * CUSTOM1 variables. The sweep is a Gaussian band along -z - 0.65y whose centre moves from -2.5 to
 * 2.5 as sweepProgress goes from 0 to 1, so at 0.5 it sits where -z - 0.65y = 0. Below 0, and at
 * exactly 0 or 1, step() and the two smoothstep fades reduce it to nothing.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder

/**
 * Runtime-built Filament material for the "laser foil" finish.
 */
internal object LaserFilmMaterial {
    /**
     * Every materialParams name read by the shaders must match a uniformParameter declared here,
     * and variable_foilPosition and variable_foilAxis exist only because of the two variable()
     * calls. laserDirection is multiplied by pi, so 0 aims the axis along model +Y and 0.5 along
     * +Z before the world-from-model rotation. Facets use the position's z and y, with y squashed
     * by 0.61, turned 45 degrees and scaled by 9, so each unit grid cell is a diamond. Roughness
     * works out as follows: softness 1 on bare foil gives 0.30, while softness 0 on a full facet
     * with a full glint gives 0.02, which is clamped to 0.14.
     */
    private val packageSource = RuntimeMaterialPackage(
        label = "laser foil",
        assetName = "materials/laser-film.filamat",
        buildPackage = {
            MaterialBuilder()
                .name("Laser foil")
                .platform(MaterialBuilder.Platform.MOBILE)
                .targetApi(MaterialBuilder.TargetApi.OPENGL)
            .shading(MaterialBuilder.Shading.LIT)
            .specularAntiAliasing(true)
            .doubleSided(true)
            .variable(MaterialBuilder.Variable.CUSTOM0, "foilPosition")
            .variable(MaterialBuilder.Variable.CUSTOM1, "foilAxis")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "metallic")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coat")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserStrength")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserSoftness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserPhase")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserChroma")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserDensity")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "laserDirection")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sweepProgress")
            .materialVertex(
                """
                void materialVertex(inout MaterialVertexInputs material) {
                    float a = materialParams.laserDirection * 3.14159265;
                    material.foilPosition = getPosition();
                    material.foilAxis = vec4(normalize(mat3(getWorldFromModelMatrix()) * vec3(0.0, cos(a), sin(a))), 0.0);
                }
                """.trimIndent()
            )
            .material(
                """
                void material(inout MaterialInputs material) {
                    prepareMaterial(material);
                    float a = materialParams.laserDirection * 3.14159265;
                    float p = dot(variable_foilPosition.yz, vec2(cos(a), sin(a)));
                    float shift = dot(getWorldViewVector(), normalize(variable_foilAxis.xyz));
                    float nv = clamp(abs(dot(getWorldNormalVector(), getWorldViewVector())), 0.0, 1.0);
                    // Collector foil: broad spectral sweep first, engraved-looking
                    // diamond facets second. No displacement or normal perturbation.
                    vec2 sheet = variable_foilPosition.zy * vec2(1.0, 0.61);
                    vec2 grid = vec2(sheet.x + sheet.y, sheet.x - sheet.y) * 9.0;
                    vec2 cell = fract(grid) - 0.5;
                    vec2 tile = floor(grid);
                    // Small bounded values retain variation on mobile mediump GPUs.
                    float seed = fract(dot(mod(tile, 17.0), vec2(0.381966, 0.618034)));
                    float facetAA = 1.0 - smoothstep(0.35, 0.85, max(fwidth(grid.x), fwidth(grid.y)));
                    float edge = 1.0 - smoothstep(0.35, 0.49, max(abs(cell.x), abs(cell.y)));
                    float reveal = pow(max(0.0, cos(seed * 6.2831853 + shift * 5.0)), 3.0);
                    float engraving = edge * (0.12 + 0.88 * reveal) * facetAA;
                    // Narrow angle-dependent glints on a subset of foil facets.
                    // Existing angle-dependent glints remain independent of the sweep.
                    float glint = edge * facetAA * pow(reveal, 5.0)
                        * materialParams.laserStrength;
                    float phase = p * mix(0.38, 0.65, materialParams.laserDensity)
                        + shift * 1.8 + (1.0 - nv) * 0.65 + materialParams.laserPhase;
                    float aa = 1.0 - smoothstep(0.2, 0.5, fwidth(phase));
                    vec3 rainbow = 0.5 + 0.5 * cos(6.2831853 * (phase + vec3(0.0, 0.333333, 0.666667)));
                    rainbow = mix(vec3(1.0), 0.025 + 0.975 * rainbow, materialParams.laserChroma * aa);
                    // A reflective foil substrate, not a diffuse pastel coating.
                    // The bounded interference tint now primarily colors reflection;
                    // no velvet-like sheen layer is added on top of the foil.
                    float envelope = 0.45 + 0.55 * pow(0.5 + 0.5 * sin(phase * 3.14159265 + shift), 2.0);
                    float overlay = materialParams.laserStrength * materialParams.laserChroma
                        * (0.08 + 0.18 * envelope + 0.10 * engraving);
                    vec3 spectralTint = materialParams.tint * (0.45 + 0.90 * rainbow);
                    vec3 foilColor = mix(materialParams.tint, spectralTint, overlay);
                    foilColor = mix(foilColor, mix(rainbow, materialParams.tint, 0.50), 0.36 * engraving);
                    foilColor *= 1.0 + 0.20 * engraving;
                    vec3 glintColor = mix(rainbow, vec3(1.0), 0.18);
                    foilColor = mix(foilColor, glintColor, 0.52 * glint);
                    material.baseColor = vec4(foilColor, 1.0);
                    material.metallic = materialParams.metallic;
                    material.roughness = clamp(mix(0.18, 0.30, materialParams.laserSoftness)
                        - 0.08 * engraving - 0.08 * glint, 0.14, 0.36);
                    material.reflectance = mix(0.5, 1.0, materialParams.laserStrength);
                    material.specularColorFactor = mix(vec3(1.0), rainbow, materialParams.laserStrength * 0.35);
                    material.clearCoat = materialParams.coat;
                    material.clearCoatRoughness = 0.12;
                    float sp = clamp(materialParams.sweepProgress, 0.0, 1.0);
                    float sd = (-variable_foilPosition.z - variable_foilPosition.y * 0.65
                        - mix(-2.5, 2.5, sp)) / 0.64;
                    float sweep = exp(-sd * sd * 1.5) * smoothstep(0.0, 0.22, sp)
                        * (1.0 - smoothstep(0.78, 1.0, sp)) * step(0.0, materialParams.sweepProgress);
                    float response = sweep * (0.22 + 0.55 * engraving + 0.23 * glint);
                    // Reuse the film's existing spectral pigment and diamond facets.
                    vec3 sweepTint = mix(materialParams.tint, spectralTint, 0.45);
                    material.baseColor.rgb = mix(foilColor, min(foilColor * 1.18, vec3(1.0)), response);
                    material.emissive = vec4(sweepTint * response * 0.22, 0.0);
                    material.roughness = max(0.14, material.roughness - response * 0.035);
                }
                """.trimIndent()
            )
            .build()
        },
    )

    /**
     * Passes onReady, which may be null, straight to packageSource; when and on which thread it
     * runs is decided there. The object keeps no state of its own, so every call is forwarded
     * unchanged. The rainbow in the shader fades toward white as fwidth(phase) rises from 0.2 to
     * 0.5, so densely banded, distant foil reads as plain tint instead of aliasing.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) {
        packageSource.prepareAsync(onReady)
    }

    /**
     * Returns the package's result for this engine as is, and the nullable type leaves callers to
     * handle a missing Material. A Filament Material belongs to the Engine that created it, so it
     * should be used only with that engine.
     */
    fun createIfReady(engine: Engine): Material? =
        packageSource.createIfReady(engine)
}
