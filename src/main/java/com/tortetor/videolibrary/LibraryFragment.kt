/*
 * Shows the app's saved videos in a list and runs actions on the ones the user selects: play on
 * tap, delete, rename, save to the gallery and share. onCreateView wires the buttons and the list,
 * then loadVideos fills the shared videos field on a worker thread and hands it to
 * VideoListAdapter on the main thread. Each action later walks that same field and reads each
 * item's selected flag. Two flags, selectionMode and selectAllActive, change only through their
 * setters and are mirrored into the adapter's select and delete modes. Delete, rename, save and
 * share each act on more than one selected video only when TorteTor.isSubscribed() is true, and
 * otherwise offer the purchase screen.
 */
package com.tortetor.videolibrary

import com.tortetor.seer.R
import app.videolist.VideoListAdapter
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.VideoItem
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

public class LibraryFragment : Fragment() {
    private var adapter: VideoListAdapter? = null
    /**
     * Starts empty and is replaced wholesale by loadVideos; the adapter is built around this first
     * list, so later lists reach it only through setItems.
     */
    private var videos: ArrayList<VideoItem> = ArrayList()
    private var shareButton: View? = null
    private var renameButton: View? = null
    /**
     * Each setter switches the other flag off before setting its own, so selectionMode and
     * selectAllActive are never true at the same time.
     */
    private var selectionMode: Boolean = false
    private var selectAllActive: Boolean = false

    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    private var emptyView: View? = null
    private var selectAllButton: View? = null
    private var deleteButton: View? = null
    private var saveButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragmentLibrary, container, false)

        progressBar = view.findViewById(R.id.progressBar)
        listView = view.findViewById(R.id.videoList)
        emptyView = view.findViewById(R.id.emptyView)
        selectAllButton = view.findViewById(R.id.selectAllButton)
        deleteButton = view.findViewById(R.id.deleteButton)
        saveButton = view.findViewById(R.id.saveButton)
        shareButton = view.findViewById(R.id.shareButton)
        renameButton = view.findViewById(R.id.renameButton)

        // Hidden at start; setSelectionMode later shows it exactly while the adapter reports
        // select mode.
        emptyView?.visibility = View.GONE

        adapter = VideoListAdapter(requireContext(), videos)
        listView?.adapter = adapter

        // remove divider line underneath the list entries
        listView?.setDividerHeight(0)

        deleteButton?.setOnClickListener(View.OnClickListener { showDeleteConfirmation() })
        saveButton?.setOnClickListener(View.OnClickListener { saveToCameraRoll() })
        shareButton?.setOnClickListener(View.OnClickListener { shareVideos() })
        renameButton?.setOnClickListener(View.OnClickListener { showRenameDialog() })
        selectAllButton?.setOnClickListener(View.OnClickListener {
            // Clearing before the toggle means selection mode always starts with nothing selected,
            // and leaving it drops the selection too.
            adapter!!.clearSelection()
            setSelectionMode(!selectionMode)
        })

        listView?.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val videos: ArrayList<VideoItem> = adapter!!.videos
            // Reads the adapter's own list rather than the field, so the position matches the rows
            // on screen; a tap on an empty list does nothing.
            if (videos.size == 0) return@OnItemClickListener

            // In delete mode a tap only switches that mode off (the negation of true) and does not
            // start playback.
            if (adapter!!.isDeleteMode()) {
                adapter!!.setDeleteMode(!adapter!!.isDeleteMode())
                return@OnItemClickListener
            }

            val intent: Intent = Intent(context, PlaybackActivity::class.java)
            // PlaybackActivity gets the absolute file path under the "path" extra.
            intent.putExtra("path", videos.get(position)!!.file!!.absolutePath)
            startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.transition, R.anim.transition)
        })
        loadVideos()
        return view
    }

    private fun loadVideos() {
        // Each call makes its own executor, so two reloads can overlap and the one that posts last
        // sets the field.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        // Captured before the worker starts; Fragment.context is null if the fragment is not
        // attached at call time.
        val context = this.context

        executor.execute(Runnable {
            // The list is read on the worker thread and replaces the field on the main thread.
            // Delete, rename, save and share all iterate this field afterwards.
            val list = TorteTor.listVideos(context) as ArrayList<VideoItem>
            handler.post(Runnable {
                videos = list
                // requireActivity() throws IllegalStateException once the fragment is detached, so
                // the empty catch turns a load that finishes after the screen closed into a no-op,
                // while the field is still assigned.
                try {
                    val bar = progressBar
                    // This runnable already runs on the main looper, so runOnUiThread executes the
                    // block at once.
                    requireActivity().runOnUiThread(Runnable {
                        adapter!!.setItems(videos)
                        bar!!.visibility = View.GONE
                    })
                } catch (e: Exception) {
                }
            })
        })
        // The thread ends once the list is read.
        executor.shutdown()
    }



    fun showDeleteConfirmation() {
        // Without a subscription, zero or one selected video still passes; only a count above one
        // shows the premium message, whose callback opens PurchasePopupActivity with isDark set.
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.getSelectedCount() > 1) {
                TorteTor.showMessageWithCallback(requireContext(), "BulkEditingPremiumMessage",
                    TorteTor.Callback {
                        val i = Intent(requireContext(), PurchasePopupActivity::class.java)
                        i.putExtra("isDark", true)
                        startActivity(i)
                    }
                )
                return
            }
        }

        val builder = AlertDialog.Builder(context)
        // Back and outside taps do not close the dialog; only yes or no do.
        builder.setCancelable(false)
        builder.setTitle(TorteTor.getLocalizedString(requireContext(), "DeleteSelectedFiles?"))
        builder.setMessage(TorteTor.getLocalizedString(context, "ActionCannotBeUndone"))
        builder.setPositiveButton(TorteTor.getLocalizedString(context, "yes"), DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
            for (video in videos) {
                if (video!!.selected) {
                    video.file!!.delete()
                    TorteTor.getInstance().imageCache.remove(video.path)
                }
            }
            loadVideos()
            // This toggles rather than clears, so the result depends on selectionMode at the
            // moment yes is pressed.
            setSelectionMode(!selectionMode)
        })
        builder.setNegativeButton(TorteTor.getLocalizedString(context, "no"), null)
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    fun setSelectAllActive(active: Boolean) {
        // setSelectionMode sees selectAllActive as false here, so the mutual call goes only one
        // level deep.
        if (selectionMode) {
            setSelectionMode(!selectionMode)
        }
        selectAllActive = active

        // The flag is mirrored as the adapter's delete mode, which the list click handler checks.
        adapter!!.setDeleteMode(active)
    }

    fun isSelectAllActive(): Boolean {
        return selectAllActive
    }

    private fun showRenameDialog() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.getSelectedCount() > 1) {
                TorteTor.showMessageWithCallback(requireContext(), "BulkEditingPremiumMessage",
                    TorteTor.Callback {
                        val i = Intent(requireContext(), PurchasePopupActivity::class.java)
                        i.putExtra("isDark", true)
                        startActivity(i)
                    }
                )
                return
            }
        }

        val context = requireContext()
        var name = ""
        var count = 0

        // use the last selected name as default text and count the selected files
        for (video in videos) {
            if (!video!!.selected) continue
            name = video.name!!.replace(".mp4", "")
            count++
        }

        // With nothing selected no dialog opens.
        if (count == 0) return

        val builder = AlertDialog.Builder(context)
        val input = EditText(context)
        input.setText(name)
        input.inputType = InputType.TYPE_CLASS_TEXT

        var pos = input.text.length
        input.setSelection(pos)
        input.id = R.id.renameInput
        builder.setView(input)

        builder.setPositiveButton("OK") { dialog, which ->
            var newBaseName = input.text.toString().replace(".mp4", "")
            val totalSelected = count
            var currentIndex = totalSelected  // counts down for the "_<index>of<total>" suffix

            for (video in videos) {
                if (video!!.selected) {

                    // Determine the new full name first
                    var trialNewName: String? = newBaseName + ".mp4"
                    // With three selected and base name trip, list order yields trip_3of3.mp4,
                    // trip_2of3.mp4 and trip_1of3.mp4; a single selection gets plain trip.mp4.
                    if (totalSelected > 1) {
                        // Integrate the index into the new name
                        trialNewName = newBaseName + "_" + currentIndex + "of" + totalSelected + ".mp4"

                    }

                    // The target is the old path with each occurrence of the old file name swapped
                    // for the new one, so the file stays in its folder.
                    var file: File = File(video.path!!.replace(video.name!!, trialNewName!!))
                    var suffixCounter = 0

                    // append _0, _1, ... until no file with the tried name exists
                    while (file.exists()) {
                        // Example: if trip.mp4 exists, the first pass tries trip_0.mp4, the next
                        // turns _0 into _1, and so on; trialNewName is rewritten in step so the
                        // stored name matches the path.
                        if (suffixCounter == 0) {
                            val trialPath = file!!.absolutePath.replace(".mp4", "_0.mp4");
                            file = File(trialPath);
                            trialNewName = trialNewName!!.replace(".mp4", "_0.mp4");

                        } else {
                            val trialPath = file!!.absolutePath.replace("_" + (suffixCounter -1) + ".mp4", "_" + suffixCounter + ".mp4");
                            file = File(trialPath);
                            trialNewName = trialNewName!!.replace("_" + (suffixCounter -1) + ".mp4", "_" + suffixCounter + ".mp4");
                        }
                        suffixCounter++
                    }

                    // The cache entry for the old path is removed before renameTo; if renameTo
                    // returns false, the item keeps its old path, name and file.
                    if (video.file!!.exists()) {
                        TorteTor.getInstance().imageCache.remove(video.path)
                        if (video.file!!.renameTo(file)) { // renaming file
                            // Update video object
                            video.path = file.absolutePath
                            video.name = trialNewName
                            video.file = file
                        }
                    }
                    currentIndex-- // Decrement index for next selected item to aid in the "of" logic
                }
            }

            // finally set the new items again
            adapter!!.setItems(videos)
            adapter!!.notifyDataSetChanged()
            val inputManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard that was opened when the dialog was shown.
            inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }


        builder.setNegativeButton("Cancel") { dialog, which ->
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
            dialog.cancel()
        }

        builder.show()
        // Focus and showSoftInput come after show() so the keyboard opens for the dialog's field.
        input.requestFocus()

        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(input, 0)
    }

    /**
     * Enters selection mode with a cleared selection, selects all videos while some are still
     * unselected, and leaves selection mode once all videos are selected.
     */
    fun refreshSelectAllState() {
        if (selectionMode) { // check if there are any videos unselected at all...
            var unselectedVideos: Boolean = false
            for (video in videos) {
                if (!video!!.selected) {
                    unselectedVideos = true
                    break
                }
            }

            if (!unselectedVideos) {
                // Here selectionMode is true, so this means setSelectionMode(false); an empty list
                // also lands here because no unselected video is found.
                setSelectionMode(!selectionMode)
            } else {
                setSelectionMode(true)
                adapter!!.selectAll()
            }
        } else {
            // selectionMode is false here, so this enters selection mode, and then any selection
            // the adapter held is cleared.
            setSelectionMode(!selectionMode)
            adapter!!.clearSelection()
        }
    }

    fun setSelectionMode(active: Boolean) {
        if (selectAllActive) {
            setSelectAllActive(!selectAllActive)
        }
        selectionMode = active
        adapter!!.setSelectMode(active)
        // Visibility follows what the adapter reports after setSelectMode, not the local flag.
        emptyView!!.visibility = if (!adapter!!.isSelectMode()) View.GONE else View.VISIBLE
    }

    private fun saveToCameraRoll() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.getSelectedCount() > 1) {
                TorteTor.showMessageWithCallback(requireContext(), "BulkEditingPremiumMessage",
                    TorteTor.Callback {
                        val i = Intent(requireContext(), PurchasePopupActivity::class.java)
                        i.putExtra("isDark", true)
                        startActivity(i)
                    }
                )
                return
            }
        }

        val context = requireContext()

        val executor = Executors.newSingleThreadScheduledExecutor()
        // The loop runs on this worker thread and reads the videos field from there.
        executor.execute(Runnable {
            var failCount = 0

            for (video in videos) {
                if (!video!!.selected) continue

                try {
                    // Only IOException counts as a failure; every selected video is tried even
                    // after one fails.
                    TorteTor.saveVideoToGallery(context, video.path)
                } catch (eFiles: IOException) {
                    failCount++
                }
            }

            if (failCount > 0) {
                val msg = TorteTor.getLocalizedString(context, "SomeFilesNotSaved")
                // Each "%" in the localized text is replaced by the count, so two failures put 2
                // where "%" stood.
                TorteTor.showMessage(context as Activity, msg.replace("%", "" + failCount))
            } else {
                TorteTor.showMessage(context as Activity, "SavedToCameraRoll")
            }
        })
        // The thread ends once the saves are done.
        executor.shutdown()
    }

    private fun shareVideos() {
        if (!TorteTor.isSubscribed()) {
            if (adapter!!.getSelectedCount() > 1) {
                TorteTor.showMessageWithCallback(requireContext(), "BulkEditingPremiumMessage",
                    TorteTor.Callback {
                        val i = Intent(requireContext(), PurchasePopupActivity::class.java)
                        i.putExtra("isDark", true)
                        startActivity(i)
                    }
                )
                return
            }
        }

        val context = requireContext()
        // Paths are collected in list order; with none selected an empty list is still passed to
        // TorteTor.shareVideos.
        val videoPaths: ArrayList<String?> = ArrayList()

        for (video in videos) {
            if (!video!!.selected) continue
            videoPaths.add(video.path)
        }
        TorteTor.shareVideos(context, videoPaths)
    }
}
