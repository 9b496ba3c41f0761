/*
 * A Glide transformation that cuts a fixed rectangle out of the incoming bitmap into a new bitmap
 * of exactly that rectangle's size. Equality, the hash code and the disk cache key all derive from
 * the rectangle's short string, so two instances with the same bounds share cached results and
 * instances with different bounds do not.
 */
package com.ixdavo.widget.blurview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import com.ixdavo.v700.LogUtils
import java.security.MessageDigest

class RectCropTransformation(var rect: Rect) : BitmapTransformation() {

    private val ID = "com.bumptech.glide.load.resource.bitmap.RectCropTransformation"
    private val ID_BYTES = ID.toByteArray(Key.CHARSET)

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap? {

        LogUtils.d("GlideBlurView", "toTransform width =  ${toTransform.width} height =  ${toTransform.height}")
        LogUtils.d("GlideBlurView", "rect =  ${rect.toShortString()}")
        LogUtils.d("GlideBlurView", "outWidth =  $outWidth")
        LogUtils.d("GlideBlurView", "outHeight =  $outHeight")
        LogUtils.d("GlideBlurView", "rect =  ${rect.width()}  =  ${rect.height()}")

        if (rect.width() == 0 || rect.height() == 0) return null

        // For rect (40, 900, 340, 1100) the output is 300x200, filled from source pixels x 40..340
        // and y 900..1100 and drawn at the origin.
        var result = pool.get(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(
            toTransform, Rect(rect),
            Rect(0, 0, rect.width(), rect.height()), null
        )
        return result
    }

    override fun equals(other: Any?): Boolean {
        return if (other is RectCropTransformation) {
            rect.toShortString() == other.rect.toShortString()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return Util.hashCode(ID.hashCode(), Util.hashCode(rect.toShortString().hashCode()))
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The class ID is prefixed so the key cannot collide with another transformation's bytes
        // for the same rectangle string.
        messageDigest.update((ID + rect.toShortString()).toByteArray(Key.CHARSET))
    }
}
