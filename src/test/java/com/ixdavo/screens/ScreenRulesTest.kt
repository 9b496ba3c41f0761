/*
 * Checks the rules several screens rest on by calling the helpers directly rather than through
 * keys: PersonUtil.checkRoom under each panel mode, PasswordHelper's admin attempt count and timed
 * lock, and UnlockRelaySelectDialog's choice of relay. Each test sets the shared settings it needs
 * before the calls and puts the mode or relay choice back at the end.
 */
package com.ixdavo.screens

import android.view.View
import com.ixdavo.model.SysSpecialXml
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.misc.SysAccess
import com.ixdavo.v700.Constants
import com.ixdavo.panel.R
import com.ixdavo.v700.sys
import com.ixdavo.widget.UnlockRelaySelectDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The rules the screens rest on: room numbers, admin lock-out counting and the relay choice on unlock. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    /**
     * Keeps sys.xml and the /ixdavo folders as they were around each test.
     */
    @get:Rule val root = ScreenRule()

    @Test
    fun roomRulesFollowThePanelMode() {
        sys.panel.mode = 0
        // In mode 0, room 1203 passes and 9900 fails on its unit.
        assertEquals(PersonUtil.CHECK_ROOM_RESULT_SUCCESS, PersonUtil.checkRoom(PersonItem(room = "1203")))
        assertEquals(PersonUtil.CHECK_ROOM_RESULT_FAIL_UNIT, PersonUtil.checkRoom(PersonItem(room = "9900")))
        // In mode 1 with nUnit 0, a building without a unit fails; with both it passes.
        sys.panel.mode = 1
        sys.panel.nUnit = 0
        assertEquals(PersonUtil.CHECK_ROOM_RESULT_FAIL_WALL, PersonUtil.checkRoom(PersonItem(building = "5", room = "1203")))
        assertEquals(PersonUtil.CHECK_ROOM_RESULT_SUCCESS, PersonUtil.checkRoom(PersonItem(building = "5", unit = "2", room = "1203")))
        // With nUnit 1, the same building-only room is accepted.
        sys.panel.nUnit = 1
        assertEquals(PersonUtil.CHECK_ROOM_RESULT_SUCCESS, PersonUtil.checkRoom(PersonItem(building = "5", room = "1203")))
        sys.panel.mode = 0
    }

    @Test
    fun adminLockOutCountsFailuresAndEndsAfterItsDuration() {
        val res = RuntimeEnvironment.getApplication().resources
        SysSpecialXml.adminCount = 3
        SysSpecialXml.adminDuration = 5
        PasswordHelper.resetAdminAttempts()
        // Two failures out of three: not locked yet, and the tip for that count is shown.
        PasswordHelper.addAdminAttempts()
        PasswordHelper.addAdminAttempts()
        assertFalse(PasswordHelper.isAdminLock)
        assertEquals(res.getString(R.string.admin_count_tip_1), PasswordHelper.adminCountTip(res))
        // The third failure reaches adminCount and locks.
        PasswordHelper.addAdminAttempts()
        assertTrue(PasswordHelper.isAdminLock)
        assertEquals(res.getString(R.string.admin_lock_tip_port_2), PasswordHelper.adminCountTip(res))
        // A lock time six minutes ago is past the adminDuration of 5, so the test treats that
        // duration as minutes.
        SysSpecialXml.lockTime = System.currentTimeMillis() - 6 * 60 * 1000L
        assertFalse(PasswordHelper.isAdminLock)
        // Reading isAdminLock after the lock ends must also reset the attempt count to 0.
        assertEquals(0, SysSpecialXml.attempts)
    }

    @Test
    fun touchModelsAskWhichRelayWhenSeveralWouldOpen() {
        SysAccess.selectRelay.enable = 1
        var opened: Array<String>? = null
        // On a non-touch model the callback gets the relays unchanged and no dialog is shown, even
        // with a null activity.
        Constants.isTouch = false
        UnlockRelaySelectDialog.showIfNeeded(null, arrayOf("1", "1", "0")) { r, _ -> opened = r }
        assertArrayEquals(arrayOf("1", "1", "0"), opened)

        sys.lcd.orientation = 1
        // A portrait home screen hosts the dialog when one is needed.
        val home = Robolectric.buildActivity(PortHomeActivity::class.java).setup().get()
        opened = null
        // Only relay 1 would open, so there is nothing to choose and the callback runs at once.
        UnlockRelaySelectDialog.showIfNeeded(home, arrayOf("1", "0", "0")) { r, _ -> opened = r }
        assertArrayEquals(arrayOf("1", "0", "0"), opened)
        opened = null
        UnlockRelaySelectDialog.showIfNeeded(home, arrayOf("1", "1", "0")) { r, _ -> opened = r }
        // Two relays would open, so a dialog is shown and the callback waits for the choice.
        assertNull(opened)
        val dialog = ShadowDialog.getLatestDialog()
        // Relay 3 is not in the set, so its button is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnRelay3).visibility)
        dialog.findViewById<View>(R.id.btnRelay2).performClick()
        // Picking relay 2 opens only relay 2.
        assertArrayEquals(arrayOf("0", "1", "0"), opened)
        SysAccess.selectRelay.enable = 0
    }
}
