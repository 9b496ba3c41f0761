/*
 * Maps the configured model string (sys.special_advanced.model) and the build's fixed platform
 * code "904" to feature flags, limits and reported names. Most checks come in pairs: a no-argument
 * form reads the configured model and passes it to a form that takes a model string, so a
 * candidate model can be tested before it is saved. Platform tests compare the literal "904" with
 * each code, so only is904D holds and every flag built on the platform tests is fixed for this
 * build.
 */
package com.ixdavo.v700

import android.content.Context
import android.os.Build
import com.ixdavo.MyApplication

object Model {
    const val MODEL_DOOR = "Android Door Station"
    const val MODEL_TYPE_902D_B6 = "902D-B6"
    const val MODEL_TYPE_902D_B6_APP = "902D-B6 Smart Life"
    const val MODEL_TYPE_902D_B9 = "902D-B9"
    const val MODEL_TYPE_902D_B9_APP = "902D-B9 Smart Life"
    const val MODEL_TYPE_902D_B20 = "902D-B20"
    const val MODEL_TYPE_902D_B20_V20 = "D413"
    const val MODEL_TYPE_902D_D415 = "D415"

    const val MODEL_TYPE_S414 = "S414"

    const val MODEL_TYPE_S617 = "S617"
    const val MODEL_TYPE_S617_APP = "$MODEL_TYPE_S617 Smart Life"
    const val MODEL_TYPE_S615 = "S615"
    const val MODEL_TYPE_S615_APP = "$MODEL_TYPE_S615 Smart Life"

    const val MODEL_TYPE_910D_S617_PRO = "S617 Pro"
    const val MODEL_TYPE_2_WIRE = "B613-2"

    /**
     * These codes are what getReportModel returns for the matching display model when logo is 0;
     * for example "S617" is reported as "904D-B60".
     */
    const val MODEL_TYPE_902D_B6_OEM = "902D-B6"
    const val MODEL_TYPE_902D_B9_OEM = "902D-B9"
    const val MODEL_TYPE_902D_B20_OEM = "902D-B20"
    const val MODEL_TYPE_902D_B20_V20_OEM = "902D-B20(V2)"
    const val MODEL_TYPE_902D_D415_OEM = "902D-B66"

    const val MODEL_TYPE_S414_OEM = "907SD-C68"

    const val MODEL_TYPE_S617_OEM = "904D-B60"
    const val MODEL_TYPE_S615_OEM = "904D-B63"

    const val MODEL_TYPE_910D_S617_PRO_OEM = "910D-B60"

    // The platform code of this build is "904"
    fun getAllModel(): String {
        // With platform "904" only the second branch runs, giving "Android Door
        // Station;S615;S617".
        val sb = StringBuilder()
        sb.append(MODEL_DOOR).append(';')
        if ("904" == "902") {
            sb.append(MODEL_TYPE_902D_B6).append(';').append(MODEL_TYPE_902D_B9).append(';')
            sb.append(MODEL_TYPE_902D_B20).append(';')
            sb.append(MODEL_TYPE_902D_B20_V20).append(';')
            sb.append(MODEL_TYPE_902D_D415)
        } else if ("904" == "904") {
            sb.append(MODEL_TYPE_S615).append(';')
            sb.append(MODEL_TYPE_S617)
        } else if ("904" == "907") {
            sb.append(MODEL_TYPE_S414)
        } else if ("904" == "910") {
            sb.append(MODEL_TYPE_910D_S617_PRO)
        }
        return sb.toString()
    }

    fun isThreeRelays() = Model.isThreeRelays(sys.special_advanced.model)
    /**
     * is904D is true in this build, so this returns true for any model string.
     */
    fun isThreeRelays(model: String) = is904D() || model == MODEL_TYPE_S617 || model == MODEL_TYPE_S615
            || model == MODEL_TYPE_S617_APP || model == MODEL_TYPE_S615_APP

    fun isTwoRelays() = Model.isTwoRelays(sys.special_advanced.model)
    /**
     * The platform tests are false here, so only "B613-2" or "S414" make this true.
     */
    fun isTwoRelays(model: String) = is2Wire(model) || model == MODEL_TYPE_S414 || is907D() || is910D()


    fun isD413(model: String) = model == MODEL_TYPE_902D_B20_V20
    fun isDualCamera() = Model.isDualCamera(sys.special_advanced.model)
    fun isDualCamera(model: String) = model == MODEL_TYPE_S617 || model == MODEL_TYPE_S617_APP || model == MODEL_TYPE_S414 || model == MODEL_TYPE_902D_B20_V20 || model == MODEL_TYPE_910D_S617_PRO
    fun is2Wire() = Model.is2Wire(sys.special_advanced.model)
    fun is2Wire(model: String) = model == MODEL_TYPE_2_WIRE

    fun showInput() = Model.showInput(sys.special_advanced.model)
    /**
     * Always true in this build, because isThreeRelays is.
     */
    fun showInput(model: String) = Model.isThreeRelays(model) || Model.isTwoRelays(model)
    fun changeInput(model: String): Boolean {
        // Returns false when the candidate and the configured model fall in the same input group
        // (both three-relay, both two-relay, or both without inputs), true when the group would
        // change; here every model is three-relay, so the first clause always holds and the result
        // is false.
        if ((Model.isThreeRelays(model) && Model.isThreeRelays()) ||
                (Model.isTwoRelays(model) && Model.isTwoRelays()) ||
                (Model.showInput(model).not() && Model.showInput().not())) {
            LogUtils.d("Model", "  model =$model  sys.model =${sys.special_advanced.model} changeInput   == false")
            return false
        }
        LogUtils.d("Model", "  model =$model sys.model =${sys.special_advanced.model} changeInput   == true")
        return true
    }


    fun isTouch() = Model.isTouch(sys.special_advanced.model)
    fun isTouch(model: String) = model == MODEL_TYPE_S617 || model == MODEL_TYPE_S617_APP || model == MODEL_TYPE_902D_B6 || model == MODEL_TYPE_902D_B6_APP || model == MODEL_TYPE_S414 || model == MODEL_TYPE_910D_S617_PRO

    /**
     * Searches this platform's model list rather than the configured model; "S615;S617" does not
     * contain "S414", so this is false here.
     */
    fun isS414() = Model.getAllModel().contains(MODEL_TYPE_S414)
    fun isS617() = sys.special_advanced.model == MODEL_TYPE_S617

    fun is904D() = "904" == "904"
    fun is902D() = "904" == "902"
    fun is907D() = "904" == "907"
    fun is910D() = "904" == "910"
    /**
     * Exact match on API level 29, so later releases return false.
     */
    fun isAndroid10() = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
    /**
     * True for any of the four "Smart Life" variants.
     */
    fun isAPP() = (sys.special_advanced.model == MODEL_TYPE_902D_B9_APP) or (sys.special_advanced.model == MODEL_TYPE_902D_B6_APP) or (sys.special_advanced.model == MODEL_TYPE_S615_APP) or (sys.special_advanced.model == MODEL_TYPE_S617_APP)
    /**
     * Groups as (UIShowed && Constants.isTouch) || isBigScreen(), and is always false here
     * because the platform test fails.
     */
    fun isB6(UIShowed: Boolean = false) = (UIShowed && Constants.isTouch || isBigScreen()) && "904" == "902"
    fun is902DB6() = sys.special_advanced.model == MODEL_TYPE_902D_B6
    fun isDoorStation() = sys.special_advanced.model == MODEL_DOOR

    fun getReportModel(): String {
        // Renaming happens only when logo is 0; any other logo value, or a model without a
        // mapping, returns the configured model unchanged.
        if (sys.special_advanced.logo == 0) {
            if (sys.special_advanced.model == MODEL_TYPE_S617) {
                return MODEL_TYPE_S617_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_S615) {
                return MODEL_TYPE_S615_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_S414) {
                return MODEL_TYPE_S414_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_910D_S617_PRO) {
                return MODEL_TYPE_910D_S617_PRO_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_902D_B6) {
                return MODEL_TYPE_902D_B6_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_902D_B9) {
                return MODEL_TYPE_902D_B9_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_902D_B20) {
                return MODEL_TYPE_902D_B20_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_902D_B20_V20) {
                return MODEL_TYPE_902D_B20_V20_OEM
            }
            if (sys.special_advanced.model == MODEL_TYPE_902D_D415) {
                return MODEL_TYPE_902D_D415_OEM
            }
        }
        return sys.special_advanced.model
    }

    fun getWebModel(): String {
        // With logo 0 the generic door-station name is returned instead of the configured model.
        return if (sys.special_advanced.logo == 0) MODEL_DOOR else sys.special_advanced.model
    }

    fun isBigScreen(context: Context = MyApplication.getInstance()): Boolean {
        val width = DensityUtils.getScreenWidth(context)
        LogUtils.d("Model", "isBigScreen getScreenOrientation width $width")
        // Strictly greater: a width of 480 is not big, 481 is.
        return width > 480
    }

    fun supportCardModeAll() = supportCardModeAll(sys.special_advanced.model)
    /**
     * B20 qualifies only on platform 902 and D413 on any platform; otherwise platform 904, 910 or
     * 907 is enough, so this is true for every model in this build.
     */
    fun supportCardModeAll(model: String) =
        if ((is902D() && model == MODEL_TYPE_902D_B20) || model == MODEL_TYPE_902D_B20_V20)
            true
        else is904D() || is910D() || is907D()

    fun supportMifare() = ( is904D() or is907D() or is910D())
    fun supportDualStream() = (is904D() or is910D())
    fun supportSaveCallSnapshot() = is907D()||is902D() or is904D() or is910D()

    fun supportDelivery() = (is910D() or is904D())

    fun supportCardAuth() = is904D()

    fun supportReaderLed() = is904D()
    fun supportElectricLock() = is910D()
    fun needMigrate() = is904D() or is907D()
    fun supportFiveCards() = is910D()

    /**
     * 3 per person here, since five cards need platform 910.
     */
    fun getPersonMaxCards(): Int = if (supportFiveCards()) 5 else 3
    /**
     * 500 in this build; 100 only on platform 902.
     */
    fun getMaxPwdNum(): Int = if(is902D())
        100
    else
        500
    /**
     * 0 in this build; 1 only on platform 910.
     */
    fun getDefaultTalkVolume() = when {
        is910D() -> 1
        else -> 0
    }


}
