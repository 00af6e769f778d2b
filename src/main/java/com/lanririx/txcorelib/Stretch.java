package com.lanririx.txcorelib;

/**
 * Inharmonicity (IH), tuning-curve and overpull arithmetic of TxCore. Keys are 1-based, A4 = key 49.
 * A string's partial n sounds at n f0 sqrt(1 + B n^2); a curve value is the cents of the key's tuned
 * partial against n times the key's equal-tempered pitch.
 */
final class Stretch {
    static final int A4 = 49;

    private Stretch() {
    }

    /**
     * Least-squares line (f_n / n)^2 = a + b n^2 through the found partials (index 0 = partial 1, 0 = none):
     * {a, b, number found}; b at least 0 when clamp; under 3 found, a is the mean and b 0.
     */
    static double[] line(double[] partials, boolean clamp) {
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        int m = 0;
        for (int i = 0; partials != null && i < partials.length; i++) {
            if (partials[i] > 0) {
                double n = i + 1, x = n * n, y = (partials[i] / n) * (partials[i] / n);
                sx += x; sy += y; sxx += x * x; sxy += x * y; m++;
            }
        }
        // With none found, a is 0/0, NaN; fitIH and ihResult test the count first, and Detector
        // calls this only after finding a partial.
        if (m < 3) return new double[] {sy / m, 0, m};
        double b = (m * sxy - sx * sy) / (m * sxx - sx * sx);
        if (clamp) b = Math.max(0, b);
        return new double[] {(sy - b * sx) / m, b, m};
    }

    /** Least-squares fit of the found partials (index 0 = partial 1, 0 = none): {f1 Hz, B, rms cents}, or null under 3. */
    static double[] fitIH(double[] partials) {
        // (f_n / n)^2 = f0^2 + f0^2 B n^2 is a straight line in n^2.
        double[] l = line(partials, false);
        double m = l[2];
        if (m < 3) return null;
        // b equals f0 squared times B, so B = b / a; partial 1 sounds at f0 sqrt(1 + B).
        double f0 = Math.sqrt(l[0]), bIH = l[1] / l[0], e = 0;
        for (int i = 0; i < partials.length; i++) {
            if (partials[i] > 0) {
                double n = i + 1, c = cents(partials[i] / (n * f0 * Math.sqrt(1 + bIH * n * n)));
                e += c * c;
            }
        }
        return new double[] {f0 * Math.sqrt(1 + bIH), bIH, Math.sqrt(e / m)};
    }

    /**
     * IH code of one strike (DetectTuningCurveHelper IH_*): 7 no partial, 3 under 3 partials, 6 more than a
     * semitone off the key, 4 unusable fit, else 0 first measurement, 1 agrees with prevB within 15 %,
     * 2 disagrees. out[0] = B to keep (mean with prevB when there is one), out[1] = cents of partial 1.
     */
    static int ihResult(double[] partials, double expectedF0, float prevB, float[] out) {
        double[] fit = fitIH(partials);
        if (fit == null) return line(partials, false)[2] == 0 ? 7 : 3;
        out[1] = (float) cents(fit[0] / expectedF0);
        if (Math.abs(out[1]) > 100) return 6;
        // B outside (0, 0.05), NaN included, or more than 3 cents rms misfit.
        if (!(fit[1] > 0 && fit[1] < 0.05) || fit[2] > 3) return 4;
        float b = (float) fit[1];
        out[0] = prevB > 0 ? (b + prevB) / 2 : b;
        if (prevB <= 0) return 0;
        // b 0.0011 against 0.0012 differs by 0.0001, under 0.00018, so 1; b 0.0010 differs by
        // 0.0002, so 2.
        return Math.abs(b - prevB) <= 0.15f * Math.max(b, prevB) ? 1 : 2;
    }

    /** TxFinishDetect txInt1 of a mode-3 result: bit 0x1 when a judged strike is over 50 cents off. */
    static int ihFlags(int code, float devCents) {
        return 0x8000 | (code <= 2 && Math.abs(devCents) > 50 ? 1 : 0);
    }

    /** Partial to tune per key: 4 / 3 / 2 / 1 from bass to treble, as the default curves. */
    static short har(int key) {
        // Keys 1-4 tune partial 4, 5-17 partial 3, 18-30 partial 2, and the rest partial 1.
        return (short) (key <= 4 ? 4 : key <= 17 ? 3 : key <= 30 ? 2 : 1);
    }

    /** Cents of partial n over n times partial 1 of a string with inharmonicity b. */
    static double ih(double b, int n) {
        // 600 is half of 1200 because of the square root: b 0.001 and n 2 give about 2.59 cents.
        return 600 * Math.log((1 + b * n * n) / (1 + b)) / Math.log(2);
    }

    static double cents(double ratio) {
        return 1200 * Math.log(ratio) / Math.log(2);
    }

    /**
     * Curve from the measured B per key (index key-1, 0 = not measured; at least two measured):
     * ln B is interpolated between measured keys and extended past the ends along the end pair's slope
     * (rising outwards, at most 0.1 per key). A4 = 0; keys 50-60 interpolate to key 61, which makes a
     * 2:1 octave with A4; above, each key's fundamental matches partial 2 of the key an octave below;
     * below A4, partial 2h of a key (h its tuned partial) matches partial h of the key an octave above.
     */
    static void estimate(float[] measured, short[] hars, float[] vals) {
        // At least two measured keys are needed; with fewer, first or second stays -1 and the
        // reads below go out of range.
        int n = hars.length, first = -1, second = -1, last = -1, prev = -1;
        for (int i = 0; i < n; i++) {
            if (measured[i] > 0) {
                if (first < 0) first = i; else if (second < 0) second = i;
                prev = last;
                last = i;
            }
        }
        double[] lb = new double[n], c = new double[n];
        // Below the first measured key ln B can only rise outwards, at most 0.1 per key; above the
        // last it does the same.
        double sLow = Math.min(0, Math.max(-0.1, slope(measured, first, second)));
        double sHigh = Math.max(0, Math.min(0.1, slope(measured, prev, last)));
        for (int i = 0, j = first; i < n; i++) {
            if (i <= first) lb[i] = Math.log(measured[first]) + sLow * (i - first);
            else if (i >= last) lb[i] = Math.log(measured[last]) + sHigh * (i - last);
            else {
                if (measured[i] > 0) j = i;
                int k = i + 1;
                while (measured[k] <= 0) k++;
                lb[i] = Math.log(measured[j]) + slope(measured, j, k) * (i - j);
            }
        }
        double[] b = new double[n];
        for (int i = 0; i < n; i++) b[i] = Math.exp(lb[i]);
        int a = A4 - 1;
        c[a + 12] = ih(b[a], 2);
        // Linear from 0 at A4 to key 61's value over 12 keys.
        for (int i = a + 1; i < a + 12; i++) c[i] = c[a + 12] * (i - a) / 12;
        for (int i = a + 13; i < n; i++) c[i] = c[i - 12] + ih(b[i - 12], 2);
        for (int i = a - 1; i >= 0; i--) {
            int h = har(i + 1);
            c[i] = c[i + 12] + ih(b[i + 12], h) - ih(b[i], 2 * h);
        }
        // c holds the cents of each key's partial 1; adding ih turns it into the cents of the
        // tuned partial.
        for (int i = 0; i < n; i++) {
            hars[i] = har(i + 1);
            vals[i] = (float) (c[i] + ih(b[i], hars[i]));
        }
    }

    private static double slope(float[] b, int i, int j) {
        return (Math.log(b[j]) - Math.log(b[i])) / (j - i);
    }

    /** Adds delta at key and linearly less over left keys below and right keys above. */
    static void adjust(float[] vals, float delta, int key, int left, int right) {
        for (int d = -left; d <= right; d++) {
            // The taper falls in steps of 1/(r + 1): left 3 gives 3/4, 1/2 and 1/4 of delta at 1,
            // 2 and 3 keys below.
            int i = key - 1 + d, r = d < 0 ? left : right;
            if (i >= 0 && i < vals.length) vals[i] += delta * (1 - (float) Math.abs(d) / (r + 1));
        }
    }

    /**
     * Overpull (cents) at key from the prepare keys' deviations (ascending keys): minus factor times the
     * deviation interpolated at key, within +-max; 0 when their average is within 5 cents.
     */
    static float overpull(int key, int[] keys, float[] devs, float factor, float max, int bassNum, int pianoType) {
        if (keys.length == 0) return 0;
        float sum = 0;
        for (float d : devs) sum += d;
        // Deviations 4 and 8 average 6, which is over 5, so overpull applies.
        if (Math.abs(sum / devs.length) <= 5) return 0;
        int j = 0;
        while (j < keys.length - 1 && keys[j + 1] <= key) j++;
        float dev = devs[j];
        // Keys 40 and 50 with deviations 10 and 20 give 15 at key 45.
        if (key > keys[j] && j < keys.length - 1) dev += (devs[j + 1] - devs[j]) * (key - keys[j]) / (keys[j + 1] - keys[j]);
        // Wound bass strings and a grand's longer scale give back less of a raise: a tenth less each.
        float f = factor * (key <= bassNum ? 0.9f : 1) * (pianoType == 1 ? 0.9f : 1);
        // Factor 0.5 and deviation 15 give -7.5, then limited to max either way.
        return Math.max(-max, Math.min(max, -f * dev));
    }
}
