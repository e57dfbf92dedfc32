/*
 * Converts a restricted SVG path data string into an Android Path, accepting only absolute M and
 * L, relative h and v, and Z or z, and raising an error on any other letter. The local number
 * reader and skipSpaces advance one shared cursor, while x and y track the current point so
 * relative moves can be added to it.
 */
package com.melravia.app

import android.graphics.Path

class SvgPathReader {
    companion object {
        fun parse(d: String): Path {
            val path = Path()
            // Held in a one-element array so the local number function and skipSpaces advance the
            // same cursor.
            val index = intArrayOf(0)
            var command = ""
            var x = 0f
            var y = 0f
            var startX = 0f
            var startY = 0f

            // Scans an optional sign, digits, an optional fraction and an optional exponent, then
            // converts that span; for example "-3.5e1" gives -35.
            fun number(): Float {
                skipSpaces(index, d)
                val start = index[0]
                if (index[0] < d.length && (d[index[0]] == '+' || d[index[0]] == '-')) index[0]++
                while (index[0] < d.length && d[index[0]] in '0'..'9') index[0]++
                if (index[0] < d.length && d[index[0]] == '.') {
                    index[0]++
                    while (index[0] < d.length && d[index[0]] in '0'..'9') index[0]++
                }
                if (index[0] < d.length && (d[index[0]] == 'e' || d[index[0]] == 'E')) {
                    index[0]++
                    if (index[0] < d.length && (d[index[0]] == '+' || d[index[0]] == '-')) index[0]++
                    while (index[0] < d.length && d[index[0]] in '0'..'9') index[0]++
                }
                // If no characters matched, for example at a letter, the empty substring makes
                // toFloat throw NumberFormatException.
                return d.substring(start, index[0]).toFloat()
            }

            while (true) {
                skipSpaces(index, d)
                if (index[0] >= d.length) return path
                // Each command reads exactly one coordinate set, so a second pair after M or L is
                // read as a command character and reaches the error branch.
                command = d[index[0]++].toString()
                when (command) {
                    "M" -> {
                        // The subpath start is kept so Z can restore the current point; for "M10
                        // 20h5v-3z" the points are (10,20), (15,20), (15,17), then back to
                        // (10,20).
                        startX = number()
                        startY = number()
                        path.moveTo(startX, startY)
                        x = startX
                        y = startY
                    }
                    "L" -> {
                        x = number()
                        y = number()
                        path.lineTo(x, y)
                    }
                    // Relative horizontal line.
                    "h" -> {
                        x += number()
                        path.lineTo(x, y)
                    }
                    // Relative vertical line.
                    "v" -> {
                        y += number()
                        path.lineTo(x, y)
                    }
                    // Closing returns the current point to the subpath start.
                    "Z", "z" -> {
                        path.close()
                        x = startX
                        y = startY
                    }
                    else -> error("Unapproved SVG command $command")
                }
            }
        }

        /**
         * Commas count as separators, like whitespace.
         */
        private fun skipSpaces(index: IntArray, value: String) {
            while (index[0] < value.length && (value[index[0]].isWhitespace() || value[index[0]] == ',')) index[0]++
        }
    }
}
