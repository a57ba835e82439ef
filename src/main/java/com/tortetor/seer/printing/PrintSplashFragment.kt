/*
 * Shows the splash screen of the printing flow. onViewCreated asks the host activity, as a
 * PrintNavigationController, for a resized image path, previews it and keeps it in imagePath. The
 * Next button navigates to the image screen with that path in a bundle, or to the editor when
 * there is no path. The close button finishes the host activity.
 */
package com.tortetor.seer.printing

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import com.tortetor.seer.R

class PrintSplashFragment : Fragment() {

    /**
     * Set only in onViewCreated, so it is null until the view exists and stays null when the host
     * has no resized image.
     */
    private var imagePath: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_print_splash, container, false)
    }

    fun closeActivity() {
        activity?.finish()
    }

    fun navigateToEditor() {
        try {
            if (imagePath != null) {
                val bundle = Bundle().apply {
                    // The destination reads the path under the "imagePath" key.
                    putString("imagePath", imagePath)
                }
                val navController = NavHostFragment.findNavController(this)
                navController.navigate(R.id.action_PrintSplashFragment_to_ArImageFragment, bundle)
            } else {

                val navController = NavHostFragment.findNavController(this)
                navController.navigate(R.id.action_PrintSplashFragment_to_ArEditorFragment)
            }

        } catch (e: IllegalStateException) {
            // Navigation is not available; ignore the click
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireActivity() must return a PrintNavigationController, otherwise the cast throws
        // ClassCastException.
        if ((requireActivity() as PrintNavigationController).getResizedPath() != null) {
            // The returned value is turned into its string form and then parsed back into a Uri
            // for the preview.
            imagePath = (requireActivity() as PrintNavigationController).getResizedPath().toString()
            val uri = Uri.parse(imagePath!!)
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            imageView?.setImageURI(uri)
        }

        // Clicks before onViewCreated has stored a path cannot happen, since the listeners are
        // attached after it.
        view.findViewById<Button>(R.id.nextPrint).setOnClickListener {
            navigateToEditor()
        }

        view.findViewById<Button>(R.id.closePrintSplash).setOnClickListener {
            closeActivity()
        }
    }
}
