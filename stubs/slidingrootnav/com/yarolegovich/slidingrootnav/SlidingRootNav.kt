// Stand-in for SlidingRootNav's SlidingRootNav: the handle of an injected drawer.
package com.yarolegovich.slidingrootnav

interface SlidingRootNav {
    val isMenuClosed: Boolean

    fun openMenu()

    fun closeMenu()
}
