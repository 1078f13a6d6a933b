/*
 * Runs the app's main screen. A bottom navigation bar swaps five fragments in one container. The
 * banner area (the adView container) shows a connect prompt, a connection-success animation or an
 * ad, driven by the connection service's LiveData for connection type and account info. Volume
 * keys are re-sent as broadcasts to an inner receiver, which shows a media dashboard dialog that
 * closes itself after a quiet period. onCreate builds the binding last and registers the receiver;
 * onDestroy unregisters it and clears the banner handler. inflatedView and connectSuccessView are
 * shared by the banner methods and cleared together when the banner leaves.
 */
package com.zenrimex.core.ui.main

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.core.AnimRes
import com.zenrimex.core.BaseActivity
import com.zenrimex.core.Config
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.MeFragment
import com.zenrimex.core.StringIds
import com.zenrimex.core.StyleIds
import com.zenrimex.core.TouchPadFragment
import com.zenrimex.core.ViewIds
import com.zenrimex.core.WidgetEditorToolbarFragment
import com.zenrimex.core.account.data.AccountInfo
import com.zenrimex.core.databinding.ActivityMainBinding
import com.zenrimex.core.ui.connection.ConnectToPCActivity
import com.zenrimex.gamecenter.GameCenterFragment
import com.zenrimex.layout.LayoutsFragment
import com.zenrimex.layout.MediaDashboardView
import com.zenrimex.network.ConnectionListener
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import com.zenrimex.ui.HintDlg
import com.zenrimex.utilitytools.UtilityToolsFragment
import app.user.account.ActivityMonitor
import app.user.account.ByteCodec
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Read only by the Bluetooth branch of onConnectionTypeChanged, which takes the device
         * name for the banner and then sets this back to null, so each value names at most one
         * banner.
         */
        var currentPc : ConnectionListener? = null
    }

    /**
     * Stays null until the end of the setup block in onCreate, so public methods called earlier
     * find no views and do nothing.
     */
    private var binding : ActivityMainBinding? = null

    /**
     * The connect_hint view inside the connect banner, which animateShake moves; null whenever no
     * connect banner is inflated.
     */
    private var inflatedView : View? = null
    /**
     * The success panel of the connect banner. It is cleared together with inflatedView after the
     * banner leaves, and showConnectionBanner re-inflates when either one is null.
     */
    private var connectSuccessView : View? = null

    private var selectedMenuItem: MenuItem? = null

    /**
     * Swaps icons only when the item actually changes: the old item gets its normal vector and the
     * new one its selected vector. Re-selecting the same item leaves both as they are.
     */
    private fun setSelectedMenuItem(menuItem: MenuItem) {
        if (menuItem != selectedMenuItem) {
            selectedMenuItem?.let { updateMenuIcon(it, false) }
            updateMenuIcon(menuItem, true)
            selectedMenuItem = menuItem
        }
    }

    /**
     * inflate with a non-null root attaches the layout to parent and returns parent, so the
     * lookups below search the whole area. Removing all views first drops any ad or old banner.
     * The success panel starts INVISIBLE so only the hint shows until showConnectionBanner
     * animates it in.
     */
    private fun inflateConnectView(parent: ViewGroup) {
        parent.removeAllViews()
        val inflater = layoutInflater
        val view = inflater.inflate(LayoutIds.connect_banner, parent)
        inflatedView = view.findViewById(ViewIds.connect_hint)
        connectSuccessView = view.findViewById(ViewIds.connect_success)
        connectSuccessView?.visibility = View.INVISIBLE
        val tvConnectToPC = view.findViewById<View>(ViewIds.tv_connect_to_pc)
        tvConnectToPC.setOnClickListener{startConnectActivity(it)}
    }

    private fun startConnectActivity(view: View) {
        startActivity(Intent(this, ConnectToPCActivity::class.java))
    }

    /**
     * Reuses a fragment already registered under the tab's tag, or creates one, and replaces the
     * container with it. An unknown id commits an empty transaction, yet the item is still marked
     * selected and true is returned, so the bar shows it as chosen.
     */
    private fun handleNavigationItem(item: MenuItem): Boolean {
        val id = item.itemId
        val fm = supportFragmentManager
        var ft = fm.beginTransaction()
        // Replace whatever is in the fragment container with the selected fragment
        when (id) {
            ViewIds.navigation_touch_pad -> {
                val tag = "touch_pad_fragment"
                val fragment = (fm.findFragmentByTag(tag) as? TouchPadFragment) ?: TouchPadFragment.FACTORY.newInstance()
                ft = ft.replace(ViewIds.fragment_container, fragment, tag)
            }
            ViewIds.navigation_game_center -> {
                val tag = "GameCenter"
                val fragment = (fm.findFragmentByTag(tag) as? GameCenterFragment) ?: GameCenterFragment.newInstance()
                ft = ft.replace(ViewIds.fragment_container, fragment, tag)
            }
            ViewIds.navigation_layouts -> {
                val tag = "layout_fragment"
                val fragment = (fm.findFragmentByTag(tag) as? LayoutsFragment) ?: LayoutsFragment.newInstance()
                ft = ft.replace(ViewIds.fragment_container, fragment, tag)
            }
            ViewIds.navigation_utility_tools -> {
                val tag = "utility_fragment"
                val fragment = (fm.findFragmentByTag(tag) as? UtilityToolsFragment) ?: UtilityToolsFragment.newInstance()
                ft = ft.replace(ViewIds.fragment_container, fragment, tag)
            }
            ViewIds.navigation_more -> {
                val tag = "more_fragment"
                val fragment = (fm.findFragmentByTag(tag) as? MeFragment) ?: MeFragment.newInstance()
                ft = ft.replace(ViewIds.fragment_container, fragment, tag)
            }
        }
        ft.commit()
        setSelectedMenuItem(item)
        return true
    }

    /**
     * Carries the 2000 ms delayed banner exit from showConnectionBanner. onDestroy removes all its
     * callbacks, so that exit never runs after the activity is destroyed.
     */
    private val handler = Handler()

    /**
     * Refreshes the account manager on every account update. For a VIP user whose connection type
     * is anything but DISCONNECT (a null type also passes), it removes the banner content when the
     * first child's class name contains "AdView", ignoring case. A null canonical name skips the
     * check.
     */
    private fun onServiceStateChanged(binding: ActivityMainBinding, state: AccountInfo) {
        val mInstance = ConnectionMaintainService.Companion
        mInstance.accountManager().update(this)
        if (Config.isVIP(this) && mInstance.connectionType().value != ConnectionType.DISCONNECT) {
            if (binding.adView.childCount > 0) {
                val clName = binding.adView.getChildAt(0).javaClass.canonicalName
                clName?.let { if(it.contains("AdView", true)) binding.adView.removeAllViews() }
            }
        }
    }

    /**
     * Reads the service's current value instead of the parameter, and returns early when that
     * value is null. Each connected type sets the game center tab's visibility and shows an ad if
     * the area is empty. It shows the success banner only while the service reports a new
     * connection, then clears that flag at the bottom.
     */
    private fun onConnectionTypeChanged(binding: ActivityMainBinding, connectionType: ConnectionType) {
        val mInstance = ConnectionMaintainService.Companion
        Log.e("ds", "connectionType " + mInstance.connectionType().value)
        when (mInstance.connectionType().value ?: return) {
            ConnectionType.UDP -> {
                binding.bottomNavigation.menu.findItem(ViewIds.navigation_game_center).isVisible = true
                if (binding.adView.childCount == 0) showAdBanner(binding.adView)
                if(!mInstance.isNewConnection()) return
                val client = mInstance.networkClient()
                val clientName = client?.hostInfo()?.hostName()
                showConnectionBanner(clientName ?: "", true)
            }
            ConnectionType.BLUETOOTH -> {
                Log.e("ds", "ConnectionType.BLUETOOTH")
                binding.bottomNavigation.menu.findItem(ViewIds.navigation_game_center).isVisible = false
                if (binding.adView.childCount == 0) showAdBanner(binding.adView)
                if(!mInstance.isNewConnection()) return
                var clientName: String? = null
                currentPc?.let { clientName = it.deviceName() }
                showConnectionBanner(clientName ?: "", false)
                currentPc = null
            }
            ConnectionType.RTC -> {
                // For RTC, the game center tab is shown only when the network client also reports
                // it is connected; a missing client hides it.
                binding.bottomNavigation.menu.findItem(ViewIds.navigation_game_center).isVisible = mInstance.networkClient()?.isConnected ?: false
                if (binding.adView.childCount == 0) showAdBanner(binding.adView)
                if(!mInstance.isNewConnection()) return
                val client = mInstance.rtcClient()
                val clientName = client?.peerName()
                showConnectionBanner(clientName ?: "Remote PC", true)
            }
            // Puts the connect prompt in place of any ad and returns before the new-connection
            // flag is touched.
            ConnectionType.DISCONNECT -> {
                binding.bottomNavigation.menu.findItem(ViewIds.navigation_game_center).isVisible = true
                inflateConnectView(binding.adView)
                return
            }
        }
        // Reached only after one of the three connected branches has shown its banner.
        mInstance.setNewConnection(false)
    }

    /**
     * Only button value 1 stores the confirmation, which stops onCreate from showing the hint
     * again. Any other value just closes the dialog, so it comes back on the next creation.
     */
    private fun onHintDialogClick(di: DialogInterface, which: Int) {
        if (which == 1) {
            getPreferences(Context.MODE_PRIVATE).edit {
                putBoolean("KEEP_UP_TO_DATE_HINT_CONFIRMED", true)
            }
        }
        di.dismiss()
    }

    /**
     * Picks the selected or normal vector for the five known tabs. Any other id returns before
     * touching the icon.
     */
    private fun updateMenuIcon(menuItem: MenuItem, selected: Boolean) {
        val res: Resources = resources
        val drawable = when (menuItem.itemId) {
            ViewIds.navigation_touch_pad -> {
                VectorDrawableCompat.create(res, if (selected) DrawableRes.touch_pad_selected else DrawableRes.touch_pad_normal, null)
            }
            ViewIds.navigation_game_center -> {
                VectorDrawableCompat.create(res, if (selected) DrawableRes.game_center_selected else DrawableRes.game_center_normal, null)
            }
            ViewIds.navigation_layouts -> {
                VectorDrawableCompat.create(res, if (selected) DrawableRes.layouts_selected else DrawableRes.layouts_normal, null)
            }
            ViewIds.navigation_utility_tools -> {
                VectorDrawableCompat.create(res, if (selected) DrawableRes.utility_tools_selected else DrawableRes.utility_tools_normal, null)
            }
            ViewIds.navigation_more -> {
                VectorDrawableCompat.create(res, if (selected) DrawableRes.more_selected else DrawableRes.more_normal, null)
            }
            else -> {
                return
            }
        }
        menuItem.icon = drawable
    }

    /**
     * An inner receiver, so it uses the activity's lifecycle, isDestroyed and context. The show
     * action opens the dashboard with no timeout. A volume action opens it with a 3000 ms
     * auto-dismiss that each touch or volume key restarts.
     */
    inner class DashboardReceiver : BroadcastReceiver() {

        /**
         * Each touch restarts the dismiss countdown before normal dispatch. With no timerHandler
         * the restart does nothing.
         */
        open inner class DashboardDialog(context: Context, themeResId: Int)
            : Dialog(context, themeResId) {

            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                postDismiss()
                return super.dispatchTouchEvent(ev)
            }
        }

        /**
         * A null value means no auto-dismiss. It is created on the first temporary show and reset
         * to null when the dialog is dismissed.
         */
        private var timerHandler: Handler? = null
        private val delayMs = 3000
        private val hideTimedPopupTimerTask = Runnable {
            dismissDialog()
        }

        /**
         * Null while no dashboard exists. The dismiss listener clears it, so the next show builds
         * a fresh dialog.
         */
        private var dialog: DashboardDialog? = null

        /**
         * Registered while the activity is being constructed (the receiver is a field
         * initializer). On destroy it cancels a pending dismiss and closes the dialog.
         */
        init {
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    timerHandler?.removeCallbacks(hideTimedPopupTimerTask)
                    dialog?.dismiss()
                }
            })
        }

        /**
         * Removing before posting keeps at most one pending dismiss, so the dialog closes 3000 ms
         * after the latest activity.
         */
        private fun postDismiss() {
            timerHandler?.removeCallbacks(hideTimedPopupTimerTask)
            timerHandler?.postDelayed(hideTimedPopupTimerTask, delayMs.toLong())
        }

        /**
         * Skips the dismiss once the activity is destroyed; the ON_DESTROY observer has already
         * closed the dialog by then.
         */
        private fun dismissDialog() {
            if (isDestroyed) return
            dialog?.dismiss()
        }

        /**
         * Builds the dialog lazily on first use. The view is inflated without a parent and added
         * at full width and wrap height.
         */
        private fun showDashboard(isTemp: Boolean) {
            if (dialog == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                val dialogView = inflater.inflate(LayoutIds.media_dashboard_dialog, null)
                // Returns false, so the touch still reaches the dashboard's child views after the
                // countdown restarts.
                dialogView.setOnTouchListener { v, event ->
                    postDismiss()
                    return@setOnTouchListener false
                }

                dialog = DashboardDialog(this@MainActivity, StyleIds.dashboard_dialog)

                dialog?.run {
                    addContentView(dialogView, WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT))

                    setOnDismissListener {
                        dialog = null
                        timerHandler = null
                    }
                    // While the dialog has focus, volume key-downs reach this listener instead of
                    // the activity. They restart the countdown, call increase or decrease on the
                    // dashboard view, and are consumed. Key-ups and other keys return false.
                    setOnKeyListener { di, i, event ->
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                postDismiss()
                                (di as? Dialog)?.run {
                                    val mediaDashboardView =
                                        findViewById<View>(ViewIds.media_dashboard) as? MediaDashboardView
                                    mediaDashboardView?.increase()
                                }
                                return@setOnKeyListener true
                            } else if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                postDismiss()
                                (di as? Dialog)?.run {
                                    val mediaDashboardView =
                                        findViewById<View>(ViewIds.media_dashboard) as? MediaDashboardView
                                    mediaDashboardView?.decrease()
                                }
                                return@setOnKeyListener true
                            }
                        }
                        return@setOnKeyListener false
                    }
                }
            }

            dialog?.run {
                // The show is skipped when the dialog is already visible or the activity is
                // destroyed.
                if (!isShowing && !isDestroyed) {
                    show()
                }
            }

            // A timer starts only when none exists. A repeated temporary show leaves a running
            // countdown as it is, and a persistent dialog becomes temporary at the first volume
            // broadcast.
            if (isTemp) {
                if (timerHandler == null) {
                    timerHandler = Handler()
                    postDismiss()
                }
            }
        }

        /**
         * Unlisted actions are ignored. Both volume actions only open the dashboard; they do not
         * change the level.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.zenrimex.media.dashboard.show" -> showDashboard(false)
                "com.zenrimex.volume.up", "com.zenrimex.volume.down" -> showDashboard(true)
            }
        }
    }

    private val dashboardReceiver = DashboardReceiver()

    /**
     * Volume key-downs are consumed and re-sent as the broadcasts the dashboard receiver listens
     * for. Key-ups and all other keys go to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.action){
            KeyEvent.ACTION_DOWN -> when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    val intent = Intent("com.zenrimex.volume.up")
                    sendBroadcast(intent)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    val intent = Intent("com.zenrimex.volume.down")
                    sendBroadcast(intent)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Setting selectedItemId triggers the navigation listener, so this switches fragments through
     * handleNavigationItem. It does nothing before the binding exists.
     */
    fun selectBottomNavItem(id: Int) {
        binding?.bottomNavigation?.selectedItemId = id
    }

    /**
     * The keyframes swing ±25, then ±15, then ±6 pixels over 1000 ms and end at 0, so the hint
     * settles back in place. There is no effect when no connect banner is shown.
     */
    fun animateShake() {
        inflatedView?.let {
            val animation = ObjectAnimator.ofFloat(it, "translationX", 0f, 25f, -25f, 25f, -25f,15f, -15f, 6f, -6f, 0f)
            animation.duration = 1000
            animation.start()
        }
    }

    /**
     * Hands the result to the widget editor toolbar's controller when that fragment is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        WidgetEditorToolbarFragment.find(supportFragmentManager)?.controller?.handleActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * ByteCodec is set up and the theme applied before super.onCreate, so the views inflated below
     * use the app theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ByteCodec.init(this)
        setTheme(StyleIds.app_theme)
        super.onCreate(savedInstanceState)

        // register dashboard receiver
        registerReceiver(dashboardReceiver, IntentFilter().apply {
            addAction("com.zenrimex.media.dashboard.show")
            addAction("com.zenrimex.volume.up")
            addAction("com.zenrimex.volume.down")
        })

        // Keep screen on
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Inside this block `this` is the binding, which is what the observer lambdas pass on.
        DataBindingUtil.setContentView<ActivityMainBinding>(this, LayoutIds.activity_main).run {
            setLifecycleOwner(this@MainActivity)

            setSupportActionBar(toolbar)

            bottomNavigation.menu.run {
                findItem(ViewIds.navigation_touch_pad).setIcon(DrawableRes.touch_pad_icon)

                findItem(ViewIds.navigation_game_center).setIcon(DrawableRes.game_center_icon)

                findItem(ViewIds.navigation_layouts).setIcon(DrawableRes.layouts_icon)

                findItem(ViewIds.navigation_utility_tools).setIcon(DrawableRes.utility_tools_icon)

                findItem(ViewIds.navigation_more).setIcon(DrawableRes.more_icon)
            }
            bottomNavigation.setOnNavigationItemSelectedListener(::handleNavigationItem)
            // The first tab is checked and its fragment committed directly without calling the
            // listener, so no icon swap happens and selectedMenuItem stays null until the user
            // taps a tab.
            bottomNavigation.menu.findItem(ViewIds.navigation_touch_pad).isChecked = true

            val ft = supportFragmentManager.beginTransaction()
            val tag = "touch_pad_fragment"
            val fragment = (supportFragmentManager.findFragmentByTag(tag) as? TouchPadFragment) ?: TouchPadFragment.FACTORY.newInstance()
            ft.replace(ViewIds.fragment_container, fragment, tag).commit()

            val connectionMaintainService = ConnectionMaintainService.Companion
            // LiveData delivers only once the activity is started. By then the binding field below
            // has been set, so showConnectionBanner can reach it.
            connectionMaintainService.accountManager().accountInfo().observe(this@MainActivity) { onServiceStateChanged(this, it) }

            connectionMaintainService.connectionType().observe(this@MainActivity) { onConnectionTypeChanged(this, it) }

            if(connectionMaintainService.isAdEnabled()) {
                getAdsManager()?.loadInterstitial(this@MainActivity)
            }

            connectionMaintainService.accountManager().register(this@MainActivity)
            // Initialization runs once on an IO thread in GlobalScope, outside the activity's
            // lifecycle. Only an IOException is caught and printed.
            if(!connectionMaintainService.accountManager().isInitialized()) {
                GlobalScope.launch(context = Dispatchers.IO) {
                    try {
                        ConnectionMaintainService.accountManager().initialize()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            this@MainActivity.binding = this
        }

        val preferences = getPreferences(Context.MODE_PRIVATE)
        // The update hint appears on every creation until button value 1 stores the flag in this
        // activity's private preferences.
        if(!preferences.getBoolean("KEEP_UP_TO_DATE_HINT_CONFIRMED", false)) {
            val title = getString(StringIds.update_dialog_title)
            val body = getString(StringIds.keep_update_to_date)

            val hintDlg = HintDlg.newInstance(title, body, null) {
                di, which -> onHintDialogClick(di, which)
            }
            hintDlg.show(supportFragmentManager, "hint_dlg")
        }
    }

    /**
     * Mirrors onCreate: it unregisters the dashboard receiver and drops any pending banner exit
     * before the activity goes away.
     */
    override fun onDestroy() {
        unregisterReceiver(dashboardReceiver)
        handler.removeCallbacksAndMessages(null)
        ActivityMonitor.release(this)
        super.onDestroy()
    }

    /**
     * message is a string resource id, and the snackbar is anchored to modes_container with a
     * white-on-custom-background style.
     */
    fun showSnackbar(message: Int, duration: Int) {
        val snackBar = Snackbar.make(findViewById<View>(ViewIds.modes_container), message, duration)
        snackBar.view.setBackgroundResource(DrawableRes.snackbar_background)
        snackBar.setTextColor(Color.WHITE)
        snackBar.show()
    }

    /**
     * XOR flips each of the four flags, so two calls restore the original flags (for example 0
     * becomes all four set, then 0 again). It also flips the bottom bar, and the ad area only when
     * ads are enabled. It returns true when the bar is now hidden, and false when the binding is
     * null.
     */
    fun toggleSystemUi(): Boolean {
        window.decorView.run {
            var flags = systemUiVisibility //get the current flags
            flags = flags xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //xor to flip the nav hide flag
            flags = flags xor View.SYSTEM_UI_FLAG_FULLSCREEN
            flags = flags xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            flags = flags xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            systemUiVisibility = flags //set the new ui flags
        }
        binding?.bottomNavigation?.run {
            visibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
        }

        if(ConnectionMaintainService.isAdEnabled())
            binding?.adView?.run {
                visibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
            }

        return binding?.bottomNavigation?.visibility == View.GONE
    }

    /**
     * Re-inflates the connect view when either banner reference is missing, which also clears any
     * ad shown there.
     */
    private fun showConnectionBanner(pcName: String, isFastConnection: Boolean) {
        if(ConnectionMaintainService.isAdEnabled())
            getAdsManager()?.loadInterstitial(this)

        // The banner is skipped when the binding is not yet set or the inflation left a reference
        // null.
        val layout = binding?.adView ?: return
        if (inflatedView == null || connectSuccessView == null) {
            inflateConnectView(layout)
        }
        val connectSuccessLayout = connectSuccessView ?: return
        val inflater = inflatedView ?: return

        // A fast connection shows the network icon; otherwise the Bluetooth icon is shown.
        connectSuccessLayout.findViewById<ImageView>(ViewIds.connection_type_icon).setImageResource(
            if(isFastConnection) DrawableRes.network_connection else DrawableRes.bluetooth_connection)

        // The hint (held in inflater) slides out and becomes invisible at the end, while the
        // success panel slides in at the same time.
        val outAnim = AnimationUtils.loadAnimation(applicationContext, AnimRes.banner_out)
        outAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                inflater.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        inflater.startAnimation(outAnim)

        val tvPeerName = connectSuccessLayout.findViewById<View>(ViewIds.peer_name)
        (tvPeerName as? TextView)?.run {
            text = pcName
        }

        val inAnim = AnimationUtils.loadAnimation(applicationContext, AnimRes.banner_in)
        inAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                connectSuccessLayout.visibility = View.VISIBLE
            }

            // After the slide-in, the connected icon's animation starts, and 2000 ms later the
            // panel slides out. The total time on screen is the in-animation plus 2000 ms plus the
            // out-animation.
            override fun onAnimationEnd(animation: Animation) {
                val connectedIcon = connectSuccessLayout.findViewById<ImageView>(ViewIds.connected_icon)
                (connectedIcon.drawable as? Animatable)?.start()
                connectedIcon.alpha = 1.0f

                handler.postDelayed({
                    val leaveAnim = AnimationUtils.loadAnimation(applicationContext, AnimRes.banner_out)
                    leaveAnim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        // Clears the area and both references so the next banner inflates afresh,
                        // then fills the area with an ad.
                        override fun onAnimationEnd(animation: Animation) {
                            layout.removeAllViews()
                            inflatedView = null
                            connectSuccessView = null
                            showAdBanner(layout)
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    connectSuccessLayout.startAnimation(leaveAnim)
                }, 2000)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        connectSuccessLayout.startAnimation(inAnim)
    }
}
