/*
 * Displays a fixed layout with an up button in the action bar. Pressing up finishes the activity,
 * and any other menu item is reported back as not handled.
 */
package com.dranetec.android.tangocho.app

import android.os.Bundle
import android.view.MenuItem

import com.dranetec.android.tangocho.R

/**
 * Shows the licence notices of the libraries the app ships.
 */
class LicenseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        enableHomeButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }
}
