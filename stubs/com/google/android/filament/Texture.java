// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a texture is a plain token; uploads are accepted and not kept.
package com.google.android.filament;

import java.nio.Buffer;

public class Texture {
    public enum Sampler { SAMPLER_2D, SAMPLER_CUBEMAP }
    public enum InternalFormat { RGBA8, RGBA16F, SRGB8_A8, DEPTH24 }
    public enum Format { RGBA }
    public enum Type { UBYTE }

    public static class PixelBufferDescriptor {
        public PixelBufferDescriptor(Buffer storage, Format format, Type type) { }
    }

    public static class Builder {
        public Builder width(int width) { return this; }
        public Builder height(int height) { return this; }
        public Builder levels(int levels) { return this; }
        public Builder sampler(Sampler target) { return this; }
        public Builder format(InternalFormat format) { return this; }
        public Builder usage(int flags) { return this; }
        public Texture build(Engine engine) { return new Texture(); }
    }

    public void setImage(Engine engine, int level, PixelBufferDescriptor buffer) { }
    public void generateMipmaps(Engine engine) { }
}
