// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a material is read from the stand-in package format that filamat.MaterialBuilder writes and the
// placeholder .filamat assets use: UTF-8 lines "filamat stand-in", "name=...", "parameter=...".
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class Material {
    public enum CullingMode { NONE, FRONT, BACK, FRONT_AND_BACK }

    public static final String PACKAGE_HEADER = "filamat stand-in";

    private final String name;
    private final Set<String> parameters;

    /** Also used by gltfio's material provider for the materials of a glTF asset. */
    public Material(String name, Set<String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() { return name; }
    public boolean hasParameter(String name) { return parameters.contains(name); }
    public MaterialInstance createInstance() { return new MaterialInstance(this, name); }

    public static class Builder {
        private byte[] payload;

        public Builder payload(Buffer buffer, int size) {
            ByteBuffer bytes = ((ByteBuffer) buffer).duplicate();
            payload = new byte[size];
            bytes.get(payload);
            return this;
        }

        public Material build(Engine engine) {
            String[] lines = new String(payload, StandardCharsets.UTF_8).split("\n");
            if (!lines[0].equals(PACKAGE_HEADER)) throw new IllegalStateException("Not a material package");
            String name = "";
            Set<String> parameters = new LinkedHashSet<>();
            for (String line : lines) {
                if (line.startsWith("name=")) name = line.substring(5);
                if (line.startsWith("parameter=")) parameters.add(line.substring(10));
            }
            return new Material(name, parameters);
        }
    }
}
