// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// index data is accepted and not kept.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public static class Builder {
        public enum IndexType { USHORT }
        public Builder indexCount(int count) { return this; }
        public Builder bufferType(IndexType type) { return this; }
        public IndexBuffer build(Engine engine) { return new IndexBuffer(); }
    }

    public void setBuffer(Engine engine, Buffer buffer) { }
}
