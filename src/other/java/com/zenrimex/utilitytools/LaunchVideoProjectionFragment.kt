/*
 * Lists the device's video folders in a spinner, shows the videos directly inside the chosen
 * folder as a thumbnail grid, and starts video projection when one is tapped. onCreate scans
 * MediaStore once to build parallel folder and count lists. onCreateView fills the spinner from
 * those lists. Each selection closes the current cursor and restarts a CursorLoader, whose result
 * becomes the cursor the adapter reads. A tap hands the file path and thumbnail to
 * VideoProjectorService and runs StartProjectionTask, which sends a command over the connection
 * and on success opens VideoProjectActivity.
 */
package com.zenrimex.utilitytools

import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.util.device.ByteCodec
import com.zenrimex.bitmaputil.ImageCache
import com.zenrimex.bitmaputil.ImageLoader
import com.zenrimex.core.DimenRes
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.ViewIds
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionMaintainService
import java.lang.ref.WeakReference

class LaunchVideoProjectionFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Current folder's rows from the loader, with columns in PROJECTION_COLUMNS order: index 1 is
     * _ID and index 2 is the file path. Both the adapter and the click handler move its position.
     */
    private var cursor: Cursor? = null
    private var imageFetcher: ImageLoader? = null
    var recyclerView: RecyclerView? = null
    private var adapter: VideoThumbnailAdapter? = null

    /**
     * Index into videoPaths for the folder on show; onCreateLoader reads it, so it must point at
     * an existing entry before the loader starts.
     */
    private var selectedIndex = 0

    /**
     * Parallel lists: videoPaths[i] is a folder path ending in '/', and videoCounts[i] is the
     * number of videos found directly in that folder. Spinner positions use the same indexes.
     */
    private val videoPaths = ArrayList<String>()
    private val videoCounts = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity ?: return).apply {
            //initialize image fetcher
            val imageThumbSize = resources.getDimensionPixelSize(DimenRes.image_thumbnail_size)
            // Thumbnails here get their own cache named thumbs_video, attached through the
            // activity's fragment manager below.
            val cacheParams = ImageCache.CacheParams(this, "thumbs_video")
            cacheParams.setMemCacheSizePercent(0.15f) // Set memory cache to 15% of app memory

            val imageFetcher = ImageLoader(this, imageThumbSize)
            imageFetcher.setLoadingImage(DrawableRes.thumbnail_placeholder)
            this@LaunchVideoProjectionFragment.imageFetcher = imageFetcher
            this@LaunchVideoProjectionFragment.imageFetcher?.addImageCache(
                supportFragmentManager, cacheParams
            )
            // scan all video paths & count
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, DATA_COLUMN, null, null, null
            )?.apply {
                // An empty result skips the loop and leaves both lists empty.
                if (this.count > 0) {
                    this.moveToFirst()
                    do {
                        val path: String = this.getString(0)
                        // Example: /sdcard/DCIM/Camera/a.mp4 gives parentPath
                        // /sdcard/DCIM/Camera/, which is counted once per file; a path with no '/'
                        // is skipped.
                        val i = path.lastIndexOf('/')
                        if (i != -1) {
                            val parentPath = path.substring(0, i + 1)
                            val index = videoPaths.indexOf(parentPath)
                            if (index == -1) {
                                videoPaths.add(parentPath)
                                videoCounts.add(1)
                            } else {
                                videoCounts[index] = videoCounts[index] + 1
                            }
                        }
                    } while (this.moveToNext())
                }
                close()
            }
            //select DCIM as the default video source
            videoPaths.forEachIndexed { index, s ->
                if (s.contains(Environment.DIRECTORY_DCIM)) {
                    selectedIndex = index
                }
            }
            if (selectedIndex == -1) {
                selectedIndex = 0
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(LayoutIds.fragment_launch_video_projection, container, false)
        (activity ?: return rootView).apply {
            recyclerView = rootView.findViewById(ViewIds.video_grid)
            val videoDirSpinner = rootView.findViewById<Spinner>(ViewIds.video_dir_spinner)
            val videoDirs = ArrayList<String>()
            videoPaths.forEachIndexed { index, s ->
                // folder name without the trailing slash
                val dirPath = s.substring(0, s.length - 1)
                val i = dirPath.lastIndexOf("/") + 1
                // For /sdcard/DCIM/Camera/ holding 3 videos, this adds the label Camera(3).
                videoDirs.add(dirPath.substring(i) + "(" + videoCounts[index] + ")")

            }
            // videoDirs is built in videoPaths order, so a spinner position is also an index into
            // videoPaths and videoCounts.
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, videoDirs)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            videoDirSpinner.adapter = adapter

            videoDirSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(adapterView: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // Closing the cursor first makes getItemCount return 0, so the grid empties
                    // while the new folder loads.
                    val c = cursor
                    if (c != null && !c.isClosed) {
                        c.close()
                    }
                    this@LaunchVideoProjectionFragment.adapter?.notifyDataSetChanged()
                    // ArrayAdapter reports an item's position as its id, so this is the videoPaths
                    // index that onCreateLoader will use.
                    selectedIndex = id.toInt()
                    supportLoaderManager.restartLoader(1, null, this@LaunchVideoProjectionFragment)
                }
            }
            // The listener is set before this call, so the selection this call causes restarts the
            // loader for the default folder.
            videoDirSpinner.setSelection(selectedIndex)

            recyclerView?.apply {
                // Six columns when ByteCodec.isWideLayout returns true for the grid, four
                // otherwise.
                layoutManager = if (ByteCodec.isWideLayout(this@apply)) {
                    GridLayoutManager(requireContext(), 6)
                } else {
                    GridLayoutManager(requireContext(), 4)
                }
            }
            this@LaunchVideoProjectionFragment.adapter = VideoThumbnailAdapter()
            recyclerView?.adapter = this@LaunchVideoProjectionFragment.adapter
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView1: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView1, newState)
                    // Image work is paused only while the list settles after a fling, and resumed
                    // for every other scroll state.
                    imageFetcher?.setPauseWork(newState == RecyclerView.SCROLL_STATE_SETTLING)
                }
            })
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        imageFetcher?.flushCache()
    }

    override fun onPause() {
        super.onPause()
        imageFetcher?.setPauseWork(false)
        // Exit-early is set here and set back to false in onResume, so the two calls stay paired.
        imageFetcher?.setExitTasksEarly(true)
        imageFetcher?.closeCache()
        imageFetcher?.clearCache()
    }

    override fun onResume() {
        super.onResume()
        imageFetcher?.setExitTasksEarly(false)
    }

    inner class VideoThumbnailAdapter : RecyclerView.Adapter<VideoThumbnailAdapter.ThumbnailHolder>()
        , View.OnClickListener {

        /**
         * Moves the shared cursor to this row, then loads the thumbnail by the row's _ID in column
         * 1.
         */
        override fun onBindViewHolder(holder: ThumbnailHolder, position: Int) {
            cursor?.moveToPosition(position)
            imageFetcher?.loadImage(2, cursor?.getLong(1), holder.imageView)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.video_thumbnail_item, parent, false)
            view.setOnClickListener(this)
            return ThumbnailHolder(view)
        }

        override fun getItemCount(): Int {
            val c = cursor
            // A null or closed cursor counts as empty, which covers the gap between onItemSelected
            // closing it and onLoadFinished supplying a new one.
            return if (c == null || c.isClosed) 0 else c.count
        }

        inner class ThumbnailHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(ViewIds.photo)
        }

        override fun onClick(view: View) {
            // Returns when the tapped view has no adapter position.
            val viewPosition = recyclerView?.getChildAdapterPosition(view)?.takeIf { it != RecyclerView.NO_POSITION } ?: return

            // Without a running connection only a shake is shown; while screen projection is
            // already running, the tap does nothing.
            if (!ConnectionMaintainService.isRunning()) {
                (activity as? MainActivity)?.animateShake()
            } else if (!ScreenProjectorService.isRunning()) {
                cursor?.apply {
                    this.moveToPosition(viewPosition)
                    // Column 2 holds the video's file path from MediaStore DATA.
                    VideoProjectorService.updateFtpUrl(this.getString(2))
                    //Get the thumbnail
                    val thumbnailView = ImageView(this@LaunchVideoProjectionFragment.context)
                    imageFetcher?.loadImage(2, this.getLong(1), thumbnailView)
                    val thumbnail: Drawable = thumbnailView.drawable
                    VideoProjectorService.setThumbnail(thumbnail)
                    StartProjectionTask(this@LaunchVideoProjectionFragment).execute()
                }
            }
        }
    }

    /**
     * Holds the fragment only weakly, so the background send does not keep it alive; each step
     * after the background work checks that the fragment and its view still exist.
     */
    private class StartProjectionTask(
            frag: LaunchVideoProjectionFragment
    ) :
            AsyncTask<Void, Void, Boolean?>() {
        private val fragmentRef: WeakReference<LaunchVideoProjectionFragment> = WeakReference(frag)

        override fun doInBackground(vararg params: Void): Boolean? {
            val sdata = byteArrayOf(24, 0)
            val connection = ConnectionMaintainService.connection()
            // Null when connection() returns null, which onPostExecute treats as nothing to do.
            return connection?.send(sdata)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            result ?: return
            val fragment = fragmentRef.get() ?: return
            val rootView = fragment.view ?: return
            rootView.findViewById<ProgressBar>(ViewIds.progress_bar).visibility = View.GONE
            // On false, only the progress bar is hidden. On true, the image cache is cleared,
            // VideoProjectorService is started, VideoProjectActivity is opened and the host
            // activity is finished.
            if (result) {
                fragment.imageFetcher?.clearCache()
                val context = fragment.activity ?: return
                context.startService(Intent(context, VideoProjectorService::class.java))
                fragment.startActivity(Intent(context, VideoProjectActivity::class.java))
                context.finish()
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()?.view?.findViewById<ProgressBar>(ViewIds.progress_bar)?.visibility = View.VISIBLE
        }
    }

    /**
     * The loaded cursor replaces the field, and the grid rebinds from it.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        cursor = data
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // videos directly inside the selected folder, not in its subfolders
        val selection = (MediaStore.Video.Media.DATA + " LIKE ? AND "
                + MediaStore.Video.Media.DATA + " NOT LIKE ?")
        // With the entry /sdcard/Movies/, the path /sdcard/Movies/a.mp4 matches the first pattern
        // and not the second. The path /sdcard/Movies/sub/b.mp4 matches both patterns and is
        // excluded.
        val selectionArgs = arrayOf(videoPaths[selectedIndex] + "%", videoPaths[selectedIndex] + "%/%")
        // Rows come newest DATE_TAKEN first, so grid position 0 is the most recently taken video.
        return CursorLoader(
                activity!!,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_COLUMNS, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC")
    }

    override fun onLoaderReset(loader: Loader<Cursor>) = Unit

    companion object {
        /**
         * The order matters, because the adapter and the click handler read these columns by
         * index: 1 as _ID and 2 as the path.
         */
        private val PROJECTION_COLUMNS =
                arrayOf(MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.DATA)
        /**
         * The folder scan in onCreate needs only the path, which it reads as index 0.
         */
        private val DATA_COLUMN = arrayOf(MediaStore.Video.Media.DATA)
    }
}
