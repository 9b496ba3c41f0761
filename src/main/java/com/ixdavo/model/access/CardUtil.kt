/*
 * Converts card numbers between decimal and hexadecimal forms according to the RFID card settings
 * in SysRFIC. getShowCardNum and toSaveCardNum are a pair: one turns a stored decimal number into
 * uppercase, even-length hex for display, and the other turns that hex back into decimal. Both
 * convert only under CARD_MODE_ALL with CARD_DISPLAY_16 and otherwise return the input unchanged.
 * getCardNum turns a raw decimal reading into hex, trims it to the Wiegand width, can reverse its
 * byte order through hexStringOrder, and can render it back as decimal through hexString2Long.
 */
package com.ixdavo.model.access

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysRFIC.CARD_DISPLAY_10
import com.ixdavo.misc.SysRFIC.CARD_DISPLAY_16
import com.ixdavo.misc.SysRFIC.CARD_MODE_ALL
import com.ixdavo.misc.SysRFIC.CARD_ORDER_BACK
import com.ixdavo.misc.SysRFIC.CARD_ORDER_FORWARD
import com.ixdavo.misc.SysRFIC.WIEGAND_MODE_26
import com.ixdavo.misc.SysRFIC.WIEGAND_MODE_34
import com.ixdavo.misc.SysRFIC.WIEGAND_MODE_58
import com.ixdavo.v700.LogUtils
import java.math.BigInteger

object CardUtil {
    private val TAG = CardUtil::class.java.simpleName // 类名标记
    const val READER_TYPE_CARD = 0 // 直读式读卡器类型
    const val READER_TYPE_WIEGAND = 1 // 韦根读卡器类型

    /**
     * 将十进制卡号转换为显示格式
     * @param number 输入的十进制数字字符串
     * @param cardMode 卡模式（默认从RFID配置获取）
     * @param cardDisplay 卡显示格式（默认从RFID配置获取）
     * @return 转换后的显示字符串
     */
    fun getShowCardNum(
        number: String,
        cardMode: Int = SysRFIC.card.cardMode,
        cardDisplay: Int = SysRFIC.card.cardDisplay
    ): String {
        var hex = number // 默认返回原字符串

        // 仅处理全模式且十进制格式
        if (isDecimalString(number) && cardMode == CARD_MODE_ALL && cardDisplay == CARD_DISPLAY_16) {
            // Reached only for all-digit input; BigInteger also converts numbers beyond Long
            // range, and on failure the error is logged while hex keeps the original input.
            try {
                hex = BigInteger(number).toString(16).uppercase()
                // Example: "10" becomes "A", then "0A"; "255" becomes "FF" and is left as is, so
                // the result splits into whole bytes.
                if (hex.length % 2 != 0) hex = "0$hex" // 奇数长度补0
            } catch (e: Exception) {
                LogUtil.d(TAG, e.message) // 记录异常
            }
        }

        LogUtil.d(TAG, "getShowCardNum $number==$cardDisplay==$hex")
        return hex
    }

    /**
     * 将16进制卡号转换为十进制保存格式
     * @param card 输入的16进制字符串
     * @param cardMode 卡模式（默认从RFID配置获取）
     * @param cardDisplay 卡显示格式（默认从RFID配置获取）
     * @return 转换后的十进制字符串
     */
    fun toSaveCardNum(
        card: String,
        cardMode: Int = SysRFIC.card.cardMode,
        cardDisplay: Int = SysRFIC.card.cardDisplay
    ): String {
        var result = card // 默认返回原字符串

        // 仅处理全模式+有效的16进制
        if (isValidHex(card) && cardMode == CARD_MODE_ALL && cardDisplay == CARD_DISPLAY_16) {
            // Reverses getShowCardNum: "0A" or "0a" gives "10"; leading zeros are dropped, and no
            // byte reversal or Wiegand trimming is undone.
            try {
                result = BigInteger(card, 16).toString() // 16进制转十进制
            } catch (e: Exception) {
                LogUtil.d(TAG, e.message) // 记录异常
            }
        }

        LogUtil.d(TAG, "toSaveCardNum $card==$cardDisplay==$result")
        return result
    }

    /**
     * 将16进制字符串转换为长整型
     * @param hexStr 16进制字符串
     * @return 转换后的长整型
     */
    private fun hexString2Long(hexStr: String): Long {
        LogUtils.d(TAG, "int2HexString  $hexStr")
        // toLong keeps only the low 64 bits, so more than 16 hex digits would wrap instead of
        // throwing.
        val intValue = BigInteger(hexStr, 16).toLong()
        LogUtils.d(TAG, "int2HexString  $intValue")
        return intValue
    }

    /**
     * 16进制字符串反序处理
     * @param hexStr 输入的16进制字符串
     * @param reverse 是否需要反序
     * @return 处理后的字符串
     */
    private fun hexStringOrder(hexStr: String, reverse: Boolean): String {
        LogUtils.d(TAG, "hexStr  $hexStr")
        LogUtils.d(TAG, "reverse  $reverse")
        var hexStrx = hexStr
        if (hexStrx.isEmpty()) return hexStrx

        // 奇数长度补0
        if (hexStrx.length % 2 != 0) {
            // Padding first makes chunked(2) yield whole bytes; without it "ABC" would split into
            // "AB" and "C" and reverse to "CAB".
            hexStrx = "0$hexStrx"
        }

        // 需要反序时处理
        if (reverse) {
            // 每两个字符分组
            val hexStrChange = hexStrx.chunked(2)
            LogUtils.d(TAG, "hexStringOrder hexStrChange  $hexStrChange")
            val resultStrChange = hexStrChange.reversed() // 反转分组顺序

            LogUtils.d(TAG, "hexStringOrder hexStrChange  $hexStrChange")
            LogUtils.d(TAG, "hexStringOrder hexStrChange  $resultStrChange")

            // Example: "0ABC" splits into ["0A","BC"] and joins as "BC0A", which swaps the byte
            // order but not the digits inside a byte.
            hexStrx = resultStrChange.joinToString(separator = "")

            LogUtils.d(TAG, "hexStringOrder reversed  $hexStrx")
        }

        LogUtils.d(TAG, "hexStringOrder  $hexStrx")

        return hexStrx
    }

    /**
     * 将卡号根据规则转换
     * @param number 原始卡号字符串
     * @param readerType 读卡器类型
     * @return 转换后的卡号
     */
    fun getCardNum(
        number: String,
        readerType: Int
    ): String {
        // Mode, order, display and Wiegand bits are read from SysRFIC on every call, so the
        // private overload's defaults are never used from here.
        return getCardNum(
            number,
            SysRFIC.card.cardMode,
            SysRFIC.card.cardOrder,
            SysRFIC.card.cardDisplay,
            readerType,
            SysRFIC.Wiegand.inputBits
        )
    }

    /**
     * 将卡号根据规则转换
     * @param number 原始卡号字符串
     * @param cardMode 卡模式
     * @param cardOrder 卡顺序
     * @param cardDisplay 卡显示格式
     * @param readerType 读卡器类型
     * @param wiegandMode 韦根模式
     * @return 转换后的卡号
     */
    private fun getCardNum(
        number: String,
        cardMode: Int = CARD_MODE_ALL,
        cardOrder: Int = CARD_ORDER_FORWARD,
        cardDisplay: Int = CARD_DISPLAY_16,
        readerType: Int = READER_TYPE_CARD,
        wiegandMode: Int = WIEGAND_MODE_58
    ): String {
        LogUtils.d(TAG, "getCardNum  number $number")
        LogUtils.d(TAG, "getCardNum  readerType $readerType")
        // Returns early because toLong would throw on an empty string.
        if (number.isEmpty()) return number
        var result = number
        // If toLong throws on non-digit or out-of-range input, the exception is printed and the
        // original number is returned.
        try {
            // 仅处理全模式
            if (cardMode == CARD_MODE_ALL) {
                // 1. 十进制转16进制并转大写
                var hexString = number.toLong().toString(16).uppercase()
                if (hexString.length % 2 != 0) hexString = "0$hexString"

                // 2. 韦根模式下保留末尾有效部分
                if (readerType == READER_TYPE_WIEGAND) {
                    // Keeps the last 6, 8 or 14 hex digits (3, 4 or 7 bytes). For example,
                    // 305419896 is hex 12345678 and becomes 345678 under WIEGAND_MODE_26, while
                    // unknown modes keep every digit.
                    val keepLength = when (wiegandMode) {
                        WIEGAND_MODE_26 -> 6
                        WIEGAND_MODE_34 -> 8
                        WIEGAND_MODE_58 -> 14
                        else -> hexString.length
                    }
                    if (hexString.length > keepLength) {
                        hexString = hexString.substring(hexString.length - keepLength)
                    }
                }

                // 3. 反序处理
                result = hexStringOrder(hexString, cardOrder == CARD_ORDER_BACK)
                LogUtils.d(TAG, "hexString result: $result")
                // 4. 16进制转10进制显示
                if (cardDisplay == CARD_DISPLAY_10) {
                    // Parses the possibly reversed hex, so 785634 becomes 7886388; for any other
                    // display setting the hex string is returned.
                    result = hexString2Long(result).toString()
                    LogUtils.d(TAG, "cardDisplay result: $result")
                }
            }
        } catch (e: Exception) {
            print(e.message) // 异常打印
        }
        LogUtils.d(TAG, "getCardNum result  $result")
        return result
    }

    /**
     * 判断是否为纯数字字符串
     * @param s 输入字符串
     * @return 是否为纯数字
     */
    fun isDecimalString(s: String): Boolean {
        // Leading zeros pass, and an empty string fails because + needs at least one digit.
        return s.matches(Regex("^[0-9]+$"))
    }

    /**
     * 判断是否为有效的十六进制字符串
     * @param hex 输入字符串
     * @return 是否为有效16进制
     */
    fun isValidHex(hex: String): Boolean {
        // Lower-case digits also pass, and BigInteger parses either case.
        return hex.matches(Regex("^[0-9A-Fa-f]+$"))
    }
}
