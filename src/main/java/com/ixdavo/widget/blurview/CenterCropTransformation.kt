/*
 * Logs the size of the incoming bitmap and the requested output size, then passes everything
 * unchanged to the parent crop transformation. The parent crops to the finalWidth by finalHeight
 * given at construction, and GlideBlurView passes the screen size here.
 */
package com.ixdavo.widget.blurview

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.ixdavo.v700.LogUtils
import jp.wasabeef.glide.transformations.CropTransformation

class CenterCropTransformation(finalWidth: Int, finalHeight: Int) : CropTransformation(finalWidth, finalHeight) {
    override fun transform(
        context: Context,
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        LogUtils.d("GlideBlurView", "CenterCrop toTransform width =  ${toTransform.width} height =  ${toTransform.height}")
        LogUtils.d("GlideBlurView", "CenterCrop outWidth =  $outWidth")
        LogUtils.d("GlideBlurView", "CenterCrop outHeight =  $outHeight")
        return super.transform(context, pool, toTransform, outWidth, outHeight)
    }
}
