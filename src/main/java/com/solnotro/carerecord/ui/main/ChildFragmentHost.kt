/*
 * Puts a child fragment into one container of a parent fragment under a tag. show adds the
 * fragment that factory makes only when none is there under that tag yet, so a second call or a
 * restored fragment is left as it is.
 */
package com.solnotro.carerecord.ui.main

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

class ChildFragmentHost(private val parent: Fragment, @IdRes private val containerId: Int) {

    fun show(tag: String, factory: () -> Fragment) {
        val fm = parent.childFragmentManager
        if (fm.findFragmentByTag(tag) != null) return
        fm.beginTransaction().add(containerId, factory(), tag).commit()
    }
}
