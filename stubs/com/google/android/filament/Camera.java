// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// projection and placement calls are accepted and dropped.
package com.google.android.filament;

public class Camera {
    public enum Projection { ORTHO }

    public void setExposure(float aperture, float shutterSpeed, float sensitivity) { }
    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) { }
    public void setLensProjection(double focalLength, double aspect, double near, double far) { }
    public void setProjection(Projection projection, double left, double right, double bottom, double top,
                              double near, double far) { }
}
