/*
 * Holds the data for one settings row: its title, a type code that picks option or text input, the
 * fields that kind of row uses, and an enabled flag.
 */
package com.ixdavo.widget.keylayout

import com.ixdavo.widget.TextBase

class SettingItem {
    var title: String = ""      // Item标题
    var type: Int = 0           // Item value类型
    var mTextArray: Array<String>? = null // 选择项文本
    /**
     * Index into mTextArray; it is not range-checked here.
     */
    var selectedIndex: Int = 0  // 选项时，当前选中索引
    var mText: String = ""      // 输入项时，当前文本
    var mTextLength: Int = 0    // 输入项时，文本长度
    var isEnabled: Boolean = true
    var itemLayout: TextBase? = null  //绑定的LayoutView
    var mOnBindLayoutListener: OnBindLayoutListener? = null

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun addOnBindLayoutListener(onBindLayoutListener: OnBindLayoutListener) {
        mOnBindLayoutListener = onBindLayoutListener
    }

    interface OnBindLayoutListener {
        fun onViewBind(view: TextBase)
    }

    companion object {
        const val SETTING_TYPE_INPUT_TEXT = 0
        const val SETTING_TYPE_INPUT_NUM = 1
        const val SETTING_TYPE_INPUT_PWD = 3
        const val SETTING_TYPE_OPTION = 4
        const val SETTING_TYPE_IP = 5
    }
}
