// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// no shader is compiled: build() writes the material's name and parameter names in the stand-in
// package format (see com.google.android.filament.Material), valid when the material has a name
// and a fragment body.
package com.google.android.filament.filamat;

import com.google.android.filament.Engine;
import com.google.android.filament.Material;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MaterialBuilder {
    public enum Platform { MOBILE }
    public enum TargetApi { OPENGL, VULKAN, METAL, WEBGPU }
    public enum Shading { LIT, UNLIT }
    public enum BlendingMode { TRANSPARENT }
    public enum CullingMode { NONE }
    public enum VertexAttribute { UV0, COLOR, TANGENTS }
    public enum SamplerType { SAMPLER_2D }
    public enum SamplerFormat { FLOAT }
    public enum ParameterPrecision { DEFAULT, MEDIUM }
    public enum UniformType { FLOAT, FLOAT2, FLOAT3 }
    public enum Variable { CUSTOM0, CUSTOM1, CUSTOM2, CUSTOM3 }
    public enum RefractionMode { SCREEN_SPACE }
    public enum RefractionType { THIN }

    private final StringBuilder parameters = new StringBuilder();
    private String name = "";
    private String material = "";

    /**
     * Does nothing here; Filament's init sets up the native shader compiler before any build.
     */
    public static void init() { }

    public MaterialBuilder name(String name) { this.name = name; return this; }
    /**
     * This setter and the others here that only return this are dropped: build writes none of them
     * into the package, while a package compiled by Filament encodes shading, blending, culling,
     * double-sidedness and the rest.
     */
    public MaterialBuilder platform(Platform platform) { return this; }
    public MaterialBuilder targetApi(TargetApi api) { return this; }
    public MaterialBuilder shading(Shading shading) { return this; }
    public MaterialBuilder blending(BlendingMode mode) { return this; }
    public MaterialBuilder culling(CullingMode mode) { return this; }
    public MaterialBuilder depthWrite(boolean enable) { return this; }
    public MaterialBuilder depthCulling(boolean enable) { return this; }
    public MaterialBuilder doubleSided(boolean doubleSided) { return this; }
    public MaterialBuilder specularAntiAliasing(boolean enable) { return this; }
    public MaterialBuilder refractionMode(RefractionMode mode) { return this; }
    public MaterialBuilder refractionType(RefractionType type) { return this; }
    public MaterialBuilder require(VertexAttribute attribute) { return this; }
    public MaterialBuilder variable(Variable variable, String name) { return this; }
    public MaterialBuilder materialVertex(String code) { return this; }
    public MaterialBuilder material(String code) { material = code; return this; }

    public MaterialBuilder uniformParameter(UniformType type, String name) {
        parameters.append("parameter=").append(name).append('\n');
        return this;
    }

    public MaterialBuilder samplerParameter(SamplerType type, SamplerFormat format, ParameterPrecision precision,
                                            String name) {
        return uniformParameter(null, name);
    }

    public MaterialPackage build() {
        String text = Material.PACKAGE_HEADER + "\nname=" + name + "\n" + parameters;
        ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        return new MaterialPackage(buffer, !name.isEmpty() && !material.isEmpty());
    }

    public MaterialPackage build(Engine engine) { return build(); }
}
