package com.privelor.aavam.profile

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shrinks a picked image into a small, upload-friendly JPEG.
 *
 * Pipeline: cheap bounds probe → inSampleSize down-decode (never load the
 * full-res bitmap) → exact downscale to [MAX_DIMENSION] → EXIF orientation fix →
 * JPEG at [QUALITY].
 */
object ImageCompression {

    const val MAX_DIMENSION = 1080
    const val QUALITY = 80

    /** Content type of every output of this compressor. */
    const val CONTENT_TYPE = "image/jpeg"

    /**
     * Reads the image at [uri] via the content resolver and returns compressed
     * JPEG bytes. The work runs on the IO dispatcher.
     *
     * @throws IllegalStateException if the URI can't be opened or isn't a
     *   decodable image.
     */
    suspend fun compress(
        resolver: ContentResolver,
        uri: Uri,
        maxDimension: Int = MAX_DIMENSION,
        quality: Int = QUALITY,
    ): ByteArray = withContext(Dispatchers.IO) {
        // 1. Bounds-only probe — no pixel allocation.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val headerStream = resolver.openInputStream(uri) ?: error("Could not open the selected image")
        headerStream.use { BitmapFactory.decodeStream(it, null, probe) }
        // A bounds-only decode returns no bitmap, so a failed or non-image decode shows only as a
        // non-positive size.
        check(probe.outWidth > 0 && probe.outHeight > 0) { "That file does not appear to be an image" }

        // 2. Down-sampled decode.
        val sampled = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(probe.outWidth, probe.outHeight, maxDimension)
        }
        // The bounds probe consumed the first stream, so the pixels are read from a fresh one.
        val pixelStream = resolver.openInputStream(uri) ?: error("Lost access to the image while reading it")
        val decoded = pixelStream.use { BitmapFactory.decodeStream(it, null, sampled) }
            ?: error("Android could not decode this image format")

        // 3. Exact ≤ maxDimension downscale (preserves aspect ratio).
        var bitmap = scaleToMax(decoded, maxDimension)
        // scaleToMax returns the same instance when no scaling was needed, so recycling it then
        // would free the bitmap still in use.
        if (bitmap !== decoded) decoded.recycle()

        // 4. Rotate upright if the photo carries EXIF orientation.
        val oriented = applyExifRotation(resolver, uri, bitmap)
        if (oriented !== bitmap) bitmap.recycle()
        bitmap = oriented

        // 5. Encode.
        val out = ByteArrayOutputStream()
        // quality must be within 0..100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bitmap.recycle()
        out.toByteArray()
    }

    /** Power-of-two sample size that keeps the longest decoded edge ≥ target. */
    internal fun sampleSizeFor(width: Int, height: Int, maxDimension: Int): Int {
        var size = 1
        var w = width
        var h = height
        // Halves until one more halving would drop the longest edge below maxDimension. For
        // 4000x3000 and 1080, 4000/2 = 2000 ≥ 1080 gives size 2, then 2000/2 = 1000 < 1080 stops.
        // The decode is then about 2000x1500, which scaleToMax takes to 1080x810.
        while (max(w, h) / 2 >= maxDimension) {
            w /= 2
            h /= 2
            size *= 2
        }
        return size
    }

    /** Scales [source] so its longest edge is exactly ≤ [maxDimension]. */
    internal fun scaleToMax(source: Bitmap, maxDimension: Int): Bitmap {
        val longest = max(source.width, source.height)
        if (longest <= maxDimension) return source
        val ratio = maxDimension.toFloat() / longest
        // Extreme aspect ratios can round an edge to 0, which createScaledBitmap rejects. For
        // example, 5000x2 at ratio 0.216 gives a height of 0.43.
        val targetW = (source.width * ratio).toInt().coerceAtLeast(1)
        val targetH = (source.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, targetW, targetH, true)
    }

    /**
     * Rotates or mirrors [bitmap] per the EXIF orientation tag, if any. A missing/unknown
     * tag returns the bitmap untouched (same instance — caller checks identity).
     */
    internal fun applyExifRotation(resolver: ContentResolver, uri: Uri, bitmap: Bitmap): Bitmap {
        val orientation = try {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            // An unreadable EXIF block shouldn't fail the upload — keep as-is.
            return bitmap
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return bitmap
        }
        // Runs after scaling, so the matrix works on the small bitmap. A 90° or 270° turn swaps
        // width and height, leaving the longest edge still ≤ maxDimension.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
