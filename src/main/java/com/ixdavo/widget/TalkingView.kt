/*
 * Draws three concentric translucent circles in the middle of the view and, once started, animates
 * their radii and alphas together as a looping two-second pulse. The init block fixes each ring's
 * min and max radius as an offset from one base radius, which Model.isAndroid10() picks. start
 * defers startAnimator until after layout, and the animator listeners write the radius fields and
 * paint alphas that onDraw reads. stop cancels the set and puts back the radii and alphas set at
 * construction.
 */
package com.ixdavo.widget

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model

class TalkingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var TAG = javaClass.simpleName

    /**
     * Base radius that every ring bound is offset from, so changing it shifts all six bounds
     * together.
     */
    private var radiusPic = 0f

    private var radius0Min = 0f
    private var radius0Max = 0f
    private var radius1Min = 0f
    private var radius1Max = 0f
    private var radius2Min = 0f
    private var radius2Max = 0f

    /**
     * Current radii, written by the animator listeners and stop and read by onDraw; each starts at
     * its ring's minimum.
     */
    private var mRadius0 = 0f
    private var mRadius1 = 0f
    private var mRadius2 = 0f

    private val mPaint0 = Paint().apply {
        color = Color.argb(26, 216, 216, 216)
        isAntiAlias = true
    }

    private val mPaint1 = Paint().apply {
        color = Color.argb(26, 216, 216, 216)
        isAntiAlias = true
    }

    private val mPaint2 = Paint().apply {
        // Alpha 0, so the innermost ring stays invisible until its alpha animator raises it.
        color = Color.argb(0, 216, 216, 216)
        isAntiAlias = true
    }

    private var mAnimatorSet: AnimatorSet? = null

    init {
        if (Model.isAndroid10()) {
            radiusPic = DensityUtil.dip2px(context, 50.0f).toFloat()

            radius0Min = radiusPic + DensityUtil.dip2px(context, 21.0f)
            radius0Max = radiusPic + DensityUtil.dip2px(context, 78.0f)
            radius1Min = radiusPic + DensityUtil.dip2px(context, 8.0f)
            radius1Max = radiusPic + DensityUtil.dip2px(context, 51.0f)
            // The only bound below the base radius: with offsets 50 and 12 it starts 12 units
            // inside the base circle.
            radius2Min = radiusPic - DensityUtil.dip2px(context, 12.0f)
            radius2Max = radiusPic + DensityUtil.dip2px(context, 29.0f)

        } else {
            radiusPic = DensityUtil.dip2px(context, 100.0f).toFloat()

            radius0Min = radiusPic + DensityUtil.dip2px(context, 42.0f)
            radius0Max = radiusPic + DensityUtil.dip2px(context, 156.0f)
            radius1Min = radiusPic + DensityUtil.dip2px(context, 16.0f)
            radius1Max = radiusPic + DensityUtil.dip2px(context, 102.0f)
            radius2Min = radiusPic - DensityUtil.dip2px(context, 24.0f)
            radius2Max = radiusPic + DensityUtil.dip2px(context, 58.0f)
        }

        mRadius0 = radius0Min
        mRadius1 = radius1Min
        mRadius2 = radius2Min
    }

    /**
     * Only logs; sizing is left entirely to View.onMeasure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        LogUtils.d(TAG, "onMeasure widthMeasureSpec $widthMeasureSpec")
        LogUtils.d(TAG, "onMeasure width $width")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Circles are drawn in the order 0, 1, 2, so each later one paints over the earlier ones.
        canvas.drawCircle(width / 2f, height / 2f, mRadius0, mPaint0)
        canvas.drawCircle(width / 2f, height / 2f, mRadius1, mPaint1)
        canvas.drawCircle(width / 2f, height / 2f, mRadius2, mPaint2)
    }

    fun start() {
        LogUtils.d(TAG, "start width $measuredWidth")
        // Defer until the view has been laid out
        post { startAnimator() }
    }

    private fun startAnimator() {
        val animatorSize0 = ValueAnimator.ofFloat(radius0Min, radius0Max).apply {
            // -1 is ValueAnimator.INFINITE, so each animator loops until the set is cancelled.
            repeatCount = -1
            addUpdateListener {
                mRadius0 = it.animatedValue as Float
                // Only this listener invalidates; the other five only change fields, which the
                // redraw requested here picks up.
                invalidate()
            }
        }
        val animatorAlpha0 = ValueAnimator.ofFloat(0.1f, 0.0f).apply {
            repeatCount = -1
            addUpdateListener {
                val value = it.animatedValue as Float
                // 0.1 down to 0.0 gives alpha 25 down to 0, since 255 * 0.1 = 25.5 truncates to
                // 25.
                mPaint0.alpha = (255 * value).toInt()
            }
        }
        val animatorSize1 = ValueAnimator.ofFloat(radius1Min, radius1Max).apply {
            repeatCount = -1
            addUpdateListener {
                mRadius1 = it.animatedValue as Float
            }
        }
        val animatorAlpha1 = ValueAnimator.ofFloat(0.1f, 0.05f).apply {
            repeatCount = -1
            addUpdateListener {
                val value = it.animatedValue as Float
                mPaint1.alpha = (255 * value).toInt()
            }
        }
        val animatorSize2 = ValueAnimator.ofFloat(radius2Min, radius2Max).apply {
            repeatCount = -1
            addUpdateListener {
                mRadius2 = it.animatedValue as Float
            }
        }
        // Three keyframes: alpha rises from 0 to 25 over the first half of each cycle, then falls
        // to 12 (255 * 0.05 = 12.75 truncated).
        val animatorAlpha2 = ValueAnimator.ofFloat(0.0f, 0.1f, 0.05f).apply {
            repeatCount = -1
            addUpdateListener {
                val value = it.animatedValue as Float
                mPaint2.alpha = (255 * value).toInt()
            }
        }

        // Cancels any earlier set so that repeated start calls do not leave two sets writing the
        // same fields.
        mAnimatorSet?.cancel()
        mAnimatorSet = AnimatorSet().apply {
            // The set's duration overrides each child's, so all six animators share one 2000 ms
            // cycle and stay in step.
            duration = 2000
        }
        mAnimatorSet?.playTogether(
            animatorSize0,
            animatorAlpha0,
            animatorSize1,
            animatorAlpha1,
            animatorSize2,
            animatorAlpha2
        )
        mAnimatorSet?.start()
    }

    fun stop() {
        LogUtils.d(TAG, "stop")

        mAnimatorSet?.cancel()

        // Cancelling leaves the fields at their last animated values, so the rest state is written
        // back explicitly.
        mRadius0 = radius0Min
        mRadius1 = radius1Min
        mRadius2 = radius2Min

        mPaint0.alpha = 26
        mPaint1.alpha = 26
        mPaint2.alpha = 0

        // No listener runs after the cancel, so a redraw is requested here to show the reset
        // state.
        invalidate()
    }
}
