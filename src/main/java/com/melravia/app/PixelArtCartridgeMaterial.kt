/*
 * Defines an unlit material that draws the cartridge as chunky object-space pixels. The fragment
 * stage divides the model's z/y plane into square cells and shades each cell from a fixed light
 * direction plus a diagonal gradient. The shade falls into one of four bands: ink, shadow, pigment
 * or highlight. A 4×4 ordered dither decides which cells step up a band. The colour is then
 * snapped to 16 levels per channel and converted back to linear.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder

/** Unlit object-space pixel-art shader for the 8-bit cartridge variants. */
object PixelArtCartridgeMaterial {
    /**
     * Object-space cell edge length. The shader clamps pixelSize to at least 0.025, so this value
     * is used as given.
     */
    const val PIXEL_SIZE = 0.085f

    /**
     * Registers the name, precompiled asset path and runtime builder with the shared material
     * package loader.
     */
    private val packageSource =
        RuntimeMaterialPackage("8-bit pixel cartridge", "materials/pixel-art-cartridge.filamat") {
            // Bayer thresholds are (k+0.5)/16 for k from 0 to 15. Grid (0,0) gives 0.03125, (1,1)
            // gives 0.28125 and (1,0) gives 0.53125. The field is clamped to [0.25, 2.5] and its
            // fraction to [0.25, 0.75]. At field 2.5 the base shade is 2 with coverage 0.5, so
            // only the 8 of 16 cells with threshold ≥ 0.5 reach highlight. At field 1.3 a cell
            // moves from shadow to pigment only when its threshold is ≥ 0.7. The tint is converted
            // to sRGB before mixing. Pigments with r ≥ 0.8, 0.48 ≤ g < 0.8 and b < 0.28 get the
            // warmer, stronger highlight.
            MaterialBuilder()
                .name("8-bit pixel cartridge")
                .platform(MaterialBuilder.Platform.MOBILE)
                .targetApi(MaterialBuilder.TargetApi.OPENGL)
                .shading(MaterialBuilder.Shading.UNLIT)
                .require(MaterialBuilder.VertexAttribute.TANGENTS)
                .specularAntiAliasing(true)
                .doubleSided(true)
                .variable(MaterialBuilder.Variable.CUSTOM0, "pixelPosition")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT3, "tint")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "pixelSize")
                .materialVertex(
                    """
                    void materialVertex(inout MaterialVertexInputs material) {
                        material.pixelPosition = getPosition();
                    }
                    """.trimIndent(),
                )
                .material(
                    """
                    // 4x4 Bayer ordering evaluated per object-space pixel, not per screen fragment.
                    float pixelThreshold(vec2 grid) {
                        vec2 low = mod(grid, 2.0);
                        vec2 high = mod(floor(grid / 2.0), 2.0);
                        float a = 2.0 * low.x + 3.0 * low.y - 4.0 * low.x * low.y;
                        float b = 2.0 * high.x + 3.0 * high.y - 4.0 * high.x * high.y;
                        return (4.0 * a + b + 0.5) / 16.0;
                    }
                    vec3 pixelSrgbToLinear(vec3 color) {
                        return mix(color / 12.92, pow((color + 0.055) / 1.055, vec3(2.4)),
                            step(vec3(0.04045), color));
                    }
                    void material(inout MaterialInputs material) {
                        prepareMaterial(material);
                        // y = vertical, z = horizontal in the approved cartridge model.
                        vec2 position = vec2(variable_pixelPosition.z, variable_pixelPosition.y);
                        float size = max(0.025, materialParams.pixelSize);
                        vec2 grid = floor(position / size);
                        vec2 cell = (grid + 0.5) * size;
                        vec3 normal = getWorldGeometricNormalVector();
                        float light = dot(normal, normalize(vec3(-0.45, 0.72, 0.55)));
                        // Painted sprite bands dominate; geometry only lightly distinguishes the rim.
                        // Never fill the bright corner with a solid highlight: at most half its cells.
                        float field = clamp(1.55 + light * 0.40 + (cell.y - cell.x) * 0.60, 0.25, 2.50);
                        float baseShade = floor(field);
                        // Keep visible pixel halftones even in the middle of a flat color band.
                        float coverage = clamp(field - baseShade, 0.25, 0.75);
                        float shade = baseShade + step(1.0 - coverage, pixelThreshold(grid));
                        // Four discrete artist-space pigments, not a continuous PBR reflection.
                        vec3 pigment = mix(materialParams.tint * 12.92,
                            1.055 * pow(max(materialParams.tint, vec3(0.0)), vec3(1.0 / 2.4)) - 0.055,
                            step(vec3(0.0031308), materialParams.tint));
                        vec3 ink = mix(vec3(0.08, 0.075, 0.14), pigment, 0.22);
                        vec3 shadow = mix(ink, pigment, 0.60);
                        float yellowPigment = step(0.80, pigment.r) * step(0.48, pigment.g) *
                            (1.0 - step(0.80, pigment.g)) * (1.0 - step(0.28, pigment.b));
                        vec3 standardHighlight = mix(pigment, vec3(1.0, 0.97, 0.88), 0.16);
                        // A warm lemon-gold ramp gives yellow a distinct bright pixel after quantization.
                        vec3 yellowHighlight = mix(pigment, vec3(1.0, 0.98, 0.65), 0.50);
                        vec3 highlight = mix(standardHighlight, yellowHighlight, yellowPigment);
                        vec3 color = shade < 0.5 ? ink :
                            (shade < 1.5 ? shadow :
                                (shade < 2.5 ? pigment : highlight));
                        color = floor(clamp(color, 0.0, 1.0) * 15.0 + 0.5) / 15.0;
                        material.baseColor = vec4(pixelSrgbToLinear(color), 1.0);
                    }
                    """.trimIndent(),
                )
                .build()
        }

    /**
     * Needs no texture, so it prepares the package directly and forwards the optional callback.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) = packageSource.prepareAsync(onReady)

    /**
     * Returns null until the package is ready for this engine.
     */
    fun createIfReady(engine: Engine): Material? = packageSource.createIfReady(engine)
}
