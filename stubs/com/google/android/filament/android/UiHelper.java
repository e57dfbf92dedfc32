// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// UiHelper hands the SurfaceView's surface to the renderer callback once the view is attached to a
// window (or its holder reports a surface), reports size changes, and detaches with the view.
package com.google.android.filament.android;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class UiHelper {
    public enum ContextErrorPolicy { DONT_CHECK }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);
        void onDetachedFromSurface();
        void onResized(int width, int height);
    }

    private RendererCallback renderCallback;
    private SurfaceView view;
    private boolean hasSurface;
    private boolean opaque = true;
    private boolean mediaOverlay;

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { surfaceReady(); }
        @Override public void onViewDetachedFromWindow(View v) { surfaceGone(); }
    };
    private final View.OnLayoutChangeListener layoutListener =
        (v, l, t, r, b, ol, ot, or, ob) -> {
            if (hasSurface && (r - l != or - ol || b - t != ob - ot) && renderCallback != null) {
                renderCallback.onResized(r - l, b - t);
            }
        };
    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady(); }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (renderCallback != null) renderCallback.onResized(width, height);
        }
        @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceGone(); }
    };

    public UiHelper(ContextErrorPolicy policy) { }

    public RendererCallback getRenderCallback() { return renderCallback; }
    public void setRenderCallback(RendererCallback callback) { renderCallback = callback; }
    public boolean isOpaque() { return opaque; }
    public void setOpaque(boolean opaque) { this.opaque = opaque; }
    public boolean isMediaOverlay() { return mediaOverlay; }
    public void setMediaOverlay(boolean overlay) { mediaOverlay = overlay; }
    public long getSwapChainFlags() { return opaque ? 0L : 1L; }
    public boolean isReadyToRender() { return hasSurface; }

    /**
     * Only registers listeners: the opaque and media-overlay flags are not applied to the view,
     * unlike Filament's UiHelper, which on attaching makes a non-opaque SurfaceView translucent
     * and on top, or sets it as a media overlay.
     */
    public void attachTo(SurfaceView view) {
        this.view = view;
        view.addOnAttachStateChangeListener(attachListener);
        view.addOnLayoutChangeListener(layoutListener);
        view.getHolder().addCallback(holderCallback);
        if (view.isAttachedToWindow()) surfaceReady();
    }

    public void detach() {
        surfaceGone();
        if (view == null) return;
        view.removeOnAttachStateChangeListener(attachListener);
        view.removeOnLayoutChangeListener(layoutListener);
        view.getHolder().removeCallback(holderCallback);
        view = null;
    }

    private void surfaceReady() {
        if (hasSurface || view == null) return;
        hasSurface = true;
        if (renderCallback == null) return;
        Surface surface = view.getHolder().getSurface();
        // A host without a window system (Robolectric) gives no surface: hand over an offscreen one.
        renderCallback.onNativeWindowChanged(surface != null ? surface : new Surface(new SurfaceTexture(false)));
        if (view.getWidth() > 0 && view.getHeight() > 0) renderCallback.onResized(view.getWidth(), view.getHeight());
    }

    private void surfaceGone() {
        if (!hasSurface) return;
        hasSurface = false;
        if (renderCallback != null) renderCallback.onDetachedFromSurface();
    }
}
