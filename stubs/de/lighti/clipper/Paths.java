/*
 * Stand-in for the Clipper library (de.lighti.clipper): a list of polygons.
 */
package de.lighti.clipper;

import java.util.ArrayList;

public class Paths extends ArrayList<Path> {
}
