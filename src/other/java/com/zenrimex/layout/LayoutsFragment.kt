/*
 * Shows the saved controller layouts as a four-column grid and opens, edits or removes them, with
 * a toolbar fragment for importing and creating layouts. Each onResume clears the list and starts
 * LayoutLoadTask, and loadCallback later fills layouts, which the inner adapter reads directly. A
 * tap may first show an interstitial ad and then starts CustomizedLayoutActivity, while a long
 * press opens LayoutPropertyDialog; removeLayout and editLayout are public entry points for other
 * code. LayoutToolbarFragment shows two bytes of a device state buffer and turns the document
 * picker result into a view intent for CustomizedLayoutActivity.
 */
package com.zenrimex.layout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutRepository
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.IAdsManager
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.MenuIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.ViewIds
import com.zenrimex.core.databinding.LayoutToolbarBinding
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.HintDlg
import com.zenrimex.ui.MToolbar
import common.shared.device.DeviceStateReader
import common.shared.session.tracking.ActivityPauseHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

class LayoutsFragment : Fragment() {
    /**
     * Null until loadCallback delivers a list, and reset to null on every resume; every reader
     * treats null as an empty list.
     */
    private var layouts: MutableList<LayoutInfo>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: LayoutAdapter? = null

    private val loadCallback = object : LayoutLoadTask.Callback {
        // Replaces the whole list with what the load task delivered; a null list leaves the grid
        // empty, since getItemCount then returns 0.
        override fun onLoaded(list: MutableList<LayoutInfo>?) {
            layouts = list
            val size = layouts?.size
            if (size != null) {
                adapter?.notifyItemRangeInserted(0, size)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * One adapter instance serves as the click and long-click listener for every row, so handlers
     * find the row from the clicked view rather than from a bound position.
     */
    inner class LayoutAdapter :
        RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder>(),
        View.OnClickListener, View.OnLongClickListener {
        
        inner class LayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(ViewIds.icon)
            val title: TextView = itemView.findViewById(ViewIds.title)
        }

        override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
            // Returns without binding if the list was cleared by onResume while this row was still
            // visible.
            val layout = layouts?.get(position) ?: return
            // The thumbnail is null when the fragment has no context or when loading throws
            // anything; both cases fall back to the default thumbnail resource.
            val drawable = try {
                context?.let { ctx ->
                    LayoutRepository.loadThumbnail(ctx, layout)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            
            holder.icon.apply {
                if (drawable == null) {
                    setImageResource(DrawableRes.default_layout_thumbnail)
                } else {
                    setImageBitmap(drawable)
                }
            }
            holder.title.text = layout.title
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.item_layout, parent, false)
            // Listeners go on the row root, so onClick and onLongClick receive that root view.
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            return LayoutViewHolder(view)
        }

        override fun getItemCount(): Int {
            return layouts?.size ?: 0
        }

        override fun onClick(v: View) {
            // Rows whose position is NO_POSITION are ignored, so a tap during a data change opens
            // nothing.
            val position = recyclerView?.d0(v)?.takeIf { it != RecyclerView.NO_POSITION }
            position?.also { pos ->
                val activity = activity
                // A host that is not MainActivity gets no reaction to taps.
                if (activity is MainActivity) {
                    val adsManager = activity.adsManager
                    // The ad is only tried when the activity has an ads manager and
                    // ConnectionMaintainService reports running; the layout then opens only from
                    // onClose, otherwise it opens at once.
                    if (adsManager != null && ConnectionMaintainService.isRunning()) {
                        adsManager.showInterstitialAd(
                            activity,
                            object : IAdsManager.InterstitialListener {
                                override fun onClose() {
                                    openCustomizedLayout(pos)
                                }
                            })
                    } else {
                        openCustomizedLayout(pos)
                    }
                }
            }
        }

        private fun openCustomizedLayout(position: Int) {
            // The list is read again here because the ad may close after onResume has cleared it,
            // in which case nothing opens.
            val layouts = layouts ?: return
            val activity = activity ?: return
            Intent(activity, CustomizedLayoutActivity::class.java).apply {
                val info = layouts[position]
                // A layout without a file is a packaged asset and is passed by asset name;
                // otherwise its absolute file path is sent. Orientation is added in both cases.
                if (info.file == null) {
                    putExtra("assetName", info.assetName)
                } else {
                    putExtra("layoutPath", info.file?.absolutePath)
                }
                putExtra("orientation", info.orientation)
            }.also { startActivity(it) }
        }

        override fun onLongClick(v: View): Boolean {
            // Returning false for an unknown position leaves the long press unconsumed; any found
            // position returns true even when the dialog is not shown.
            val position = recyclerView?.d0(v)?.takeIf { it != RecyclerView.NO_POSITION } ?: return false
            val fragment = layouts?.get(position)
            if (k0() && fragment != null)
                LayoutPropertyDialog.factory.newInstance(fragment).r2(parentFragmentManager, "layout_property_dlg")

            return true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs only while attached to an activity: it puts LayoutToolbarFragment into the host
        // toolbar and may show the import hint.
        activity?.also {
            val toolbar = it.findViewById<MToolbar>(ViewIds.toolbar)
            toolbar?.showFragment(
                it,
                LayoutToolbarFragment.newInstance(),
                "layout_toolbar_fg"
            )

            // show the import hint until the user confirms it
            if (!PreferenceManager.getDefaultSharedPreferences(it)
                    .getBoolean("IMPORT_LAYOUT_CONFIRMED", false)
            ) {
                val title = getString(StringIds.info)
                val messageTemplate = getString(StringIds.import_layout)
                // Only a callback value of 1 stores the confirmed flag; any other value just
                // dismisses, so the hint appears again next time.
                HintDlg.newInstance(title, messageTemplate, null, { dialog, which ->
                    if (which == 1) {
                        PreferenceManager.getDefaultSharedPreferences(it)
                            .edit { putBoolean("IMPORT_LAYOUT_CONFIRMED", true) }
                    }
                    dialog.dismiss()
                }).r2(parentFragmentManager, "hint_dlg")
            }
        }
    }

    /**
     * The adapter is created here, before any load result arrives, so loadCallback notifications
     * have a target once the view exists.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view=inflater.inflate(LayoutIds.fragment_layouts, container, false)
        recyclerView=view.findViewById(ViewIds.layout_list)
        recyclerView?.layoutManager= GridLayoutManager(context, 4)
        adapter=LayoutAdapter()
        recyclerView?.adapter=adapter
        return view
    }

    override fun onPause() {
        super.onPause()

        (activity as? MainActivity)?.also { activity ->
            ActivityPauseHandler.onActivityPaused(activity)
        }
    }

    /**
     * indexOf matches by equals and removes only the first match; a missing item or a null list
     * changes nothing.
     */
    fun removeLayout(layoutInfo: LayoutInfo) {
        layouts?.indexOf(layoutInfo)?.also { pos ->
            if (pos != -1) {
                layouts?.removeAt(pos)
                adapter?.notifyItemRemoved(pos)
            }
        }
    }

    /**
     * The whole LayoutInfo travels as a Parcelable under the key layoutInfo for
     * LayoutBuildActivity to read.
     */
    fun editLayout(layoutInfo: LayoutInfo) {
        startActivity(Intent(activity, LayoutBuildActivity::class.java).apply {
            val bundle = Bundle()
            bundle.putParcelable("layoutInfo", layoutInfo)
            putExtras(bundle)
        })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment [LayoutsFragment].
         */
        fun newInstance(): LayoutsFragment {
            // Arguments are an empty bundle; the fragment needs no parameters.
            return LayoutsFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

    /**
     * Clearing the list and notifying empties the grid before reload, so layouts added, changed or
     * removed by other screens show up after returning. Example: returning from
     * LayoutBuildActivity triggers this and a fresh load.
     */
    override fun onResume() {
        super.onResume()
        layouts = null
        adapter?.notifyDataSetChanged()
        LayoutLoadTask().execute(activity, loadCallback)
    }

    /**
     * Toolbar content shown while the layout list is displayed.
     */
    class LayoutToolbarFragment : Fragment() {
        /**
         * Set between onCreateView and onDestroyView; the asynchronous device read checks it so it
         * never writes into a destroyed view.
         */
        private var binding: LayoutToolbarBinding? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val bind = LayoutToolbarBinding.inflate(inflater, container, false)
            binding = bind

            bind.controllersButton.setOnClickListener { showControllerManagement(bind, it) }

            bind.importButton.setOnClickListener { openDocumentPicker(it) }

            bind.moreButton.setOnClickListener { showMoreMenu(it) }

            return bind.root
        }

        override fun onDestroyView() {
            super.onDestroyView()
            binding = null
        }

        /**
         * Device state is read once each time the toolbar view is created.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            getPluggedInDevices()
        }

        private fun getPluggedInDevices() {
            // The read runs on the IO dispatcher and only the text update switches to Main. An
            // IOException is printed and leaves the texts unchanged.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val stateBuffer = DeviceStateReader().read()
                    // Only a buffer of exactly five bytes is shown, with byte 1 in the first text
                    // and byte 4 in the second; a null or other-sized buffer is ignored. Example:
                    // a buffer of 0,3,0,0,7 shows 3 and 7.
                    stateBuffer?.takeIf { it.size == 5 }?.also {
                        GlobalScope.launch(Dispatchers.Main) {
                            binding?.apply {
                                firstValueText.text = it[1].toString()
                                secondValueText.text = it[4].toString()
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }


        /**
         * The listener writes into the binding passed in at view creation, applying the same
         * five-byte rule as getPluggedInDevices.
         */
        private fun showControllerManagement(bind: LayoutToolbarBinding, view: View) {
            ControllerManagementDialog.factory.newInstance().apply {
                setDeviceStateListener(object :
                    ControllerManagementDialog.OnDeviceStateListener {
                    override fun onDeviceStateChanged(stateBuffer: ByteArray?) {
                        stateBuffer?.takeIf { it.size == 5 }?.also { buffer ->
                            bind.apply {
                                firstValueText.text = buffer[1].toString()
                                secondValueText.text = buffer[4].toString()
                            }
                        }
                    }
                })
            }.r2(parentFragmentManager, "controller_management_dlg")
        }


        /**
         * Request code 0 is what onActivityResult checks to recognise the picked document. Any
         * MIME type is allowed, limited to openable content.
         */
        private fun openDocumentPicker(view: View) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            try {
                startActivityForResult(
                    Intent.createChooser(intent, resources.getString(StringIds.choose_file)),
                    0
                )
            } catch (ex: ActivityNotFoundException) {
                // With no picker app installed, a toast replaces the chooser.
                Toast.makeText(activity, resources.getString(StringIds.file_picker_not_found), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        /**
         * Menu items come from the host activity's menu inflater, so with no activity the popup
         * shows empty.
         */
        private fun showMoreMenu(view: View) {
            val popup = PopupMenu(context, view)
            activity?.menuInflater?.also {
                it.inflate(MenuIds.layout_create, popup.menu)
            }
            popup.setOnMenuItemClickListener { onMoreMenuItemClicked(it) }
            popup.show()
        }

        private fun onMoreMenuItemClicked(item: MenuItem): Boolean {
            // Each creation item starts LayoutBuildActivity with only an orientation string,
            // portrait or landscape, and no layoutInfo.
            when (item.itemId) {
                ViewIds.create_portrait -> {
                    try {
                        startActivity(Intent(activity, LayoutBuildActivity::class.java).apply {
                            putExtra("orientation", "portrait")
                        })
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                }
                ViewIds.create_landscape -> {
                    try {
                        startActivity(Intent(activity, LayoutBuildActivity::class.java).apply {
                            putExtra("orientation", "landscape")
                        })
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                }
            }
            // Unknown item ids are still reported as handled.
            return true
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            // Acts only on an OK result with request code 0 and a non-null document URI; the URI
            // is handed to CustomizedLayoutActivity as an ACTION_VIEW intent, with no assetName or
            // layoutPath extra.
            data?.also {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 0) {
                        it.data?.also { uri ->
                            val intent = Intent(activity, CustomizedLayoutActivity::class.java).apply {
                                action = Intent.ACTION_VIEW
                                setData(uri)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }
        }

        companion object {
            /**
             * Use this factory method to create a new instance of
             * this fragment.
             *
             * @return A new instance of fragment [LayoutToolbarFragment].
             */
            fun newInstance(): LayoutToolbarFragment {
                // Arguments are an empty bundle, matching the outer fragment's factory.
                return LayoutToolbarFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
            }
        }
    }
}
