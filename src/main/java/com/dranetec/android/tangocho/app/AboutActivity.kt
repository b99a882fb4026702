package com.dranetec.android.tangocho.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import butterknife.ButterKnife

import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.support.AppVersionInfo

/**
 * Shows the app name and version, with a button to rate the app in the store.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        ButterKnife.bind(this)
        enableHomeButton()

        (findViewById<View>(R.id.text_version) as TextView).text =
                getString(R.string.label_version, AppVersionInfo.instance.getVersionName(this))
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

    internal fun rateApp() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + packageName)
        // Without a store app a toast is shown instead of starting it.
        if (canHandleIntent(intent)) {
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.msg_cannot_find_play_store_app, Toast.LENGTH_SHORT).show()
        }
    }
}
