/*
 * Samples pushed through feed() drive the whole engine. Every BLK samples, block() advances a
 * level state machine: 0 idle, 1 attack, 2 measuring, 3 waiting for silence. While measuring,
 * analyse() takes one cents reading every HOP samples once N samples have passed since the attack.
 * end() reduces a pass's readings to one result and raises 0x4000, and the caller then collects it
 * once with finish(). The caller sets key, the modes, sens and cal before each feed and reads key
 * back, because recognition may change it; the subclass's har() and ref() give each key's partial
 * and target.
 */
package com.lanririx.txcorelib;

/**
 * TxCore's live detection engine: per-sample onset/level tracking, and every HOP samples a Hann-windowed FFT of the
 * last N samples for key recognition and the coarse peak of the measured partial, refined by the phase advance
 * between the window's two halves. Flags as in TxConstants (DETECTRESULT_*).
 */
abstract class Detector {
    /**
     * Sizes in samples: at 44100 Hz the window N spans about 372 ms and an analysis comes every
     * HOP (about 93 ms). MASK indexes a 32768-sample ring, which holds two windows.
     */
    static final int N = 16384, H = N / 2, HOP = 4096, BLK = 256, ENV = 1024, MASK = 32767;
    int fs = 44100;
    int key = 49, autoMode, appMode = 1, sens = 5, harOverride;
    boolean unison, first;
    double cal, calRef = 440;
    /**
     * Extra cents subtracted from each reading, indexed by key number 1..88.
     */
    final float[] preset = new float[89];
    /**
     * ampMin and ampMax are the extremes of the last finished block; valid counts the results
     * since the last key change, and is 0 on the result that changed it.
     */
    int ampMin, ampMax, valid;
    float value, lastDev;

    /** Partial the key's curve names (1 without a curve). */
    abstract int har(int key);

    /** Target (true) fundamental of the key in Hz: standard pitch, equal temperament and the curve's cents. */
    abstract double ref(int key);

    private final float[] ring = new float[MASK + 1];
    /**
     * re and im are the FFT buffer. After the transform analyse() refills re with raw samples for
     * refine(), so the spectrum survives only in mag.
     */
    private final double[] re = new double[N], im = new double[N], mag = new double[N / 2 + 1];
    private final double[] win = new double[N], winH = new double[H], cosT = new double[N / 2], sinT = new double[N / 2];
    /**
     * hist holds the rms of the last 11 blocks, newest first; meas and wts hold up to 64 readings
     * of a pass and their weights; env holds one unison envelope value per ENV block.
     */
    private final float[] hist = new float[11], meas = new float[64], wts = new float[64], env = new float[256];
    private final double[] pSum = new double[17];
    private final int[] pCnt = new int[17];
    private long pos, mStart, lastAn, attackEnd, dStart;
    private int state, bCnt, nMeas, nEnv, nAn, resFlags;
    private float bMin, bMax, resDev;
    /**
     * dC and dS rotate at the pass's first measured frequency (dSw 0 means not yet set) to
     * demodulate the unison partial; zr and zi keep the previous squared block sum, and sr and si
     * accumulate the products that end() reads a phase drift from.
     */
    private double bSq, peak, dRe, dIm, dC = 1, dS, dCw = 1, dSw, depth, std, wt, zr, zi, sr, si, fd, passFe;
    private boolean keyChanged, decided, lowPrec, invalidSent, hasRes, cont;

    Detector() {
        // Periodic Hann windows (divided by N, not N-1) for the full window and for each half; the
        // twiddle tables carry a negative sine for a forward transform.
        for (int i = 0; i < N; i++) win[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / N);
        for (int i = 0; i < H; i++) winH[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / H);
        for (int i = 0; i < N / 2; i++) {
            cosT[i] = Math.cos(2 * Math.PI * i / N);
            sinT[i] = -Math.sin(2 * Math.PI * i / N);
        }
    }

    /** Re-arms detection: waits for a new tone in the current mode. */
    void arm() {
        // The pass accumulators are left as they are; attack() calls newPass() when the next tone
        // starts.
        state = harOverride = 0;
        hasRes = false;
        java.util.Arrays.fill(hist, 0);
        valid = 0;
    }

    private void newPass() {
        nMeas = nEnv = nAn = 0;
        keyChanged = decided = lowPrec = invalidSent = false;
        java.util.Arrays.fill(pSum, 0);
        java.util.Arrays.fill(pCnt, 0);
        // Setting dSw to 0 marks the demodulator as unset, so the pass's first analysis tunes it
        // again.
        dCw = dC = 1;
        dSw = dS = dRe = dIm = zr = zi = sr = si = 0;
    }

    int feed(int sample) {
        float x = sample * 0.5f;
        ring[(int) (pos & MASK)] = x;
        pos++;
        if (x < bMin) bMin = x;
        if (x > bMax) bMax = x;
        bSq += x * x;
        int fl = 0;
        // Demodulation runs only after analyse() has set the oscillator; each sample times the
        // rotating phasor adds into dRe and dIm for the current ENV block.
        if (state == 2 && unison && dSw != 0) {
            dRe += x * dC;
            dIm += x * dS;
            double c = dC * dCw - dS * dSw;
            dS = dS * dCw + dC * dSw;
            dC = c;
            // At each ENV boundary the block sum is squared and multiplied by the conjugate of the
            // previous square. Squaring hides 180-degree jumps of a beating envelope, and the
            // angle of sr and si is twice the phase drift per block. The first stored block meets
            // z = 0 and adds nothing.
            if (pos % ENV == 0) {
                if (pos - dStart >= ENV) {   // whole blocks only
                    if (nEnv < env.length) env[nEnv++] = (float) Math.sqrt(dRe * dRe + dIm * dIm);
                    double qr = dRe * dRe - dIm * dIm, qi = 2 * dRe * dIm;
                    sr += qr * zr + qi * zi;
                    si += qi * zr - qr * zi;
                    zr = qr;
                    zi = qi;
                }
                dRe = dIm = 0;
                // The recursive rotation drifts in magnitude through rounding, so it is
                // renormalised once per block.
                double m = Math.sqrt(dC * dC + dS * dS);
                dC /= m;
                dS /= m;
            }
        }
        if (++bCnt == BLK) fl = block();
        // Setting lastAn to 0 at each attack lets the first analysis of a measurement pass this
        // check.
        if (state == 2 && pos >= mStart + N && pos - lastAn >= HOP) fl |= analyse();
        return fl;
    }

    private int block() {
        double rms = Math.sqrt(bSq / BLK);
        ampMin = Math.max(-32767, Math.round(bMin));
        ampMax = Math.min(32767, Math.round(bMax));
        bCnt = 0;
        bSq = 0;
        bMin = Float.MAX_VALUE;
        bMax = -Float.MAX_VALUE;
        // With sens clamped to 0..10 the threshold runs from -20 to -70 dB of full scale; sens 5
        // gives 32768 * 10^-2.25, about 184.
        double thr = 32768 * Math.pow(10, -(20 + 5 * Math.max(0, Math.min(10, sens))) / 20);
        // the loudest block of 46 ms (more than the lowest key's period) ending 3 blocks back: a low tone's peaks are no
        // onset, a strike's rise is not weighed against itself, and the level (max with this block) holds over a period
        double max = 0;
        for (int i = 3; i < hist.length; i++) max = Math.max(max, hist[i]);
        System.arraycopy(hist, 0, hist, 1, hist.length - 1);
        hist[0] = (float) rms;
        boolean onset = rms > thr && rms > 2 * max;
        rms = Math.max(rms, max);
        // 0x100 goes out with every block.
        int fl = 0x100;
        // An onset while measuring ends the pass with a result (and starts a new attack) only if
        // there are enough readings: 3 for a continued tone, otherwise 1. An onset in state 3 also
        // starts a new attack.
        if (state == 0 && rms > thr || state >= 2 && onset) {
            if (state == 2 && nMeas >= (cont ? 3 : 1)) return fl | end(1);
            return fl | attack();
        }
        if (state == 1) {
            peak = Math.max(peak, rms);
            // After the attack, mStart holds off the first analysis until a full window of
            // post-attack samples exists.
            if (pos >= attackEnd) {
                state = 2;
                mStart = pos;
                lastAn = 0;
            }
        } else if (state == 2) {
            peak = Math.max(peak, rms);
            // Falling below 70 % of the threshold or 0.3 % of the pass's peak ends the tone. With
            // too few readings the pass is dropped, and 0x40 is raised once unless the pass
            // continued a tone.
            if (rms < 0.7 * thr || rms < 0.003 * peak) {
                if (nMeas >= (cont ? 3 : 1)) return fl | end(0);
                state = 0;
                if (!invalidSent && !cont) fl |= 0x40;
            }
        } else if (state == 3 && rms < 0.7 * thr) state = 0;
        return fl;
    }

    private int attack() {
        state = 1;
        // An attack lasts 6 % of fs samples: 2646 at 44100 Hz, 60 ms.
        attackEnd = pos + fs * 6 / 100;
        peak = 0;
        newPass();
        cont = false;
        return 0x10;
    }

    /** Ends the pass (then 0 idle, 1 new tone, 2 tone goes on): stores the result, asks the pipe for it. */
    private int end(int next) {
        // measurements beyond 4 median deviations (at least 0.5 cent) from the median are dropped
        float[] d = java.util.Arrays.copyOf(meas, nMeas);
        java.util.Arrays.sort(d);
        float med = d[nMeas / 2];
        for (int i = 0; i < nMeas; i++) d[i] = Math.abs(meas[i] - med);
        java.util.Arrays.sort(d);
        // Example: readings 1.0, 1.2, 0.9 and 5.0 give median 1.2 and deviations 0, 0.2, 0.3 and
        // 3.8, whose median is 0.3. The limit is then max(0.5, 1.2) = 1.2, so 5.0 gets weight 0.
        double lim = Math.max(0.5, 4 * d[nMeas / 2]), sum = 0, sw = 0, sq = 0;
        for (int i = 0; i < nMeas; i++) {
            if (Math.abs(meas[i] - med) > lim)
                wts[i] = 0;
            sum += meas[i] * wts[i];
            sw += wts[i];
        }
        double mean = sum / sw;
        // For unison with at least 8 envelope blocks, fd plus the drift offset (angle times fs
        // over 4 pi ENV) replaces the mean, in cents against the pass's expected frequency.
        if (unison && nEnv >= 8 && appMode != 9)
            mean = 1200 * Math.log((fd + Math.atan2(si, sr) * fs / (4 * Math.PI * ENV)) / passFe) / Math.log(2) - preset[key];
        for (int i = 0; i < nMeas; i++) sq += wts[i] * (meas[i] - mean) * (meas[i] - mean);
        // Weighted spread with an n/(n-1) correction; 0 for a single reading.
        std = nMeas > 1 ? Math.sqrt(sq / sw * nMeas / (nMeas - 1)) : 0;
        depth = beat();
        resFlags = 0x8000 | 0x20 | (keyChanged ? 1 : 0);
        if (appMode == 9) {
            resDev = (float) (Math.pow(2, mean / 1200) - 1);
        } else {
            resDev = lastDev = (float) mean;
            // 0x200 marks a doubtful result: in unison more than 20 cents off; otherwise a
            // fallback to the fundamental, a spread over 1.5 cents, or fewer than 3 readings.
            if (unison ? Math.abs(mean) > 20 : lowPrec || std > 1.5 || nMeas < 3) resFlags |= 0x200;
            first = keyChanged || valid == 0;
            valid = keyChanged ? 0 : valid + 1;
        }
        hasRes = true;
        // next 1 starts a new attack and 0 idles. Otherwise IH and calibration modes wait for
        // silence in state 3, and other modes keep measuring the same tone as a continued pass.
        if (next == 1) attack();
        else if (next == 0) state = 0;
        else if (appMode == 3 || appMode == 9) state = 3;
        else {
            newPass();
            cont = true;
        }
        return 0x4000;
    }

    /** Beat strength from the unison envelope: half the range of the detrended log envelope. */
    private double beat() {
        if (!unison || nEnv < 8) return 0;
        double sx = 0, sy = 0, sxx = 0, sxy = 0, lo = 1e9, hi = -1e9;
        for (int i = 0; i < nEnv; i++) {
            double y = Math.log(env[i] + 1e-9);
            sx += i;
            sy += y;
            sxx += (double) i * i;
            sxy += i * y;
        }
        // A least-squares line through the log envelope removes the steady decay, so only the
        // beating swing is left in the residuals.
        double b = (nEnv * sxy - sx * sy) / (nEnv * sxx - sx * sx), a = (sy - b * sx) / nEnv;
        for (int i = 0; i < nEnv; i++) {
            double r = Math.log(env[i] + 1e-9) - a - b * i;
            lo = Math.min(lo, r);
            hi = Math.max(hi, r);
        }
        return Math.min(1, (hi - lo) / 2);
    }

    /** Flags of the pass that asked for 0x4000 (0x8000|0x40 when none), its result in {@link #value}. */
    int finish() {
        // Each result is handed out once; a second call returns value 0 with the invalid flag.
        if (!hasRes) {
            value = 0;
            return 0x8000 | 0x40;
        }
        hasRes = false;
        value = resDev;
        return resFlags;
    }

    short quality() {
        // Example: in unison a depth of 0.23 gives -23, and a depth up to 0.05 gives 0; otherwise
        // std 0.84 gives 8.
        if (unison && appMode != 9) return (short) (depth > 0.05 ? -Math.round(100 * depth) : 0);
        return (short) Math.min(32767, Math.round(10 * std));
    }

    /** Measured frequencies (true Hz) of partials 1..16 of the key in the last pass, 0 = not found. */
    double[] partialFreqs() {
        double[] r = new double[16];
        for (int k = 1; k <= 16; k++)
            if (pCnt[k] > 0 && pCnt[k] * 2 >= nAn) r[k - 1] = pSum[k] / pCnt[k] / (1 + cal);
        return r;
    }

    private int analyse() {
        lastAn = pos;
        for (int i = 0; i < N; i++) {
            re[i] = ring[(int) ((pos - N + i) & MASK)] * win[i];
            im[i] = 0;
        }
        fft();
        double max = 0;
        for (int b = 0; b <= N / 2; b++) {
            mag[b] = Math.sqrt(re[b] * re[b] + im[b] * im[b]);
            // Bins 0-2 (DC up to about 8 Hz at 44100 Hz) are kept out of the maximum that scales
            // the later floors and weights.
            if (b > 2 && mag[b] > max) max = mag[b];
        }
        for (int i = 0; i < N; i++) re[i] = ring[(int) ((pos - N + i) & MASK)];
        double fe, w = 175;
        int n = 1;
        if (appMode == 9) fe = calRef;
        else {
            // Recognition runs on the first analysis of a pass only, and not with a fixed key
            // (autoMode 2) or in IH mode. Semi-auto rejects a jump of more than 3 keys.
            if (!decided && autoMode != 2 && appMode != 3) {
                int k = recognise(max);
                if (k == 0) return invalid(0);
                if (autoMode == 1 && Math.abs(k - key) > 3) return invalid(2);
                if (k != key) {
                    key = k;
                    keyChanged = true;
                    harOverride = 0;
                }
            }
            decided = true;
            n = harOverride > 0 ? harOverride : Math.max(1, har(key));
            fe = n * ref(key) * (1 + cal);
            // The search width is 45 % of the cents gap to the next partial, capped at 100: n = 8
            // gives 540 * log2(9/8), about 92 cents, and up to n = 7 the cap applies.
            w = Math.min(100, 540 * Math.log((n + 1.0) / n) / Math.log(2));
        }
        double f = peak(fe, w, max * 0.003);
        // If the tuned partial is missing, the fundamental is measured instead and the result is
        // marked as low precision.
        if (f == 0 && n > 1) {
            fe /= n;
            f = peak(fe, 100, max * 0.003);
            lowPrec = true;
            n = 1;
        }
        if (f == 0) return invalid(0);
        double c = 1200 * Math.log(f / fe) / Math.log(2) - (appMode == 9 ? 0 : preset[key]);
        if (nMeas < meas.length) {
            // wt comes from the last peak() call, so it must be read before partials() calls
            // peak() again.
            wts[nMeas] = (float) (wt / max);
            meas[nMeas++] = (float) c;
        }
        nAn++;
        if (appMode == 3) partials(f / n, max);
        // The first reading of a pass tunes the unison demodulator and fixes the frequency end()
        // compares against.
        if (dSw == 0) {
            fd = f;
            passFe = fe;
            dStart = pos;
            dCw = Math.cos(2 * Math.PI * f / fs);
            dSw = -Math.sin(2 * Math.PI * f / fs);
        }
        if (appMode == 9) value = (float) (f / calRef - 1);
        else value = lastDev = (float) c;
        int fl = 0x08;
        if (nMeas == 1) fl |= 0x20 | (keyChanged ? 1 : 0);
        // Enough readings end the pass while the tone goes on: 12 readings, or 32 in unison, which
        // is about 1.1 s or 3 s of analyses at 44100 Hz.
        if (nMeas >= (unison ? 32 : 12)) fl |= end(2);
        return fl;
    }

    private int invalid(int extra) {
        nAn++;
        // 0x40, with 2 added for a semi-auto key jump, is raised once per pass; later failures are
        // only counted.
        if (invalidSent) return 0;
        invalidSent = true;
        return 0x40 | extra;
    }

    /** Key (1..88) whose harmonic series best explains the spectrum, with octave-error care; 0 = none. */
    private int recognise(double max) {
        int best = 0;
        double bs = 0;
        for (int k = 1; k <= 88; k++) {
            double f = ref(k) * (1 + cal), s = 0;
            // Each key scores its first 8 partials below 0.45 fs, with partial h weighted by
            // 1/sqrt(h); the winner must reach 10 % of the spectrum maximum.
            for (int h = 1; h <= 8 && h * f < 0.45 * fs; h++) s += amp(h * f) / Math.sqrt(h);
            if (s > bs) {
                bs = s;
                best = k;
            }
        }
        if (bs < max * 0.1) return 0;
        // First d = 3 (19 keys down), then d = 2 (12 keys down): the winner is lowered while the
        // partials of f/d that are not multiples of d carry at least 0.3 of the multiples' sum.
        // The condition best > st keeps the result at key 1 or above.
        for (int d = 3, st = 19; d > 1; d--, st = 12)
            while (best > st) {
                double f = ref(best) * (1 + cal) / d, other = 0, mult = 0;
                for (int h = 1; h <= 4 * d && h * f < 0.45 * fs; h++)
                    if (h % d == 0) mult += amp(h * f);
                    else other += amp(h * f) * (d - 1);
                if (other < 0.3 * mult) break;
                best -= st;
            }
        return best;
    }

    private double amp(double f) {
        double df = (double) fs / N, r = 1.0293022366;
        // Covers the bins within a factor r either side of f, clamped to 1..N/2, and returns the
        // largest magnitude among them.
        int b0 = (int) Math.round(f / r / df), b1 = (int) Math.round(f * r / df);
        double m = 0;
        for (int b = Math.max(1, b0); b <= Math.min(N / 2, b1); b++) m = Math.max(m, mag[b]);
        return m;
    }

    /** Strongest local peak within +-w cents of fe above floor, refined; 0 = none. */
    private double peak(double fe, double w, double floor) {
        double df = (double) fs / N, r = Math.pow(2, w / 1200);
        // Clamping to 2..N/2-2 keeps mag[b-1] and mag[b+1] in range. At 44100 Hz df is about 2.69
        // Hz, so fe = 440 with w = 100 searches bins 154..174.
        int b0 = Math.max(2, (int) Math.floor(fe / r / df)), b1 = Math.min(N / 2 - 2, (int) Math.ceil(fe * r / df));
        int bb = 0;
        for (int b = b0; b <= b1; b++)
            if (mag[b] > floor && mag[b] >= mag[b - 1] && mag[b] >= mag[b + 1] && (bb == 0 || mag[b] > mag[bb])) bb = b;
        if (bb == 0) return 0;
        double a = Math.log(mag[bb - 1] + 1e-12), b = Math.log(mag[bb]), g = Math.log(mag[bb + 1] + 1e-12);
        // A parabola through the log magnitudes gives the fractional bin. refine() is kept only
        // within one bin of it, the span its half-window phase difference can resolve (fs / 2H =
        // df).
        double fc = (bb + 0.5 * (a - g) / (a - 2 * b + g)) * df, f = refine(fc);
        return Math.abs(f - fc) < df ? f : fc;
    }

    /** Phase advance of the partial near f between the two halves of the window (raw samples in re[]). */
    private double refine(double f) {
        double om = 2 * Math.PI * f / fs, cw = Math.cos(om), sw = Math.sin(om), c = 1, s = 0;
        double r1 = 0, i1 = 0, r2 = 0, i2 = 0;
        for (int i = 0; i < H; i++) {
            double w = winH[i], x1 = re[i] * w, x2 = re[H + i] * w;
            r1 += x1 * c;
            i1 -= x1 * s;
            r2 += x2 * c;
            i2 -= x2 * s;
            double t = c * cw - s * sw;
            s = s * cw + c * sw;
            c = t;
        }
        // The phase of X2 times conj(X1), minus the advance om*H expected at f and wrapped to
        // [-pi, pi), adds d/H radians per sample. wt becomes the geometric mean of the two halves'
        // magnitudes.
        double d = Math.atan2(i2 * r1 - r2 * i1, r2 * r1 + i2 * i1) - om * H;
        wt = Math.sqrt(Math.sqrt((r1 * r1 + i1 * i1) * (r2 * r2 + i2 * i2)));
        d -= 2 * Math.PI * Math.floor((d + Math.PI) / (2 * Math.PI));
        return (om + d / H) * fs / (2 * Math.PI);
    }

    /** IH pass: partials 1..16 searched where the fit of the ones found so far (f0, B) predicts them. */
    private void partials(double f0, double max) {
        // The model starts as pure harmonics of f0 and is refitted by Stretch.line after each
        // partial found. The width formula gives over 30 cents for every k up to 16 (k = 16 gives
        // 31.5), so the search is always plus or minus 30 cents.
        double a = f0 * f0, b = 0;
        double[] fit = new double[16];   // mean frequency of the partials found in this analysis
        for (int k = 1; k <= 16; k++) {
            double p = k * Math.sqrt(a + b * k * k);
            if (p > 0.45 * fs) break;
            double f = peak(p, Math.min(30, 360 * Math.log((k + 1.0) / k) / Math.log(2)), max * 0.001);
            if (f == 0) continue;
            pSum[k] += f;
            pCnt[k]++;
            fit[k - 1] = pSum[k] / pCnt[k];
            double[] l = Stretch.line(fit, true);
            a = l[0];
            b = l[1];
        }
    }

    private void fft() {
        // In-place radix-2 transform. The bit-reversal permutes only re, which works because
        // analyse() zeroes im before the call; the butterflies then take every N/len-th twiddle.
        for (int i = 1, j = 0; i < N; i++) {
            int bit = N >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int len = 2; len <= N; len <<= 1) {
            int step = N / len;
            for (int i = 0; i < N; i += len)
                for (int k = 0; k < len / 2; k++) {
                    double wr = cosT[k * step], wi = sinT[k * step];
                    int u = i + k, v = u + len / 2;
                    double xr = re[v] * wr - im[v] * wi, xi = re[v] * wi + im[v] * wr;
                    re[v] = re[u] - xr;
                    im[v] = im[u] - xi;
                    re[u] += xr;
                    im[u] += xi;
                }
        }
    }
}
