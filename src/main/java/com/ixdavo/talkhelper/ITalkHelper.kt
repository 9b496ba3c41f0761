package com.ixdavo.talkhelper

interface ITalkHelper {
    fun isIdle(): Boolean
    fun isCalling(): Boolean
    fun isQuerying(): Boolean
    fun isRinging(): Boolean
    fun isTalking(): Boolean
    
    fun setCallback(callback: ITalkCallback?)

    /**
     * The default does nothing, so implementers may ignore a helper callback.
     */
    fun setTalkHelperCallback(callback: ITalkHelperCallback) {}

    fun answer()

    fun handUp()

    /**
     * 呼叫室内机
     *
     * @param id 需要呼叫的地址
     * @return Int 返回码（包括成功与失败返回码）
     */
    suspend fun callRoomNo(id: String): Int

    /**
     * 使用 IP 直接呼叫
     *
     * @param ip String
     * @return Int 返回码（包括成功与失败返回码）
     */
    suspend fun callIP(ip: String): Int


    /**
     * 使用 SIP 直接呼叫
     *
     * @param sip String
     * @return Int 返回码（包括成功与失败返回码）
     */
    suspend fun callSip(sip: String): Int

    /**
     * 呼叫中心
     *
     * @return Int 返回码（包括成功与失败返回码）
     */
    suspend fun callCenter(): Int

    /**
     * 呼入
     *
     * @param autoAnswer 是否自动接听
     * @return Int 返回码（包括成功与失败返回码）
     */
    suspend fun callIn(autoAnswer: Boolean = false): Int

    /**
     * Five-digit codes encode the stage in the hundreds: 100 idle, 101 query, 102 call, 103
     * ringing, 104 talk. The last two digits give the outcome: 00 in progress, 01 empty address,
     * 02 busy, 07 success, 08 timeout, 09 stop, 10 hand up. For example, 10308 is a ringing
     * timeout. The three-digit running codes reuse the 09 and 10 suffixes for stop and hand up.
     */
    companion object {

        // 空闲状态
        const val CALL_RESULT_IDLE_IDLING = 10000

        // 查询中
        const val CALL_RESULT_QUERY_QUERYING = 10100

        // 查询成功
        const val CALL_RESULT_QUERY_SUCCESS = 10107

        // 查询超时
        const val CALL_RESULT_QUERY_TIMEOUT = 10108

        // 查询停止
        const val CALL_RESULT_QUERY_STOP = 10109

        // 查询取消
        const val CALL_RESULT_QUERY_HAND_UP = 10110

        // 查询地址为空
        const val CALL_RESULT_QUERY_EMPTY = 10101

        // 呼叫中
        const val CALL_RESULT_CALL_CALLING = 10200

        // 呼叫失败 忙
        const val CALL_RESULT_CALL_BUSY = 10202

        // 呼叫成功
        const val CALL_RESULT_CALL_SUCCESS = 10207

        // 呼叫超时
        const val CALL_RESULT_CALL_TIMEOUT = 10208

        // 呼叫停止
        const val CALL_RESULT_CALL_STOP = 10209

        // 地址为空
        const val CALL_RESULT_CALL_EMPTY = 10201

        // 呼叫取消
        const val CALL_RESULT_CALL_HAND_UP = 10210

        // 响铃中
        const val CALL_RESULT_RINGING_RINGING = 10300

        // 响铃成功
        const val CALL_RESULT_RINGING_SUCCESS = 10307

        // 响铃超时
        const val CALL_RESULT_RINGING_TIMEOUT = 10308

        // 响铃停止
        const val CALL_RESULT_RINGING_STOP = 10309

        // 响铃取消
        const val CALL_RESULT_RINGING_HAND_UP = 10310

        // 通话中
        const val CALL_RESULT_TALK_TALKING = 10400

        // 通话取消
        const val CALL_RESULT_TALK_HAND_UP = 10410

        // 通话超时
        const val CALL_RESULT_TALK_TIMEOUT = 10408

        // 通话停止
        const val CALL_RESULT_TALK_STOP = 10409

        // 通话运行中停止
        const val CALL_RESULT_RUNNING_TALK_STOP = 209

        // 通话运行中挂断
        const val CALL_RESULT_RUNNING_HAND_UP = 210

        // 对方忙
        const val CALL_RESULT_BUSY = 201

        // 无本地呼叫
        const val CALL_RESULT_NO_LOCAL_CALL = 202

        // 通话结束
        const val CALL_RESULT_END = 200

        /**
         * Raw SIP response status codes: 404 Not Found, 403 Forbidden, 486 Busy Here.
         */
        const val SIP_RESULT_404 = 404
        const val SIP_RESULT_403 = 403
        const val SIP_RESULT_486 = 486
    }
}
