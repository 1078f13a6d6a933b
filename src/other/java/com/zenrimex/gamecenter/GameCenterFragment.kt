/*
 * Shows a RecyclerView of game-center items and, when one is tapped, asks the view model to select
 * it, then either switches the main activity to its game tab or shows a failure snackbar. The view
 * model is set in onCreateView and is then used by the click listener, onResume and onPause. Slow
 * work runs in viewModelScope on Dispatchers.Default, and each such job starts a Dispatchers.Main
 * job before touching views or the activity. onResume reloads the list only when the connection
 * service is running and its active connection is connected, and onPause releases the view model's
 * connection.
 */
package com.zenrimex.gamecenter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import common.net.request.RequestSender
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.ViewIds
import com.zenrimex.core.databinding.FragmentGameCenterBinding
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.MToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

class GameCenterFragment : Fragment() {

    interface OnItemClickListener {
        fun onItemClick(item: GameCenterItem, position: Int)
    }

    /**
     * Only inflates the game-center toolbar layout; onActivityCreated places a new one into the
     * activity's MToolbar under the tag "gc_toolbar_fg".
     */
    class ToolbarFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(LayoutIds.gameCenterToolbar, container, false)
        }

        companion object {
            fun newInstance(): ToolbarFragment =
                ToolbarFragment().apply {
                    arguments = Bundle()
                }
        }
    }

    private var binding: FragmentGameCenterBinding? = null
    private var adapter: GameCenterAdapter? = null
    private lateinit var viewModel: GameCenterViewModel

    /**
     * Handed to the adapter. A tap shows the progress bar and sends a RequestSender request off
     * the main thread. An IOException from that request is only printed, so selectItem still runs.
     */
    private val listener = object : OnItemClickListener {
        override fun onItemClick(item: GameCenterItem, position: Int) {
            Log.e("GameCenter", "onListFragmentInteraction: $item, $position")
            binding?.progressBar?.show()
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                try {
                    val sender = RequestSender()
                    sender.send()
                } catch (io: IOException) {
                    io.printStackTrace()
                }
                val downloadResult = viewModel.selectItem(item, position)
                // A true result moves the bottom navigation to the game item and shows
                // gameSelected; false shows gameSelectFailed. The progress bar is hidden in both
                // cases.
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    if (downloadResult) {
                        (activity as? MainActivity)?.selectBottomNavItem(ViewIds.gameNavItem)
                        (activity as? MainActivity)?.showSnackbar(StringIds.gameSelected, 0)
                    } else {
                        (activity as? MainActivity)?.showSnackbar(StringIds.gameSelectFailed, -1)
                    }
                    binding?.progressBar?.hide()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? MainActivity)?.findViewById<MToolbar>(ViewIds.toolbar)?.showFragment(
            (activity as MainActivity),
            ToolbarFragment.newInstance(),
            "gc_toolbar_fg"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val binding = FragmentGameCenterBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this

        // With no context, the root is returned before the view model, decoration and adapter are
        // set, and this.binding stays null, so later binding?. calls do nothing.
        val context = this.context ?: return binding.root

        val factory = GameCenterViewModelFactory()
        viewModel = ViewModelProvider(
            this,
            factory
        ).get(GameCenterViewModel::class.java)

        binding.recyclerView.layoutManager = LinearLayoutManager(context)

        binding.recyclerView.addItemDecoration(
            HeaderItemDecoration(
                context,
                object : HeaderItemDecoration.HeaderCallback {
                    // Each callback reads adapter.rowData for the position and takes element 0 as
                    // the item, 1 as the start and 2 as the span. For example, a row [item, 3, 2]
                    // gives the item's title, start 3 and span 2. A missing adapter or an element
                    // of another type gives "" or 0.
                    override fun getHeaderTitle(childAdapterPosition: Int): String {
                        val rowData = adapter?.rowData(childAdapterPosition) ?: return ""
                        return (rowData[0] as? GameCenterItem)?.title ?: ""
                    }

                    override fun getHeaderStart(childAdapterPosition: Int): Int {
                        val rowData = adapter?.rowData(childAdapterPosition) ?: return 0
                        return rowData[1] as? Int ?: 0
                    }

                    override fun getHeaderSpan(childAdapterPosition: Int): Int {
                        val rowData = adapter?.rowData(childAdapterPosition) ?: return 0
                        return rowData[2] as? Int ?: 0
                    }
                }
            )
        )

        // The adapter is created after the decoration, so the callbacks use adapter?. and return
        // their defaults until this line has run.
        adapter = GameCenterAdapter(viewModel.items(), listener)
        binding.recyclerView.adapter = adapter

        this.binding = binding
        return binding.root
    }


    override fun onResume() {
        super.onResume()

        // The checks run in order: a stopped service shakes the activity, then a null or
        // disconnected connection shows notConnected. Only after both pass is the progress bar
        // shown and needsRefresh called.
        if (!ConnectionMaintainService.holder.isRunning) {
            (activity as? MainActivity)?.animateShake()
            return
        }
        val connection = ConnectionMaintainService.holder.activeConnection
        if (connection == null || !connection.isConnected) {
            (activity as? MainActivity)?.showSnackbar(StringIds.notConnected, 0)
            return
        }

        binding?.progressBar?.show()

        viewModel.viewModelScope.launch(Dispatchers.Default) {
            val result = viewModel.needsRefresh()
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                binding?.progressBar?.hide()
                if (result) {
                    // A true result rebinds every row; false leaves the list as it was and shows
                    // gameListLoadFailed.
                    adapter?.notifyDataSetChanged()
                } else {
                    (activity as? MainActivity)?.showSnackbar(
                        StringIds.gameListLoadFailed,
                        0
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the view model's connection, if it has one, whenever the fragment pauses.
        viewModel.connection()?.release()
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle.
         */
        fun newInstance(): GameCenterFragment {
            return GameCenterFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
