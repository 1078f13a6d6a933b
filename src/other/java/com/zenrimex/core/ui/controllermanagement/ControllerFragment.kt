/*
 * One page of a controller-management dialog, set up for one device type by the byte argument. The
 * page toggles that type on or off, picks a player slot, and adds or removes devices of that type.
 * Device counts come from the parent dialog's deviceData bytes at index 1, 4 or 6. Changes run on
 * IO coroutines against the shared DeviceManagement. Their results go back to the Main thread,
 * where they replace deviceData, rebind the grid and notify the dialog's listener. onCreateView
 * builds the views, and onResume registers the page with the dialog and syncs the switch again.
 */
package com.zenrimex.core.ui.controllermanagement

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.ControllerBinding
import devices.DeviceManagement
import devices.DInputController
import devices.DsuController
import devices.XboxController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.DrawableIds
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

// Player types: 3 = xbox, 2 = dinput, 4 = dsu
class ControllerFragment : Fragment() {
    companion object {
        /**
         * The type is kept in the arguments Bundle, so a page the system recreates still knows its
         * type.
         */
        fun newInstance(playerType: Byte): ControllerFragment {
            val fragment = ControllerFragment()
            fragment.arguments = Bundle().apply { putByte("playerType", playerType) }
            return fragment
        }
    }

    /**
     * Read from the arguments on every access. requireArguments throws if the fragment was made
     * without arguments, so pages must come from newInstance.
     */
    val playerType: Byte
        get() = requireArguments().getByte("playerType")
    // The shared state and listener are the hosting dialog's, so a recreated page finds them too.
    val deviceManagement: DeviceManagement by lazy { (requireParentFragment() as ControllerManagementDialog).state }
    /**
     * Null when the parent is not the dialog, and then every device-update notification is
     * silently skipped.
     */
    val callback: ControllerManagementDialog.OnDevicesUpdatedListener?
        get() = (parentFragment as? ControllerManagementDialog)?.devicesListener

    /**
     * Assigned only at the end of onCreateView. Until then it is null, and every method that reads
     * it does nothing.
     */
    var binding: ControllerBinding? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when the fragment is not attached to a context.
        val ctx = context ?: return null
        val parent = parentFragment as? ControllerManagementDialog

        val b = ControllerBinding.inflate(inflater, container, false)

        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

        // A click listener fires only on user taps, so setting isChecked from updateCheckStates
        // does not write back to DeviceManagement.
        b.switchView.setOnClickListener {
            // Read on the main thread before the IO launch, so the coroutine uses the value the
            // user just set.
            val checked = b.switchView.isChecked
            Log.e("ds", "setOnCheckedChangeListener $checked")
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Each branch replaces only this page's flag. The other two flags come from
                    // the dialog's current values and default to true if there is no dialog. The
                    // dialog is then told about the change.
                    when (playerType.toInt()) {
                        3 -> {
                            deviceManagement.setDevicesEnabled(
                                checked,
                                (parentFragment as? ControllerManagementDialog)?.isKeyboardEnabled ?: true,
                                (parentFragment as? ControllerManagementDialog)?.isMouseEnabled ?: true
                            )
                            (parentFragment as? ControllerManagementDialog)?.onGamepadSwitchChanged(checked)
                        }

                        2 -> {
                            deviceManagement.setDevicesEnabled(
                                (parentFragment as? ControllerManagementDialog)?.isGamepadEnabled ?: true,
                                checked,
                                (parentFragment as? ControllerManagementDialog)?.isMouseEnabled ?: true
                            )
                            (parentFragment as? ControllerManagementDialog)?.onKeyboardSwitchChanged(checked)
                        }

                        4 -> {
                            deviceManagement.setDevicesEnabled(
                                (parentFragment as? ControllerManagementDialog)?.isGamepadEnabled ?: true,
                                (parentFragment as? ControllerManagementDialog)?.isKeyboardEnabled ?: true,
                                checked
                            )
                            (parentFragment as? ControllerManagementDialog)?.onMouseSwitchChanged(checked)
                        }
                    }
                } catch (e: Throwable) {
                    Log.e("ds", "setDevicesEnabled failed", e)
                    // The view can only be touched on the main thread, so the switch is flipped
                    // back there after a failed write.
                    CoroutineScope(Dispatchers.Main).launch { b.switchView.isChecked = !checked }
                }
            }
        }

        // The spinner position is the player id itself: 0 is the default entry and 1 to 4 are
        // players.
        b.playerSpinner.apply {
            adapter = PlayerSpinnerAdapter(ctx)
            onItemSelectedListener = PlayerSelectedListener(sp, this@ControllerFragment)
        }
        // Restores this type's saved slot, defaulting to position 0 when nothing is stored.
        when (playerType.toInt()) {
            3 -> {
                b.playerSpinner.setSelection(sp.getInt("xbox_player_id", 0))
            }

            2 -> {
                b.playerSpinner.setSelection(sp.getInt("dinput_player_id", 0))
            }

            4 -> {
                b.playerSpinner.setSelection(sp.getInt("dsu_player_id", 0))
            }
        }

        // Five tiles per row, which fits the four device tiles plus the add tile the adapter can
        // show.
        b.deviceList.layoutManager = GridLayoutManager(ctx, 5)
        b.deviceList.adapter = DeviceManagementAdapter()

        if (parent != null) {
            updateCheckStates(
                parent.isGamepadEnabled,
                parent.isKeyboardEnabled,
                parent.isMouseEnabled
            )
        }

        binding = b
        return b.root
    }

    override fun onResume() {
        super.onResume()
        // Registers this page with the dialog on each resume, then re-reads the three flags, which
        // may have changed while the page was off screen.
        val parent = parentFragment as? ControllerManagementDialog ?: return
        parent.setPage(this)
        updateCheckStates(
            parent.isGamepadEnabled,
            parent.isKeyboardEnabled,
            parent.isMouseEnabled
        )
        // Until the dialog has loaded deviceData, the adapter reports zero items, so a refresh
        // would show nothing.
        if (parent.deviceData != null) {
            refreshDeviceList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("ds", "onViewCreated ${parentFragment}")
    }

    fun refreshDeviceList() {
        // A full rebind is used, because a new deviceData can change both the item count and which
        // tile is the add tile.
        binding?.deviceList?.adapter?.notifyDataSetChanged()
    }

    /**
     * Only the flag matching this page's type is applied; the other two arguments are ignored.
     */
    fun updateCheckStates(gamepadEnabled: Boolean, keyboardEnabled: Boolean, mouseEnabled: Boolean) {
        val switchView = binding?.switchView
        Log.e("ds", "updateProfile $switchView")
        when (playerType.toInt()) {
            3 -> switchView?.isChecked = gamepadEnabled
            2 -> switchView?.isChecked = keyboardEnabled
            4 -> switchView?.isChecked = mouseEnabled
        }
    }

    inner class PlayerSpinnerAdapter(private val context: Context) : BaseAdapter() {
        /**
         * The count is fixed at five to match the five labels in getView; getItem and getItemId
         * are constant because the position alone carries the meaning.
         */
        override fun getCount() = 5
        override fun getItem(index: Int) = 0
        override fun getItemId(index: Int) = 0L

        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses the recycled row when one is given, and otherwise inflates without a parent.
            val view = convertView ?: LayoutInflater.from(context).inflate(LayoutIds.item_player, null)
            when (index) {
                0 -> view.findViewById<TextView>(ViewIds.player_text).text = getString(StringIds.player_default)
                1 -> view.findViewById<TextView>(ViewIds.player_text).text = getString(StringIds.player_1)
                2 -> view.findViewById<TextView>(ViewIds.player_text).text = getString(StringIds.player_2)
                3 -> view.findViewById<TextView>(ViewIds.player_text).text = getString(StringIds.player_3)
                4 -> view.findViewById<TextView>(ViewIds.player_text).text = getString(StringIds.player_4)
            }
            return view
        }
    }

    /**
     * A plain nested class, so it gets the fragment passed in to read its type.
     */
    private class PlayerSelectedListener(
        private val preferences: SharedPreferences,
        private val fragment: ControllerFragment
    ) : AdapterView.OnItemSelectedListener {

        override fun onNothingSelected(p0: AdapterView<*>?) {}

        /**
         * Stores the position under the key for this page's type and pushes it to the matching
         * controller class. apply() saves it in the background.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val edit = preferences.edit()
            when (fragment.playerType.toInt()) {
                3 -> {
                    edit.putInt("xbox_player_id", position)
                    XboxController.setPlayerId(position)
                }

                2 -> {
                    edit.putInt("dinput_player_id", position)
                    DInputController.setPlayerId(position)
                }

                4 -> {
                    edit.putInt("dsu_player_id", position)
                    DsuController.setPlayerId(position)
                }
            }
            edit.apply()
        }
    }

    /**
     * The adapter itself is the click listener for every tile, and onClick works out which tile
     * was tapped from its adapter position.
     */
    inner class DeviceManagementAdapter : RecyclerView.Adapter<DeviceManagementAdapter.DeviceViewHolder>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.item_controller_device, parent, false)
            view.setOnClickListener(this)
            return DeviceViewHolder(view)
        }

        /**
         * Example: a count of 2 gives 3 tiles, two devices plus an add tile. A count of 4 gives 4
         * tiles and no add tile. A missing index counts as 0, so it shows just the add tile.
         */
        override fun getItemCount(): Int {
            val parent = parentFragment as? ControllerManagementDialog
            val bytes = parent?.deviceData
            return if (bytes == null) {
                0
            } else {
                val deviceCount = when (playerType.toInt()) {
                    3 -> bytes.getOrElse(1) { 0 }.toInt()
                    2 -> bytes.getOrElse(4) { 0 }.toInt()
                    4 -> bytes.getOrElse(6) { 0 }.toInt()
                    else -> 0
                }
                // The add tile appears only while the count is below four.
                if (deviceCount < 4) (deviceCount + 1) else deviceCount
            }
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val parent = parentFragment as? ControllerManagementDialog
            val bytes = parent?.deviceData ?: return
            val deviceCount = when (playerType.toInt()) {
                3 -> bytes.getOrElse(1) { 0 }.toInt()
                2 -> bytes.getOrElse(4) { 0 }.toInt()
                4 -> bytes.getOrElse(6) { 0 }.toInt()
                else -> 0
            }
            // The tile at the count's position is the add tile. Tiles before it show this type's
            // icon with the remove marker visible.
            if (position == deviceCount) {
                holder.icon.setImageResource(DrawableIds.ic_add_device)
                holder.removeButton.visibility = View.GONE
            } else {
                if (position < deviceCount) {
                    when (playerType.toInt()) {
                        3 -> holder.icon.setImageResource(DrawableIds.ic_xbox_controller)
                        2 -> holder.icon.setImageResource(DrawableIds.ic_dinput_controller)
                        4 -> holder.icon.setImageResource(DrawableIds.ic_dsu_controller)
                    }
                    holder.removeButton.visibility = View.VISIBLE
                }
            }
        }

        override fun onClick(v: View) {
            val ctx = context ?: return
            val parent = parentFragment as? ControllerManagementDialog
            val bytes = parent?.deviceData ?: return
            val fragment = this@ControllerFragment
            // All three counts are read here because adding a device rebuilds the full list of
            // every type.
            val xboxCount = bytes.getOrElse(1) { 0 }.toInt()
            val dinputCount = bytes.getOrElse(4) { 0 }.toInt()
            val dsuCount = bytes.getOrElse(6) { 0 }.toInt()
            // Defaults are the xbox values; types 2 and 4 replace them.
            var maxCount = 0
            var addTextId = StringIds.add_xbox_device
            var removeTextId = StringIds.remove_xbox_device
            when (playerType.toInt()) {
                3 -> {
                    maxCount = xboxCount
                }

                2 -> {
                    maxCount = dinputCount
                    addTextId = StringIds.add_dinput_device
                    removeTextId = StringIds.remove_dinput_device
                }

                4 -> {
                    maxCount = dsuCount
                    addTextId = StringIds.add_dsu_device
                    removeTextId = StringIds.remove_dsu_device
                }
            }
            // The binding is needed to map the tapped view back to its adapter position.
            val b = binding ?: return
            val pos = b.deviceList.getChildAdapterPosition(v)
            // Same rule as onBindViewHolder: a tap on the add tile asks to add one device, and a
            // tap on any earlier tile asks to remove one.
            if (pos == maxCount) {
                AlertDialog.Builder(ctx)
                    .setTitle(StringIds.controller_management)
                    .setMessage(addTextId)
                    .setPositiveButton(StringIds.ok) { _, _ -> onAddDevicesConfirmed(fragment, xboxCount, dinputCount, dsuCount) }
                    .setNegativeButton(StringIds.cancel) { _, _ -> onAddDevicesCancelled() }
                    .show()
            } else if (pos < maxCount) {
                AlertDialog.Builder(ctx)
                    .setTitle(StringIds.controller_management)
                    .setMessage(removeTextId)
                    .setPositiveButton(StringIds.ok) { _, _ ->
                        onRemoveDeviceConfirmed(fragment)
                    }
                    .setNegativeButton(StringIds.cancel) { _, _ -> onRemoveDeviceCancelled() }
                    .show()
            }
        }

        /**
         * Rebuilds the whole device set rather than appending. Example: counts 1, 0, 2 on a type-2
         * page become 1, 1, 2. That adds xbox 0, dinput 0, dsu 0 and dsu 1, with indices starting
         * at 0 for each type.
         */
        private fun onAddDevicesConfirmed(fragment: ControllerFragment, xboxCount: Int, dinputCount: Int, dsuCount: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                // Clears the pending set first, so the loops below describe the complete new set.
                deviceManagement.reset()
                var xboxCount2 = xboxCount
                var dinputCount2 = dinputCount
                var dsuCount2 = dsuCount
                when (fragment.playerType.toInt()) {
                    3 -> { xboxCount2++ }
                    2 -> { dinputCount2++ }
                    4 -> { dsuCount2++ }
                }
                for (i in 0 until xboxCount2) deviceManagement.add(DeviceManagement.Device(3, i.toByte()))
                for (i in 0 until dinputCount2) deviceManagement.add(DeviceManagement.Device(2, i.toByte()))
                for (i in 0 until dsuCount2) deviceManagement.add(DeviceManagement.Device(4, i.toByte()))
                try {
                    // commit must come before fetchData so that the data read back reflects the
                    // new set.
                    deviceManagement.commit()
                    // A null result leaves the UI and deviceData unchanged.
                    deviceManagement.fetchData()?.let { deviceData ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // The parent is looked up again on the main thread when the result
                            // arrives. If the page has been detached, it is null and deviceData is
                            // not replaced.
                            val parent = fragment.parentFragment as? ControllerManagementDialog
                            parent?.deviceData = deviceData
                            fragment.binding?.deviceList?.adapter?.notifyDataSetChanged()
                            fragment.callback?.onDevicesUpdated(deviceData)
                        }
                    }
                } catch (e: Throwable) {
                    reportFailure(fragment, e)
                }
            }
        }

        private fun onAddDevicesCancelled() {}

        /**
         * Logs the error and shows the exception text in a toast. The context is checked on the
         * main thread in case the page has been detached in the meantime.
         */
        private fun reportFailure(fragment: ControllerFragment, e: Throwable) {
            Log.e("ds", "device update failed", e)
            CoroutineScope(Dispatchers.Main).launch {
                fragment.context?.let { Toast.makeText(it, e.toString(), Toast.LENGTH_LONG).show() }
            }
        }

        /**
         * The query sends the single pair (page type, 1), removing one device of this page's type.
         * Its result replaces deviceData the same way the add path does.
         */
        private fun onRemoveDeviceConfirmed(fragment: ControllerFragment) {
            // Any exception from query, including one from an empty result path, is reported
            // through reportFailure instead of crashing the IO coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    deviceManagement.query(arrayOf(Pair(fragment.playerType, 1.toByte())))?.let { deviceData ->
                        CoroutineScope(Dispatchers.Main).launch {
                            val parent = fragment.parentFragment as? ControllerManagementDialog
                            parent?.deviceData = deviceData
                            fragment.binding?.deviceList?.adapter?.notifyDataSetChanged()
                            fragment.callback?.onDevicesUpdated(deviceData)
                        }
                    }
                } catch (e: Throwable) {
                    reportFailure(fragment, e)
                }
            }
        }

        private fun onRemoveDeviceCancelled() {}

        /**
         * Caches the icon and remove views. The remove marker has no listener of its own, so the
         * tap on the whole tile drives removal.
         */
        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(ViewIds.icon)
            val removeButton: ImageView = itemView.findViewById(ViewIds.remove)
        }
    }
}
