/*
 * Defines a lit, double-sided Filament material for mobile OpenGL that looks like brushed foil:
 * grooves that vary roughness, a grid of stamped dashes that brighten and polish, an optional
 * moving highlight band, and anisotropic reflection along a brush direction. The material's label,
 * asset path and build lambda are handed to a RuntimeMaterialPackage, and callers go through it:
 * prepareAsync first, then createIfReady with an Engine, which yields a Material or null.
 * Per-instance look comes only from the uniform parameters declared in the builder, so names set
 * on a MaterialInstance must match them exactly.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder

/**
 * Stamped dashes come from a grid of 10 tiles per unit over the model's Z and Y, with Y scaled by
 * 0.61. Each tile gets a seed in [0,1) from its index; tiles with a seed below 0.35 show no dash,
 * and dashes reach full strength at 0.55. When one pixel spans more than 0.9 of a tile, stampAA
 * fades the dashes out. The imprint shifts base color part of the way toward white, more where the
 * view lines up with the per-tile flash, and it lowers roughness, which is finally clamped to
 * 0.12..0.65.
 */
object BrushedMetalMaterial {
    /**
     * Anisotropy follows the brush axis projected onto the surface plane. When that axis lies
     * almost along the normal, with a projected length under 0.001, the across axis crossed with
     * the normal is used instead. Anisotropy also fades to zero as the projected length drops from
     * 0.15 to 0, so it does not snap where the brush runs edge-on.
     */
    private val packageSource = RuntimeMaterialPackage(
        "brushed metal",
        "materials/brushed-metal.filamat"
    ) {
        // The vertex stage maps direction times pi to a brush axis and a perpendicular across axis
        // in the model's YZ plane, then moves them into world space; direction 0.5 gives axis +Y
        // and across -Z in model terms. Groove frequency is mix(90, 650, density), so density 0.5
        // gives 370, and grooves change roughness only; brushStrength 0 skips them. The sweep runs
        // only for sweepProgress strictly between 0 and 1: its center moves from -2.5 to 2.5 along
        // -z - 0.65y, so progress 0.5 centers it at 0 with full envelope. Inside the band it
        // brightens color, adds emissive tint and lowers roughness.
        MaterialBuilder()
            .name("Brushed metal")
            .platform(MaterialBuilder.Platform.MOBILE)
            .targetApi(MaterialBuilder.TargetApi.OPENGL)
            .shading(MaterialBuilder.Shading.LIT)
            .specularAntiAliasing(true)
            .doubleSided(true)
            .variable(MaterialBuilder.Variable.CUSTOM0, "brushPosition")
            .variable(MaterialBuilder.Variable.CUSTOM1, "brushAxis")
            .variable(MaterialBuilder.Variable.CUSTOM2, "brushAcross")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "brightness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "metallic")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "roughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "reflectance")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "anisotropy")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "direction")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "density")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "brushStrength")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coat")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "coatRoughness")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "imprintStrength")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "reliefStrength")
            .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sweepProgress")
            // Passes the model position and world-space brush axes to the fragment stage.
            .materialVertex(
                """
void materialVertex(inout MaterialVertexInputs material) {
    float angle = materialParams.direction * 3.14159265;
    mat3 worldFromModel = mat3(getWorldFromModelMatrix());
    material.brushPosition = getPosition();
    material.brushAxis = vec4(normalize(worldFromModel * vec3(0.0, sin(angle), cos(angle))), 0.0);
    material.brushAcross = vec4(normalize(worldFromModel * vec3(0.0, cos(angle), -sin(angle))), 0.0);
}""".trimIndent()
            )
            .material(
                """
void material(inout MaterialInputs material) {
    vec3 p = variable_brushPosition.xyz;
    float roughnessGrain = 0.0;
    // Uniform branch: the approved foil palette disables brushed grooves.
    // Preserve the full response for presets which actually request them.
    if (materialParams.brushStrength != 0.0) {
        float angle = materialParams.direction * 3.14159265;
        float across = dot(p.yz, vec2(cos(angle), -sin(angle)));
        float along = dot(p.yz, vec2(sin(angle), cos(angle)));
        float frequency = mix(90.0, 650.0, materialParams.density);
        float phase = across * frequency;
        float aa = 1.0 - smoothstep(1.0, 3.0, fwidth(phase));
        float fineGrain = sin(phase + 0.35 * sin(along * 6.0)) +
            0.45 * sin(phase * 1.73 + 1.7);
        float coarsePhase = phase * 0.38;
        float coarseAa = 1.0 - smoothstep(1.0, 3.0, fwidth(coarsePhase));
        float coarseGrain = sin(coarsePhase + 0.25 * sin(along * 2.0)) * coarseAa;
        float grain = fineGrain * aa + coarseGrain * (1.0 - aa) * 0.12;
        roughnessGrain = grain * materialParams.brushStrength * 0.055;
    }
    prepareMaterial(material);
    // Same-metal shallow stamp approximation; no displacement or normal change.
    vec2 sheet = p.zy * vec2(1.0, 0.61);
    vec2 stampGrid = sheet * 10.0;
    vec2 tile = floor(stampGrid);
    vec2 cell = fract(stampGrid) - 0.5;
    float seed = fract(dot(mod(tile, 17.0), vec2(0.381966, 0.618034)));
    float scatter = fract(sin(dot(mod(tile, 19.0), vec2(2.37, 3.71))) * 13.17);
    // User-selected first dash pattern; vary strength, not its layout.
    float stroke = abs(cell.x - cell.y * 0.65);
    float softEdge = max(fwidth(stroke), 0.018);
    float mask = (1.0 - smoothstep(0.045, 0.045 + softEdge, stroke))
        * (1.0 - smoothstep(0.21, 0.29, abs(cell.y)))
        * smoothstep(0.35, 0.55, seed);
    float stampAA = 1.0 - smoothstep(0.4, 0.9, max(fwidth(stampGrid.x), fwidth(stampGrid.y)));
    float viewPhase = dot(getWorldViewVector(), normalize(variable_brushAcross.xyz));
    float flash = pow(max(0.0, cos(viewPhase * 5.0 + seed * 6.2831853)), 4.0);
    float imprint = mask * stampAA * materialParams.imprintStrength
        * mix(0.45, 0.85, scatter);
    vec3 metalTint = min(materialParams.tint * materialParams.brightness, vec3(1.0));
    material.baseColor = vec4(mix(metalTint, mix(metalTint, vec3(1.0), 0.32), imprint * (0.16 + 0.65 * flash)), 1.0);
    material.metallic = materialParams.metallic;
    // Keep the approved pigment/print. Only its reflective finish differs:
    // broad foil reflection underneath, locally polished stamped dashes.
    float polish = materialParams.reliefStrength * imprint * (0.08 + 0.08 * flash);
    material.roughness = clamp(materialParams.roughness + roughnessGrain - imprint * (0.08 + 0.10 * flash) - polish, 0.12, 0.65);
    material.reflectance = materialParams.reflectance;
    mat3 frame = getWorldTangentFrame();
    vec3 n = normalize(frame[2]);
    material.emissive = vec4(0.0);
    // The inactive sentinel and endpoints have exactly zero envelope.
    // Uniform branch: skip the band math, not any frames or animation.
    if (materialParams.sweepProgress > 0.0 && materialParams.sweepProgress < 1.0) {
        // Local shell-space collector highlight; label materials are untouched.
        float sweepAxis = -p.z - p.y * 0.65;
        float progress = clamp(materialParams.sweepProgress, 0.0, 1.0);
        float sweepCenter = mix(-2.5, 2.5, progress);
        float distanceToLight = (sweepAxis - sweepCenter) / 0.64;
        float band = exp(-distanceToLight * distanceToLight * 1.5);
        float envelope = smoothstep(0.0, 0.22, progress)
            * (1.0 - smoothstep(0.78, 1.0, progress));
        float facing = clamp(abs(dot(n, getWorldViewVector())), 0.0, 1.0);
        float sweep = band * envelope * step(0.0, materialParams.sweepProgress);
        // Reuse the approved stamp mask and metal pigment. No white overlay.
        float textureResponse = 0.30 + imprint * (0.65 + 0.35 * flash);
        float response = sweep * textureResponse * (0.55 + 0.45 * facing);
        material.baseColor.rgb = mix(material.baseColor.rgb,
            min(material.baseColor.rgb * 1.22, vec3(1.0)), response);
        material.emissive = vec4(metalTint * response * 0.25, 0.0);
        material.roughness = max(0.12, material.roughness - response * 0.07);
    }
    vec3 direction = normalize(variable_brushAxis.xyz);
    direction -= n * dot(n, direction);
    float directionLength = length(direction);
    if (directionLength < 0.001) {
        direction = cross(n, normalize(variable_brushAcross.xyz));
    }
    vec3 localDirection = inverse(frame) * normalize(direction);
    material.anisotropyDirection = normalize(vec3(localDirection.xy, 0.0));
    material.anisotropy = materialParams.anisotropy * smoothstep(0.0, 0.15, directionLength);
    material.clearCoat = materialParams.coat;
    material.clearCoatRoughness = materialParams.coatRoughness;
}""".trimIndent()
            )
            .build()
    }

    /**
     * Starts preparation through the package and passes the optional callback along unchanged.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) = packageSource.prepareAsync(onReady)

    /**
     * Can return null, so callers must handle a missing Material and may ask again later.
     */
    fun createIfReady(engine: Engine): Material? =
        packageSource.createIfReady(engine)
}
