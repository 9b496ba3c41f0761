/*
 * Draws a background bitmap stretched over the whole view, then clears a full-width band above
 * faceCanvasTop, a full-width band below faceCanvasBottom and a rounded window between them inset
 * by 8dp, so the background shows only in the side strips around that window. The bitmap comes
 * from a stored path, a bundled drawable, or whatever setBackground is given. Glide decodes it
 * with caching off into a CustomTarget, and the result is copied into backgroundBitmap under a
 * lock before a redraw is posted. setDimensions supplies the band edges.
 */
package com.ixdavo.panel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import jp.wasabeef.glide.transformations.BlurTransformation
import java.io.File

class FaceRoundView : View {

    /**
     * The background path is chosen in order: the home background path, then the general
     * background path, then the bundled drawable.
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        // 使用软件图层，使 CLEAR 混合模式生效
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        var bac_path = ""
        if(!TextUtils.isEmpty(sys.HomeBackground.file_path)){
            bac_path = sys.HomeBackground.file_path
        }else if(!TextUtils.isEmpty(sys.background.file_path)){
            bac_path = sys.background.file_path
        }
        if(bac_path.isNotEmpty()) loadFromPath(bac_path) else loadFromResource(R.drawable.bg_light_new_home3)
    }

    /**
     * With density 2.0, dpToPx(8f) gives 16px.
     */
    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    private val TAG = "FaceRoundView"

    private var faceCanvasTop: Float = 0f
    private var faceCanvasBottom: Float = 0f

    /**
     * Until this is called, both edges are 0. That leaves topRect and middleRect with zero height
     * while bottomRect spans the whole view, so the entire view is cleared.
     */
    fun setDimensions(faceCanvasTop: Float, faceCanvasBottom: Float) {
        this.faceCanvasTop = faceCanvasTop
        this.faceCanvasBottom = faceCanvasBottom
        updateRects()
        invalidate()
        Log.i(TAG,"setDimensions : FaceRoundView=$width---$height,faceCanvas=$faceCanvasTop---$faceCanvasBottom")
    }

    /**
     * All three rects depend on width and height, so a resize must rebuild them.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateRects()
    }

    @Volatile
    private var backgroundBitmap: Bitmap? = null

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * CLEAR turns every destination pixel it covers fully transparent, which needs the software
     * layer set in the constructor.
     */
    private val transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val middleRect = RectF()
    private val topRect = RectF()
    private val bottomRect = RectF()

    /**
     * With width 1080, density 2, top 200 and bottom 900: topRect is 0,0,1080,200; middleRect is
     * 16,200,1064,900; bottomRect is 0,900,1080,height.
     */
    private fun updateRects() {
        val padding = dpToPx(8f)
        topRect.set(0f, 0f, width.toFloat(), faceCanvasTop)
        middleRect.set(padding, faceCanvasTop, (width - padding), faceCanvasBottom)
        bottomRect.set(0f, faceCanvasBottom, width.toFloat(), height.toFloat())
    }

    /**
     * Any earlier load is cleared first so its late result cannot replace this one. A Bitmap is
     * applied at once. An Int resource ignores blur. Other types fall back to a bundled drawable
     * picked by blur.
     */
    fun setBackground(source: Any, blur: Boolean = false) {
        Log.i(TAG,"source=$source blur=$blur")
        cancelPendingLoad()
        when (source) {
            is Bitmap -> updateBitmapDirectly(source)
            is Uri -> loadFromUri(source, blur)
            is String -> loadFromPath(source, blur)
            is Int -> loadFromResource(source)
            else -> loadFromResource(if (blur) R.drawable.bg_light_new_home2 else R.drawable.bg_light_new_home3)
        }
    }

    private val bitmapLock = Any()

    private var pendingTarget: CustomTarget<Bitmap>? = null

    /**
     * Clearing through Glide cancels the request and stops its callback from firing.
     */
    private fun cancelPendingLoad() {
        pendingTarget?.let { Glide.with(context).clear(it) }
        pendingTarget = null
    }

    /**
     * The previous bitmap is recycled before the new copy replaces it, so only one copy is held at
     * a time.
     */
    private fun updateBitmapDirectly(bitmap: Bitmap) {
        synchronized(bitmapLock) {
            backgroundBitmap?.recycle()
            // 直接复制位图以确保独立生命周期
            backgroundBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        // postInvalidate works off the UI thread, unlike invalidate.
        postInvalidate() // 异步通知UI线程重绘
    }

    /**
     * Both disk and memory caches are skipped, so every load decodes afresh.
     */
    private fun loadFromResource(resId: Int) {
        pendingTarget = Glide.with(context)
            .asBitmap()
            .load(resId)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    updateBitmapDirectly(resource)
                }
                // Nothing to release, because updateBitmapDirectly keeps its own copy.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * An empty path falls back to the bundled drawable: home2 when blurred, home3 otherwise.
     */
    private fun loadFromPath(path: String, blur: Boolean = false) {
        if (TextUtils.isEmpty(path)) {
            loadFromResource(if (blur) R.drawable.bg_light_new_home2 else R.drawable.bg_light_new_home3)
        } else {
            var requestBuilder = Glide.with(context)
                .asBitmap()
                .load(File(path))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)

            // CenterCrop runs first, then a blur of radius 18 is applied to the cropped bitmap.
            if (blur) {
                requestBuilder = requestBuilder.apply(
                    RequestOptions()
                        .transform(CenterCrop(), BlurTransformation(18))
                )
            }

            pendingTarget = requestBuilder.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    updateBitmapDirectly(resource)
                }
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * Uses the same pipeline as loadFromPath but has no empty-input fallback.
     */
    private fun loadFromUri(uri: Uri, blur: Boolean = false) {
        var requestBuilder = Glide.with(context)
            .asBitmap()
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        if (blur) {
            requestBuilder = requestBuilder.apply(
                RequestOptions()
                    .transform(CenterCrop(), BlurTransformation(18))
            )
        }

        pendingTarget = requestBuilder.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                updateBitmapDirectly(resource)
            }
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * The bitmap is drawn first and the holes cleared after, since CLEAR only erases what is
     * already on the canvas.
     */
    override fun onDraw(canvas: Canvas) {
        LogUtils.i(TAG, "onDraw")
        backgroundBitmap?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), backgroundPaint) }
        // The corner radius is 8 raw pixels, unlike the padding, which is converted from dp.
        canvas.drawRoundRect(middleRect, 8f, 8f, transparentPaint)
        canvas.drawRect(topRect, transparentPaint)
        canvas.drawRect(bottomRect, transparentPaint)
    }
}
