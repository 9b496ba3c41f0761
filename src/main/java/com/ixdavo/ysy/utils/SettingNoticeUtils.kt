/*
 * Sets up Alibaba Cloud push notifications: the sound, the large and small icons, custom
 * notification styles and where incoming messages go. The overloads that take a resource name turn
 * it into a resource ID in the app's own package, and they log an error instead of throwing when
 * the name is not found. Drawable inputs go through drawable2Bitmap before they reach the push
 * service. Custom styles are registered with CustomNotificationBuilder under a caller-chosen ID,
 * and the result goes to an optional Callback. The object holds no state; each setter fetches the
 * push service again.
 */
package com.ixdavo.ysy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes

import com.alibaba.sdk.android.push.AliyunMessageIntentService
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.notification.AdvancedCustomPushNotification
import com.alibaba.sdk.android.push.notification.BasicCustomPushNotification
import com.alibaba.sdk.android.push.notification.CustomNotificationBuilder

/**
 * @describe 设置服务推送通知
 */

object SettingNoticeUtils {

    /**
     * 获取云推送实例
     */
    fun getCloudPushService(): CloudPushService {
        // Every setter calls this each time instead of keeping a field, so the object holds no
        // reference to the service.
        return PushServiceFactory.getCloudPushService()
    }

    /**
     * Resources.getIdentifier returns 0 when the app's package has no resource of that type and
     * name, which is why every caller checks for 0.
     */
    private fun getIdentifier(context: Context, defType: String, resName: String) =
            context.resources.getIdentifier(resName, defType, context.packageName)

    private fun getRawIdentifier(context: Context, resName: String) =
            getIdentifier(context, "raw", resName)

    private fun getDrawableIdentifier(context: Context, resName: String) =
            getIdentifier(context, "drawable", resName)

    private fun getRawPath(context: Context, identifier: Int) =
            "android.resource://${context.packageName}/$identifier"

    /**
     * A BitmapDrawable hands back its own backing bitmap. A NinePatchDrawable is drawn into a new
     * bitmap at its intrinsic size. Any other drawable type gives null, which callers log.
     */
    fun drawable2Bitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        } else if (drawable is NinePatchDrawable) {
            // Non-opaque drawables get ARGB_8888 so their alpha is kept; opaque ones use RGB_565,
            // which takes two bytes per pixel instead of four.
            val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    if (drawable.opacity != PixelFormat.OPAQUE)
                        Bitmap.Config.ARGB_8888
                    else
                        Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            // The bounds must be set before draw, or the nine-patch would draw into whatever
            // bounds it already has and might not fill the bitmap.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.draw(canvas)
            return bitmap
        } else {
            return null
        }
    }

    /**
     * 设置服务推送通知音频路径
     */
    fun setNotifSound(path: String) {
        // The path goes to the push service as given, with no check that the file exists.
        getCloudPushService().setNotificationSoundFilePath(path)
    }

    /**
     * 设置服务推送通知音频路径
     * 先将音频资源放在资源目录 res/raw 下
     */
    fun setNotifSound(context: Context, resName: String) {
        val identifier = getRawIdentifier(context, resName)
        // A missing raw resource is only logged, so the sound set earlier stays in place.
        if (identifier != 0) {
            val rawPath = getRawPath(context, identifier)
            getCloudPushService().setNotificationSoundFilePath(rawPath)
        } else {
            LogUtils.e("SettingNoticeUtils", "未发现资源: $resName")
        }
    }

    /**
     * 设置服务推送通知图标
     * @param bitmap 需要 Bitmap 对象
     */
    fun setNotifIcon(bitmap: Bitmap) {
        getCloudPushService().setNotificationLargeIcon(bitmap)
    }

    /**
     * 设置服务推送通知图标
     * @param drawableResId 需要提供图片的 Drawable 资源 ID
     */
    fun setNotifIcon(context: Context, @DrawableRes drawableResId: Int) {
        // decodeResource returns null when the resource cannot be decoded as a bitmap, for example
        // an XML drawable.
        val bitmap = BitmapFactory.decodeResource(context.resources, drawableResId)
        if (bitmap != null) {
            getCloudPushService().setNotificationLargeIcon(bitmap)
        } else LogUtils.e("SettingNoticeUtils", "图片资源不存在: $drawableResId")
    }

    /**
     * 设置服务推送通知图标
     * @param drawable 需要 Drawable 对象
     */
    fun setNotifIcon(drawable: Drawable) {
        val bitmap = drawable2Bitmap(drawable)
        if (bitmap != null) {
            getCloudPushService().setNotificationLargeIcon(bitmap)
        } else {
            LogUtils.e("SettingNoticeUtils", "图片资源不存在")
        }
    }

    /**
     * 设置服务推送通知图标
     * 先将需要的图片放在资源目录 res/drawable 下
     */
    fun setNotifIcon(context: Context, resName: String) {
        val identifier = getDrawableIdentifier(context, resName)
        if (identifier != 0) {
            val drawable = context.resources.getDrawable(identifier)
            // Only bitmap and nine-patch drawables turn into a bitmap, so a valid ID of another
            // drawable type still ends in the error log.
            val bitmap = drawable2Bitmap(drawable)
            if (bitmap != null) {
                getCloudPushService().setNotificationLargeIcon(bitmap)
            } else {
                LogUtils.e("SettingNoticeUtils", "图片资源不存在: $resName")
            }
        } else LogUtils.e("SettingNoticeUtils", "图片资源不存在: $resName")
    }

    /**
     * 设置服务推送通知小图标
     * 先将需要的图片放在资源目录 res/drawable 下
     */
    fun setNotifSmallIcon(context: Context, resName: String) {
        val identifier = getDrawableIdentifier(context, resName)
        if (identifier != 0) {
            // The small icon takes the resource ID itself, not a decoded bitmap.
            getCloudPushService().setNotificationSmallIcon(identifier)
        } else LogUtils.e("SettingNoticeUtils", "图片资源不存在: $resName")
    }

    /**
     * 基础自定义通知样式设置
     * @param drawableResId 状态栏显示图标
     * @param remindType 通知提醒方式
     * @param notifiId pushServer 通知 ID 通知标识符 用来在同样的通知样式下区分不同的通知
     * @param isBuildWhenAppInForeground 控制 APP 在前台运行时是否显示通知 false则不显示通知
     * @param isServerOptionFirst 通知在服务器设置的标记 手机设置 false 服务器设置 true
     */
    @JvmOverloads
    fun setBasicCusNotif(
            drawableResId: Int,
            remindType: Int,
            notifiId: Int,
            isBuildWhenAppInForeground: Boolean,
            isServerOptionFirst: Boolean,
            callback: Callback? = null
    ) {
        val basicCustomPushNotification = BasicCustomPushNotification().apply {
            setStatusBarDrawable(drawableResId)
            setRemindType(remindType)
            setBuildWhenAppInForeground(isBuildWhenAppInForeground)
            setServerOptionFirst(isServerOptionFirst)
        }
        val builder = CustomNotificationBuilder.getInstance()
        // The returned Boolean reports whether the builder accepted the style for this ID.
        val setCusNotifSuccess = builder.setCustomNotification(notifiId, basicCustomPushNotification)
        // Without a callback the success flag is dropped; @JvmOverloads lets Java callers leave
        // the callback out.
        callback?.isSuccess(setCusNotifSuccess)
    }

    /**
     * 高级自定义通知样式设置
     * @param layoutResId 自定义布局
     * @param iconResId 自定义布局中图标 Id
     * @param titleIdRes 自定义布局中标题 Id
     * @param contentIdRes 自定义布局中内容 Id
     * @param isBuildWhenAppInForeground 控制 APP 在前台运行时是否显示通知 false则不显示通知
     * @param remindType 通知提醒方式
     * @param isServerOptionFirst 通知在服务器设置的标记 手机设置 false 服务器设置 true
     * @param notifiId pushServer 通知 ID 通知标识符 用来在同样的通知样式下区分不同的通知
     */
    @JvmOverloads
    fun setAdvCusNotf(
            @LayoutRes layoutResId: Int,
            @DrawableRes iconResId: Int,
            @IdRes titleIdRes: Int,
            @IdRes contentIdRes: Int,
            isBuildWhenAppInForeground: Boolean,
            isServerOptionFirst: Boolean,
            remindType: Int,
            notifiId: Int,
            callback: Callback? = null
    ) {
        // The layout, icon, title and content IDs must be passed in this order.
        val advancedCustomPushNotification = AdvancedCustomPushNotification(
                layoutResId,
                iconResId,
                titleIdRes,
                contentIdRes).apply {
            setServerOptionFirst(isServerOptionFirst)
            setRemindType(remindType)
            setBuildWhenAppInForeground(isBuildWhenAppInForeground)
        }
        val builder = CustomNotificationBuilder.getInstance()
        val setCusNotifSuccess = builder
                .setCustomNotification(notifiId, advancedCustomPushNotification)
        callback?.isSuccess(setCusNotifSuccess)
    }

    /**
     * Receives the Boolean that CustomNotificationBuilder returns for a style registration.
     */
    interface Callback {
        fun isSuccess(isSuccess: Boolean)
    }

    /**
     * 设置自定义服务推送通知类
     * 重写该类可以接收控制台或服务器传来的参数
     */
    fun setIntentService(clazz: Class<out AliyunMessageIntentService>) {
        // Both this and setBroadcastReceiver call setPushIntentService, so whichever of the two
        // runs last decides where messages go.
        getCloudPushService().setPushIntentService(clazz)
    }

    /**
     * 设置广播接收器
     * 点击通知时 请在广播接收器中完成跳转复写逻辑
     */
    fun setBroadcastReceiver() {
        // Passing null removes any service class set by setIntentService.
        getCloudPushService().setPushIntentService(null)
    }

}
