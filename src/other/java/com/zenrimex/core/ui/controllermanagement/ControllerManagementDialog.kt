/*
 * Shows a dialog of three tabbed controller pages and, when its view is created, loads a profile
 * and a device list from ControllerState in the background. onCreateView builds the layout, ties
 * the vibration switch to a shared preference, and starts one IO coroutine that fetches the
 * profile first and the devices second. Each result is posted to the main thread and handed to the
 * page registered through setPage. Device data also goes to devicesListener. onViewCreated wires
 * the pager and tabs, and dismissing the dialog cancels the fetch job.
 */
package com.zenrimex.core.ui.controllermanagement

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenrimex.core.ui.projector.ScreenProjectionFragment
import databinding.ControllerManagementDialogBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.StringIds
import resources.StyleIds
import state.ControllerState
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeoutException

class ControllerManagementDialog : AppCompatDialogFragment() {
    companion object {
        fun newInstance(): ControllerManagementDialog {
            val args = Bundle()

            val fragment = ControllerManagementDialog()
            fragment.arguments = args

            // The style is set on the instance before it is returned, so it is in place before the
            // dialog is created.
            fragment.setStyle(DialogFragment.STYLE_NORMAL, StyleIds.dialogTheme)
            return fragment
        }
    }

    /**
     * Source of both the profile query and the device query run from onCreateView.
     */
    val state: ControllerState = ControllerState()

    private var binding: ControllerManagementDialogBinding? = null
    /**
     * Held weakly so the dialog does not keep a page alive; once the page is collected,
     * controllerPage yields null and the profile and device updates simply skip it.
     */
    private var page: WeakReference<ControllerFragment>? = null
    private var updateJob: Job? = null
    var devicesListener: OnDevicesUpdatedListener? = null
    /**
     * Last device array received; stays null until a device fetch returns a non-null result.
     */
    var deviceData: ByteArray? = null

    /**
     * These three flags stay true until a profile with exactly three entries arrives.
     */
    var gamepadEnabled: Boolean = true
    var keyboardEnabled: Boolean = true
    var mouseEnabled: Boolean = true

    fun setPage(page: ControllerFragment) {
        this.page = WeakReference(page)
    }

    private val controllerPage: ControllerFragment?
        get() = page?.get()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        ControllerManagementDialogBinding.inflate(inflater, container, false).let { binding ->
            binding.closeButton.setOnClickListener {
                dismiss()
            }
            context?.let {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(it)
                // Defaults to on when the key has never been written; every later toggle writes
                // the new value back.
                binding.vibrationSwitch.isChecked =
                    sharedPreferences.getBoolean("enable_controller_vibration", true)
                binding.vibrationSwitch.setOnCheckedChangeListener { _, isCheck ->
                    sharedPreferences.edit {
                        putBoolean("enable_controller_vibration", isCheck)
                    }
                }
            }
            // The job is kept so onDismiss can cancel it, since this scope is not tied to the
            // fragment lifecycle.
            updateJob = CoroutineScope(Dispatchers.IO).launch {
                // Retry up to five times while the profile query times out
                var tryCount = 0
                while (tryCount < 5) {
                    runCatching {
                        state.fetchProfile()?.let {
                            CoroutineScope(Dispatchers.Main).launch {
                                // Flags are read in the order gamepad, keyboard, mouse; a profile
                                // of any other size leaves them unchanged.
                                if (it.size == 3) {
                                    gamepadEnabled = it[0]
                                    keyboardEnabled = it[1]
                                    mouseEnabled = it[2]
                                    Log.e(
                                        "ds",
                                        "updateProfile, $gamepadEnabled, $keyboardEnabled"
                                    )
                                    controllerPage?.updateCheckStates(
                                        gamepadEnabled, keyboardEnabled, mouseEnabled
                                    )
                                }
                            }
                        }
                        // Reached on any result that does not throw, null included, so one
                        // successful call ends the loop.
                        tryCount = 5
                    }.onFailure {
                        // Only a timeout earns another attempt. For example, two timeouts followed
                        // by a success means three calls, and five timeouts in a row means giving
                        // up; any other failure stops at once.
                        if (it is TimeoutException) {
                            tryCount++
                        } else {
                            tryCount = 5
                        }
                    }
                }

                // Retry up to five times while the device query times out
                tryCount = 0
                // Same budget as the profile loop, but an IOException exits straight away and
                // leaves deviceData as it was.
                while (tryCount < 5) {
                    try {
                        state.fetchDevices()?.apply {
                            CoroutineScope(Dispatchers.IO)
                                .launch(Dispatchers.Main) {
                                    // this@apply is the fetched array, so the stored value, the
                                    // page refresh and the listener all see the same bytes.
                                    deviceData = this@apply
                                    Log.e(
                                        "ds",
                                        "updateDevices, " + deviceData?.size.toString().toString()
                                    )
                                    controllerPage?.refreshDeviceList()
                                    devicesListener?.onDevicesUpdated(this@apply)
                                }
                        }
                        tryCount = 5
                    } catch (e: TimeoutException) {
                        e.printStackTrace()
                        tryCount++
                    } catch (e: IOException) {
                        e.printStackTrace()
                        break
                    }
                }
            }

            this.binding = binding
            return binding.root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns without wiring the pager if no binding was stored.
        val binding = binding ?: return
        CoroutineScope(Dispatchers.Main).launch {
            binding.viewPager.adapter = PageAdapter(this@ControllerManagementDialog)
            TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
                setTabTitle(this@ControllerManagementDialog, tab, position)
            }.attach()
            // The pager gets a second layout pass 100 ms after its adapter and tabs are attached.
            delay(100L)
            binding.viewPager.requestLayout()
        }
    }

    private fun setTabTitle(dialog: ControllerManagementDialog, tab: TabLayout.Tab, position: Int) {
        // A position past 2 returns before any text is set, leaving that tab untitled.
        val string = when (position) {
            0 -> StringIds.firstPageTitle
            1 -> StringIds.secondPageTitle
            2 -> StringIds.thirdPageTitle
            else -> return
        }
        tab.text = dialog.getString(string)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancelling stops the fetch loops, but main-thread updates already launched run in their
        // own scopes and are not cancelled with it.
        updateJob?.cancel()
    }

    private inner class PageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // Fixed at three pages, so createFragment only ever sees positions 0 to 2.
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                // Each page takes the shared state and listener from this dialog, differing only
                // by its type.
                0 -> ControllerFragment.newInstance(3)
                1 -> ControllerFragment.newInstance(2)
                2 -> ControllerFragment.newInstance(4)
                else -> {
                    ScreenProjectionFragment()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Hides the platform title bar; the dialog has its own close button.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Called on the main thread with the raw device array after each successful device fetch.
     */
    interface OnDevicesUpdatedListener {
        fun onDevicesUpdated(data: ByteArray)
    }
}
