// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// a scene keeps its skybox and indirect light, which the app sets as properties.
package com.google.android.filament;

public class Scene {
    private Object skybox;
    private IndirectLight indirectLight;

    public Object getSkybox() { return skybox; }
    public void setSkybox(Object skybox) { this.skybox = skybox; }
    public IndirectLight getIndirectLight() { return indirectLight; }
    public void setIndirectLight(IndirectLight light) { indirectLight = light; }
    public void addEntity(int entity) { }
    public void addEntities(int[] list) { }
    public void removeEntity(int entity) { }
    public void removeEntities(int[] list) { }
}
