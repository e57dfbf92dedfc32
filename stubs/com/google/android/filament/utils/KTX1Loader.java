// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// createIndirectLight checks the KTX 1 file identifier and gives a cubemap and an indirect light;
// the image data is not read.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.IndirectLight;
import com.google.android.filament.Texture;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class KTX1Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n'
    };

    public static class IndirectLightBundle {
        private final IndirectLight indirectLight;
        private final Texture cubemap;

        IndirectLightBundle(IndirectLight indirectLight, Texture cubemap) {
            this.indirectLight = indirectLight;
            this.cubemap = cubemap;
        }

        public IndirectLight getIndirectLight() { return indirectLight; }
        public Texture getCubemap() { return cubemap; }
    }

    public static IndirectLightBundle createIndirectLight(Engine engine, Buffer buffer) {
        ByteBuffer bytes = ((ByteBuffer) buffer).duplicate();
        for (byte b : IDENTIFIER) {
            if (!bytes.hasRemaining() || bytes.get() != b) throw new IllegalArgumentException("Not a KTX 1 file");
        }
        Texture cubemap = new Texture.Builder().sampler(Texture.Sampler.SAMPLER_CUBEMAP).build(engine);
        return new IndirectLightBundle(new IndirectLight.Builder().build(engine), cubemap);
    }
}
