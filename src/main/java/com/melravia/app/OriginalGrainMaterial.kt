/*
 * Defines a lit, double-sided Filament material that builds its surface entirely from one grain
 * map sampled in object space. The vertex stage passes the object-space position and the
 * normalized world-from-model axes to the fragment stage. The fragment stage blends three
 * axis-aligned texture lookups by the surface's object-space facing. The red and green channels
 * become a gradient that tilts the normal. The blue channel modulates colour, roughness and
 * ambient occlusion, and alpha supplies base roughness. prepareAsync must succeed before
 * createIfReady can return a material.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder

/**
 * Lit mould-grain material. It samples the 512×512 grain map triplanarly in object space and derives the
 * normal, roughness and ambient occlusion from it.
 */
object OriginalGrainMaterial {
    /**
     * Pairs the display name and precompiled asset path with a builder lambda that compiles the
     * same material at runtime; all public calls go through this one RuntimeMaterialPackage.
     */
    private val packageSource =
        RuntimeMaterialPackage("original mould grain", "materials/original-grain.filamat") {
            // Triplanar weights are |objectNormal|^4 normalized to sum 1, so a normal of (0.6,
            // 0.8, 0) gives raw 0.1296 and 0.4096, then weights of about 0.24 and 0.76. Each rg
            // sample maps [0,1] to [-0.65, 0.65] and is rotated to world space and projected onto
            // the tangent frame. The resulting slope, scaled by grainStrength, is capped at length
            // 0.5, so a slope of 0.8 is scaled by 0.625. That limits the normal tilt to about
            // 26.6°. Roughness is lowered by up to 0.075 on high blue values but never goes below
            // 0.46. A surface.y of 0.5 with surface.x of 1 gives 0.425, which is raised back to
            // 0.46.
            MaterialBuilder()
                .name("Original mould grain")
                .platform(MaterialBuilder.Platform.MOBILE)
                .targetApi(MaterialBuilder.TargetApi.OPENGL)
                .shading(MaterialBuilder.Shading.LIT)
                .require(MaterialBuilder.VertexAttribute.TANGENTS)
                .specularAntiAliasing(true)
                .doubleSided(true)
                .variable(MaterialBuilder.Variable.CUSTOM0, "grainPosition")
                .variable(MaterialBuilder.Variable.CUSTOM1, "grainAxisX")
                .variable(MaterialBuilder.Variable.CUSTOM2, "grainAxisY")
                .variable(MaterialBuilder.Variable.CUSTOM3, "grainAxisZ")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "keyDirection")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "grainScale")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "grainStrength")
                .samplerParameter(
                    MaterialBuilder.SamplerType.SAMPLER_2D,
                    MaterialBuilder.SamplerFormat.FLOAT,
                    MaterialBuilder.ParameterPrecision.MEDIUM,
                    "grainMap",
                )
                .materialVertex(
                    """
                    void materialVertex(inout MaterialVertexInputs material) {
                        material.grainPosition = getPosition();
                        // Coordinate directions only; no vertex positions or model normals change.
                        mat3 frame = getWorldFromModelNormalMatrix();
                        material.grainAxisX = vec4(normalize(frame[0]), 0.0);
                        material.grainAxisY = vec4(normalize(frame[1]), 0.0);
                        material.grainAxisZ = vec4(normalize(frame[2]), 0.0);
                    }
                    """.trimIndent(),
                )
                .material(
                    """
                    void material(inout MaterialInputs material) {
                        highp vec3 p = variable_grainPosition.xyz * materialParams.grainScale;
                        vec3 worldNormal = getWorldGeometricNormalVector();
                        vec3 objectNormal = vec3(
                            dot(worldNormal, variable_grainAxisX.xyz),
                            dot(worldNormal, variable_grainAxisY.xyz),
                            dot(worldNormal, variable_grainAxisZ.xyz)
                        );
                        vec3 weights = pow(abs(objectNormal), vec3(4.0));
                        weights /= max(dot(weights, vec3(1.0)), 0.0001);
                        // Object-space sampling covers zero-area source UVs. All channels share coordinates.
                        vec4 mapX = texture(materialParams_grainMap, p.yz);
                        vec4 mapY = texture(materialParams_grainMap, p.zx);
                        vec4 mapZ = texture(materialParams_grainMap, p.xy);
                        vec2 sx = (mapX.rg * 2.0 - 1.0) * 0.65;
                        vec2 sy = (mapY.rg * 2.0 - 1.0) * 0.65;
                        vec2 sz = (mapZ.rg * 2.0 - 1.0) * 0.65;
                        vec3 localGradient =
                            vec3(0.0, sx.x, sx.y) * weights.x +
                            vec3(sy.y, 0.0, sy.x) * weights.y +
                            vec3(sz.x, sz.y, 0.0) * weights.z;
                        vec3 gradient =
                            variable_grainAxisX.xyz * localGradient.x +
                            variable_grainAxisY.xyz * localGradient.y +
                            variable_grainAxisZ.xyz * localGradient.z;
                        mat3 tangentFrame = getWorldTangentFrame();
                        highp vec2 slope = vec2(
                            dot(gradient, tangentFrame[0]),
                            dot(gradient, tangentFrame[1])
                        );
                        slope *= materialParams.grainStrength;
                        slope *= min(1.0, 0.50 / max(length(slope), 0.00001));
                        material.normal = normalize(vec3(-slope, 1.0));
                        prepareMaterial(material);
                        vec2 surface =
                            mapX.ba * weights.x + mapY.ba * weights.y + mapZ.ba * weights.z;
                        float pigmentResponse = mix(0.97, 1.03, surface.x);
                        float keyFacing = clamp(
                            dot(worldNormal, materialParams.keyDirection) -
                                dot(gradient, materialParams.keyDirection) * 0.38,
                            0.0,
                            1.0
                        );
                        float lightResponse = smoothstep(0.35, 0.85, keyFacing);
                        material.baseColor = vec4(
                            materialParams.tint * 0.78 * pigmentResponse *
                                mix(0.82, 1.40, lightResponse),
                            1.0
                        );
                        material.metallic = 0.0;
                        // Satin grain tips catch light; the recesses keep the approved matte base.
                        // This is a response to the existing height map, not an extra texture/lobe.
                        surface.y = max(
                            0.46,
                            surface.y - smoothstep(0.38, 0.82, surface.x) * 0.075
                        );
                        material.roughness = surface.y;
                        material.ambientOcclusion =
                            mix(0.94, 1.0, smoothstep(0.10, 0.75, surface.x));
                        material.reflectance = 0.62;
                    }
                    """.trimIndent(),
                )
                .build()
        }

    /**
     * Starts the material package only after the grain pixels have loaded. If the texture load
     * fails, OriginalGrainTextures drops its callbacks, so the package is never prepared and
     * onReady never runs.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) {
        OriginalGrainTextures.prepareAsync { packageSource.prepareAsync(onReady) }
    }

    /**
     * Returns null until the package is ready for this engine.
     */
    fun createIfReady(engine: Engine): Material? = packageSource.createIfReady(engine)
}
