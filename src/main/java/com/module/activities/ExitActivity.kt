/*
 * Shows an exit confirmation screen: the no button and Back close only this screen, while the yes
 * button finishes this activity and those beneath it with the same affinity.
 */
package com.module.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.module.R

class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        initView()
        // Called after setContentView so the window is sized to fill the screen whatever size the
        // theme gives it.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun initView() {
        findViewById<AppCompatButton>(R.id.btnNo)?.setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnYes)?.setOnClickListener {
            finishAffinity()
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
