package com.ixdavo.screens

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Presses keypad keys (0-9 * # A-D) on the activity as the device's keypad does. */
fun Activity.keys(ks: String) = ks.forEach { k ->
    val code = when (k) {
        '*' -> KeyEvent.KEYCODE_STAR
        '#' -> KeyEvent.KEYCODE_POUND
        in '0'..'9' -> KeyEvent.KEYCODE_0 + (k - '0')
        else -> KeyEvent.KEYCODE_A + (k - 'A')
    }
    com.ixdavo.widget.clickTime = 0 // a person presses slower than the screens' repeat guard
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    ShadowLooper.idleMainLooper()
}

/** The class names of the activities this one started, oldest first. */
fun Activity.started(): List<String> =
    generateSequence { shadowOf(this).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

fun Activity.lastStarted(): Intent? = generateSequence { shadowOf(this).nextStartedActivity }.lastOrNull()

/** Builds the activity the intent names, as the program starts it, and returns it. */
fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val c = Class.forName(intent.component!!.className) as Class<Activity>
    return org.robolectric.Robolectric.buildActivity(c, intent).setup().get()
}
