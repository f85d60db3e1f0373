/*
 * Shows the system permission request for the permissions in its launch intent, then ends itself
 * with a result code that says whether all of them were granted. Callers start it through
 * startActivityForResult. They read PERMISSIONS_GRANTED or PERMISSIONS_DENIED in their own
 * onActivityResult, under the request code they passed in.
 */
package com.quareria.tinyproxy.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

/**
 * Asks for the permissions passed by startActivityForResult and answers PERMISSIONS_GRANTED when
 * all are granted, PERMISSIONS_DENIED when any is refused.
 */
class PermissionsActivity : AppCompatActivity() {
    // The request is made once; onResume runs again when the system dialog closes.
    private var isRequireCheck = true

    override fun onResume() {
        super.onResume()
        if (isRequireCheck) {
            isRequireCheck = false
            // Without the extra, an empty array is requested.
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: arrayOf<String>()
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) return
        // all is true on an empty array, so an empty grantResults counts as granted.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            setResult(PERMISSIONS_GRANTED)
        } else {
            setResult(PERMISSIONS_DENIED)
        }
        finish()
    }

    companion object {
        const val PERMISSIONS_GRANTED = 0
        const val PERMISSIONS_DENIED = 1
        /**
         * This code belongs only to the request made here; it is separate from the caller's
         * requestCode.
         */
        private const val PERMISSION_REQUEST_CODE = 0
        private const val EXTRA_PERMISSIONS = "com.quareria.tinyproxy.permission.extra_permission"

        fun startActivityForResult(activity: Activity, requestCode: Int, vararg permissions: String) {
            val intent = Intent(activity, PermissionsActivity::class.java)
            // The vararg arrives as an Array<String> and is stored as a String array extra, which
            // onResume reads back.
            intent.putExtra(EXTRA_PERMISSIONS, permissions)
            ActivityCompat.startActivityForResult(activity, intent, requestCode, null)
        }
    }
}
