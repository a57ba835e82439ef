/*
 * Shows a full-screen about page whose icon and description depend on TorteTor.appVariant, and
 * closes it on a touch. onCreate hides the system bars, keeps the screen on while the page is
 * shown and fills the views; no other state is kept.
 */
package com.tortetor.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView

import com.tortetor.settings.AttributionsActivity
import com.tortetor.utils.TorteTor

import androidx.appcompat.content.res.AppCompatResources
import com.tortetor.seer.R

class AboutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // On API 30 and later, both status and navigation bars are hidden through the insets
        // controller and a swipe reveals them briefly. Older versions combine the deprecated
        // hide-navigation and fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.statusBars())
                hide(WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        window.navigationBarColor = getColor(R.color.mediumGray8)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The variant string picks an icon and a localized description key together. Any value
        // other than "seer", "vox" or "sls" gets the default original pair.
        when (TorteTor.appVariant) {
            "seer" -> {
                findViewById<ImageView>(R.id.iconAbout).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splashlocused4))
                findViewById<LocalizedLabel>(R.id.descriptionText).setLocalizedText("HowDoesSeerWork")
            }
            "vox" -> {
                findViewById<ImageView>(R.id.iconAbout).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ghosttubevox2))
                findViewById<LocalizedLabel>(R.id.descriptionText).setLocalizedText("TorteTorVOXAbout")
            }
            "sls" -> {
                findViewById<ImageView>(R.id.iconAbout).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.nosource))
                findViewById<LocalizedLabel>(R.id.descriptionText).setLocalizedText("SLSSplashDescription")
            }
            else -> {
                findViewById<ImageView>(R.id.iconAbout).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.icon_original))
                findViewById<LocalizedLabel>(R.id.descriptionText).setLocalizedText("OriginalSplashDescription")
            }
        }
        val licenseLink = findViewById<View>(R.id.ge_license_link)
        // The link is hidden, but its handler that opens AttributionsActivity is still attached;
        // the null check lets layouts without this view pass.
        if (licenseLink != null) {
            licenseLink.setVisibility(View.GONE)
            licenseLink.setOnClickListener(View.OnClickListener { view -> startActivity(Intent(this, AttributionsActivity::class.java)) })
        }

    }

    /**
     * Activity.onTouchEvent receives touches that no child view consumed, so the first such event,
     * even a press, closes the page. Returning true marks the event handled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        finish()
        return true
    }
}
