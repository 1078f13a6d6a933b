/*
 * Shows a dialog for controller settings: a vibration preference, player-slot spinners for two
 * outputs, two unplug switches and two grids of device slots. When the view is created, the
 * preference-backed controls are wired at once, and a background coroutine then queries
 * ControllerManager, first for the unplug state and then for the device state, with up to five
 * attempts each. Results are posted to the main thread. Device state is a byte array kept in
 * deviceState; both grid adapters read byte 1 or byte 4 from it to size and draw their slots. Taps
 * on slots send command batches or removals, and each new state goes through the same store,
 * notify and listener path. Dismissing the dialog cancels the load job.
 */
package com.zenrimex.layout

import android.content.Context
import android.content.DialogInterface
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.controller.ControllerManager
import com.zenrimex.controller.GamepadOutput
import com.zenrimex.controller.KeyboardOutput
import com.zenrimex.core.R
import com.zenrimex.core.databinding.ControllerManagementBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.TimeoutException

class ControllerManagementDialog : AppCompatDialogFragment() {

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle and sets the ControllerBindingDialog
         * style before it is shown.
         */
        fun newInstance(): ControllerManagementDialog {
            val args = Bundle()
            val fragment = ControllerManagementDialog()
            fragment.arguments = args
            fragment.setStyle(STYLE_NORMAL, R.style.ControllerBindingDialog)
            return fragment
        }
    }

    /**
     * Called on the main thread with each new device state array, after it has been stored in
     * deviceState and both grids have been told to refresh.
     */
    interface OnDeviceStateListener {
        fun onDeviceStateChanged(deviceState: ByteArray)
    }

    /**
     * One manager per dialog instance; the initial queries, the unplug updates, the command
     * batches and the removals all go through it from IO coroutines.
     */
    private val controllerManager = ControllerManager()
    /**
     * Stays null until onCreateView assigns it at its very end; onClick reads it to find which
     * grid item was tapped.
     */
    var binding: ControllerManagementBinding? = null
        private set
    /**
     * Holds the initial query coroutine so that onDismiss can cancel it.
     */
    private var loadJob: Job? = null
    var deviceStateListener: OnDeviceStateListener? = null
    /**
     * The last state read from the device. The adapters accept it only when it is exactly 5 bytes
     * long, taking index 1 as the primary count and index 4 as the secondary count. While it is
     * null, both grids show no items.
     */
    var deviceState: ByteArray? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This local binding shadows the property, so every listener below is attached to this
        // instance; the property is assigned only after the load job has been launched.
        val binding = ControllerManagementBinding.inflate(inflater, container, false)
        binding.closeButton.setOnClickListener {

            dismiss()
        }

        // If the fragment has no context, none of the preference controls, spinners or recyclers
        // are set up.
        context?.let { ctx ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
            // When the key has never been written, vibration defaults to on.
            binding.vibrationSwitch.isChecked =
                sharedPreferences.getBoolean("enable_controller_vibration", true)
            binding.vibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
                with(sharedPreferences.edit()) {
                    putBoolean("enable_controller_vibration", isChecked)
                    apply()
                }
            }

            // Both spinners use a five-entry list, so a stored index from 0 to 4 maps straight to
            // a position, and the default of 0 selects the first, "auto", entry.
            binding.xboxPlayerSpinner.adapter = PlayerIdAdapter(ctx)
            binding.xboxPlayerSpinner.onItemSelectedListener =
                XboxPlayerSelectedListener(sharedPreferences)
            binding.xboxPlayerSpinner.setSelection(sharedPreferences.getInt("xbox_player_id", 0))

            binding.dinputPlayerSpinner.adapter = PlayerIdAdapter(ctx)
            binding.dinputPlayerSpinner.onItemSelectedListener =
                DinputPlayerSelectedListener(sharedPreferences)
            binding.dinputPlayerSpinner.setSelection(
                sharedPreferences.getInt(
                    "dinput_player_id",
                    0
                )
            )

            // Five columns fit the largest grid: getItemCount returns at most count + 1 cells
            // while the count is below 4, so the grid holds up to four filled slots plus one add
            // slot.
            binding.deviceRecycler.layoutManager = GridLayoutManager(ctx, 5)
            binding.deviceRecycler.adapter = DeviceManagementAdapter(true)
            binding.secondaryRecycler.layoutManager = GridLayoutManager(ctx, 5)
            binding.secondaryRecycler.adapter = DeviceManagementAdapter(false)
        }

        // Runs off the main thread because the manager calls block and can throw TimeoutException
        // or IOException. Every view update inside is sent back to Dispatchers.Main.
        loadJob = GlobalScope.launch(Dispatchers.IO) {
            // Up to 5 attempts: retry on timeout, give up on I/O errors
            for (i in 0..4) {
                try {
                    // A null result posts nothing and still ends the retries, because the break
                    // below is reached. The unplug listeners are installed only when a non-null
                    // result arrives.
                    controllerManager.queryUnplugState()?.let {
                        GlobalScope.launch(Dispatchers.Main) {
                            // The array is used only when it has two flags: index 0 for the x360
                            // switch and index 1 for the dinput switch. The flags are set before
                            // the listeners are attached, so loading them does not echo a
                            // setUnplugState call back to the device.
                            if (it.size == 2) {
                                this@ControllerManagementDialog.binding?.x360UnplugSwitch?.isChecked =
                                    it[0]
                                this@ControllerManagementDialog.binding?.dinputUnplugSwitch?.isChecked =
                                    it[1]
                            }
                            // Each toggle sends both flags. It reads the other switch's current
                            // state, so the device always receives the full pair, for example
                            // (true, false) when x360 is turned on while dinput is off.
                            binding.x360UnplugSwitch.setOnCheckedChangeListener { _, isChecked ->
                                Log.e("ds", "x360UnplugSwitch setOnCheckedChangeListener, $isChecked")
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        controllerManager.setUnplugState(
                                            isChecked,
                                            binding.dinputUnplugSwitch.isChecked
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                            }
                            binding.dinputUnplugSwitch.setOnCheckedChangeListener { _, isChecked ->
                                Log.e("ds", "dinputUnplugSwitch setOnCheckedChangeListener, $isChecked")
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        controllerManager.setUnplugState(
                                            binding.x360UnplugSwitch.isChecked,
                                            isChecked
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                            }
                        }
                    }

                    // Reached after any call that did not throw, including one that returned null.
                    // A TimeoutException skips this break and tries again; an IOException ends the
                    // loop.
                    break
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }

            // Starts only after the unplug loop has finished, and uses the same retry rule: up to
            // five tries, retried on timeout and abandoned on I/O error.
            for (i in 0..4) {
                try {

                    controllerManager.queryDeviceState()?.let {
                        GlobalScope.launch(Dispatchers.Main) {
                            // The array is stored before the adapters are notified, because
                            // getItemCount and onBindViewHolder read the property, not this local
                            // value.
                            this@ControllerManagementDialog.deviceState = it
                            binding.deviceRecycler.adapter?.notifyDataSetChanged()
                            binding.secondaryRecycler.adapter?.notifyDataSetChanged()
                            deviceStateListener?.onDeviceStateChanged(it)
                        }
                    }

                    break
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        }
        this.binding = binding
        return binding.root
    }

    /**
     * Cancelling the job does not undo main-thread updates it has already posted, and those
     * updates write through the local binding captured in onCreateView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        loadJob?.cancel()
    }

    /**
     * A fixed list of five entries. getItem and getItemId return constants because the selection
     * listeners only use the position.
     */
    inner class PlayerIdAdapter(private var context: Context) : BaseAdapter() {
        override fun getCount() = 5
        override fun getItem(position: Int) = 0
        override fun getItemId(position: Int) = 0L
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view =
                convertView ?: LayoutInflater.from(context).inflate(R.layout.o_spinner_item, null)
            view.findViewById<TextView>(R.id.text_view).let { textView ->
                val res = when (position) {
                    0 -> {
                        R.string.controller_auto
                    }
                    1 -> {
                        R.string.controller_player_1
                    }
                    2 -> {
                        R.string.controller_player_2
                    }
                    3 -> {
                        R.string.controller_player_3
                    }
                    4 -> {
                        R.string.controller_player_4
                    }
                    else -> null
                }
                // Positions from 0 to 4 all map to a string, so with a count of 5 the null branch
                // is never taken.
                if (res != null)
                    textView.text = getString(res)
            }

            return view
        }
    }

    /**
     * isPrimary selects which count byte is read (1 or 4), which icon marks a filled slot, and
     * which command code a removal sends. The adapter itself is the click listener for every item
     * view it creates.
     */
    inner class DeviceManagementAdapter(private val isPrimary: Boolean) :
        RecyclerView.Adapter<DeviceManagementAdapter.DeviceViewHolder>(), View.OnClickListener {
        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var iconView: ImageView = itemView.findViewById(R.id.icon)
            private var removeButton: ImageView = itemView.findViewById(R.id.remove)
            fun getIcon(): ImageView {
                return iconView
            }

            fun getRemoveButton(): ImageView {
                return removeButton
            }
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // Without a complete 5-byte state, the holder is left as inflated.
            val deviceState = deviceState ?: return
            if (deviceState.size != 5) return
            if (isPrimary) {
                val primaryConnectedCount = deviceState[1]
                when {
                    // Example: with a primary count of 2, positions 0 and 1 show the gamepad icon
                    // with a remove button, and position 2 shows the add icon. Int is compared
                    // with Byte directly here, but equality needs toInt() below.
                    position < primaryConnectedCount -> {
                        holder.getIcon().setImageResource(R.drawable.gamepad)
                        holder.getRemoveButton().visibility = View.VISIBLE
                    }
                    // With a count of 4, getItemCount returns 4, so no position equals the count
                    // and no add slot is drawn.
                    position == primaryConnectedCount.toInt() -> {
                        holder.getIcon().setImageResource(R.drawable.ic_add_black_24dp)
                        holder.getRemoveButton().visibility = View.GONE
                    }
                }

            } else {

                // The secondary grid follows the same layout rule as the primary one, using byte 4
                // and the device icon.
                val secondaryConnectedCount = deviceState[4]
                when {
                    position < secondaryConnectedCount -> {
                        holder.getIcon().setImageResource(R.drawable.device)
                        holder.getRemoveButton().visibility = View.VISIBLE
                    }
                    position == secondaryConnectedCount.toInt() -> {
                        holder.getIcon().setImageResource(R.drawable.ic_add_black_24dp)
                        holder.getRemoveButton().visibility = View.GONE
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.o_device, parent, false)
            view.setOnClickListener(this)
            return DeviceViewHolder(
                view
            )
        }

        /**
         * Returns 0 until a valid 5-byte state exists, which keeps both grids empty during
         * loading.
         */
        override fun getItemCount(): Int {
            val deviceState = deviceState ?: return 0
            if (deviceState.size != 5) return 0
            return if (isPrimary) {
                val primaryConnectedCount = deviceState[1]
                // Adds one cell for the add slot only while fewer than four slots are filled.
                // Example: count 3 gives 4 cells and count 4 gives 4 cells. Byte plus Int gives
                // Int, so both branches return Int.
                if (primaryConnectedCount < 4)
                    primaryConnectedCount + 1
                else
                    primaryConnectedCount.toInt()
            } else {
                val secondaryConnectedCount = deviceState[4]
                if (secondaryConnectedCount < 4)
                    secondaryConnectedCount + 1
                else
                    secondaryConnectedCount.toInt()
            }
        }

        /**
         * The counts are read here, on the main thread, and captured by the dialog callbacks. A
         * batch therefore uses the counts from the moment of the tap, even if deviceState changes
         * before Yes is pressed.
         */
        override fun onClick(v: View) {
            val context = context ?: return
            val deviceState = deviceState ?: return
            if (deviceState.size != 5) return
            val primaryConnectedCount = deviceState[1]
            val secondaryConnectedCount = deviceState[4]

            val alertDialogBuilder: AlertDialog.Builder
            if (isPrimary) {
                // Finds which position in the primary grid was tapped. Without a binding there is
                // no way to resolve it, so nothing happens.
                val adapterPosition = binding?.deviceRecycler?.getChildAdapterPosition(v) ?: return
                when {
                    // Tapping the add slot builds one batch: code 3 for primary indices 0 through
                    // the count inclusive, then code 2 for each existing secondary index. Example:
                    // with 1 primary and 2 secondary, the batch is (3,0), (3,1), (2,0), (2,1).
                    adapterPosition == primaryConnectedCount.toInt() -> {
                        alertDialogBuilder = AlertDialog.Builder(context).setTitle(R.string.tip)
                            .setMessage(R.string.add_device)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                GlobalScope.launch(Dispatchers.IO) {
                                    // The command list is kept inside controllerManager across
                                    // calls, so it is cleared before this batch is built.
                                    controllerManager.clearCommands()
                                    for (i in 0..primaryConnectedCount) {
                                        controllerManager.addCommand(
                                            ControllerManager.Command(
                                                3,
                                                i.toByte()
                                            )
                                        )
                                    }
                                    for (i in 0 until secondaryConnectedCount) {
                                        controllerManager.addCommand(
                                            ControllerManager.Command(
                                                2,
                                                i.toByte()
                                            )
                                        )
                                    }

                                    // A single attempt with no retry. The state is queried again
                                    // only if sendCommands returns without throwing, and any
                                    // exception only prints its stack trace.
                                    try {
                                        controllerManager.sendCommands()
                                        controllerManager.queryDeviceState()?.let {
                                            GlobalScope.launch(Dispatchers.Main) {
                                                this@ControllerManagementDialog.deviceState = it
                                                binding?.deviceRecycler?.adapter?.notifyDataSetChanged()
                                                binding?.secondaryRecycler?.adapter?.notifyDataSetChanged()
                                                deviceStateListener?.onDeviceStateChanged(it)
                                            }
                                        }
                                    } catch (e: TimeoutException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }.setNegativeButton(R.string.no) { _, _ -> }
                    }
                    // Any filled primary slot leads here. The tapped position is not passed on;
                    // the same single pair (3, 1) is sent whichever filled slot was chosen.
                    adapterPosition < primaryConnectedCount -> {
                        alertDialogBuilder = AlertDialog.Builder(context).setTitle(R.string.tip)
                            .setMessage(R.string.remove_all_devices)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        // removeDevices returns the new state itself, so no
                                        // separate query follows. A null result leaves the grids
                                        // unchanged. Only IOException is caught on this path.
                                        controllerManager.removeDevices(
                                            arrayOf(
                                                Pair(
                                                    3.toByte(),
                                                    1.toByte()
                                                )
                                            )
                                        )?.let {
                                            GlobalScope.launch(Dispatchers.Main) {
                                                this@ControllerManagementDialog.deviceState = it
                                                binding?.deviceRecycler?.adapter?.notifyDataSetChanged()
                                                binding?.secondaryRecycler?.adapter?.notifyDataSetChanged()
                                                deviceStateListener?.onDeviceStateChanged(it)
                                            }
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }.setNegativeButton(R.string.no) { _, _ -> }

                    }
                    else -> {
                        // Positions past the add slot open no dialog. The early return also keeps
                        // the builder from being used unassigned.
                        return
                    }
                }
            } else {
                val adapterPosition =
                    binding?.secondaryRecycler?.getChildAdapterPosition(v) ?: return
                when {
                    // Mirrors the primary add path with the roles swapped: code 3 for each
                    // existing primary index, then code 2 for secondary indices 0 through the
                    // count inclusive. Example: with 2 primary and 0 secondary, the batch is
                    // (3,0), (3,1), (2,0).
                    adapterPosition == secondaryConnectedCount.toInt() -> {
                        alertDialogBuilder = AlertDialog.Builder(context).setTitle(R.string.tip)
                            .setMessage(R.string.add_input_device)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                GlobalScope.launch(Dispatchers.IO) {
                                    controllerManager.clearCommands()
                                    for (i in 0 until primaryConnectedCount) {
                                        controllerManager.addCommand(
                                            ControllerManager.Command(
                                                3,
                                                i.toByte()
                                            )
                                        )
                                    }
                                    // The range is inclusive, so it adds one index beyond the
                                    // current secondary count; that extra entry is the new slot.
                                    for (i in 0..secondaryConnectedCount) {
                                        controllerManager.addCommand(
                                            ControllerManager.Command(
                                                2,
                                                i.toByte()
                                            )
                                        )
                                    }

                                    try {
                                        controllerManager.sendCommands()
                                        controllerManager.queryDeviceState()?.let {
                                            GlobalScope.launch(Dispatchers.Main) {
                                                this@ControllerManagementDialog.deviceState = it
                                                binding?.deviceRecycler?.adapter?.notifyDataSetChanged()
                                                binding?.secondaryRecycler?.adapter?.notifyDataSetChanged()
                                                deviceStateListener?.onDeviceStateChanged(it)
                                            }
                                        }
                                    } catch (e: TimeoutException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }.setNegativeButton(R.string.no) { _, _ -> }
                    }
                    // Any filled secondary slot sends the single pair (2, 1), whichever position
                    // was tapped. The result is handled the same way as the primary removal.
                    adapterPosition < secondaryConnectedCount -> {
                        alertDialogBuilder = AlertDialog.Builder(context).setTitle(R.string.tip)
                            .setMessage(R.string.remove_device)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        controllerManager.removeDevices(
                                            arrayOf(
                                                Pair(
                                                    2.toByte(),
                                                    1.toByte()
                                                )
                                            )
                                        )?.let {
                                            GlobalScope.launch(Dispatchers.Main) {
                                                this@ControllerManagementDialog.deviceState = it
                                                binding?.deviceRecycler?.adapter?.notifyDataSetChanged()
                                                binding?.secondaryRecycler?.adapter?.notifyDataSetChanged()
                                                deviceStateListener?.onDeviceStateChanged(it)
                                            }
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }.setNegativeButton(R.string.no) { _, _ -> }
                    }
                    else -> {
                        return
                    }
                }
            }
            // Reached only after one of the add or remove branches has assigned the builder,
            // because every other branch returns earlier.
            alertDialogBuilder.create().show()
        }
    }

    /**
     * Writes the chosen position and passes it to GamepadOutput within the same edit, so the
     * stored preference and the live player id change together.
     */
    class XboxPlayerSelectedListener(private val sharedPreferences: SharedPreferences) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {

            with(sharedPreferences.edit()) {
                putInt("xbox_player_id", position)
                GamepadOutput.setPlayerId(position)
                apply()
            }
        }

        /**
         * Nothing is written, so the stored id and the live output keep their previous values.
         */
        override fun onNothingSelected(adapterView: AdapterView<*>?) {
        }
    }

    /**
     * Same as the Xbox listener, but it stores under "dinput_player_id" and passes the position to
     * KeyboardOutput.
     */
    class DinputPlayerSelectedListener(private val sharedPreferences: SharedPreferences) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {

            with(sharedPreferences.edit()) {
                putInt("dinput_player_id", position)
                KeyboardOutput.setPlayerId(position)
                apply()
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {
        }
    }
}
