/*
 * Stand-in for the Clipper library (de.lighti.clipper): an integer point of a Path.
 */
package de.lighti.clipper;

public final class Point {
    private Point() {
    }

    public static final class LongPoint {
        private final long x;
        private final long y;

        public LongPoint(long x, long y) {
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }
    }
}
