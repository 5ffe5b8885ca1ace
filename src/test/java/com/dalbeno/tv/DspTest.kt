/*
 * Tests the Dsp signal analysers on synthesized audio. Guitar and plucked tones are scaled to
 * floats and fed in half-overlapping 8192-sample windows to the chord tracker and key finder,
 * whose names are checked. Pitch detection, tempo and the FFT are checked against a known note, a
 * click track and a pure sine.
 */
package com.dalbeno.tv

import com.dalbeno.dsp.Dsp
import org.junit.Assert.assertEquals
import org.junit.Test

class DspTest {
    private val sr = 44100
    /**
     * Dividing by 32768 maps 16-bit samples into -1..1, with -32768 becoming exactly -1.
     */
    private fun floats(s: ShortArray) = FloatArray(s.size) { s[it] / 32768f }
    /**
     * Sums the notes' renders sample by sample; each note is seeded with its own number, so every
     * run renders the same audio.
     */
    private fun mix(vararg notes: Int) = notes.map { floats(Dsp.guitar(it, sr, 1500, reverb = false, seed = it)) }
        .reduce { a, b -> FloatArray(a.size) { a[it] + b[it] } }
    private fun chord(tracker: Dsp.ChordTracker, x: FloatArray): String? {
        var c: Dsp.Chord? = null
        var i = 0
        // The hop of 4096 makes windows overlap by half, and a tail shorter than a window is
        // dropped; only the tracker's last answer is returned.
        while (i + 8192 <= x.size) { c = tracker.update(x.copyOfRange(i, i + 8192)); i += 4096 }
        return c?.name(Dsp.SHARPS)
    }

    @Test fun chordTrackerNamesMajorAndMinor() {
        val t = Dsp.ChordTracker(sr)
        assertEquals("C", chord(t, mix(48, 52, 55, 60)))
        assertEquals("Am", chord(t, mix(45, 52, 57, 60)))
    }

    @Test fun keyFinderYinTempoAndFft() {
        val k = Dsp.KeyFinder(sr)
        // A C major scale and descending arpeggio, each pluck doubled an octave lower.
        for (m in listOf(60, 62, 64, 65, 67, 69, 71, 72, 67, 64, 60)) {
            val x = floats(Dsp.pluck(m, sr, 400, seed = m)) + floats(Dsp.pluck(m - 12, sr, 400))
            var i = 0
            while (i + 8192 <= x.size) { k.add(x.copyOfRange(i, i + 8192)); i += 4096 }
        }
        val key = k.result()!!
        assertEquals("C major", Dsp.keyName(key.key, key.mode) + " " + key.mode)

        val a4 = floats(Dsp.pluck(69, sr, 300))
        assertEquals(440.0, Dsp.Yin(sr).detect(a4.copyOfRange(4000, 6048)), 5.0)
        // The guitar's two strings sit 3 cents either side of A4.
        val g4 = floats(Dsp.guitar(69, sr, 300, reverb = false))
        assertEquals(440.0, Dsp.Yin(sr).detect(g4.copyOfRange(4000, 6048)), 0.5)

        val tempo = Dsp.TempoFinder(sr)
        // At 100 BPM a beat is 44100*60/100 = 26460 samples, and each beat opens with a 400-sample
        // burst alternating ±0.8.
        val beat = sr * 60 / 100
        tempo.add(FloatArray(sr * 10) { if (it % beat < 400) (if (it % 2 == 0) 0.8f else -0.8f) else 0f })
        assertEquals(100.0, tempo.result()!!.bpm, 1.0)

        val re = DoubleArray(1024) { Math.sin(2 * Math.PI * 37 * it / 1024) }
        val im = DoubleArray(1024)
        Dsp.fft(re, im)
        // A 37-cycle sine over 1024 points peaks in bin 37; only bins below 512 are searched,
        // since real input mirrors them in the upper half.
        assertEquals(37, (0 until 512).maxByOrNull { re[it] * re[it] + im[it] * im[it] })
    }
}
