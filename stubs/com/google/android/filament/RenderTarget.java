// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a render target is a plain token.
package com.google.android.filament;

public class RenderTarget {
    public enum AttachmentPoint { COLOR, DEPTH }

    public static class Builder {
        public Builder texture(AttachmentPoint point, Texture texture) { return this; }
        public RenderTarget build(Engine engine) { return new RenderTarget(); }
    }
}
