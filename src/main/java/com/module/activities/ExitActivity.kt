/*
 * Shows a yes-or-no dialog over a screen that has no layout of its own, and finishes according to
 * the answer.
 */
package com.module.activities

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.module.R

/**
 * Asks whether to leave: yes closes the app's task, no returns to the screen before.
 */
class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is not cancelable, so back cannot close it and one of the two buttons must be
        // tapped. Yes finishes this activity and those below it in the task that share its
        // affinity.
        AlertDialog.Builder(this)
            .setMessage(R.string.exit_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> finishAffinity() }
            .setNegativeButton(R.string.no) { _, _ -> finish() }
            .show()
    }
}
