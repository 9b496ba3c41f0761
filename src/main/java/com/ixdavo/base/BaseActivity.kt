/*
 * An empty FragmentActivity subclass with no overrides of its own.
 */
package com.ixdavo.base

import androidx.fragment.app.FragmentActivity

class BaseActivity : FragmentActivity() {
}
