/*
 * Shows a screen with the current PC connection, the signed-in account and a menu list, and routes
 * user actions to ConnectionMaintainService. onCreateView registers two LiveData observers: the
 * connection type drives the device card and its button, and the account info drives
 * updateUserInfo, which also redraws the menu. MenuAdapter hides leading menu items based on
 * Config.isVIPVersion and the account's VIP flag, so getItemCount, onBindViewHolder and
 * onItemClick must apply the same offset. Disconnect, logout and refresh run in GlobalScope
 * coroutines, so the fragment's lifecycle does not cancel them.
 */
package com.zenrimex.core

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.core.account.model.AccountInfo
import com.zenrimex.core.databinding.FragmentMeBinding
import com.zenrimex.core.ui.about.AboutActivity
import com.zenrimex.core.ui.connection.ConnectToPCActivity
import com.zenrimex.core.ui.login.LoginActivity
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import com.zenrimex.ui.MToolbar
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds the menu RecyclerView and the view binding in fields, because click handlers, account
 * updates and onActivityResult reach back to them after onCreateView has returned.
 */
class MeFragment : Fragment() {
    companion object {

        @JvmStatic
        fun newInstance() =
            MeFragment().apply {
                // Sets an empty Bundle so that arguments is never null for this fragment.
                arguments = Bundle()
            }

        /**
         * Opens a confirmation dialog whose OK button logs the account out through disconnectPc,
         * and does nothing if the fragment is no longer attached to a context. The view argument
         * is not read.
         */
        private fun showDisconnectMenu(f: MeFragment, view: View) {
            val ctx = f.context ?: return
            AlertDialog.Builder(ctx)
                .setTitle(R.string.warning)
                .setMessage(R.string.confirm_disconnect_pc)
                .setPositiveButton(R.string.ok) { di, i -> disconnectPc(di, i)}
                .setNegativeButton(R.string.cancel) {_, _, -> }
                .create()
                .show()
        }

        private fun disconnectPc(di: DialogInterface, i: Int) {
            // Runs logout on the IO dispatcher in GlobalScope, so it keeps going even if the
            // dialog or the fragment goes away. The dialog and button arguments are ignored.
            GlobalScope.launch(Dispatchers.IO) {
                ConnectionMaintainService.connectionMaintainInstance.accountManager().logout()
            }
        }

        private fun connectPc(view: View) {
            // A new refresh is skipped while one is still running. An IOException is printed and
            // shown to the user as a short message.
            if (!ConnectionMaintainService.connectionMaintainInstance.accountManager().isRefreshing()) {
                // Launches on the Main dispatcher so that the Toast in the catch block is created
                // on the UI thread.
                GlobalScope.launch (Dispatchers.Main){
                    try {
                        ConnectionMaintainService.connectionMaintainInstance.accountManager().refresh()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Uses the application context so the Toast does not depend on the view's
                        // activity, and shows the warning string when the exception has no
                        // message.
                        val appCtx = view.context.applicationContext
                        Toast.makeText(appCtx, e.localizedMessage ?: appCtx.getString(R.string.warning), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Maps adapter positions to six fixed menu indices, 0 to 5. Leading indices are dropped for
     * VIP builds (two) or VIP accounts (one), and each method below adds that count back before
     * choosing an item.
     */
    internal inner class MenuAdapter :
        RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
        /**
         * Looks up the icon and text views once per inflated row, so that binding does not have to
         * repeat findViewById.
         */
        internal inner class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val icon: ImageView = itemView.findViewById(R.id.icon)
            private val text: TextView = itemView.findViewById(R.id.text)

            fun getIconView() = icon
            fun getTextView() = text
        }

        private fun onItemClick(f: MeFragment, view: View) {
            // Turns the clicked row view into its adapter position and ignores clicks on rows
            // whose position is no longer valid.
            var index = f.recyclerView?.getChildAdapterPosition(view)?.takeIf { it != RecyclerView.NO_POSITION } ?: return
            // skip the leading items that are hidden for VIP users
            if (Config.isVIPVersion(f.context)) {
                // Example: in a VIP build the list has four rows, so clicking row 1 becomes index
                // 3 and opens About.
                index += 2
            } else if (ConnectionMaintainService.connectionMaintainInstance.accountManager().isVip()) {
                // Example: for a VIP account in a normal build, row 0 becomes index 1 and opens
                // the VIP page.
                index += 1
            }

            val ctx = f.context ?: return
            when (index) {
                0 -> {
                    val mainActivity = f.activity as? MainActivity ?: return
                    // Asks the activity's ads manager for a rewarded ad. The listener always says
                    // the ad should be shown and takes no action on load failure, loading or
                    // showing. Nothing happens when the host is not a MainActivity or it has no
                    // ads manager.
                    mainActivity.adsManager()?.showRewardAds(mainActivity, object : IAdsManager.RewardListener {
                        override fun needShow(): Boolean = true

                        override fun onLoadFailed() {
                        }

                        override fun onLoading() {
                        }

                        override fun onShowing() {
                        }

                    })
                    return
                }
                // To VIP page
                1 -> {
                    val mainActivity = f.activity as? MainActivity ?: return
                    mainActivity.adsManager()?.showIAPPage(mainActivity)
                }

                2 -> f.startActivity(
                    Intent(
                        f.activity,
                        SettingsActivity::class.java
                    )
                )/*Settings*/
                3 -> f.startActivity(
                    Intent(
                        f.activity,
                        AboutActivity::class.java
                    )
                )/*About*/

                4 -> {
                    val ctx = f.activity ?: return
                    ctx.startActivity(Intent(f.activity, ConnectToPCActivity::class.java))
                }
                5 -> {
                    // Starts the disconnect on IO, then finishes the activity straight away
                    // without waiting for the disconnect to complete.
                    GlobalScope.launch(Dispatchers.IO) {
                        f.activity?.let { ConnectionMaintainService.connectionMaintainInstance.disconnect(it) }
                    }
                    val ctx = f.activity ?: return
                    ctx.finish()
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MenuViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.main_menu_item, parent, false)
            // Every row shares one click handler, and the handler works out which item was tapped
            // from the row's adapter position at click time.
            itemView.setOnClickListener { view -> onItemClick(this@MeFragment, view) }
            return MenuViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            // Uses the holder's current adapter position with the same offset as onItemClick, so
            // the label shown and the action taken agree.
            var menuItem = holder.adapterPosition
            // skip the leading items that are hidden for VIP users
            if (Config.isVIPVersion(context)) {
                menuItem += 2
            } else if (ConnectionMaintainService.connectionMaintainInstance.accountManager().isVip()) {
                menuItem ++
            }
            val ctx = context ?: return
            when (menuItem) {
                0 -> {
                    // Only indices 0 and 1 set a colour filter and a text colour here; indices 2
                    // to 5 set just the icon and the label.
                    holder.getIconView().setColorFilter(ContextCompat.getColor(ctx, R.color.menuText))
                    holder.getIconView().setImageResource(R.drawable.menuAuthor)
                    holder.getTextView().setTextColor(ContextCompat.getColor(ctx, R.color.menuText))
                    holder.getTextView().setText(R.string.setPageTitle)
                }
                // Activate page
                1 -> {
                    holder.getIconView().setColorFilter(ContextCompat.getColor(ctx, R.color.menuText))
                    holder.getIconView().setImageResource(R.drawable.unlock)
                    holder.getTextView().setTextColor(ContextCompat.getColor(ctx, R.color.menuText))
                    holder.getTextView().setText(R.string.activatePage)
                }

                2 -> {
                    holder.getIconView().setImageResource(R.drawable.menuSettings)
                    holder.getTextView().setText(R.string.Settings)
                }/*Settings*/
                3 -> {
                    holder.getIconView().setImageResource(R.drawable.menuAbout)
                    holder.getTextView().setText(R.string.about)
                }/*About*/

                /*4 connect pc*/ 4 -> {
                    holder.getIconView().setImageResource(R.drawable.exitMain)
                    holder.getTextView().setText(R.string.connectPage)
                }
                /*5 exit*/ 5 -> {
                    holder.getIconView().setImageResource(R.drawable.menuExit)
                    holder.getTextView().setText(R.string.exitApp)
                }
            }
        }

        override fun getItemCount(): Int {
            // The count is six minus the number of hidden leading items: 4 for a VIP build, 5 for
            // a VIP account, 6 otherwise.
            return if (Config.isVIPVersion(context))
                4
            else {
                if (ConnectionMaintainService.connectionMaintainInstance.accountManager().isVip()) {
                    5
                } else {
                    6
                }
            }
        }
    }

    /**
     * Set in onCreateView only when the fragment has an activity; stays null otherwise, and then
     * menu clicks and adapter refreshes do nothing.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Stored at the end of onCreateView so that onActivityResult can update the views later; stays
     * null before that point.
     */
    private var binding: FragmentMeBinding? = null

    /**
     * Holds only the inflated me_toolbar layout, which onCreate places into the host activity's
     * toolbar.
     */
    class ToolbarFragment : Fragment() {
        companion object {
            @JvmStatic
            fun newInstance() =
                ToolbarFragment().apply {
                    arguments = Bundle()
                }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.me_toolbar, container, false)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toolbar fragment is installed only when the host is a MainActivity; any other host
        // skips it.
        val activity = this.activity as? MainActivity ?: return

        activity.findViewById<MToolbar>(R.id.mainAct_toolBar)
            ?.showFragment(activity, ToolbarFragment.newInstance(), "me_toolbar_fg")
    }

    /**
     * Opens ConnectToPCActivity using the given fragment's activity as the Intent context; the
     * view is not used.
     */
    private fun openConnectToPc(activity: MeFragment, view: View) {
        activity.startActivity(
            Intent(
                activity.activity,
                ConnectToPCActivity::class.java
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentMeBinding.inflate(inflater, container, false)
        // Lets data-binding expressions in the layout observe LiveData for the lifetime of this
        // fragment.
        binding.lifecycleOwner = this
        val activity = this

        //connection state view
        ConnectionMaintainService.connectionMaintainInstance.connectionType().observe(viewLifecycleOwner) {
            // Reads the current value from the LiveData instead of the observer's argument, then
            // sets the icon, the device name and the button for that connection type.
            when (ConnectionMaintainService.connectionMaintainInstance.connectionType().value) {
                ConnectionType.UDP -> {
                    binding.deviceIcon.setImageResource(R.drawable.pcIcon)
                    binding.deviceName.text =
                        ConnectionMaintainService.connectionMaintainInstance.udpConnection()?.peer()?.name()
                    binding.connectButton.text = getString(R.string.disconnect)
                    // While connected over UDP, Bluetooth or RTC, the button becomes a disconnect
                    // button that asks for confirmation first.
                    binding.connectButton.setOnClickListener { view ->
                        context?.let {
                            showDisconnectConfirm(it)
                        }
                    }
                }
                ConnectionType.BLUETOOTH -> {
                    // If the type is Bluetooth but there is no Bluetooth connection object, this
                    // update is skipped and the views keep their previous state.
                    val btDevice = ConnectionMaintainService.connectionMaintainInstance.bluetoothConnection() ?: return@observe
                    binding.deviceIcon.setImageResource(R.drawable.pcIcon)
                    binding.deviceName.text = btDevice.deviceName()
                    binding.connectButton.text = getString(R.string.disconnect)
                    binding.connectButton.setOnClickListener { view ->
                        context?.let {
                            showDisconnectConfirm(it)
                        }
                    }
                }
                ConnectionType.RTC -> {
                    binding.deviceIcon.setImageResource(R.drawable.pcIcon)
                    binding.connectButton.text = getString(R.string.disconnect)
                    // Falls back to the fixed label "Remote PC" when the RTC connection or its
                    // remote name is missing.
                    binding.deviceName.text = ConnectionMaintainService.connectionMaintainInstance.rtcConnection()?.remoteName()?: "Remote PC"
                    binding.connectButton.setOnClickListener { view ->
                        context?.let {
                            showDisconnectConfirm(it)
                        }
                    }
                }
                ConnectionType.DISCONNECT -> {
                    binding.deviceIcon.setImageResource(R.drawable.noDevice)
                    binding.deviceName.text = getString(R.string.notConnectedInfoText)
                    binding.connectButton.text = getString(R.string.connectInfoText)
                    // When disconnected, the same button instead opens the connect screen.
                    binding.connectButton.setOnClickListener { view ->
                        openConnectToPc(activity, view)
                    }
                }
                else -> {}
            }
        }

        // The layout manager and divider need the activity as their context, so the menu is set up
        // only while the fragment is attached.
        activity.activity?.let {
            recyclerView = binding.menuList
            recyclerView?.layoutManager = LinearLayoutManager(it)
            recyclerView?.addItemDecoration(
                DividerItemDecoration(
                    it,
                    DividerItemDecoration.VERTICAL
                )
            )
            recyclerView?.adapter = MenuAdapter()
        }

        binding.loginStatus.setOnClickListener { view: View -> onLoginClick(activity, view) }
        // Each account change refreshes the profile area and the menu, because the number and
        // order of menu items depend on the VIP flag.
        ConnectionMaintainService.connectionMaintainInstance
            .accountManager().accountInfo().observe(viewLifecycleOwner) {
                updateUserInfo(binding, activity, it)
            }

        binding.logoutButton.setOnClickListener { view -> showDisconnectMenu(activity, view) }
        binding.refreshButton.setOnClickListener { view -> connectPc(view) }
        this.binding = binding
        return binding.root
    }

    /**
     * Calls disconnect with the dialog's context on the IO dispatcher; the dialog and button
     * arguments are not used.
     */
    private fun onDisconnectConfirmed(f: Context, di: DialogInterface, i: Int) {
        GlobalScope.launch (Dispatchers.IO){
            ConnectionMaintainService.connectionMaintainInstance.disconnect(f)
        }
    }

    private fun showDisconnectConfirm(f: Context) {
        AlertDialog.Builder(f)
            .setTitle(R.string.warning)
            .setMessage(R.string.disconnectInfoTitle)
            .setPositiveButton(R.string.ok) { di, i -> onDisconnectConfirmed(f, di, i)}
            .setNegativeButton(R.string.cancel) { _, _ -> {}}
            .create()
            .show()
    }

    private fun onLoginClick(activity: MeFragment, view: View) {
        // Tapping the login status opens LoginActivity only when no one is logged in; otherwise
        // the tap does nothing. The result comes back with request code 0.
        if (!ConnectionMaintainService.connectionMaintainInstance.accountManager().isLoggedIn()) {
            activity.startActivityForResult(
                Intent(
                    activity.activity,
                    LoginActivity::class.java
                ), 0)
        }
    }

    private fun updateUserInfo(
        binding: FragmentMeBinding,
        activity: MeFragment,
        it: AccountInfo
    ) {
        val maintainService = ConnectionMaintainService.connectionMaintainInstance
        // Reads the name from the LiveData's current value, while the expiry time below comes from
        // the AccountInfo passed in by the observer.
        val name = maintainService.accountManager().accountInfo().value?.name()
        // A null or blank name counts as logged out: the account views are hidden and only the
        // login hint is shown.
        if ( name == null || name.isBlank() ) {
            binding.avatarText.text = ""
            binding.loginStatus.text = activity.getString(R.string.notLoginHint)
            binding.logoutButton.visibility = View.GONE
            binding.refreshButton.visibility = View.GONE
            binding.expiryText.visibility = View.GONE
            binding.userName.visibility = View.GONE
            binding.emailText.visibility = View.GONE
            binding.loginStatus.visibility = View.VISIBLE

        } else {
            binding.userName.text = name
            binding.emailText.text = maintainService.accountManager().accountInfo().value?.email()
            // The avatar shows the first character of the name; it is safe to index because blank
            // names were handled above.
            binding.avatarText.text = name[0].toString()
            binding.logoutButton.visibility = View.VISIBLE
            binding.refreshButton.visibility = View.VISIBLE
            binding.userName.visibility = View.VISIBLE
            binding.emailText.visibility = View.VISIBLE
            if (Config.isVIPVersion(activity.activity)) {
                binding.expiryText.visibility = View.GONE
                binding.loginStatus.visibility = View.GONE
            }
            else {
                if (maintainService.accountManager().isVip()) {
                    // A VIP account with no expiry time leaves the login status and expiry text
                    // exactly as they were before this call.
                    val timeStamp = it.expiryTime()
                    if (timeStamp != null) {
                        val time = timeStamp.toLong()
                        binding.loginStatus.visibility = View.VISIBLE
                        binding.loginStatus.text = "VIP"
                        // The expiry value is treated as milliseconds since the epoch and
                        // formatted with the default locale's date-time style, for example "Valid
                        // through : <date time>".
                        val date = Date(time)
                        val format: DateFormat = SimpleDateFormat.getDateTimeInstance()
                        val dateInfo =
                            activity.getString(R.string.validThrough) + " : " + format.format(
                                date
                            )
                        binding.expiryText.text = dateInfo
                        binding.expiryText.visibility = View.VISIBLE
                    }
                } else {
                    binding.loginStatus.visibility = View.VISIBLE
                    binding.loginStatus.text = activity.getString(R.string.notActivatedHint)
                    binding.expiryText.visibility = View.GONE
                }
            }
        }
        // Redraws every row because getItemCount and the index offset may have changed along with
        // the VIP flag.
        activity.recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK result, whatever its request code, triggers this refresh; nothing happens
        // if the binding is not yet set.
        if (resultCode == Activity.RESULT_OK) {
            //update view
            binding?.let {
                val name =
                    ConnectionMaintainService.connectionMaintainInstance.accountManager()
                        .accountInfo().value?.name()
                if ( name == null || name.isBlank() ) {
                    // Unlike updateUserInfo, this path shows "M" in the avatar and puts the name
                    // itself into the login status text, and it changes only the logout and
                    // refresh buttons' visibility.
                    it.avatarText.text = "M"
                    it.loginStatus.text =
                        getString(R.string.notLoginHint)
                    it.logoutButton.visibility = View.GONE
                    it.refreshButton.visibility = View.GONE
                } else {
                    it.loginStatus.text = name
                    it.avatarText.text = name[0].toString()
                    it.logoutButton.visibility = View.VISIBLE
                    it.refreshButton.visibility = View.VISIBLE
                }
            }
        }
    }
}
