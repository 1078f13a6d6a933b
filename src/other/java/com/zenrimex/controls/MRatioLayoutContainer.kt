/*
 * Hosts a page-based control surface made of a horizontal tab strip and an MRatioLayout that shows
 * the controls of the selected page. Loading a layout fills pageList. The pageList setter resets
 * the selection to the first page and calls updateTabs, which creates or removes the tab
 * RecyclerView and the MRatioLayout based on the page count, then calls refreshControls.
 * selectedPageID is shared state: tab clicks, addPage, the edit dialog's delete action, addControl
 * and removeControl all read or change it. onLayout stacks a fixed-height tab strip above the
 * control area, and after a load a coroutine registers either a connection listener or a vibration
 * interface.
 */
package com.zenrimex.controls

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.shared.menu.MenuInfoReader
import common.shared.util.ByteCodec
import common.shared.util.vibration.VibrationInterface
import com.zenrimex.core.ColorRes
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.IdRes
import com.zenrimex.core.LayoutRes
import com.zenrimex.core.StringRes
import com.zenrimex.core.StyleRes
import com.zenrimex.layout.LayoutBuildActivity
import com.zenrimex.network.ConnectionMaintainService
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * a container for two elements, a tab recycler view and a mRatioLayout
 * mRatioLayout is for all the dynamic controls loaded from layout file
 */
class MRatioLayoutContainer : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    /**
     * Index into pageList of the page whose controls are shown. Readers go through getOrNull, so
     * an index outside the list shows no page instead of throwing.
     */
    var selectedPageID = 0

    /**
     * Null until a layout is loaded. After that, updateTabs creates it when there is at least one
     * page and removes it when there are none.
     */
    var mRatioLayout: MRatioLayout? = null

    /**
     * The setter pushes the flag into the MRatioLayout and invalidates it, then makes calls on the
     * tab adapter and tab list. onBindViewHolder reads editMode to decide whether each tab's edit
     * icon is visible.
     */
    var editMode = false
        set(value) {
            field = value
            mRatioLayout?.isEditing = value
            mRatioLayout?.invalidate()
            tabsAdapter?.l()
            tabRecyclerView?.s1(selectedPageID)
        }

    /**
     * Exists only while pageList has two or more pages; with a single page no tab strip is shown.
     */
    var tabRecyclerView: RecyclerView? = null
    /**
     * Created and cleared together with tabRecyclerView, so it is null whenever there is no tab
     * strip, which is why callers use ?.
     */
    private var tabsAdapter: TabsAdapter? = null

    /**
     * One tab per entry in pageList. The item position equals the page index, and the click
     * handlers and the edit dialog rely on that.
     */
    inner class TabsAdapter : RecyclerView.Adapter<TabsAdapter.TabViewHolder>() {

        inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(IdRes.name)
            val editView: ImageView = itemView.findViewById(IdRes.edit)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(LayoutRes.tabItem, parent, false)
            v.setOnClickListener { v ->
                tabRecyclerView?.let { recyclerView ->
                    v?.let {
                        val newPos = recyclerView.d0(it)
                        // A result of -1, or the tab that is already selected, is ignored.
                        // Otherwise the selection moves and refreshControls swaps in that page's
                        // controls, with the adapter call made for the old index before the change
                        // and for the new index after it.
                        if (newPos != -1 && newPos != selectedPageID) {
                            m(selectedPageID)
                            selectedPageID = newPos
                            refreshControls()
                            m(selectedPageID)
                        }
                    }
                }
            }
            // Opens EditPageDialog only when the context is a FragmentActivity. If it is also a
            // LayoutBuildActivity, its builder is first marked as showing a dialog.
            v.findViewById<View>(IdRes.edit).setOnClickListener {
                ((context as? FragmentActivity)?.let { ctx ->
                    tabRecyclerView?.let { recyclerView ->
                        v.let {
                            val pos = recyclerView.d0(it)
                            (ctx as? LayoutBuildActivity)?.builder?.setDialogShowing(true)
                            EditPageDialog.newInstance(this@MRatioLayoutContainer, pos).r2(ctx.w(), "page_info_edit_dlg")
                        }
                    }
                })
            }
            return TabViewHolder(v)
        }


        override fun getItemCount(): Int {
            return pageList.size
        }

        /**
         * The selected tab gets the tabSelected colour on both its name and its edit icon, and
         * every other tab gets tabNormal. For example, with selectedPageID 2 only position 2 uses
         * tabSelected.
         */
        override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
            pageList.getOrNull(position)?.let {
                val colorRes = if (selectedPageID == position) ColorRes.tabSelected else ColorRes.tabNormal
                holder.nameView.setTextColor(ContextCompat.c(context, colorRes))
                holder.editView.setColorFilter(ContextCompat.c(context, colorRes))
                holder.nameView.text = it.name
                holder.editView.visibility = if (editMode) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Renames or deletes the page at pageIndex by editing container.pageList in place. The
     * container is reached through a field set in newInstance.
     */
    class EditPageDialog : AppCompatDialogFragment() {
        var container: MRatioLayoutContainer? = null
        var pageIndex: Int = 0

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(LayoutRes.dialogEditPage, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // If the container, the page or the tab adapter is missing, no click handlers are
            // attached.
            container?.let { container ->
                container.pageList.getOrNull(pageIndex)?.let { pageInfo ->
                    val pages = container.pageList
                    val tabsAdapter = container.tabsAdapter ?: return
                    view.findViewById<View>(IdRes.cancel).setOnClickListener {
                        f2()
                    }
                    val layoutEditText = view.findViewById<EditText>(IdRes.name)
                    layoutEditText.setText(pageInfo.name)

                    view.findViewById<View>(IdRes.confirm).setOnClickListener {
                        val newName = layoutEditText.text.toString()
                        // An empty name is rejected with a toast and the dialog stays open, while
                        // a name of only spaces is accepted as typed.
                        if (newName.isEmpty()) {
                            Toast.makeText(this@EditPageDialog.A(), StringRes.pageNameEmpty, Toast.LENGTH_LONG).show()
                        } else {
                            // The Page object itself is renamed, so pageList does not need to be
                            // replaced.
                            pageInfo.name = newName
                            f2()
                            tabsAdapter.m(pageIndex)
                        }
                    }

                    // Deletion is refused while only one page remains, so this dialog never
                    // empties pageList. Otherwise a confirmation dialog appears before anything is
                    // removed.
                    view.findViewById<View>(IdRes.delete).setOnClickListener {
                        this@EditPageDialog.A()?.let { context ->
                            if (pages.size == 1) {
                                Toast.makeText(this@EditPageDialog.A(), StringRes.cannotDeleteOnlyPage, Toast.LENGTH_LONG).show()
                            } else {
                                AlertDialog.Builder(context)
                                        .q(StringRes.deletePage)
                                        .g(StringRes.deletePageConfirm)
                                        .m(StringRes.ok, DialogInterface.OnClickListener { _, _ ->
                                            pages.removeAt(pageIndex)
                                            tabsAdapter.u(pageIndex)
                                            this.container?.let {
                                                // A selection past the new end is clamped. For
                                                // example, with 3 pages and page 2 selected,
                                                // deleting any page leaves 2 pages and moves the
                                                // selection to 1.
                                                if (it.selectedPageID >= pages.size) {
                                                    it.selectedPageID = pages.size - 1
                                                }
                                            }
                                            // updateTabs re-checks the page count, so dropping to
                                            // one page removes the tab strip, and it then shows
                                            // the selected page's controls.
                                            this.container?.updateTabs()
                                            f2()
                                        })
                                        .j(StringRes.cancel, DialogInterface.OnClickListener { _, _ ->

                                        })
                                        .a().show()
                            }
                        }
                    }
                }
            }
        }

        /**
         * After every dismissal, scheduleUiHide is called when the value cast to
         * LayoutBuildActivity is one.
         */
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            (t() as? LayoutBuildActivity)?.scheduleUiHide()
        }

        companion object {
            /**
             * The container and index are kept in plain fields of this instance, not in any
             * Bundle.
             */
            fun newInstance(layoutContainer: MRatioLayoutContainer, pageIndex: Int): EditPageDialog {
                return EditPageDialog().apply {
                    J1(Bundle())
                    p2(AppCompatDialogFragment.STYLE_NORMAL, StyleRes.dialogStyle)

                    container = layoutContainer
                    this.pageIndex = pageIndex
                }
            }
        }
    }

    /**
     * Replacing the list resets the selection to 0 and rebuilds the views through updateTabs.
     * In-place changes such as addPage and the dialog's delete call updateTabs themselves.
     */
    var pageList: ArrayList<Page> = arrayListOf()
        set(value) {
            field = value
            selectedPageID = 0
            updateTabs()

        }

    /**
     * Reloaded from the enable_controller_vibration preference on every attach, defaulting to
     * true.
     */
    var enableVibration = true

    /**
     * Both objects are built with this container. setLayoutFile decides which one gets registered.
     */
    private val connectionListener = ConnectionListener(this)
    val vibrationInterface: VibrationInterface = VibrationListener(this)

    /**
     * The control area needs one or more pages and the tab strip needs two or more. For example, 0
     * pages give neither, 1 page gives only MRatioLayout, and 3 give both. Existing views are
     * reused, so repeated calls do not add duplicates.
     */
    private fun updateTabs() {
        if (pageList.size > 0) {
            if (mRatioLayout == null) {
                mRatioLayout = MRatioLayout(context)
                addView(mRatioLayout)
            }
        } else {
            removeView(mRatioLayout)
            mRatioLayout = null
        }

        if (pageList.size > 1) {
            if (tabRecyclerView == null) {
                val tabRecyclerViewNonNull = RecyclerView(context)
                tabRecyclerViewNonNull.setHasFixedSize(true)

                val layoutManager = LinearLayoutManager(tabRecyclerViewNonNull.context, LinearLayoutManager.HORIZONTAL, false)
                tabRecyclerViewNonNull.layoutManager = layoutManager
                tabsAdapter = TabsAdapter()
                tabRecyclerViewNonNull.adapter = tabsAdapter
                tabRecyclerViewNonNull.background = ContextCompat.e(tabRecyclerViewNonNull.context, DrawableRes.tabBarBackground)
                tabRecyclerView = tabRecyclerViewNonNull
                addView(tabRecyclerViewNonNull)

            }
        } else {
            removeView(tabRecyclerView)
            tabRecyclerView = null
            tabsAdapter = null
        }

        // requestLayout is needed so onLayout repositions the control area when the tab strip
        // appears or disappears.
        refreshControls()
        requestLayout()
    }

    @Throws(FileNotFoundException::class)
    fun setLayoutFile(inputStream: InputStream) {
        // The old views are dropped and their fields nulled first, so the pageList setter's
        // updateTabs builds fresh views for the new pages.
        removeAllViews()
        mRatioLayout = null
        tabRecyclerView = null
        tabsAdapter = null
        val menuInfoReader = MenuInfoReader()

        pageList = LayoutRepository.readPages(context, inputStream, menuInfoReader)

        // Runs after pageList is already set. An IOException from loading menu info is only
        // printed, and the listener registration below still happens.
        GlobalScope.launch(Dispatchers.a()) {
            try {
                menuInfoReader.load()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // feedback goes through the live connection if there is one, else through the vibration sender
            val globalBtRef = ConnectionMaintainService.connectionHolder
            // Only one of the two is registered per load, chosen by whether the client is
            // connected at that moment.
            if (globalBtRef.client?.isConnected() == true) {
                globalBtRef.client?.addListener(connectionListener)
            } else {
                globalBtRef.vibrationSender.setVibrationInterface(vibrationInterface)
            }

        }
        invalidate()
    }

    @Throws(FileNotFoundException::class)
    fun setLayoutFile(layoutPath: String) {
        setLayoutFile(FileInputStream(layoutPath))
    }

    /*
       Set the onContextMenuListener to each controls
        */
    fun setOnCreateContextMenuListenerToChild(listener: View.OnCreateContextMenuListener) {
        // Only controls already in pageList get the listener, so controls added later through
        // addControl do not.
        pageList.forEach { page ->
            page.controls.forEach { child -> child.setOnCreateContextMenuListener(listener) }
        }
    }

    /**
     * The tab strip spans the full width at a fixed 50dp height, and MRatioLayout fills the rest.
     * Without tabs, topOffset stays 0 and the controls fill the whole view. Coordinates are local
     * to this view, hence r - l and b - t.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // tab strip on top, controls below it
        var topOffset = 0
        tabRecyclerView?.let {
            val tabHeight = ByteCodec.dpToPx(context, 50f)
            it.layout(0, topOffset, r - l, topOffset + tabHeight)
            topOffset += tabHeight
        }
        mRatioLayout?.let {
            it.layout(0, topOffset, r - l, b - t)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // MRatioLayout is measured with this view's own specs passed through unchanged.
        mRatioLayout?.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        enableVibration = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_controller_vibration", true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the listener that setLayoutFile may have added to the connected client.
        ConnectionMaintainService.connectionHolder.client?.removeListener(connectionListener)

    }

    fun addControl(child: MControl) {
        // With no selected page, nothing is added, though refreshControls still runs.
        pageList.getOrNull(selectedPageID)?.controls?.add(child)
        refreshControls()
    }

    /**
     * The new page is appended and selected. If it is the second page, the adapter is still null
     * during these calls, and updateTabs then creates the tab strip and its adapter.
     */
    fun addPage(page: Page) {
        pageList.add(page)
        tabsAdapter?.m(selectedPageID)
        selectedPageID = pageList.size - 1
        tabsAdapter?.o(selectedPageID)
        updateTabs()
        tabRecyclerView?.s1(selectedPageID)
    }

    /**
     * Holds only the selected page's physical buttons and is rebuilt by every refreshControls.
     */
    val mPhysicalButtonList = ArrayList<MPhysicalButton>()
    fun refreshControls() {
        // Cleared first so buttons from a previously shown page never remain. If the selection is
        // out of range, the list stays empty and MRatioLayout keeps its old controls.
        mPhysicalButtonList.clear()
        pageList.getOrNull(selectedPageID)?.let { page ->
            mRatioLayout?.setControls(page.controls)
            page.controls.forEach {
                if (it is MPhysicalButton)
                    mPhysicalButtonList.add(it)
            }
        }
    }

    fun removeControl(control: MControl) {
        // refreshControls runs only when the control was actually found in the selected page.
        if (pageList.getOrNull(selectedPageID)?.controls?.remove(control) == true) {
            refreshControls()
        }
    }

}
