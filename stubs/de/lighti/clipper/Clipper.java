/*
 * Stand-in for the Clipper library (de.lighti.clipper), which no registry here serves: only the
 * members OcrEngine calls. The offset itself is done by JTS (org.locationtech.jts), see
 * ClipperOffset.
 */
package de.lighti.clipper;

public interface Clipper {
    enum JoinType { ROUND }

    enum EndType { CLOSED_POLYGON }
}
