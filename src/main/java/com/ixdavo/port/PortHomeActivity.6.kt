package com.ixdavo.port

import android.graphics.PixelFormat
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.base.utils.Util
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceRoundView
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.NewRoomItemAdapter
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.isFastClick

// Code that drives the face-recognition canvas on the home and face pages: its layout,
// its wallpaper and its overlay. Members used here but declared elsewhere in this class:
//   private fun contactCall(item: Phonebook.ItemG)
//   private fun preFace2()
//   private fun homeBottomItems(): List<HomePageItemConfig>
//   private fun applyS414ClBottomPlaceholder(clBottom: View?, bottomEmpty: Boolean)
//   private fun finishHomeFaceLayoutAndStart()
//   private fun rememberHomeFaceOsd(canvas: View)
//   private fun applyFaceOsdAndMask(canvas: View)
//   private fun applyS414FaceCanvasHeight(conciergeOn: Boolean)
class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    private val TAG = javaClass.simpleName
    private var backgrounding = false
    private var mNewRoomItemAdapter: NewRoomItemAdapter? = null
    private lateinit var faceCanvas: View
    private var mOsdLayout: RelativeLayout? = null

    private fun faceCanvas(): View {
        // Page 0 uses the home include; every other page uses the face include.
        val include = findViewById<View>(if (currentPage == 0) R.id.include_home else R.id.include_face)
        return include.findViewById(R.id.face_canvas) ?: throw IllegalStateException("face_canvas not found")
    }

    private fun starFace() {
        if (suppressHomeFace || SysSpecial.face.enable == 0) return
        val view = faceCanvas()
        val w = view.right - view.left
        val h = view.bottom - view.top
        // Nothing is sent and faceStart stays false until the view has been laid out larger than
        // 16 px each way.
        if (w > 16 && h > 16) {
            faceStart = true
            showFaceBg(true)
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Sends screen-absolute x, y, w, h, e.g. a 600x400 canvas at (0, 300) gives x=0,
            // y=300, w=600, h=400.
            val s = dmsg()
            val p = dxml()
            p.setInt("/params/x", location[0])
            p.setInt("/params/y", location[1])
            p.setInt("/params/w", w)
            p.setInt("/params/h", h)
            s.to("/face/osd", p.toString())
        }
    }

    /** 910D / 904D：按全屏设置调整人脸预览区位置/大小 */
    private fun adjustFaceCanvasLayout() {
        if (Model.is910D || Model.is904D) {
            val faceCanvas = findViewById<View>(R.id.include_face).findViewById<View>(R.id.face_canvas)
            if (SysSpecial.face.fullscreen == 1) {
                val params = faceCanvas.layoutParams as ConstraintLayout.LayoutParams
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.topMargin = DensityUtils.dp2px(this, 125f)
                faceCanvas.layoutParams = params
                findViewById<TextView>(R.id.tvFaceInfo).visibility = View.GONE
            } else {
                val params = faceCanvas.layoutParams as ConstraintLayout.LayoutParams
                // Height 0 means match constraints in ConstraintLayout.
                params.height = 0
                params.topMargin = DensityUtils.dp2px(this, 295f)
                faceCanvas.layoutParams = params
                findViewById<TextView>(R.id.tvFaceInfo).visibility = View.VISIBLE
            }
            // Clearing faceStart lets processFaceOnHome start the face again.
            faceStart = false
            return
        }
    }

    private fun starQR() {
        val view = faceCanvas()
        val w = view.right - view.left
        val h = view.bottom - view.top
        if (w > 16 && h > 16) {
            faceStart = true
            showFaceBg(true)

            val location = IntArray(2)
            view.getLocationOnScreen(location)

            val s = dmsg()
            val p = dxml()
            p.setInt("/params/x", location[0])
            p.setInt("/params/y", location[1])
            p.setInt("/params/w", w)
            p.setInt("/params/h", h)
            s.to("/face/osd", p.toString())
        }
    }

    private fun stopFace(isQrcodePage: Boolean = false) {
        mOsdLayout?.let { it.visibility = View.GONE }
        showOsdResult = false
        Constants.stopFace(true, if (isQrcodePage) 2 else 0)
        faceStart = false
        showFaceBg(false)
    }

    private fun showFaceBg(isShow: Boolean) {
        if (!Model.is907D || !SysTalk.mFaceBoot) return
        // Hiding is always allowed; only showing is blocked while backgrounding or suppressed.
        if (isShow && (backgrounding || suppressHomeFace)) return
        if (isShow) {
            faceCanvas = faceCanvas()
            // A height of 0 means the view is not laid out yet, so the overlay is placed after the
            // next layout pass.
            if (faceCanvas.height == 0) {
                faceCanvas.post { showFaceBgInternal(true) }
            } else {
                showFaceBgInternal(true)
            }
        } else {
            showFaceBgInternal(false)
        }
    }

    /**
     * The home page prefers HomeBackground, then the general background; "" makes the caller use a
     * built-in drawable.
     */
    private fun wallpaperPath(inHomePage: Boolean = false): String = when {
        inHomePage && !TextUtils.isEmpty(sys.HomeBackground.file_path) -> sys.HomeBackground.file_path
        !TextUtils.isEmpty(sys.background.file_path) -> sys.background.file_path
        else -> ""
    }

    private var faceRoundView: FaceRoundView? = null
    private val faceRoundParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

    /** 已載入壁紙的「路徑|模糊」鍵，與 [wallpaperPath] 一致時跳過重新載入 */
    private var faceRoundWallpaperLoaded: String? = null

    private fun initFaceRoundView() {
        // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
        faceRoundParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the activity.
        faceRoundParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        faceRoundParams.format = PixelFormat.TRANSLUCENT
        if (faceRoundView == null) {
            faceRoundView = FaceRoundView(this, null)
            // A new view has no wallpaper yet, so the key is cleared to force a load.
            faceRoundWallpaperLoaded = null
        }
        // WindowManager.addView throws if the view is already attached, so it is added only when
        // it has no parent.
        if (faceRoundView?.parent == null) {
            windowManager.addView(faceRoundView, faceRoundParams)
        }
        faceRoundView?.visibility = View.GONE
    }

    /** 壁紙路徑與模糊設定相同時不再 [FaceRoundView.setBackground] */
    private fun refreshFaceRoundWallpaper() {
        val v = faceRoundView ?: return
        // -1, the value before any page is chosen, counts as the home page.
        val inHome = currentPage == 0 || currentPage == -1
        val path = wallpaperPath(inHomePage = inHome)
        val blurEffect = !inHome
        // Key example: "bg.jpg|true"; an empty path gives "|false" or "|true".
        val key = "$path|$blurEffect"
        if (key == faceRoundWallpaperLoaded) return
        faceRoundWallpaperLoaded = key
        if (TextUtils.isEmpty(path)) {
            val def = if (blurEffect) R.drawable.bg_light_new_home2 else R.drawable.bg_light_new_home3
            v.setBackground(def)
        } else {
            v.setBackground(path, blurEffect)
        }
    }

    private fun showFaceBgInternal(isShow: Boolean) {
        try {
            if (isShow) {
                initFaceRoundView()
                val loc = IntArray(2)
                faceCanvas.getLocationOnScreen(loc)
                // Screen coordinates; a canvas at y=300 with height 400 spans 300 to 700.
                val viewTop = loc[1].toFloat()
                val viewBottom = viewTop + faceCanvas.height
                faceRoundView?.setDimensions(viewTop, viewBottom)
                refreshFaceRoundWallpaper()
                faceRoundView?.visibility = View.VISIBLE
            } else {
                faceRoundView?.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.i(TAG, "showFaceBgInternal error : $e")
        }
    }


    private fun processFaceOnHome() {
        if (!Model.is907D || !SysTalk.mFaceBoot) return
        if (SysSpecial.face.enable == 0) return
        val layout = HomePageHelper.mConfig.layout
        if (layout != 0 && layout != 4) return
        if (backgrounding || suppressHomeFace || currentPage != 0) return
        if (waitingHomeFaceLayout) return
        val canvas = findViewById<View>(R.id.include_home).findViewById<View>(R.id.face_canvas) ?: return
        if (canvas.visibility != View.VISIBLE) return
        if (faceStart) return

        // Reposts itself each frame until the canvas is wider and taller than 16 px.
        if (canvas.width <= 16 || canvas.height <= 16) {
            canvas.post { processFaceOnHome() }
            return
        }

        // Order matters: preFace2, then starFace sends the geometry, and the OSD and mask are
        // applied a frame later.
        preFace2()
        starFace()
        rememberHomeFaceOsd(canvas)
        canvas.post { applyFaceOsdAndMask(canvas) }
    }

    private var waitingHomeFaceLayout: Boolean = false
    private var lastHomeFaceOsd: String = ""

    /** S414 首页：按布局与人脸开关显示或隐藏人脸区域，高度就绪后启动人脸 */
    private fun updateS414HomeFaceLayout() {
        if (!Model.is907D || currentPage != 0) return
        val canvas = findViewById<View>(R.id.include_home).findViewById<View>(R.id.face_canvas) ?: return
        val layout = HomePageHelper.mConfig.layout
        // && binds tighter than ||, so this reads (layout is neither 0 nor 4) or face is disabled.
        if (layout != 0 && layout != 4 || SysSpecial.face.enable == 0) {
            waitingHomeFaceLayout = false
            lastHomeFaceOsd = ""
            stopFace()
            canvas.visibility = View.GONE
            applyS414ClBottomPlaceholder(
                findViewById<View>(R.id.include_bottom)?.findViewById(R.id.cl_bottom),
                homeBottomItems().isEmpty())
        } else {
            canvas.visibility = View.VISIBLE
            applyS414ClBottomPlaceholder(
                findViewById<View>(R.id.include_bottom)?.findViewById(R.id.cl_bottom),
                homeBottomItems().isEmpty())
            val conciergeOn = if (SysConcierge.enable == 1 && sys.panel.mode != 2) true else false
            applyS414FaceCanvasHeight(conciergeOn)
            // processFaceOnHome returns early while this flag is set.
            waitingHomeFaceLayout = true
            canvas.requestLayout()
            // With no bottom items, the height is applied again after include_bottom has had a
            // layout pass, then the start follows on a later frame.
            val finishAfterHeight: () -> Unit = {
                applyS414FaceCanvasHeight(conciergeOn)
                canvas.requestLayout()
                canvas.post {
                    if (canvas.isLaidOut && canvas.height > 16) {
                        finishHomeFaceLayoutAndStart()
                    } else {
                        // Only one extra frame is waited; finishHomeFaceLayoutAndStart then runs
                        // whatever the height is.
                        canvas.post { finishHomeFaceLayoutAndStart() }
                    }
                }
            }
            if (homeBottomItems().isEmpty()) {
                // The elvis fallback runs only when include_bottom is not found, because post
                // itself returns a non-null Boolean.
                findViewById<View>(R.id.include_home).findViewById<View>(R.id.include_bottom)
                    ?.post { finishAfterHeight() }
                    ?: canvas.post { finishAfterHeight() }
            } else {
                canvas.post {
                    if (canvas.isLaidOut && canvas.height > 16) {
                        finishHomeFaceLayoutAndStart()
                    } else {
                        canvas.post { finishHomeFaceLayoutAndStart() }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.d(TAG, "onStop")
        // Page 8 is treated as the QR page and stops with mode 2.
        stopFace(currentPage == 8)
        // Blocks showFaceBg(true) and processFaceOnHome until cleared.
        backgrounding = true
        mOk = false
        // Drops the static reference so the companion does not hold the stopped activity.
        mContext = null
    }

    private fun initRoom() {
        mNewRoomItemAdapter = NewRoomItemAdapter()
        findViewById<RecyclerView>(R.id.rvRoom).layoutManager =
            GridLayoutManager(this, if (Model.isAndroid10) 2 else 3)
        findViewById<RecyclerView>(R.id.rvRoom).adapter = mNewRoomItemAdapter
        mNewRoomItemAdapter?.setOnItemClickListener { _, _, position ->
            if (isFastClick(500)) return@setOnItemClickListener
            mNewRoomItemAdapter?.getItem(position)?.let { callByContact(it) }
        }
        mNewRoomItemAdapter?.setNameTextSize(utils.getDimensionFromTheme(this, R.attr.room_name_text_size))
    }

    fun callByContact(item: Phonebook.ItemG) {
        // Only type-2 items have their number rewritten; the type is assigned back unchanged.
        item.type = if (item.type == 2) {
            if (Constants.sip2State == 1 || (!CloudHelper.isCloudOrCMSEnable && Constants.sipState == 1)) {
                item.number = if (item.number.startsWith("sip:") && item.number.contains("@")) {
                    // "sip:600@host" splits into 2 parts, so realm_port is appended; 3 parts means
                    // a port is already present.
                    if (item.number.split(":").size > 2) {  //sip:600@192.168.1.248:5061
                        item.number
                    } else {
                        if (item.sipAccount == 2) {
                            item.number + ":" + sys.sip2.realm_port
                        } else {
                            item.number + ":" + sys.sip.realm_port
                        }
                    }
                } else {
                    if ((CloudHelper.isCloudOrCMSEnable || item.sipAccount == 2) && Constants.sip2State == 1) {
                        // substring(4) drops the first four characters of proxy and throws if
                        // proxy is shorter than four characters.
                        Util.appendSip(item.number + "@" + sys.sip2.proxy.substring(4))
                    } else {
                        if (item.sipAccount == 1 && Constants.sipState == 1) {
                            Util.appendSip(item.number + "@" + sys.sip.proxy.substring(4))
                        } else {
                            Util.appendSip(item.number)
                        }
                    }
                }
            }
            item.type
        } else item.type
        contactCall(item)
        Log.e("morgan", "callByContact item:$item ")
    }

    companion object {
        /**
         * Companion state is shared by all instances and outlives a recreated activity.
         */
        private var showOsdResult = false

        private var currentPage = -1
        private var faceStart = false
        private var mOk: Boolean = false
        private var mContext: PortHomeActivity? = null

        @Volatile
        private var suppressHomeFace: Boolean = false
    }

}
