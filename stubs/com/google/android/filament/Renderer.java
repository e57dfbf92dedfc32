// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// beginFrame accepts every frame on a swap chain; nothing is drawn.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public float[] clearColor = {0f, 0f, 0f, 0f};
        public boolean clear;
    }

    private ClearOptions clearOptions = new ClearOptions();
    private boolean inFrame;

    public ClearOptions getClearOptions() { return clearOptions; }
    public void setClearOptions(ClearOptions options) { clearOptions = options; }

    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        inFrame = swapChain != null;
        return inFrame;
    }

    public void render(View view) {
        if (!inFrame) throw new IllegalStateException("render outside beginFrame/endFrame");
    }

    public void endFrame() { inFrame = false; }
}
