package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCRatioView

/**
 * Plays a layout: layoutFilePath is its extracted folder (layouts folder + sha1). Pages are
 * tabs when there are several; the shown page's physical buttons go to a hosting LayoutActivity.
 */
@Composable
fun MCRatioViewContainer(
    layoutFilePath: String,
    modifier: Modifier = Modifier,
    viewModel: MCRatioViewContainerViewModel = viewModel(key = layoutFilePath)
) {
    val context = LocalContext.current
    DisposableEffect(layoutFilePath) {
        viewModel.setLayoutPath(context, layoutFilePath)
        viewModel.onStart(context)
        MCRatioViewContainerDisposable(viewModel)
    }

    var selectedPage by remember(layoutFilePath) { mutableIntStateOf(0) }
    val page = viewModel.pageList.getOrNull(selectedPage)

    LaunchedEffect(page) {
        (context.getActivity() as? LayoutActivity)?.refreshPhysicalButtons(
            page?.controlList?.filterIsInstance<MCPhysicalButton>() ?: emptyList()
        )
    }

    Column(modifier = modifier.fillMaxSize()) {
        if (viewModel.pageList.size > 1) {
            PrimaryScrollableTabRow(
                selectedTabIndex = selectedPage,
                indicator = ComposableSingletonsMCRatioViewContainer.emptyTabIndicator,
                divider = ComposableSingletonsMCRatioViewContainer.emptyDivider
            ) {
                viewModel.pageList.forEachIndexed { index, tabPage ->
                    Tab(
                        selected = index == selectedPage,
                        onClick = {
                            playDefaultClickSound(context)
                            selectedPage = index
                        },
                        text = { Text(tabPage.name) }
                    )
                }
            }
        }
        page?.let {
            MCRatioView(Modifier.fillMaxSize(), it.controlList)
        }
    }
}
