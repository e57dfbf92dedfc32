package com.melravia.app.ocr;

import java.nio.FloatBuffer;

/**
 * Greedy CTC decoding of one recognition output: the most likely class at each step, repeats
 * collapsed, the blank class 0 dropped. The score is the mean probability of the kept characters.
 */
public final class CtcDecode {
    private CtcDecode() {
    }

    public static final class Text {
        public final String text;
        public final double score;

        public Text(String text, double score) {
            this.text = text;
            this.score = score;
        }
    }

    /** Consumes steps x classes floats from the buffer, so successive calls read successive crops. */
    public static Text decode(FloatBuffer buffer, int steps, int classes, String[] alphabet) {
        StringBuilder text = new StringBuilder();
        double total = 0;
        int kept = 0;
        int previous = 0;
        for (int step = 0; step < steps; step++) {
            int best = 0;
            float bestScore = Float.NEGATIVE_INFINITY;
            for (int index = 0; index < classes; index++) {
                float value = buffer.get();
                if (value > bestScore) {
                    bestScore = value;
                    best = index;
                }
            }
            if (best != 0 && best != previous) {
                text.append(alphabet[best]);
                total += bestScore;
                kept++;
            }
            previous = best;
        }
        return new Text(text.toString(), kept == 0 ? 0 : total / kept);
    }
}
