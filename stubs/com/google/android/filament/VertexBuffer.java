// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// vertex data is accepted and not kept.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION, COLOR, UV0 }
    public enum AttributeType { FLOAT2, FLOAT3, FLOAT4 }

    public static class Builder {
        public Builder vertexCount(int count) { return this; }
        public Builder bufferCount(int count) { return this; }
        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset,
                                 int byteStride) { return this; }
        public VertexBuffer build(Engine engine) { return new VertexBuffer(); }
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) { }
}
