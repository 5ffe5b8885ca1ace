/*
 * Encodes text as a QR code with ZXing, paints the bit matrix into a black-and-white bitmap,
 * compresses it to PNG bytes, and caches those bytes by size and text; png is synchronized because
 * every call shares the cache.
 */
package com.dalbeno.tv

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream

/** สร้าง QR ด้วย ZXing · มีแคช tiny ต่อ (text,size) */
object QrCode {
    private val cache = HashMap<String, ByteArray>()

    @Synchronized
    fun png(text: String, size: Int): ByteArray {
        val key = "$size|$text"
        cache[key]?.let { return it }
        val bits = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        val w = bits.width; val h = bits.height
        // Row-major fill: with w=4, i=5 reads x=1, y=1.
        val pixels = IntArray(w * h) { i -> if (bits[i % w, i / w]) Color.BLACK else Color.WHITE }
        val bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        val data = out.toByteArray()
        // Once more than 20 entries are held, the whole cache is wiped.
        if (cache.size > 20) cache.clear()   // กันโต
        cache[key] = data
        return data
    }
}
