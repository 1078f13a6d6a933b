/*
 * Lets the user pick a folder of device images and shows that folder's pictures as a thumbnail
 * grid, opening a tapped picture in ImageDetailActivity. A0 scans the external image store once to
 * fill the parallel folderPaths and folderImageCounts lists and picks a starting folder.
 * onCreateView turns those lists into spinner labels. Choosing a spinner entry sets selectedIndex
 * and starts a CursorLoader whose selection, built in onCreateLoader, keeps only that folder's
 * direct images. onLoadFinished stores the cursor that PhotoAdapter reads for its count and
 * thumbnails, and the click handler passes the same selection string and the row position on.
 */
package com.zenrimex.utilitytools

import android.app.ActivityOptions
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore.Images.Media
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrimex.bitmaputil.ImageCache
import com.zenrimex.bitmaputil.ImageLoader
import com.zenrimex.core.DimenRes
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.ViewIds
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionMaintainService

import common.ui.util.ScreenUtils

class LaunchImageProjectionFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared between the loader callbacks and PhotoAdapter. Rows are ordered by DATE_TAKEN
     * descending with _ID in column 1, and a closed cursor counts as no items.
     */
    private var cursor: Cursor? = null
    private var thumbnailLoader: ImageLoader? = null

    private var recyclerView: RecyclerView? = null
    private var photoAdapter: PhotoAdapter? = null

    private var selectedIndex: Int = 0
    /**
     * The last SQL selection built in onCreateLoader, kept so the click handler can hand the same
     * filter to the detail screen.
     */
    private var selection: String? = null

    /**
     * Parallel lists: folderImageCounts[i] is the number of images found directly in
     * folderPaths[i], and each path ends with a slash.
     */
    private val folderPaths = ArrayList<String>()
    private val folderImageCounts = ArrayList<Int>()

    /**
     * Shows a snackbar only when t() is a MultiProjectorActivity; otherwise the message is
     * dropped.
     */
    private fun sendToActivity(stringId: Int, type: Int) {
        val activity = t() as? MultiProjectorActivity
        activity?.showSnackbar(stringId, type)
    }

    override fun A0(savedInstanceState: Bundle?) {
        super.A0(savedInstanceState)

        t()?.let {
            val thumbSize = resources.getDimensionPixelSize(DimenRes.thumbnail_size)

            val cacheParams = ImageCache.CacheParams(it, "thumbs")
            cacheParams.setMemCacheSizePercent(0.15f)
            thumbnailLoader = ImageLoader(it, thumbSize)
            thumbnailLoader?.setLoadingImage(DrawableRes.photo_placeholder)
            thumbnailLoader?.addImageCache(it.w(), cacheParams)

            // Find the distinct folder paths
            var curCursor = it.contentResolver.query(
                Media.EXTERNAL_CONTENT_URI,
                dataColumn,
                null,
                null,
                null
            )

            if (curCursor != null) {
                // The count check keeps the do-while body from running on an empty cursor, where
                // getString would fail.
                if (curCursor.count > 0) {
                    curCursor.moveToFirst()
                    do {
                        // Each DATA path is cut after its last slash. For example,
                        // "/sdcard/DCIM/a.jpg" has that slash at index 12, giving the folder
                        // "/sdcard/DCIM/". A new folder is appended with count 1, and a known one
                        // has its count increased, so folderPaths holds no duplicates.
                        val fullPath = curCursor.getString(0)
                        val index = fullPath.lastIndexOf('/')
                        if (index != -1) {
                            val subPath = fullPath.substring(0, index + 1)
                            val folderIndex = folderPaths.indexOf(subPath)
                            if (folderIndex == -1) {
                                folderPaths.add(subPath)
                                folderImageCounts.add(1)
                            } else {
                                folderImageCounts[folderIndex] = folderImageCounts[folderIndex] + 1
                            }
                        }
                    } while (curCursor.moveToNext())
                }
                curCursor.close()
            }

            // Every folder whose path contains the DCIM directory name overwrites selectedIndex,
            // so the last such folder in scan order becomes the initial choice. With no match the
            // index stays 0.
            for (i in 0..folderPaths.size - 1) {
                if (folderPaths[i].contains(Environment.DIRECTORY_DCIM))
                    selectedIndex = i
            }

            if (selectedIndex == -1)
                selectedIndex = 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(LayoutIds.fragment_image_projection, container, false)
        recyclerView = rootView.findViewById(ViewIds.photo_list) as RecyclerView
        val spinner = rootView.findViewById<Spinner>(ViewIds.folder_spinner)

        // Labels are built in folderPaths order, so each spinner position equals its folder's
        // index.
        val folderNames = ArrayList<String>()
        for (i in 0..folderPaths.size - 1) {
            val path = folderPaths[i]
            //remove the / at the end of the path, parse it and keep folder name
            val folderName = path.substring(0, path.length - 1)
            folderNames.add(folderName.substring(folderName.lastIndexOf("/") + 1) + "(" + folderImageCounts[i] + ")")
        }

        t()?.let {
            val dataAdapter =
                ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, folderNames)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // attaching data adapter to spinner
            spinner.adapter = dataAdapter

            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The old cursor is closed before notifying, so getItemCount returns 0 and the
                    // grid empties until the new load finishes.
                    val cur = cursor
                    if (cur != null && !cur.isClosed)
                        cur.close()
                    photoAdapter?.notifyDataSetChanged()
                    // ArrayAdapter reports an item's position as its id, so this becomes the
                    // folder index that onCreateLoader reads.
                    selectedIndex = id.toInt()
                    LoaderManager.getInstance(this@LaunchImageProjectionFragment).e(0, null, this@LaunchImageProjectionFragment)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

            spinner.setSelection(selectedIndex)
            // Six columns in landscape, four otherwise.
            if (ScreenUtils.isLandscape(it)) {
                recyclerView?.layoutManager = GridLayoutManager(A(), 6)
            } else {
                recyclerView?.layoutManager = GridLayoutManager(A(), 4)
            }
            photoAdapter = PhotoAdapter()
            recyclerView?.adapter = photoAdapter
            recyclerView?.k(object : RecyclerView.OnScrollListener() {

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    val loader = thumbnailLoader ?: return

                    // Thumbnail work is paused while a fling settles and resumed on any other
                    // scroll state, so decoding does not compete with the fling.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        loader.setPauseWork(true)
                    } else {
                        loader.setPauseWork(false)
                    }
                }
            })
        }

        return rootView
    }

    override fun F0() {
        super.F0()
        // Closes the thumbnail cache set up in A0.
        thumbnailLoader?.closeCache()
    }

    /**
     * Stops pending thumbnail tasks early, then flushes and clears the cache. V0 switches early
     * exit back off.
     */
    override fun Q0() {
        super.Q0()
        thumbnailLoader?.setPauseWork(false)
        thumbnailLoader?.setExitTasksEarly(true)
        thumbnailLoader?.flushCache()
        thumbnailLoader?.clearCache()
    }

    override fun V0() {
        super.V0()
        thumbnailLoader?.setExitTasksEarly(false)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // The new cursor replaces the stored one, which the spinner listener has already closed
        // when the folder changed.
        this.cursor = cursor
        photoAdapter?.notifyDataSetChanged()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // quotes in folder names must not end the SQL string literal
        val folder = folderPaths[selectedIndex].replace("'", "''")
        // For the folder "/sdcard/DCIM/", this gives DATA LIKE '/sdcard/DCIM/%' AND DATA NOT LIKE
        // '/sdcard/DCIM/%/%'. That matches "/sdcard/DCIM/a.jpg" but not
        // "/sdcard/DCIM/Camera/b.jpg", so images in subfolders are left out.
        selection =
            Media.DATA + " LIKE '" + folder + "%' AND " + Media.DATA + " NOT LIKE '" + folder + "%/%'"

        return CursorLoader(
            B1(),
            Media.EXTERNAL_CONTENT_URI, projectionColumns, selection, null, Media.DATE_TAKEN + " DESC"
        )
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoHolder>(), View.OnClickListener {
        inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(ViewIds.photo)

        }

        /**
         * The cursor row at the adapter position supplies the image _ID from column 1, which the
         * thumbnail loader fetches into the holder's view.
         */
        override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
            // Move cursor to currect position
            cursor?.moveToPosition(position)

            // Set new image
            thumbnailLoader?.loadImage(1, cursor?.getLong(1), holder.imageView)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PhotoHolder {
            val rootView = LayoutInflater.from(viewGroup.context).inflate(
                LayoutIds.item_photo, viewGroup, false
            )
            rootView.setOnClickListener(this)
            return PhotoHolder(rootView)
        }

        /**
         * Returns 0 both before the first load and while a closed cursor is waiting to be
         * replaced.
         */
        override fun getItemCount(): Int {
            val cur = cursor ?: return 0

            if (!cur.isClosed)
                return cur.count
            else
                return 0
        }

        /**
         * Checks run in order. Without a connection, MainActivity shakes. While
         * ScreenProjectorService runs, a snackbar reports it. Only otherwise is the thumbnail
         * cache cleared and ImageDetailActivity opened with the tapped row position as
         * "extra_image" and the folder selection as "sqlsel".
         */
        override fun onClick(v: View) {
            val activity = t()
            if (activity != null) {
                val position = recyclerView?.d0(v)
                if (!ConnectionMaintainService.isConnected()) {
                    (t() as? MainActivity)?.animateShake()
                } else if (ScreenProjectorService.isRunning()) {
                    sendToActivity(StringIds.projection_in_progress, 0)
                } else {
                    thumbnailLoader?.clearCache()

                    val intent = Intent(t(), ImageDetailActivity::class.java)
                    intent.putExtra("extra_image", position)
                    intent.putExtra("sqlsel", selection)

                    // The detail screen scales up from the tapped cell's bounds.
                    val options = ActivityOptions.makeScaleUpAnimation(
                        v, 0, 0, v.width, v.height
                    )
                    activity.startActivity(intent, options.toBundle())
                }
            }
        }
    }

    companion object {

        /**
         * Column order matters: onBindViewHolder reads _ID at index 1.
         */
        private val projectionColumns = arrayOf(
            Media.DATE_TAKEN, Media._ID
        )

        /**
         * Used only by the folder scan in A0, which reads DATA as column 0.
         */
        private val dataColumn = arrayOf(
            Media.DATA
        )
    }
}
