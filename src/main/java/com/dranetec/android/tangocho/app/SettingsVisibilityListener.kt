package com.dranetec.android.tangocho.app

import android.view.Menu
import android.view.MenuItem
import com.dranetec.android.tangocho.R

/**
 * Hides the settings item while an action view is expanded and shows it again on collapse, then
 * calls onCollapse.
 */
class SettingsVisibilityListener(private val menu: Menu, private val onCollapse: () -> Unit) : MenuItem.OnActionExpandListener {
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        val settings = menu.findItem(R.id.action_settings)
        // Returning true lets the collapse go ahead.
        settings.isVisible = true
        onCollapse()
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem) : Boolean {
        val settings = menu.findItem(R.id.action_settings)
        settings.isVisible = false
        return true
    }
}
