/*
 * Shows a paged tutorial in which each page is its own short-lived instance of this activity.
 * onCreate reads the "page" extra, picks a layout by title, fills the texts through
 * TorteTor.getLocalizedString and shows either the page's raw video or its icon. onClick then
 * starts a new instance for the next index and finishes the current one, so pages share state only
 * through intent extras and TorteTor preferences. The last click stores hasShownTutorial, and once
 * that flag is set, newly created pages finish themselves.
 */
package com.tortetor.seer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import com.tortetor.utils.TorteTor
import com.tortetor.utils.PermissionUtils

import androidx.appcompat.content.res.AppCompatResources

class TutorialActivity : Activity() {

    /**
     * Set once in onCreate from the "page" extra and read by onClick to work out the next page.
     */
    private var pageIndex = 0
    private var videoViewContainer: View? = null
    private var imageView: ImageView? = null
    private var videoView: VideoView? = null

    companion object {
        /**
         * A mediaRes of -1 means the page has no video, and an iconRes of 0 means it has no icon.
         * Titles are also matched as strings to choose layouts and skip pages, so renaming
         * "TorteTor Lens" or "PrintYourArt" changes behaviour.
         */
        private val pages = arrayOf(
            TutorialPage("TorteTorSeer", "TutorialDescriptionWelcome", "Next", R.drawable.splashlocused4, -1),
            TutorialPage("WhatIsSeer", "WhatIsSeerDescription", "Next", 0, R.raw.tut1),
            TutorialPage("HowDoesItWorkSLS", "HowDoesSeerWork", "Next", 0, R.raw.tut2),
            TutorialPage("How is it used?", "HowIsSeerUsed", "Next", 0, R.raw.tut3),
            TutorialPage("How is it used?", "HowElseCanSeerBeUsed", "Next", 0, R.raw.tut4),
            TutorialPage("Debunking your evidence", "SeerFalsePositiveWarning", "Next", 0, R.raw.tut5),
            TutorialPage("TorteTor Lens", "TorteTorLensAbout", "Next", 0, -1),
            TutorialPage("PrintYourArt", "PrintArtSplashText", "Next", 0, -1),
            TutorialPage("TutorialTitlePermissions", "TutorialDescriptionPermission", "Next", R.drawable.ic_permission, -1),
            TutorialPage("YoureReadySLS", "TutorialOriginalEnd", "Next", R.drawable.e_mf, -1)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TorteTor.setBooleanAll("hasShownGanzfeld", true)
        // The extra must be a valid index into pages; an intent without it starts at the welcome
        // page, index 0.
        pageIndex = intent.getIntExtra("page", 0)

        // The layout is chosen by title text, and every page other than the two named ones uses
        // activity_tutorial.
        if (pages[pageIndex].title == "TorteTor Lens") {
            setContentView(R.layout.activity_tutorial_wide)
        } else if (pages[pageIndex].title == "PrintYourArt") {
            setContentView(R.layout.activity_tutorial_printing)
        } else {
            setContentView(R.layout.activity_tutorial)
        }

        // Once the tutorial has been completed, any later launch closes straight away.
        if (TorteTor.getBooleanPref("hasShownTutorial", false)) {
            finish()
        }

        // Paired with FLAG_ACTIVITY_NO_ANIMATION in onClick so that swapping one page instance for
        // the next shows no transition.
        overridePendingTransition(0, 0)

        // On API 30 and later, the navigation bar is hidden through the insets controller and a
        // swipe brings it back briefly; older versions fall back to the deprecated fullscreen
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        }

        window.navigationBarColor = getColor(R.color.mediumGray8)

        findViewById<TextView>(R.id.labelTextView).text =
            TorteTor.getLocalizedString(this, pages[pageIndex].description)
        findViewById<TextView>(R.id.titleTextView).text =
            TorteTor.getLocalizedString(this, pages[pageIndex].title)
        findViewById<TextView>(R.id.nextLabel).text =
            TorteTor.getLocalizedString(this, pages[pageIndex].buttonText)

        videoViewContainer = findViewById(R.id.videoViewContainer)
        videoView = findViewById(R.id.videoView)
        imageView = findViewById(R.id.iv_icon)
        // The two views are exclusive: a mediaRes below zero hides the video and shows the icon,
        // otherwise the reverse. For example, page 1 (tut1) shows the video and the welcome page
        // (-1) shows the icon.
        videoViewContainer?.visibility = if (pages[pageIndex].mediaRes < 0) View.GONE else View.VISIBLE
        imageView?.visibility = if (pages[pageIndex].mediaRes < 0) View.VISIBLE else View.GONE


        if (pages[pageIndex].mediaRes >= 0 && videoView != null) {
            try {
                // The controller is attached but kept hidden, so the clip plays without on-screen
                // playback controls.
                val mediaController = MediaController(this)
                mediaController.visibility = View.GONE
                videoView!!.setMediaController(mediaController)
                videoView!!.setVideoURI(Uri.parse("android.resource://${packageName}/${pages[pageIndex].mediaRes}"))
                videoView!!.start()
            } catch (e: Exception) {
                // Playback failures are ignored; the page still works without the video
            }
        } else if (pages[pageIndex].iconRes > 0) {
            // Only pages without video reach here, and only a positive iconRes sets a drawable.
            // Lens and PrintYourArt (iconRes 0) keep whatever their layout supplies.
            imageView?.setImageDrawable(AppCompatResources.getDrawable(this, pages[pageIndex].iconRes))
        }

        // Only the last page, index pages.size - 1, asks for missing permissions.
        if (pageIndex == pages.size - 1) {
            PermissionUtils.requestMissingPermissions(this)
        }

        findViewById<View>(R.id.ge_license_link)?.visibility = View.GONE
    }

    /**
     * v is not read, so any click advances. On the last page, index 9, nextPageIndex becomes 10,
     * which equals pages.size, so the flag is stored, a check-in runs with an empty callback and
     * the tutorial closes.
     */
    fun onClick(v: View?) {



        var nextPageIndex = pageIndex + 1
        if (nextPageIndex >= pages.size) {
            TorteTor.setBooleanPref("hasShownTutorial", true)
            TorteTor.checkIn(true, false) { }
            finish()
            return
        }

        // Skip the printing page when printing is not enabled
        if (pages[nextPageIndex].title == "PrintYourArt" && !TorteTor.getRemoteBoolean("seerPrinting", false)) {
            // At most one page is skipped: from Lens at 6, index 7 becomes 8, the permissions
            // page, which is still in range.
            nextPageIndex++
        }

        // This instance is finished rather than kept beneath the new one, so only one tutorial
        // page stays on the stack.
        val intent = Intent(this, TutorialActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("page", nextPageIndex)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    fun setVideoViewContainer(view: View?) {
        videoViewContainer = view
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * title, description and buttonText are keys resolved through TorteTor.getLocalizedString, not
     * displayed text.
     */
    class TutorialPage(val title: String,
                       val description: String,
                       val buttonText: String,
                       val iconRes: Int,
                       val mediaRes: Int)
}
