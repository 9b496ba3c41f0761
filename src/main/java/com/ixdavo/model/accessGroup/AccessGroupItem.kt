package com.ixdavo.model.accessGroup

/**
 * 门禁组任务
 */
data class AccessGroupItem(
    //id ID  唯一标识
    val id: String,
    //Repeat 重复模式 0:从不 1:每天 2:按星期
    var repeat: Int,
    //WeekDetail 具体时间
    var weekDetail: List<Int>,
    //BeginTime 开始时间
    var beginTime: String,
    //EndTime 结束时间
    var endTime: String,
    // 成员ID
    var userIdList: Set<String>,
    //继电器设定
    var relaySetting: List<Int>,
    //规则类型 0:普通 1:自由
    var ruleType: Int,
    //初始化cvsBtyes
    var initCvsBytes: Boolean = false,
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it. It also stays
     * stale after field edits until generateTxtBytes runs again.
     */
    var cvsBytes: ByteArray? = null

    init {
        if (initCvsBytes) {
            generateTxtBytes()
        }
    }

    fun generateTxtBytes() {
        // One newline-ended row with commas between fields and semicolons inside lists, e.g.
        // weekDetail [1,3] gives "1;3".
        val txt = "$id,$repeat,${weekDetail.joinToString(";")},$beginTime,$endTime,${userIdList.joinToString(";")},${relaySetting.joinToString(";")},$ruleType\n"
        cvsBytes = txt.toByteArray(Charsets.UTF_8)
    }

    companion object {
        val REPEAT_NEVER: Int = 0
        val REPEAT_DAILY: Int = 1
        val REPEAT_WEEKLY: Int = 2

        val RULE_TYPE_NORMAL: Int = 0
        val RULE_TYPE_FREE: Int = 1
    }
}
