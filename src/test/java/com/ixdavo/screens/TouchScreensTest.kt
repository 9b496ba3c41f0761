package com.ixdavo.screens

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.contacts.PhonebookG
import com.ixdavo.model.group.GroupItem
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.setup.user.PortSetupUserAddLabel
import com.ixdavo.setup.user.all.PortSetupAllUserLabel
import android.content.Intent
import android.widget.RadioButton
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.panel.R
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.port.PortSetupDeviceLabel
import com.ixdavo.port.PortSetupLabel
import com.ixdavo.port.PortSetupAccessLabel
import com.ixdavo.port.PortSetupFaceLabel
import com.ixdavo.port.PortSetupMiscLabel
import com.ixdavo.port.PortSetupNetworkLabel
import com.ixdavo.setup.about.PortAboutActivity
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.setup.TestActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.port.PwdManagerActivity
import com.ixdavo.v700.sys
import com.ixdavo.widget.clickTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Touch models: the portrait home, its PIN page and the setup screens it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "port")
class TouchScreensTest {
    @get:Rule val root = ScreenRule()

    @Before
    fun portrait() {
        sys.lcd.orientation = 1
        sys.admin.passwd = "1234"
        PasswordHelper.resetAdminAttempts()
    }

    private fun home() = Robolectric.buildActivity(PortHomeActivity::class.java).setup().get()

    // clickTime = 0: a person taps slower than the screens' double-tap guard
    private fun View.tap() { clickTime = 0; performClick(); ShadowLooper.idleMainLooper() }
    private fun Activity.tap(vararg ids: Int) = ids.forEach { findViewById<View>(it).tap() }

    private fun Activity.pin(digits: String) {
        findViewById<View>(R.id.ll_pin).performClick()
        digits.forEach { tap(resources.getIdentifier("tvNum$it", "id", packageName)) }
    }

    @Test
    fun adminPasswordOnPinPageOpensSetup() {
        val home = home()
        home.pin("1234")
        home.tap(R.id.ivNumC)
        assertEquals(PortSetupLabel::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongAdminPasswordsLockSetup() {
        val home = home()
        repeat(5) { home.pin("9999"); home.tap(R.id.ivNumC) }
        assertTrue(PasswordHelper.isAdminLock)
        home.pin("1234")
        home.tap(R.id.ivNumC)
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == PortSetupLabel::class.java.name })
    }

    @Test
    fun publicPinAddedInSetupOpensTheDoorFromThePinPage() {
        val pwd = Robolectric.buildActivity(PwdManagerActivity::class.java).setup().get()
        clickTime = 0
        pwd.addClick(View(pwd))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etName).setText("5678")
        dialog.findViewById<View>(R.id.btnOK).tap()
        assertTrue(PwdAccess.pwdList.any { it.pwd == "5678" })

        val home = home()
        home.pin("5678")
        home.tap(R.id.ivOK)
        val result = shadowOf(home).nextStartedActivity
        assertEquals(PortUnlockResultActivity::class.java.name, result.component?.className)
        val shown = Robolectric.buildActivity(PortUnlockResultActivity::class.java, result).setup().get()
        assertFalse(shown.isFinishing)
    }

    @Test
    fun phonebookListsEntriesFlatByGroupAndAtoZ() {
        PhonebookG.groupsList.clear()
        PhonebookG.addGroup(GroupItem(1, "North"))
        PhonebookG.addGroup(GroupItem(2, "South"))
        Phonebook.deleteAll()
        Phonebook.addItem(Phonebook.ItemG("Bob", 0, 1, "101", 1, "", "", "", "", 0))
        Phonebook.addItem(Phonebook.ItemG("Ann", 0, 1, "102", 2, "", "", "", "", 0))
        val adapters = (0..2).map { mode ->
            SysSpecial.contact.mode = mode
            val home = home()
            home.tap(R.id.ll_contract)
            val rv = home.findViewById<RecyclerView>(R.id.rvContract)
            assertTrue("mode $mode", rv.adapter!!.itemCount >= 2)
            rv.adapter!!.javaClass.simpleName
        }
        assertEquals(listOf("ContractItem907Adapter", "ContactTreeAdapter", "ContactAlphaAdapter"), adapters)
    }

    @Test
    fun newUserWithPinAndCardIsListedAndCanBeDeleted() {
        sys.panel.mode = 0
        PersonHelper.load()
        val add = Robolectric.buildActivity(PortSetupUserAddLabel::class.java).setup().get()
        add.findViewById<EditText>(R.id.user_user).setText("Tom")
        add.findViewById<EditText>(R.id.user_room).setText("1203")
        add.findViewById<EditText>(R.id.user_pin_code).setText("4455")
        val cards = add.findViewById<RecyclerView>(R.id.user_card_rv)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.tap()
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.etName).setText("12345678")
            findViewById<View>(R.id.btnOK).tap()
        }
        add.tap(R.id.btSetupOk)
        val tom = PersonHelper.getPersons().single { it.name == "Tom" }
        assertEquals("12034455", tom.pinCode) // PIN mode 0: the room, then the PIN
        assertTrue(tom.cards.isNotEmpty())

        val all = Robolectric.buildActivity(PortSetupAllUserLabel::class.java).setup().get()
        val rv = all.findViewById<RecyclerView>(R.id.rvUser)
        for (i in 0 until 50) { if (rv.adapter!!.itemCount > 0) break; Thread.sleep(100); ShadowLooper.idleMainLooper() }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        val row = (0 until rv.adapter!!.itemCount).first { PersonHelper.getPersons()[it].name == "Tom" }
        rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.iv_delete).tap()
        ShadowDialog.getLatestDialog().apply {
            val items = findViewById<RecyclerView>(R.id.dialog_rv)
            items.measure(0, 0); items.layout(0, 0, 1000, 1000)
            items.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rbBtn).tap()
            findViewById<View>(R.id.btnOk).tap()
        }
        ShadowLooper.idleMainLooper()
        assertTrue(PersonHelper.getPersons().none { it.name == "Tom" })
    }

    @Test
    fun setupTilesOpenTheirScreens() {
        val setup = Robolectric.buildActivity(PortSetupLabel::class.java).setup().get()
        for ((id, screen) in listOf(R.id.setup_btn_device to PortSetupDeviceLabel::class.java, R.id.setup_btn_network to PortSetupNetworkLabel::class.java,
                R.id.setup_btn_access to PortSetupAccessLabel::class.java, R.id.setup_btn_misc to PortSetupMiscLabel::class.java,
                R.id.setup_btn_version to PortAboutActivity::class.java, R.id.setup_btn_face to PortSetupFaceLabel::class.java)) {
            setup.tap(id)
            val intent = setup.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            assertFalse(screen.simpleName, open(intent).isFinishing)
        }
        val users = Robolectric.buildActivity(PortSetupAccessLabel::class.java).setup().get()
        for ((id, screen) in listOf(R.id.access_btn_one to PortSetupUserAddLabel::class.java, R.id.access_btn_two to PortSetupAllUserLabel::class.java,
                R.id.access_btn_three to PwdManagerActivity::class.java, R.id.access_btn_four to PortSetupFaceLabel::class.java)) {
            users.tap(id)
            val intent = users.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            assertFalse(screen.simpleName, open(intent).isFinishing)
        }
    }

    @Test
    fun numberTypedOnCallPageCallsTheApartment() {
        sys.call_mode = 0
        sys.panel.mode = 0
        val home = home()
        home.tap(R.id.ll_call, R.id.tvNum1, R.id.tvNum0, R.id.tvNum1, R.id.ivOK)
        assertEquals(TalkActivity::class.java.name, home.lastStarted()?.component?.className)
    }

    @Test
    fun fiveTapsOnTheUiVersionOpenTheProductionTest() {
        val about = Robolectric.buildActivity(PortAboutActivity::class.java).setup().get()
        repeat(5) { about.tap(R.id.tvUI) }
        val test = about.lastStarted()!!
        assertEquals(TestActivity::class.java.name, test.component?.className)
        assertFalse(open(test).isFinishing)
    }
}
