/*
 * Backs a list of recorded videos, turning each VideoItem into a row with a title, a formatted
 * date, a thumbnail and buttons that depend on the current mode. The adapter keeps three flags
 * (loaded, deleteMode, selectMode), and each setter calls notifyDataSetChanged so every row
 * rebinds under the new state. Click handlers live in the companion object and take the adapter
 * explicitly; they change the shared videos list or its items and then refresh. Thumbnails come
 * from the shared image cache keyed by path, with VideoItem.loadThumbnail as the fallback and
 * results posted to the UI thread. The weakly held context is cast to Activity wherever work is
 * posted, so it must be an Activity.
 */
package app.videolist

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.tortetor.seer.R
import com.tortetor.ui.SquareButton
import com.tortetor.utils.TorteTor
import com.tortetor.utils.VideoItem
import com.tortetor.videolibrary.PlaybackActivity
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

/**
 * A non-null items list is used as is, not copied, so the caller and the adapter share the same
 * list object.
 */
class VideoListAdapter(context: Context, items: ArrayList<VideoItem>?) : BaseAdapter() {
    /**
     * Held weakly so the adapter does not keep the context alive; the paths that dereference it
     * with !! or a non-null cast need it to still be reachable.
     */
    val contextRef = WeakReference(context)
    val videos: ArrayList<VideoItem> = items ?: ArrayList()

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Stays false until setItems first runs, and decides whether an empty list shows one
     * placeholder row or none.
     */
    private var loaded = false
    private var deleteMode = false
    private var selectMode = false

    /**
     * An empty list gives one row, the empty-state layout from getView, once loaded, and zero rows
     * before that; with 3 videos the count is 3 either way.
     */
    override fun getCount(): Int =
        if (videos.size == 0) (if (loaded) 1 else 0) else videos.size

    /**
     * Returns the Int 0 instead of a VideoItem for an unloaded list, an empty list or an
     * out-of-range position, so callers must check the type.
     */
    override fun getItem(position: Int): Any =
        if (!loaded || videos.size == 0 || position >= videos.size) 0 else videos[position]

    /**
     * Ids are plain positions, so they shift whenever an item is removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun setItems(list: ArrayList<VideoItem>?) {
        loaded = true
        // A null list throws here, after loaded is already true. The items are copied before the
        // clear, since the list may be this adapter's own.
        val items = ArrayList(list!!)
        videos.clear()
        videos.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Delete mode takes precedence over select mode in getView, so enabling it hides the
     * checkboxes even while selectMode is set.
     */
    fun setDeleteMode(enabled: Boolean) {
        deleteMode = enabled
        notifyDataSetChanged()
    }

    fun isDeleteMode(): Boolean = deleteMode

    fun setSelectMode(enabled: Boolean) {
        selectMode = enabled
        notifyDataSetChanged()
    }

    fun isSelectMode(): Boolean = selectMode

    /**
     * Selection is stored on the VideoItem objects themselves, and setItems copies only the
     * references, so a selection stays on the items that are passed back in.
     */
    fun clearSelection() {
        for (item in videos) {
            item.selected = false
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        for (item in videos) {
            item.selected = true
        }
        notifyDataSetChanged()
    }

    /**
     * Hidden items are counted as well, because only the selected flag is checked.
     */
    fun getSelectedCount(): Int {
        var count = 0
        for (item in videos) {
            if (item.selected) {
                count++
            }
        }
        return count
    }

    override fun getView(position: Int, convertViewIn: View?, parent: ViewGroup): View {
        var rowView: View? = convertViewIn

        // The empty-state layout is inflated fresh on every call and convertViewIn is not reused.
        if (videos.size == 0) {
            rowView = inflater.inflate(R.layout.videoListEmpty, null)
            return rowView!!
        }

        // A recycled row is reused as it is, so every alpha, visibility and image set below has to
        // be assigned again on each bind.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.videoListItem, null)
            rowView!!.setDuplicateParentStateEnabled(true)
            rowView!!.setClipToOutline(false)
        }

        val view = rowView!!
        val tvTitle = view.findViewById<TextView>(R.id.FileNameLabel)
        val tvSubTitle = view.findViewById<TextView>(R.id.dateLabel)
        val imgIcon = view.findViewById<ImageView>(R.id.PreviewIcon)
        val btnShare = view.findViewById<SquareButton>(R.id.ShareButton)
        val btnSave = view.findViewById<SquareButton>(R.id.SaveButton)
        val btnRename = view.findViewById<SquareButton>(R.id.renameButton)
        val btnDelete = view.findViewById<SquareButton>(R.id.deleteButton)
        val btnSelect = view.findViewById<ImageButton>(R.id.checkButton)

        val video = videos.get(position)
        // Removes every ".mp4" in the name, not only the suffix; for example "a.mp4b.mp4" is shown
        // as "ab".
        tvTitle.text = video.file.name.replace(".mp4", "")
        // hh is the 12-hour clock and aa the AM/PM marker; the formatter uses the default locale
        // and is built anew for each row.
        val sdf: DateFormat = SimpleDateFormat("E, dd MMM yyyy, hh:mm aa")
        tvSubTitle.text = sdf.format(Date(video.timestamp))
        loadPreview(imgIcon, position)

        // Full opacity is restored first, since select mode dims unselected rows and the view may
        // come from such a row.
        tvTitle.alpha = 1.0f
        tvSubTitle.alpha = 1.0f
        imgIcon.alpha = 1.0f

        if (deleteMode) {
            btnDelete.visibility = View.VISIBLE
            btnRename.visibility = View.GONE
            btnShare.visibility = View.GONE
            btnSave.visibility = View.GONE
            btnSelect.visibility = View.GONE
        } else if (selectMode) {
            btnDelete.visibility = View.GONE
            btnRename.visibility = View.GONE
            btnShare.visibility = View.GONE
            btnSave.visibility = View.GONE
            btnSelect.visibility = View.VISIBLE
            if (videos.get(position).selected) {
                btnSelect.setImageDrawable(AppCompatResources.getDrawable(contextRef.get()!!, R.drawable.checkboxChecked))
            } else {
                btnSelect.setImageDrawable(AppCompatResources.getDrawable(contextRef.get()!!, R.drawable.checkboxUnchecked))
                // Unselected rows drop to 30% opacity, so the selected ones stand out.
                tvTitle.alpha = 0.3f
                tvSubTitle.alpha = 0.3f
                imgIcon.alpha = 0.3f
            }
        } else {
            btnDelete.visibility = View.GONE
            btnRename.visibility = View.VISIBLE
            btnShare.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            btnSelect.visibility = View.GONE
        }

        // The path is captured at bind time, and the handlers below work from it or from indexes
        // taken now.
        val path = videos.get(position).path
        val adapter = this
        // The title and date taps use this bound position directly, while the buttons use an index
        // found by path at bind time; both stay fixed until the row rebinds.
        val itemClick = View.OnClickListener { v -> onItemClick(adapter, position, v) }

        tvTitle.isClickable = true
        tvTitle.setOnClickListener(itemClick)
        tvSubTitle.isClickable = true
        tvSubTitle.setOnClickListener(itemClick)
        imgIcon.isClickable = true
        btnShare.setOnClickListener { v -> onShareClick(adapter, path, v) }

        // The result is -1 if the path is not in the list, and the save, rename and delete
        // handlers then do nothing.
        val index = indexOfPath(path)

        btnSelect.setOnClickListener { v -> onCheckClick(adapter, index, v) }
        imgIcon.setOnClickListener { v -> onPreviewClick(adapter, index, v) }
        btnSave.setOnClickListener { v -> onSaveClick(index, adapter, v) }
        // The row's own title, view and icon are passed in so a rename can update them in place
        // without a full rebind.
        btnRename.setOnClickListener { v -> showRenameDialog(index, path, adapter, tvTitle, view, imgIcon, v) }
        btnDelete.setOnClickListener { v -> onDeleteClick(index, path, adapter, v) }

        // A hidden item keeps its position and count, and only its row view is set to GONE.
        if (videos.get(position).hidden) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Clears the icon first so a recycled row does not show the previous video's thumbnail. A
     * cache hit is shown directly. Otherwise the thumbnail loads through a callback, is shown only
     * if the icon is still bound to the same path, and is cached under that path.
     */
    private fun loadPreview(icon: ImageView, position: Int) {
        (contextRef.get() as Activity).runOnUiThread {
            // getView runs on the UI thread, where runOnUiThread runs this at once, so the icon is
            // cleared before the cache lookup below.
            clearPreview(icon)
        }

        if (position >= videos.size) {
            return
        }

        val path = videos.get(position).path
        // The tag records which path the icon now belongs to, and showBitmap compares against it
        // before drawing.
        icon.tag = path
        val bitmap = TorteTor.getInstance().imageCache.getBitmap(path)
        if (bitmap != null) {
            (contextRef.get() as Activity).runOnUiThread {
                showPreview(icon, bitmap)
            }
        } else {
            // On a cache miss the callback moves to the UI thread before it touches the view.
            videos.get(position).loadThumbnail(contextRef.get(), object : VideoItem.ThumbnailCallback {
                override fun onBitmapLoaded(bitmap: Bitmap) {
                    (contextRef.get() as Activity).runOnUiThread {
                        showBitmap(icon, bitmap, this@VideoListAdapter, position)
                    }
                }

                // On failure the icon stays cleared.
                override fun onFailure() {
                }

                fun showBitmap(icon: ImageView, bitmap: Bitmap, adapter: VideoListAdapter, position: Int) {
                    // A recycled row now bound to another video keeps its own preview.
                    if (icon.tag == path) icon.setImageBitmap(bitmap)
                    // A failing put is ignored.
                    try {
                        TorteTor.getInstance().imageCache.put(path, bitmap)
                    } catch (e: Exception) {
                    }
                }
            })
        }
    }

    /**
     * Linear search that returns the first item with an equal path; an empty list skips the loop
     * and gives -1.
     */
    private fun indexOfPath(path: String): Int {
        for (i in 0..videos.size - 1) {
            if (videos.get(i).path == path) {
                return i
            }
        }
        return -1
    }

    companion object {
        private fun clearPreview(icon: ImageView) {
            icon.setImageBitmap(null)
        }

        private fun showPreview(icon: ImageView, bitmap: Bitmap) {
            icon.setImageBitmap(bitmap)
        }

        /**
         * In delete mode a tap on the title or date only leaves delete mode and does not start
         * playback.
         */
        private fun onItemClick(adapter: VideoListAdapter, position: Int, v: View) {
            if (adapter.deleteMode) {
                adapter.setDeleteMode(false)
            } else {
                val intent = Intent(adapter.contextRef.get(), PlaybackActivity::class.java)
                // PlaybackActivity receives the file's absolute path under the "path" extra.
                intent.putExtra("path", adapter.videos.get(position).file.absolutePath)
                adapter.contextRef.get()!!.startActivity(intent)
            }
        }

        private fun onShareClick(adapter: VideoListAdapter, path: String, v: View) {
            // The path is looked up again at click time, so a video that has left the list is not
            // shared.
            val index = adapter.indexOfPath(path)
            if (index < 0) {
                return
            }

            TorteTor.shareVideo(adapter.contextRef.get(), path)
        }

        private fun onSaveClick(index: Int, adapter: VideoListAdapter, v: View) {
            if (index < 0) {
                return
            }

            // One single-thread executor is made per click, and its only task posts saveVideo back
            // to the UI thread.
            val executor = Executors.newSingleThreadScheduledExecutor()
            executor.execute { saveInBackground(v, adapter, index) }
            // The thread ends once the task has run.
            executor.shutdown()
        }

        private fun saveInBackground(v: View, adapter: VideoListAdapter, index: Int) {
            val context = v.context
            if (context != null) {
                // The save itself is posted back to the UI thread of the clicked view's Activity
                (context as Activity).runOnUiThread {
                    saveVideo(context, adapter, index)
                }
            }
        }

        /**
         * Messages are passed as keys to showMessage. Out-of-space is detected by text: an
         * IOException whose string contains "ENOSPC" shows OutOfSpaceError, and any other failure
         * shows SaveFailed.
         */
        private fun saveVideo(context: Context, adapter: VideoListAdapter, index: Int) {
            try {
                TorteTor.saveVideoToGallery(context, adapter.videos.get(index).path)
                TorteTor.showMessage(context, "SavedToCameraRoll")
            } catch (e: IOException) {
                if (e.toString().contains("ENOSPC")) {
                    TorteTor.showMessage(context, "OutOfSpaceError")
                } else {
                    TorteTor.showMessage(context, "SaveFailed")
                }
            } catch (e: Exception) {
                TorteTor.showMessage(context, "SaveFailed")
            }
        }

        /**
         * The field is prefilled with the item's name without ".mp4" and the cursor is put at the
         * end. The keyboard is opened after the dialog is shown and the field has asked for focus.
         */
        private fun showRenameDialog(index: Int, path: String, adapter: VideoListAdapter, tvTitle: TextView, rowView: View, imgIcon: ImageView, v: View) {
            if (index < 0) {
                return
            }

            val video = File(path)

            val builder = AlertDialog.Builder(adapter.contextRef.get())
            val etRename = EditText(adapter.contextRef.get())
            etRename.setText((adapter.videos.get(index).name).replace(".mp4", ""))
            etRename.inputType = InputType.TYPE_CLASS_TEXT
            etRename.setSelection(etRename.text.length)
            etRename.id = R.id.renameInput
            builder.setView(etRename)
            builder.setPositiveButton("OK") { dialog, which ->
                onRenameConfirm(adapter, path, etRename, video, tvTitle, rowView, imgIcon, dialog, which)
            }
            builder.setNegativeButton("Cancel") { dialog, which ->
                onRenameCancel(adapter, rowView, dialog, which)
            }
            builder.show()
            etRename.requestFocus()
            val imm = adapter.contextRef.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etRename, 0)
        }

        private fun onRenameCancel(adapter: VideoListAdapter, rowView: View, dialog: DialogInterface, which: Int) {
            val context: Context? = adapter.contextRef.get()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rowView.windowToken, 0)
            dialog.cancel()
        }

        /**
         * The index is found again by path, because the list may have changed while the dialog was
         * open.
         */
        private fun onRenameConfirm(adapter: VideoListAdapter, path: String, etRename: EditText, video: File, tvTitle: TextView, rowView: View, imgIcon: ImageView, dialog: DialogInterface, which: Int) {
            val index = adapter.indexOfPath(path)
            if (index < 0) {
                return
            }

            // ".mp4" is stripped and then appended once, so the inputs "clip" and "clip.mp4" both
            // give "clip.mp4".
            var newName = etRename.text.toString().replace(".mp4", "") + ".mp4"
            val currentPath = adapter.videos.get(index).path
            val currentName = adapter.videos.get(index).name
            // The new path swaps the old file name inside the current path for the new name.
            var newPath = currentPath.replace(currentName, newName)

            var newFile = File(newPath)

            // Check to see if the filename already exists in this filepath
            var count = 0

            // Suffixes are added until a free name is found; if clip.mp4 exists, clip_0.mp4 is
            // tried next, then clip_1.mp4 if that exists too, and so on.
            while (newFile.exists()) {
                if (count == 0) {
                    // Set the file path
                    newFile = File(newFile.absolutePath.replace(".mp4", "_" + count + ".mp4"))
                    newName = newName.replace(".mp4", "_" + count + ".mp4")
                } else {
                    newFile = File(newFile.absolutePath.replace("_" + (count - 1) + ".mp4", "_" + count + ".mp4"))
                    newName = newName.replace("_" + (count - 1) + ".mp4", "_" + count + ".mp4")
                }

                count++
            }

            // The cache entry for the old path is removed before the rename. On success the item's
            // path, name and file are updated and its thumbnail is reloaded for the new file; on
            // failure only the cache entry is gone.
            if (video.exists()) {
                val cache = TorteTor.getInstance().imageCache
                cache.remove(adapter.videos.get(index).path)

                val result = video.renameTo(newFile)
                if (result) {
                    tvTitle.text = newName.replace(".mp4", "")
                    adapter.videos.get(index).path = newFile.absolutePath
                    adapter.videos.get(index).name = newName
                    adapter.videos.get(index).file = newFile
                    adapter.videos.get(index).loadThumbnail(adapter.contextRef.get(), AdapterThumbnailCallback(adapter, imgIcon, index))
                }
            }
            // The keyboard is hidden whether or not the rename worked; the positive button closes
            // the dialog itself.
            val imm = adapter.contextRef.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rowView.windowToken, 0)
        }

        /**
         * The file is deleted first. Only when that succeeds is the item marked hidden, its cache
         * entry removed, and the item taken out of the list at the index found at bind time.
         */
        private fun onDeleteClick(index: Int, path: String, adapter: VideoListAdapter, v: View) {
            if (index < 0) {
                return
            }

            val video = File(path)
            val result = video.delete()
            if (result) {
                adapter.videos.get(index).hidden = true
                TorteTor.getInstance().imageCache.remove(adapter.videos.get(index).path)
                adapter.videos.removeAt(index)
                adapter.notifyDataSetChanged()
            }
        }

        /**
         * Toggles the item's selection and rebinds so the checkbox and dimming update.
         */
        private fun onCheckClick(adapter: VideoListAdapter, index: Int, v: View) {
            val item = adapter.videos.get(index)
            item.selected = !adapter.videos.get(index).selected
            adapter.notifyDataSetChanged()
        }
        /**
         * Outside select mode, including in delete mode, a tap on the preview plays the video; in
         * select mode it toggles the selection like the checkbox.
         */
        private fun onPreviewClick(adapter: VideoListAdapter, index: Int, v: View) {
            if (!adapter.selectMode) {
                val intent = Intent(adapter.contextRef.get(), PlaybackActivity::class.java)
                intent.putExtra("path", adapter.videos.get(index).file.absolutePath)
                adapter.contextRef.get()!!.startActivity(intent)
            } else {
                val item = adapter.videos.get(index)
                item.selected = !adapter.videos.get(index).selected
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Thumbnail callback used after a rename, where position is the item's index in videos at the
     * time of the rename.
     */
    class AdapterThumbnailCallback(
        private val adapter: VideoListAdapter,
        private val icon: ImageView,
        private val position: Int
    ) : VideoItem.ThumbnailCallback {

        override fun onBitmapLoaded(bitmap: Bitmap) {
            (adapter.contextRef.get() as Activity).runOnUiThread {
                showBitmap(icon, bitmap, adapter, position)
            }
        }

        override fun onFailure() {
        }

        /**
         * Shows the bitmap at once, then removes the item's cache entry instead of storing the
         * bitmap, and rebinds every row; on that rebind loadPreview misses the cache and loads the
         * thumbnail again through its own callback, which caches it under the new path.
         */
        private fun showBitmap(icon: ImageView, bitmap: Bitmap, adapter: VideoListAdapter, position: Int) {
            icon.setImageBitmap(bitmap)
            TorteTor.getInstance().imageCache.remove(adapter.videos.get(position).path)
            adapter.notifyDataSetChanged()
        }
    }
}
