/*
 * Runs one card read through to either an unlock or a rejection. When iAuth is 1, admin-card
 * handling, card enrollment and card learning may take the read first. Otherwise the card is
 * recorded as the latest read and resolved to a person, either from the person store or from an
 * MCU-verified card. A found user with relays or electric locks must then pass the unlock-interval
 * check, reader-type filtering and relay status. Only then are the unlock screen and handler
 * started and the valid-read HTTP event fired. Any other outcome shows the failure screen and
 * writes a card unlock log entry.
 */
package com.ixdavo.model.access

import android.content.Intent
import android.util.Log
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysCard
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.panel.WakeTask
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.setup.SetupCardActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys

/**
 * Any iAuth other than 1 skips every lookup, so user stays null and the read always ends in the
 * rejection branch, without the invalid-card HTTP event.
 */
internal class ProcessCardTask(private val card: String, private val iAuth: Int, private val selectRelayEnable: Int, private val readerType: Int) : () -> Unit {
    override fun invoke() {
        Log.d(AccessHelper.TAG, "processCard throttleFirst: $card")

        WakeTask.acquire()

        var user: PersonItem? = null

        if (iAuth == 1) {
            Log.e(AccessHelper.TAG, "admin.card: ${SysAccess.admin.card}")

            // 判断当前是否处于刷卡管理模式, 是否应该关闭
            AccessHelper.checkAdminModeTimeout()

            // Each early return in this block means another flow took the read, so no unlock,
            // event or log entry follows.
            if (AccessHelper.processAdminCard(card)) {
                return
            }

            if (AccessHelper.handleCardInAdminMode(card)) {
                return
            }

            // 记录门口机上最近一次刷卡的卡号
            sys.mqResult.v170.card = card
            sys.card = card

            // 判断当前是否处于录卡流程
            LogUtils.d(AccessHelper.TAG, "current:${SetupCardActivity.currentState}")
            if (SetupCardActivity.currentState == 1) {
                // 发广播通知当前最新的刷卡卡号
                val intent = Intent("action_setup_user_card")
                intent.putExtra("action_key_card", card)
                SysTalk.mContext.sendBroadcast(intent)
                return
            }

            // 当前正在学卡不开门
            if (Constants.isReadCard) {
                Sound.play(Sound.OrderPress, Sound.VOLUME_TYPE_PROMPT, null)
                return
            }

            // A card enrolled on the MCU card screen opens its room's relay as a user's card does.
            user = PersonHelper.findUserByCardNo(card) ?: SysCard.verify(card)?.let {
                // The MCU record becomes a status-1 person whose room is roomId modulo 10000, so
                // 51203 gives "1203" and 1203 stays "1203".
                PersonItem(building = "${it.getBuild()}", unit = "${it.getUnit()}", room = "${it.roomId.toLong() % 10000}",
                    status = 1, relays = "${it.relay}", cards = it.card)
            }
        }

        // 门口机未启用刷卡开门, 不响应刷卡
        if (Model.supportCardAuth() && SysRFIC.card.cardAuthEnable == 0) {
            Log.i(AccessHelper.TAG, "processCard : cardAuthEnable 0, return")
            return
        }

        // Both iAuth values reach this point, and the card-auth check above applies to both; user
        // is null unless a person or MCU card matched.
        LogUtils.d(AccessHelper.TAG, "card user: ${user}   ")

        // canOpenRelays runs only for a found user; otherwise the result stays null and the checks
        // below treat it as having nothing to open.
        val canOpenRelaysResult = user?.let { PersonHelper.canOpenRelays(it) }

        LogUtils.d(AccessHelper.TAG, "canOpenRelaysResult: $canOpenRelaysResult   ")

        // A non-empty relay string or a non-empty lock list is enough to try unlocking; if both
        // are empty, or user is null, the read falls to the rejection branch.
        val hasRelays = canOpenRelaysResult?.relays != null && canOpenRelaysResult.relays.isNotEmpty()
        val hasElectricLock = canOpenRelaysResult?.electricLockList != null && canOpenRelaysResult.electricLockList.isNotEmpty()
        if (user != null && (hasRelays || hasElectricLock)) {
            val timeInTerval = PersonHelper.checkUnlockTime(user.userId)
            // A failed interval check sends the invalid-card event and the failure screen but,
            // unlike the final rejection, writes no unlock log.
            if (!timeInTerval) {
                LogUtils.d(AccessHelper.TAG, "processCard 间隔内 不可开锁")
                SysHttpEvent.fireGetIfConfigured(SysHttpEvent.invalid_card_read_url, mapOf("event" to "Invalid_Card_Read"))
                // 发送开锁通知
                if (!Constants.isTouch) {
                    UnlockActivity.startUnlockResult(SysTalk.mContext, false)
                } else {
                    AccessHelper.stopFaceEarly();
                    PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, false)
                }

                return
            }

            // 处理开锁的继电器
            val checkResult = canOpenRelaysResult?.let { AccessHelper.checkCardReaderRelays(it, readerType) }
            LogUtils.d(AccessHelper.TAG, "checkResult: $checkResult   ")
            if ((checkResult?.relays == null || checkResult.relays.isEmpty())
                && (checkResult?.electricLockList == null || checkResult.electricLockList.isEmpty())
            ) {
                return
            }

            // 检查继电器状态
            val checkRelays = SysAccess.checkRelayStatus(checkResult)
            LogUtils.d(AccessHelper.TAG, "processCard checkRelays   $checkRelays")
            if ((checkRelays?.relays == null || checkRelays.relays.isEmpty())
                && (checkRelays?.electricLockList == null || checkRelays.electricLockList.isEmpty())
            ) {
                return
            }

            if (Constants.isTouch) {
                // With selection enabled on touch models, the unlock runs inside the callback
                // using the relays it hands back, converted from array form to the string form
                // that processCardUnlockHandle takes.
                if (selectRelayEnable == 1) {
                    SysTalk.showUnlockRelaySelectIfNeeded(AccessHelper.toUnlockRelaysArr(checkRelays?.relays ?: "")
                        , checkRelays?.electricLockList
                    ) { selectRelays, electricLockList ->
                        AccessHelper.stopFaceEarly()
                        PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
                        AccessHelper.processCardUnlockHandle(
                            AccessHelper.fromUnlockRelaysArr(selectRelays),
                            user,
                            card,
                            electricLockList
                        )
                    }
                } else {
                    AccessHelper.stopFaceEarly()
                    PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
                    AccessHelper.processCardUnlockHandle(checkRelays?.relays ?: "", user, card, checkRelays?.electricLockList)
                }
            } else {
                UnlockActivity.startUnlockResult(SysTalk.mContext, true)
                AccessHelper.processCardUnlockHandle(checkRelays?.relays ?: "", user, card, checkRelays?.electricLockList)
            }

            // The valid-read event fires as soon as the unlock path has been started, so in the
            // selection case it can go out before the callback runs.
            val param: MutableMap<String, String> = mutableMapOf()
            param["card"] = card
            param["event"] = "Valid_Card_Read"

            SysHttpEvent.fireGetIfConfigured(SysHttpEvent.valid_card_read_url, param)
        } else {
            // 刷卡开门的方式, 才发刷卡
            if (iAuth == 1) {
                SysHttpEvent.fireGetIfConfigured(SysHttpEvent.invalid_card_read_url, mapOf("event" to "Invalid_Card_Read"))
            }

            // 发送开锁通知
            if (!Constants.isTouch) {
                UnlockActivity.startUnlockResult(SysTalk.mContext, false)
            } else {
                LogUtils.d(AccessHelper.TAG, "card us != null  isTalking " + TalkHelper.isTalking())

                AccessHelper.stopFaceEarly();
                PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, false)
            }

            // The rejection log stores the display form of the card with the card unlock type, -1
            // in both numeric slots, "0" and the DST-adjusted current time.
            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    "", "",
                    -1, SysUnlockLog.UNLOCK_TYPE_CARD,
                    CardUtil.getShowCardNum(card), -1,
                    "0", DateUtils.getTimeInMillisWithDST()
                )
            )
            // The raw card string is passed here, not the getShowCardNum form used in the log
            // entry above.
            SysAccess.logger(0, 0, 0, 0, card, 0)
        }
    }
}
