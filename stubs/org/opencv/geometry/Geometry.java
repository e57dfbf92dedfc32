/*
 * Stand-in for org.opencv.geometry.Geometry, a class of OpenCV 5 that the served
 * org.openpnp:opencv (OpenCV 4) lacks: the two calls OcrEngine makes, handed on to Imgproc.
 */
package org.opencv.geometry;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;

public final class Geometry {
    private Geometry() {
    }

    public static RotatedRect minAreaRect(MatOfPoint2f points) {
        return Imgproc.minAreaRect(points);
    }

    public static Mat getPerspectiveTransform(Mat source, Mat target) {
        return Imgproc.getPerspectiveTransform(source, target);
    }
}
