/*
 * Shows a setup menu of four buttons, whose labels and icons changePage fills in for the user
 * page, and sends each button click to a matching setup screen. currentPage is private and only
 * ever set to PAGE_USER, so every click handler's guard passes and backClick finishes the screen.
 * Each option handler calls the base class onKey with an empty string before acting.
 */
package com.ixdavo.port

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.setup.user.PortSetupUserAddLabel
import com.ixdavo.setup.user.all.PortSetupAllUserLabel
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.widget.Button2

class PortSetupAccessLabel : BaseLabel() {

  private var currentPage = PAGE_USER

  override fun onCreate(savedInstanceState: Bundle?) {
    openBroadcast = true
    super.onCreate(savedInstanceState)
    setTheme(R.style.ActivityThemeS617)
    setContentView(R.layout.port_setup_access_s617)
    // Reset here as well as in the initializer, then read by changePage right below.
    currentPage = PAGE_USER
    mIvBg = findViewById(R.id.iv_bg)
    changePage()
  }

  fun rootClick(v: View?) {
    // The !! makes a null view throw instead of reaching KeyboardUtil.
    KeyboardUtil.hideSoftInput(this, v!!)
  }

  private fun changePage() {
    if (currentPage == PAGE_USER) {
      findViewById<TextView>(R.id.tvTitle).text = getString(R.string.user_user)
      findViewById<TextView>(R.id.txtAccessOne).text = getString(R.string.new_user)
      findViewById<TextView>(R.id.txtAccessTwo).text = getString(R.string.all_users)
      findViewById<TextView>(R.id.txtAccessThree).text = getString(R.string.public_pin_codes)
      findViewById<TextView>(R.id.txtAccessFour).text = getString(R.string.setup_small)
      // The fourth label and button are made visible explicitly, so they appear even if the layout
      // starts them hidden.
      findViewById<TextView>(R.id.txtAccessFour).visibility = View.VISIBLE

      findViewById<Button2>(R.id.access_btn_one).setBackgroundResource(R.drawable.ic_access_face_light_s617)
      findViewById<Button2>(R.id.access_btn_two).setBackgroundResource(R.drawable.ic_access_card_light_s617)
      findViewById<Button2>(R.id.access_btn_three).setBackgroundResource(R.drawable.ic_access_pin_light_s617)
      findViewById<Button2>(R.id.access_btn_four).setBackgroundResource(R.drawable.icon_user_settings)
      findViewById<Button2>(R.id.access_btn_four).visibility = View.VISIBLE
    }
  }

  fun oneClick(v: View?) {
    super.onKey("")
    if (currentPage == PAGE_USER) {
      PortSetupUserAddLabel.start(this)
    }
  }

  fun twoClick(v: View?) {
    super.onKey("")
    if (currentPage == PAGE_USER) {
      PortSetupAllUserLabel.start(this)
    }
  }

  fun threeClick(v: View?) {
    super.onKey("")
    if (currentPage == PAGE_USER) {
      startActivity(Intent(this, PwdManagerActivity::class.java))
    }
  }

  fun fourClick(v: View?) {
    super.onKey("")
    if (currentPage == PAGE_USER) {
      val intent = Intent(this@PortSetupAccessLabel, PortSetupFaceLabel::class.java)
      // Unlike the other three options, this launch adds NEW_TASK and turns off the transition
      // animation.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
      startActivity(intent)
    }
  }

  fun backClick(v: View?) {
    when (currentPage) {
      // Any other page value falls through the when and leaves the screen open.
      PAGE_USER -> finish()
    }
  }

  companion object {
    private const val PAGE_USER = 4
  }
}
