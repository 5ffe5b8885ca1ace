/*
 * Pure-Kotlin audio analysis and synthesis grouped in one singleton: an in-place radix-2 FFT and
 * Hz/MIDI helpers feed a YIN pitch detector, a per-note spectrum analyzer, key, chord and tempo
 * trackers, and two Karplus-Strong tone generators. NoteSpectrum turns one Hann-windowed frame
 * into per-note peak strengths with harmonics subtracted; KeyFinder and ChordTracker each own one
 * and reuse its buffers frame after frame. The analyzers are stateful accumulators: feed frames
 * with add or update, read result() or the returned chord, and call reset() between pieces. Each
 * instance keeps per-frame scratch arrays without synchronization, so one caller at a time should
 * drive it.
 */
package com.dalbeno.dsp

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** 音声処理のコア。すべて純 Kotlin で完結（Android/NDK 依存ゼロ）。 */
object Dsp {

    // 音名（調ごとに最適表記: フラット系調は Bb/Eb/Ab/Db/Gb、それ以外はシャープ）
    val SHARPS = arrayOf("C","C#","D","D#","E","F","F#","G","G#","A","A#","B")
    /**
     * FLATS and SHARPS differ only at the five black keys; index 0 is C, so every array here is
     * indexed by pitch class.
     */
    val FLATS  = arrayOf("C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B")
    /**
     * ChordTracker shows this spelling until its KeyAcc has seen enough frames to pick sharps or
     * flats.
     */
    val MIXED  = arrayOf("C","C#","D","Eb","E","F","F#","G","Ab","A","Bb","B") // 未確定時

    // ---- FFT（Cooley–Tukey・その場・radix-2）----
    fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // j tracks the bit-reversed value of i by carrying from the top bit down; swapping only
        // when i<j moves each pair once. Trace n=8: i=1 gives j=4, i=2 gives j=2 (no swap), i=3
        // gives j=6.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        // Each pass merges blocks of len samples from two already-transformed halves of len/2.
        while (len <= n) {
            val ang = -2.0 * Math.PI / len
            // Twiddle step e^(-2πi/len); the inner loop advances it by complex multiplication
            // instead of calling cos/sin for every k.
            val wlr = cos(ang); val wli = kotlin.math.sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + half] * wr - im[i + k + half] * wi
                    val vi = re[i + k + half] * wi + im[i + k + half] * wr
                    re[i + k + half] = ur - vr; im[i + k + half] = ui - vi
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    val nwr = wr * wlr - wi * wli; wi = wr * wli + wi * wlr; wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
    }

    // ---- RMS ----
    fun rms(x: FloatArray, from: Int = 0, to: Int = x.size): Double {
        var s = 0.0
        for (i in from until to) s += x[i] * x[i]
        return sqrt(s / max(1, to - from))
    }

    // ---- Hz⇔MIDI ----
    fun hzToMidi(hz: Double) = 69 + 12 * log2(hz / 440.0)
    fun midiToHz(m: Double) = 440.0 * 2.0.pow((m - 69) / 12.0)

    // ---- 調の表記判定 ----
    fun usesFlats(key: Int, mode: String): Boolean {
        val flatMajors = setOf(5, 10, 3, 8, 1, 6)   // F Bb Eb Ab Db Gb
        val flatMinors = setOf(2, 7, 0, 5, 10, 3)   // Dm Gm Cm Fm Bbm Ebm
        return if (mode == "minor") key in flatMinors else key in flatMajors
    }
    /**
     * Example: keyName(10, "minor") finds 10 in flatMinors and returns "Bbm"; keyName(6, "major")
     * returns "Gb". A key outside 0..11 throws on the array index.
     */
    fun keyName(key: Int, mode: String): String =
        (if (usesFlats(key, mode)) FLATS else SHARPS)[key] + (if (mode == "minor") "m" else "")

    // ============================================================
    // YIN ピッチ検出
    // ============================================================
    class Yin(private val sr: Int, private val size: Int = 2048, private val threshold: Double = 0.12) {
        // Largest lag searched, which sets the lowest pitch; at sr=44100, size=2048 this is
        // min(1024, 678)=678.
        private val maxTau = min(size / 2, sr / 65)   // 約65Hz
        // Smallest lag searched, which sets the highest pitch; at 44100 this is 40.
        private val minTau = sr / 1100                // 約1.1kHz
        private val d = DoubleArray(maxTau + 1)

        // x must hold at least size samples, since i+tau reaches size-1. Returns the pitch in Hz,
        // or -1.0 when no lag dips below threshold.
        fun detect(x: FloatArray): Double {
            // A fixed integration length makes every lag sum the same number of squared
            // differences.
            val w = size - maxTau
            for (tau in 1..maxTau) {
                var s = 0.0
                for (i in 0 until w) { val df = (x[i] - x[i + tau]).toDouble(); s += df * df }
                d[tau] = s
            }
            d[0] = 1.0
            var cum = 0.0
            // Cumulative mean normalized difference: d(tau)*tau divided by the running sum, so
            // values near 0 mark strong periodicity; an all-zero prefix yields 1, so silence never
            // crosses threshold.
            for (tau in 1..maxTau) { cum += d[tau]; d[tau] = if (cum == 0.0) 1.0 else d[tau] * tau / cum }
            var tau = minTau
            while (tau < maxTau) {
                // The first lag under threshold is taken, then followed downhill to the bottom of
                // that dip; tau+1 < maxTau keeps the neighbor read below in range.
                if (d[tau] < threshold) {
                    while (tau + 1 < maxTau && d[tau + 1] < d[tau]) tau++
                    val a = d[tau - 1]; val b = d[tau]; val c = d[tau + 1]
                    val curv = a - 2 * b + c
                    // Parabolic vertex through the three points. Example a=0.3, b=0.1, c=0.2:
                    // curv=0.3, shift=0.5*0.1/0.3≈0.167, so the result is sr/(tau+0.167).
                    val shift = if (abs(curv) > 1e-12) 0.5 * (a - c) / curv else 0.0
                    return sr / (tau + shift)
                }
                tau++
            }
            return -1.0
        }
    }

    // ============================================================
    // 和音認識用 — NoteSpectrum / KeyFinder / ChordTracker
    // ピーク検出→倍音除去→クロマ相関。窓長は既定8192・ハン窓。
    // ============================================================

    /** 1フレームのスペクトルから音程(MIDI36-108)ごとの clean 値を出す。 */
    class NoteSpectrum(private val sr: Int, val n: Int = 8192) {
        /**
         * raw and clean are indexed directly by MIDI number, so entries below lowNote always stay
         * zero.
         */
        val lowNote = 36; val highNote = 108
        // ハン窓
        private val window = DoubleArray(n) { i -> 0.5 - cos(i * 2.0 * PI / (n - 1)) * 0.5 }
        /**
         * Scratch buffers overwritten on every analyze call, so results in raw and clean last only
         * until the next successful call.
         */
        private val re = DoubleArray(n); private val im = DoubleArray(n)
        /**
         * Bin 0 is never written and stays 0, yet mean still divides by n/2.
         */
        private val mags = DoubleArray(n / 2)
        val raw = DoubleArray(highNote + 1)    // ピーク値・倍音除去前
        val clean = DoubleArray(highNote + 1)  // 倍音除去後
        /**
         * Average bin magnitude of the last analyzed frame; it is the floor for peak picking and
         * the scale for chroma.
         */
        var mean = 0.0; private set

        companion object {
            /**
             * Semitone offsets of harmonics 2 through 6, rounded: 2x=12, 3x≈19, 4x=24, 5x≈28,
             * 6x≈31.
             */
            val HARM = intArrayOf(12, 19, 24, 28, 31)
        }
        /**
         * Maps each bin to its nearest note, or -1 outside 60-4200 Hz or 36..108. At sr=44100,
         * n=8192 bins are about 5.38 Hz apart; bin 82 is 441.4 Hz, which rounds to note 69.
         */
        private val noteOfBin = IntArray(n / 2) { b ->
            val f = b.toDouble() * sr / n
            if (f < 60 || f > 4200) -1 else { val m = hzToMidi(f).roundToInt(); if (m in lowNote..highNote) m else -1 }
        }

        /** x: 少なくとも n サンプルの窓（先頭n個を使う）。無音ならfalse。 */
        fun analyze(x: FloatArray): Boolean {
            if (rms(x, 0, n) < 0.003) return false
            for (i in 0 until n) { re[i] = x[i] * window[i]; im[i] = 0.0 }
            fft(re, im)
            var sum = 0.0
            for (b in 1 until n / 2) { mags[b] = sqrt(re[b] * re[b] + im[b] * im[b]); sum += mags[b] }
            mean = sum / (n / 2); if (mean <= 0) return false
            java.util.Arrays.fill(raw, 0.0)
            // A bin counts as a peak only if it is a local maximum above twice the mean; each note
            // keeps its strongest peak. Starting at 2 and ending before n/2-1 keeps b-1 and b+1
            // inside the filled bins.
            for (b in 2 until n / 2 - 1) {
                val nt = noteOfBin[b]; if (nt < 0) continue
                if (mags[b] >= mags[b - 1] && mags[b] >= mags[b + 1] && mags[b] > 2 * mean && mags[b] > raw[nt]) raw[nt] = mags[b]
            }
            // Subtraction runs upward from the lowest note, so a note already reduced by a lower
            // fundamental passes on only what remains. Example: 10 at note 48 removes 4.5 at 60, 3
            // at 67, 2.25 at 72, 1.8 at 76 and 1.5 at 79, each floored at zero.
            raw.copyInto(clean)
            for (m in lowNote..highNote) {
                val v = clean[m]; if (v <= 0) continue
                for (k in HARM.indices) {
                    val h = m + HARM[k]; if (h <= highNote) clean[h] = max(0.0, clean[h] - v * 0.9 / (k + 2))
                }
            }
            return true
        }

        /** 倍音除去後の12 chroma（log(1 + v/mean)）。 */
        fun chroma(out: DoubleArray = DoubleArray(12)): DoubleArray {
            java.util.Arrays.fill(out, 0.0)
            for (m in lowNote..highNote) {
                val v = clean[m]; if (v > 0) out[m % 12] += ln(1 + v / mean)
            }
            return out
        }

        /** clean からメロディ(最高声)の音程を1つ返す（なければ -1）。 */
        fun topVoice(): Int {
            var mx = 0.0
            for (m in 43..84) if (clean[m] > mx) mx = clean[m]
            if (mx <= 0) return -1
            for (m in 84 downTo 43) if (clean[m] >= 0.45 * mx) return m
            return -1
        }
    }

    /**
     * 全曲キーファインダ: フレームごとの正規化クロマを蓄積し、長調/短調プロファイルとの相関で調を決める。
     * 併せてフレームごとの最高声の MIDI 番号を蓄積する。
     */
    class KeyFinder(sr: Int, val n: Int = 8192) {
        private val spec = NoteSpectrum(sr, n)
        /**
         * Each frame is scaled to sum 1 before being added, so loud frames weigh the same as quiet
         * ones.
         */
        private val chroma = DoubleArray(12)   // 通算の正規化和
        private val frame = DoubleArray(12)
        var frames = 0; private set            // 効いたフレーム数
        /**
         * Grows by one entry per voiced frame until reset() is called.
         */
        private val melody = ArrayList<Int>()  // フレームごとの最高声 MIDI（ソートは result() で）

        /** 1フレーム(n以上のサンプル)を投入。 */
        fun add(x: FloatArray) {
            // Silent frames are skipped entirely and are not counted in frames.
            if (!spec.analyze(x)) return
            spec.chroma(frame)
            val s = frame.sum(); if (s <= 0) return
            for (i in 0 until 12) chroma[i] += frame[i] / s
            frames++
            val top = spec.topVoice()
            if (top >= 0) melody.add(top)
        }

        /** 蓄積をクリア */
        fun reset() { chroma.fill(0.0); melody.clear(); frames = 0 }

        /**
         * 解析結果（5フレーム未満なら null）。
         * melodyLow/melodyHigh = 最高声の下位10%/上位10%点（12フレーム未満なら -1）。
         */
        fun result(): KeyResult? {
            // Tries all 24 key/mode pairs; strict > keeps the first maximum, so ties go to major
            // and to the lower key.
            if (frames < 5) return null
            var bestMode = "major"; var bestKey = 0; var bestR = -2.0
            for (mode in 0..1) {
                val pr = if (mode == 0) MAJOR else MINOR
                for (t in 0 until 12) {
                    val r = corr(chroma, pr, t)
                    if (r > bestR) { bestR = r; bestKey = t; bestMode = if (mode == 0) "major" else "minor" }
                }
            }
            val ml: Int
            val mh: Int
            if (melody.size >= 12) {
                val s = melody.sorted()
                // Percentiles picked by index: with 20 entries, ml = s[2] and mh =
                // s[(19*0.9).toInt()] = s[17].
                ml = s[(s.size * 0.10).toInt()]
                mh = s[((s.size - 1) * 0.90).toInt()]
            } else { ml = -1; mh = -1 }
            // conf is the winning Pearson correlation, within -1..1.
            return KeyResult(bestKey, bestMode, bestR, ml, mh, melody.size)
        }

        /**
         * Returns a copy, so callers cannot change the running sums.
         */
        fun chroma(): DoubleArray = chroma.copyOf()

        companion object {
            val MAJOR = doubleArrayOf(0.238, 0.006, 0.111, 0.006, 0.137, 0.094, 0.016, 0.214, 0.009, 0.080, 0.008, 0.081)
            val MINOR = doubleArrayOf(0.220, 0.006, 0.104, 0.123, 0.019, 0.103, 0.012, 0.214, 0.062, 0.022, 0.061, 0.052)

            // Rotates c by k so that pitch class k lines up with profile index 0, then takes the
            // Pearson correlation; e.g. k=7 compares p[0] with c[7]. A constant c or p returns -1.
            fun corr(c: DoubleArray, p: DoubleArray, k: Int): Double {
                val mc = c.average(); val mp = p.average()
                var num = 0.0; var dc = 0.0; var dp = 0.0
                for (i in 0 until 12) {
                    val x = c[(i + k) % 12] - mc; val y = p[i] - mp
                    num += x * y; dc += x * x; dp += y * y
                }
                return if (dc <= 0 || dp <= 0) -1.0 else num / sqrt(dc * dp)
            }
        }
    }

    /** KeyFinder の解析結果。melodyLow/melodyHigh は **MIDI 番号**（-1 = 未確定）。 */
    data class KeyResult(
        val key: Int, val mode: String, val conf: Double,
        val melodyLow: Int = -1, val melodyHigh: Int = -1, val melodyFrames: Int = 0,
    ) { val name: String get() = keyName(key, mode) }

    /** 和音（根音 0-11 と長短）。 */
    data class Chord(val root: Int, val minor: Boolean) {
        /**
         * Example: Chord(10, true).name(FLATS) gives "Bbm".
         */
        fun name(spelling: Array<String>) = spelling[root] + (if (minor) "m" else "")
    }

    /** 音声フレームを流し込み、現在の和音を追従する。 */
    class ChordTracker(sr: Int, n: Int = 8192) {
        private val spec = NoteSpectrum(sr, n)
        private val keyAcc = KeyAcc()
        /**
         * Exponential moving average of normalized chroma: a frame's weight falls to 0.55 after
         * one more frame and about 0.30 after two.
         */
        private val smooth = DoubleArray(12)
        private val frame = DoubleArray(12)
        private var current: Chord? = null
        /**
         * A chord different from current must win twice while it is candidate before it replaces
         * current; candidate is cleared when no chord qualifies or when current wins again.
         */
        private var candidate: Chord? = null
        private var candidateHits = 0
        /**
         * Counts consecutive frames rejected by analyze.
         */
        private var silent = 0
        var spelling: Array<String> = MIXED
            private set

        fun reset() {
            java.util.Arrays.fill(smooth, 0.0); current = null; candidate = null; candidateHits = 0
            silent = 0; keyAcc.reset(); spelling = MIXED
        }

        /** 1フレームを処理して現在の和音を返す（未確定なら null）。 */
        fun update(x: FloatArray): Chord? {
            // Only after 4 rejected frames in a row is the chord dropped and the average
            // restarted, so shorter gaps keep the last chord.
            if (!spec.analyze(x)) {
                silent++
                if (silent >= 4) { current = null; java.util.Arrays.fill(smooth, 0.0) }
                return current
            }
            silent = 0
            spec.chroma(frame)
            val s = frame.sum(); if (s <= 0) return current
            for (i in 0 until 12) { frame[i] /= s; smooth[i] = smooth[i] * 0.55 + frame[i] * 0.45 }
            // The key accumulator receives the per-frame normalized chroma, not the smoothed one.
            keyAcc.add(frame)?.let { spelling = it }

            var bestScore = 0.0; var best: Chord? = null; var curScore = 0.0
            // 24 candidates; best starts at 0 and strict > keeps the first of equal scores, lower
            // root and major first.
            for (r in 0 until 12) for (mi in listOf(false, true)) {
                val sc = score(smooth, r, mi)
                if (current != null && current!!.root == r && current!!.minor == mi) curScore = sc
                if (sc > bestScore) { bestScore = sc; best = Chord(r, mi) }
            }
            // Scores are cosine similarities with a maximum of 1; a best below 0.55 leaves the
            // current chord unchanged.
            if (bestScore < 0.55) { candidate = null; return current }
            if (best == current) { candidate = null; return current }
            // ヒステリシス: 現在和音より +0.04 以上強い時だけ切替（境界の行きつ戻りつを止める）
            if (current != null && bestScore < curScore + 0.04) return current
            // Example: holding C, the first frame where G qualifies sets candidate G with one hit
            // and still returns C; a second such frame makes G current. With no current chord the
            // first qualifying best is taken at once.
            if (best == candidate) candidateHits++ else { candidate = best; candidateHits = 1 }
            if (candidateHits >= 2 || current == null) { current = best; candidate = null }
            return current
        }

        /**
         * Cosine similarity against a template of root 1.2, third (3 or 4 semitones) 1.0 and fifth
         * 1.0, so dt = 3.44. Chroma of C, E and G at 1/3 each scores C major
         * 1.0667/sqrt(0.333*3.44) ≈ 0.996.
         */
        private fun score(c: DoubleArray, root: Int, minor: Boolean): Double {
            val t = DoubleArray(12); t[root] = 1.2; t[(root + (if (minor) 3 else 4)) % 12] = 1.0; t[(root + 7) % 12] = 1.0
            var num = 0.0; var dc = 0.0; var dt = 0.0
            for (i in 0 until 12) { num += c[i] * t[i]; dc += c[i] * c[i]; dt += t[i] * t[i] }
            return if (dc <= 0) 0.0 else num / sqrt(dc * dt)
        }

        /** クロマを累積したキー推定（表記のチラつき防止のため累積プロファイル相関）。 */
        private class KeyAcc {
            private val acc = DoubleArray(12)
            private var frames = 0
            fun reset() { java.util.Arrays.fill(acc, 0.0); frames = 0 }
            fun add(f: DoubleArray): Array<String>? {
                // Sums per-frame normalized chroma, then uses the same profile correlation as
                // KeyFinder.
                for (i in 0 until 12) acc[i] += f[i]; frames++
                // 100フレーム以降、20フレームごとに再計算
                if (frames < 100 || frames % 20 != 0) return null
                var bestR = -2.0; var bestKey = 0; var bestMode = "major"
                for (mode in 0..1) { val pr = if (mode == 0) KeyFinder.MAJOR else KeyFinder.MINOR
                    for (t in 0 until 12) { val r = KeyFinder.corr(acc, pr, t); if (r > bestR) { bestR = r; bestKey = t; bestMode = if (mode == 0) "major" else "minor" } } }
                // Only the sharp/flat choice is passed on; the detected key and its correlation
                // are discarded.
                return if (usesFlats(bestKey, bestMode)) FLATS else SHARPS
            }
        }
    }

    // ============================================================
    // 全曲テンポ推定: 対数エネルギーの立ち上がり包絡→自己相関（120BPM付近を優先）→拍位相の推定。
    // ============================================================

    data class TempoResult(val bpm: Double, val beat0: Double, val conf: Double)

    /**
     * 全曲テンポ検出: サンプルを流し込み、最後に result() で BPM と最初の拍の時刻(秒)を返す。
     */
    class TempoFinder(private val sr: Int, private val hop: Int = 512) {
        /**
         * One onset value per hop: the rise in log energy from the previous hop.
         */
        private val env = ArrayList<Double>()
        /**
         * Samples carry over between add calls, so hops stay aligned whatever chunk sizes arrive.
         */
        private val pending = FloatArray(hop)
        private var fill = 0
        private var prev = 0.0
        fun add(x: FloatArray) {
            for (v in x) {
                pending[fill++] = v
                if (fill == hop) {
                    var e = 0.0; for (i in 0 until hop) e += pending[i] * pending[i]
                    // The 1e-9 keeps ln finite on digital silence.
                    val l = ln(e / hop + 1e-9)
                    // The first hop yields 0 because there is no previous level; falls are clipped
                    // to 0 so only onsets contribute.
                    env.add(if (env.isEmpty()) 0.0 else max(0.0, l - prev)); prev = l; fill = 0
                }
            }
        }
        fun result(): TempoResult? {
            // Envelope frames per second, e.g. 44100/512 ≈ 86.13.
            val fps = sr.toDouble() / hop
            val n = env.size
            // At least six seconds of envelope are needed.
            if (n < fps * 6) return null
            val e = DoubleArray(n)
            // Subtracting a ±0.5 s moving average removes slow loudness drift and keeps only
            // values above the local level.
            val w = (0.5 * fps).toInt().coerceAtLeast(1)
            for (i in 0 until n) {
                var s = 0.0; var c = 0
                for (j in max(0, i - w)..min(n - 1, i + w)) { s += env[j]; c++ }
                e[i] = max(0.0, env[i] - s / c)
            }
            val bpmScale = fps * 60   // ラグ(フレーム) → BPM の換算係数
            // Lag range for roughly 60-180 BPM; at fps 86.13, bpmScale ≈ 5168 gives lags 28..86.
            val lagLo = (bpmScale / 180).toInt(); val lagHi = (bpmScale / 60).toInt()
            var e0 = 0.0; for (i in 0 until n) e0 += e[i] * e[i]
            if (e0 <= 0) return null
            fun ac(lag: Int): Double { var s = 0.0; for (i in lag until n) s += e[i] * e[i - lag]; return s }
            // 自己相関に 120BPM 中心の対数正規重みを掛けて周期を選ぶ
            var best = 0.0; var l = 0
            for (lag in lagLo..lagHi) {
                // Weight is a Gaussian in log2(BPM/120) with a width of 0.9 octave: 1 at 120 BPM,
                // about 0.54 at 60 BPM.
                val score = ac(lag) / e0 * exp((ln(bpmScale / lag / 120) / ln(2.0) / 0.9).pow(2) * -0.5)
                if (score > best) { best = score; l = lag }
            }
            // l stays 0 only if no lag scored above zero.
            if (l == 0) return null
            // 放物線補間で周期を小数精度に
            val a = ac(l - 1); val b = ac(l); val c = ac(l + 1)
            val den = a - b * 2 + c
            // Same parabolic vertex formula as in Yin, giving a fractional period in frames.
            var period = l + (if (den == 0.0) 0.0 else (a - c) * 0.5 / den)
            // 位相: 周期ごとの包絡値の和が最大になる開始フレーム
            var phaseSum = -1.0; var phase = 0
            // Tries each start frame within one lag and sums the envelope at every period step.
            for (p in 0 until l) {
                var s = 0.0
                var t = p.toDouble()
                while (t < n) { val idx = t.roundToInt(); if (idx < n) s += e[idx]; t += period }
                if (s > phaseSum) { phase = p; phaseSum = s }
            }
            var sum = 0.0; for (i in 0 until n) sum += e[i]
            val mean = sum / n
            // Average envelope on the chosen beats relative to the overall mean, minus 1, clipped
            // to 0..3 and scaled to 0..1; beats at 2.5× the mean give 0.5.
            val conf = (phaseSum / (n / period) / (1e-12 + mean) - 1).coerceIn(0.0, 3.0) / 3
            // 各拍近傍のピークに直線を当てはめて周期と位相を微調整
            val xs = ArrayList<Double>(); val ys = ArrayList<Double>()
            var start = phase.toDouble()
            // Each predicted beat is searched within a quarter period either side.
            val r = (period / 4).toInt().coerceAtLeast(1)
            var k = 0
            var t = start
            while (t < n) {
                val center = t.roundToInt()
                var pk = -1; var pv = 0.0
                for (j in max(1, center - r)..min(n - 2, center + r)) if (e[j] > pv) { pk = j; pv = e[j] }
                // A peak is kept only above 1.5× the mean; its sub-frame offset is limited to
                // ±0.5.
                if (pk > 0 && pv > 1.5 * mean) {
                    val lo = e[pk - 1]; val hi = e[pk + 1]
                    val d = lo - e[pk] * 2 + hi
                    val off = if (d == 0.0) 0.0 else ((lo - hi) * 0.5 / d).coerceIn(-0.5, 0.5)
                    xs.add(k.toDouble()); ys.add(pk + off)
                }
                k++
                t = start + k * period
            }
            // Least-squares line position = start + k·period over at least 6 peaks; the slope
            // replaces period only within 5% of it.
            if (xs.size >= 6) {
                val mx = xs.average(); val my = ys.average()
                var sxx = 0.0; var sxy = 0.0
                for (i in xs.indices) {
                    sxy += (xs[i] - mx) * (ys[i] - my)
                    sxx += (xs[i] - mx) * (xs[i] - mx)
                }
                if (sxx > 0) {
                    val slope = sxy / sxx
                    if (abs(slope - period) < 0.05 * period) { period = slope; start = my - mx * slope }
                }
            }
            // The fitted intercept can be negative, so it is moved forward by whole periods.
            while (start < 0) start += period
            // A period of 43.07 frames at fps 86.13 gives 120 BPM; the start has half a frame
            // subtracted before conversion to seconds and is clamped at 0.
            return TempoResult(bpmScale / period, max(0.0, (start - 0.5) * hop / sr), conf)
        }
    }

    // ============================================================
    // テスト音生成
    // ============================================================

    /**
     * ギター音（簡易Karplus-Strong）: わずかにデチューンした2本の弦を重ね、任意で簡易リバーブを掛ける。
     * 立ち上がりは約4msの指数アタック、末尾30%はコサインでフェードアウトし、ピーク0.7に正規化する。
     */
    fun guitar(midi: Int, sr: Int, ms: Int, reverb: Boolean = true, seed: Int = 1): ShortArray {
        // Sample count, e.g. 44100 for sr=44100, ms=1000.
        val n = sr * ms / 1000
        var out = DoubleArray(n)
        // The same seed gives identical output.
        val rng = Random(seed.toLong())
        // Two strings detuned by ±0.03 semitone with mix weights 0.55 and 0.45.
        for ((detune, amp) in listOf(Pair(-0.03, 0.55), Pair(0.03, 0.45))) {
            val hz = midiToHz(midi + detune)
            val per = sr / hz
            // The delay is split into whole samples plus a fraction. The loop below runs
            // idelay + 1 samples less the weight of its next sample, 1 - frac: per in all.
            val idelay = per.toInt().coerceAtLeast(2); val frac = per - idelay
            val buf = DoubleArray(idelay + 1)
            for (i in buf.indices) buf[i] = rng.nextDouble() * 2 - 1
            // 初期ノイズを4回平滑化
            repeat(4) { for (i in buf.indices) { val nx = buf[(i + 1) % buf.size]; buf[i] = 0.5 * (buf[i] + nx) } }
            // 高い音ほど減衰を速く
            val det = 0.9993 - (midi - 40).coerceIn(0, 40) * 1.2e-5
            var y = 0.0; var idx = 0
            for (i in 0 until n) {
                val cur = buf[idx]
                val nx = buf[(idx + 1) % buf.size]
                // Writing back the weighted mean of two neighbors is the Karplus-Strong loop
                // filter that dulls the tone over time.
                buf[idx] = (cur * frac + nx * (1 - frac)) * det
                // 線形補間で小数遅延＋1極ローパス
                val s = cur + frac * (nx - cur)
                // A one-pole low-pass with coefficient 0.35 smooths the output, not the feedback
                // loop.
                y += 0.35 * (s - y)
                out[i] += amp * y
                idx = (idx + 1) % buf.size
            }
        }
        if (reverb) {
            val wet = DoubleArray(n)
            // Comb and allpass lengths are given for 44100 Hz and scaled, so at 22050 Hz every
            // delay is halved.
            val scale = sr / 44100.0
            // 並列コムフィルタ4本（ローパス付き帰還）
            for (len in intArrayOf(1557, 1617, 1491, 1422).map { (it * scale).toInt() }) {
                val line = DoubleArray(len)
                var pos = 0; var lp = 0.0
                for (i in 0 until n) {
                    val o = line[pos]
                    // A low-pass inside each comb's feedback, fed back at 0.8, makes high
                    // frequencies die out sooner in the tail.
                    lp = 0.75 * o + lp * 0.25
                    line[pos] = out[i] + 0.8 * lp
                    wet[i] += o * 0.25
                    pos = (pos + 1) % len
                }
            }
            // 直列オールパス2本
            for (len in intArrayOf(556, 225).map { (it * scale).toInt() }) {
                val line = DoubleArray(len)
                var pos = 0
                for (i in 0 until n) {
                    val o = line[pos]
                    val v = wet[i]
                    line[pos] = v + o * 0.5
                    // Allpass stage with gain 0.5.
                    wet[i] = o - v
                    pos = (pos + 1) % len
                }
            }
            val dry = out
            out = DoubleArray(n) { dry[it] * 0.78 + wet[it] * 0.42 }
        }
        val fadeStart = (n * 0.7).toInt()
        var peak = 1e-9
        for (i in 0 until n) {
            // 4 ms time constant: after 4 ms the envelope is 1-e^-1 ≈ 0.63.
            var env = 1.0 - exp(-i / (sr * 0.004))
            // Raised cosine from 1 at fadeStart to 0 at the last sample.
            if (i >= fadeStart) env *= (1 + cos((i - fadeStart).toDouble() / (n - fadeStart) * PI)) * 0.5
            out[i] *= env
            if (abs(out[i]) > peak) peak = abs(out[i])
        }
        // peak starting at 1e-9 keeps an all-zero signal from dividing by zero; the loudest sample
        // becomes 0.7 of full scale.
        val gain = 0.7 / peak
        val s = ShortArray(n)
        // Clamped to ±32767, so -32768 never appears.
        for (i in 0 until n) s[i] = (out[i] * gain * 32767).coerceIn(-32767.0, 32767.0).toInt().toShort()
        return s
    }

    /** 撥弦音（Karplus-Strong）: 立ち上がり約2ms、末尾20%で線形フェードアウト。 */
    fun pluck(midi: Int, sr: Int, ms: Int, seed: Int = 1): ShortArray {
        val n = sr * ms / 1000
        val hz = midiToHz(midi.toDouble())
        // The period is rounded to whole samples, so pitch is quantized: at 44100 Hz, note 69
        // gives 100.23, rounded to 100, which sounds at 441 Hz.
        val per = (sr / hz).roundToInt().coerceAtLeast(2)
        val rng = Random(seed.toLong())
        val buf = DoubleArray(per)
        for (i in 0 until per) buf[i] = rng.nextDouble() * 2 - 1
        // 初期ノイズを2回平滑化
        repeat(2) { for (i in 0 until per) buf[i] = (buf[i] + buf[(i + 1) % per]) * 0.5 }
        val s = ShortArray(n)
        val fadeStart = (n * 0.8).toInt()
        var idx = 0
        for (i in 0 until n) {
            val nx = (idx + 1) % per
            val cur = buf[idx]
            // 0.498 instead of 0.5 loses 0.4% per pass so the string decays.
            buf[idx] = 0.498 * (buf[nx] + cur)
            var amp = 0.6
            // Linear fade from 0.6 to 0 over the last 20%.
            if (i >= fadeStart) amp = 0.6 * (1.0 - (i - fadeStart).toDouble() / (n - fadeStart))
            // 2 ms attack time constant, applied on top of the fade.
            s[i] = (cur * (amp * (1.0 - exp(-i / (0.002 * sr)))) * 32767).coerceIn(-32767.0, 32767.0).toInt().toShort()
            idx = nx
        }
        return s
    }
}
