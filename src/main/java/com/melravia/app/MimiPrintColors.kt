/*
 * Holds four packed ARGB color ints: center, paper, edge and ink.
 */
package com.melravia.app

data class MimiPrintColors(val center: Int, val paper: Int, val edge: Int, val ink: Int)
