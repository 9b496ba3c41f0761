/*
 * Shows a blurred, rounded-corner copy of the wallpaper that lies behind this view's own screen
 * area. showBlur requests a layout and posts a retrying load that waits until getRect returns a
 * sized rectangle. loadBlur then has Glide scale the wallpaper to the screen size, crop it to that
 * rectangle, blur it and round its corners. The cache signature and the load model pick their
 * source in the same order, so a changed wallpaper path yields a new cache entry.
 */
package com.ixdavo.widget.blurview

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.ixdavo.panel.R
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import jp.wasabeef.glide.transformations.BlurTransformation
import java.io.File

class GlideBlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    private val TAG = "GlideBlurView"
    private var mRect: Rect? = null

    /**
     * Returns the view's bounds in screen coordinates, or null until layout has given it a
     * non-zero size; for example, a 300x200 view at screen position (40, 900) gives Rect(40, 900,
     * 340, 1100).
     */
    private fun getRect(): Rect? {
        if (width <= 0 || height <= 0) {
            return null
        }

        val locations: IntArray = IntArray(2)
        getLocationOnScreen(locations)

        val left = locations[0]
        val top = locations[1]
        val right = left + width
        val bottom = top + height
        LogUtils.d(TAG, " getDecorBackground locations ${locations[0]}  ${locations[1]} ")

        mRect = Rect(left, top, right, bottom)

        return Rect(left, top, right, bottom)
    }

    fun showBlur(roundingRadius: Int = 19, blur: Int = 18) {
        if (visibility == View.GONE) return
        // 强制重新 layout + measure
        forceLayout()
        requestLayout()
        // 延迟但加重试机制
        loadBlurWhenReady(roundingRadius, blur, 0)
    }

    /**
     * When the rect is null, the load is posted again with retryCount 1, 2 and then 3, so loadBlur
     * gets at most four attempts before the request is silently dropped; errors thrown by loadBlur
     * are logged, not rethrown.
     */
    private fun loadBlurWhenReady(radius: Int, sample: Int, retryCount: Int) {
        post {
            val rect = getRect()
            if (rect != null) {
                try {
                    loadBlur(radius, sample, rect)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "showBlur error ${e.message}")
                }
            } else if (retryCount < 3) {
                // 尚未完成布局时重新 post，最多重试 3 次
                loadBlurWhenReady(radius, sample, retryCount + 1)
            }
        }
    }

    /**
     * A path counts only when it is non-empty and names an existing file; otherwise null lets the
     * caller fall through to the next source.
     */
    private fun usableWallpaperPath(path: String?): String? {
        if (TextUtils.isEmpty(path).not() && File(path!!).exists()) return path
        return null
    }

    /** 和真正加载一致的 source 选择，用于 cache signature */
    private fun wallpaperSourceKey(): String {
        return usableWallpaperPath(sys.HomeBackground.file_path)
            ?: usableWallpaperPath(sys.background.file_path)
            ?: "default:${R.drawable.bg_light_new_home3}"
    }

    private fun wallpaperLoadModel(): Any {
        return usableWallpaperPath(sys.HomeBackground.file_path)
            ?: usableWallpaperPath(sys.background.file_path)
            ?: R.drawable.bg_light_new_home3
    }

    private fun loadBlur(radius: Int, sample: Int, rect: Rect) {
        if (rect.width() == 0 || rect.height() == 0) return

        // The transforms run in the listed order, so the crop rectangle, which is in screen
        // coordinates, is applied after the bitmap is scaled to the screen size; the signature
        // stops cached results for one wallpaper from serving another.
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig()
            .signature(ObjectKey(wallpaperSourceKey()))
            .transform(CenterCropTransformation(DensityUtils.getScreenWidth(context), DensityUtils.getScreenHeight(context)), RectCropTransformation(rect), BlurTransformation(sample), RoundedCorners(DensityUtils.dp2px(context, radius.toFloat())))
        LogUtils.d(TAG, "${DensityUtils.dp2px(context, radius.toFloat())}")
        Glide.with(this).clear(this)
        Glide.with(this)
            .load(wallpaperLoadModel())   // 每次重新读 path
            .apply(options)
            .into(this)

        // 强制立即重绘（可选，但能立即刷新 ImageView）
        invalidate()
    }
}
