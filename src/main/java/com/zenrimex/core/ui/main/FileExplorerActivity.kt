/*
 * Hosts a Compose file explorer for a remote computer. The activity's companion holds the byte
 * codes for the file messages. `onCreate` sets the themed content, which leads to
 * `FileExplorerScreen`. That screen wires one `FileExplorerScreenViewModel` to lifecycle effects,
 * a snackbar, delete and rename dialogs, a navigation drawer and a scaffold. The view model's
 * nullable fields `tryToDeleteFile`, `tryToRenameFile` and `snackBarMessage` decide which dialog
 * or snackbar appears. User choices go through small action objects that are either invoked with
 * `()` or passed straight in as click handlers, as `FileDropDownMenu` does for each entry.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.ui.mycomputer.MFileInfo
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The activity carries no state of its own; all screen state lives in the view model created
 * inside `FileExplorerScreen`.
 */
class FileExplorerActivity : ComponentActivity() {
    /**
     * Codes repeat across groups: `MFILE_RQ_LIST_DIR`, `MFILE_RQ_UPLOAD_FILE_APPLY`,
     * `MFILE_RP_FILE_LIST` and `MFILE_RP_DOWNLOAD_FILE_BEGIN` are all 0. A code therefore only has
     * meaning together with the message kind and direction it is read for.
     */
    companion object {
        /**
         * The four upload flags run 0 to 3 and are typed as `Byte`, like every message code here.
         */
        const val UPLOAD_FILE_FLAG_OVERWRITE: Byte = 0
        const val UPLOAD_FILE_FLAG_KEEP_BOTH: Byte = 1
        const val UPLOAD_FILE_FLAG_KEEP_BOTH_UNLESS_IDENTICAL: Byte = 2
        const val UPLOAD_FILE_FLAG_ASK_PEER: Byte = 3
        /**
         * The Kotlin literal holds a single backslash character.
         */
        const val ROOT_DIR = "\\"
        const val MFILE_RQ_LIST_DIR: Byte = 0

        const val MFILE_RP_UPLOAD_FILE_APPROVED: Byte = 0

        /* upload success */
        const val MFILE_RP_UPLOAD_FILE_SUCCESS: Byte = 1
        const val MFILE_RP_UPLOAD_FILE_FAILED: Byte = 2
        const val MFILE_RP_UPLOAD_FILE_APPLY_FAILED: Byte = 3

        /* server already has an identical file */
        const val MFILE_RP_UPLOAD_FILE_IDENTICAL_FOUND: Byte = 4
        /**
         * Written in hex, unlike its neighbours; it equals 11 in decimal.
         */
        const val MFILE_RQ_DISPLAY_NAME: Byte = 0x0b
        const val MFILE_RP_DISPLAY_NAME: Byte = 1
        const val MFILE_RP_FILE_LIST: Byte = 0
        const val MFILE_RQ_DOWNLOAD_FILE: Byte = 1
        const val MFILE_RP_DOWNLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RQ_OPEN_URL: Byte = 3
        const val MFILE_RQ_REMOVE_FILE: Byte = 2
        const val MFILE_RP_REMOVE_FILE: Byte = 3
        const val MFILE_RQ_RENAME: Byte = 5
        const val MFILE_RP_RENAME: Byte = 2

        /***
         * The client confirms the download will resume, and request for continue
         */
        const val MFILE_RQ_DOWNLOAD_FILE_RESUME: Byte = 6

        const val MFILE_RP_DOWNLOAD_FILE_BEGIN: Byte = 0
        const val MFILE_RP_DOWNLOAD_FILE_RESUME: Byte = 2
        const val MFILE_RQ_DOWNLOAD_FILE_CANCEL: Byte = 4
        const val MFILE_RP_DOWNLOAD_FILE_CANCEL: Byte = 5
        const val MFILE_RP_DOWNLOAD_FILE: Byte = 4
        const val MFILE_RQ_GET_KNOWN_FOLDER_PATH: Byte = 7
        const val MFILE_RP_GET_KNOWN_FOLDER_PATH: Byte = 6
        const val MFILE_RQ_UPLOAD_FILE_APPLY: Byte = 0
        const val MFILE_RQ_UPLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RQ_UPLOAD_FILE: Byte = 8
        const val MFILE_RP_UPLOAD_FILE: Byte = 7
    }

    /**
     * `setContent` is called once here. Recreating the activity calls it again and builds a fresh
     * composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme, a full-size Surface, then FileExplorerScreen.
        setContent(content = `ComposableSingletons$FileExplorerActivityKt`.themedFileExplorerScreen)
    }
}

/**
 * The defaults take the view model scoped to the current `ViewModelStoreOwner` and the lifecycle
 * owner from the composition locals. Callers may pass either one in instead.
 */
@Composable
fun FileExplorerScreen(
    viewModel: FileExplorerScreenViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
) {
    // `remember` keeps one host across recompositions, since both the `LaunchedEffect` and the
    // `Scaffold` below use it.
    val snackBarHostState = remember {SnackbarHostState()}
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The effect is keyed on `lifecycleOwner`, so init runs once per owner. If the owner changes
    // or the screen leaves composition, `onDispose` runs first, and a new owner then triggers init
    // again. Init runs in a coroutine because it is invoked inside `scope.launch`. Dispose runs
    // synchronously inside `onDispose`.
    DisposableEffect(key1 = lifecycleOwner){
        scope.launch {
            InitFileExplorerAction(viewModel, context)()
        }
        onDispose {
            FileExplorerDisposable(viewModel, context).dispose()
        }
    }

    // A new message restarts the effect, which cancels any snackbar still showing. `showSnackbar`
    // suspends until the snackbar closes, so `onSnackBarShown` runs only after that. A value equal
    // to the current key does not restart the effect, and a null message does nothing.
    LaunchedEffect(key1 = viewModel.snackBarMessage) {
        viewModel.snackBarMessage?.let {message->
            val strMessage = context.getString(message)
            snackBarHostState.showSnackbar(strMessage)
            viewModel.onSnackBarShown()
        }
    }

    val navigationDrawerState = rememberDrawerState(DrawerValue.Closed)
    // The back press closes an open drawer first, and only otherwise navigates back. `close()`
    // suspends, so it is launched in `scope`.
    BackHandler {
        if (navigationDrawerState.isOpen){
            scope.launch {
                navigationDrawerState.close()
            }
        }else{
            viewModel.navigateBack(context)
        }
    }

    // The dialog is shown for as long as the view model holds a candidate. Dismissing sets it to
    // null, which removes the dialog on the next recomposition.
    viewModel.tryToDeleteFile?.let {tryToDeleteFile->
        AlertDialog(
            onDismissRequest = { viewModel.tryToDeleteFile = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        ConfirmDeleteAction(viewModel, tryToDeleteFile)()
                    }
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        CancelDeleteAction(viewModel)()
                    }
                ) {
                    Text("CANCEL")
                }
            },
            title = {
                Text(text = "删除确认")
            },
            text = {
                Text(
                    // 0x10 marks a directory
                    text = if(tryToDeleteFile.iFileAttributes and 0x10u > 0u){
                        context.getText(R.string.mc_infodlg_delfolderdetail).toString() + "\r\n${tryToDeleteFile.cFileName}"
                    }else{
                        context.getText(R.string.mc_infodlg_delfiledetail).toString() + "\r\n${tryToDeleteFile.cFileName}"
                    }
                )
            }
        )
    }

    // The text state is remembered inside this conditional block. When `tryToRenameFile` becomes
    // null the block leaves composition and the typed text is dropped, so the next rename starts
    // from that file's name, or from an empty string when the name is null.
    viewModel.tryToRenameFile?.let { tryToRenameFile ->
        val newFileName = remember {
            mutableStateOf(tryToRenameFile.cFileName?: "")
        }
        AlertDialog(
            onDismissRequest = { viewModel.tryToRenameFile = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        RenameFileAction(viewModel, tryToRenameFile, newFileName)()
                    }
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        CancelRenameAction(viewModel)()
                    }
                ) {
                    Text("CANCEL")
                }
            },
            title = {
                Text(text = "重命名")
            },
            text = {
                TextField(
                    value = newFileName.value,
                    onValueChange = { newFileName.value = it })
            }
        )
    }
    // The drawer content receives the same scope and drawer state as the top bar, so either one
    // can open or close the drawer.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                drawerSheetContent(model = viewModel, scope = scope, navigationDrawerState = navigationDrawerState)
            }
        },
        drawerState = navigationDrawerState
    ){
        // The pinned behaviour keeps the app bar in place. The `nestedScroll` connection set on
        // the `Scaffold` reports content scrolling to it.
        val appBarViewProviderState = rememberTopAppBarState()
        val scrollBehaviorState =
            TopAppBarDefaults.pinnedScrollBehavior(appBarViewProviderState)
        // The top bar and snackbar host are built by action objects invoked with `()`. The list
        // itself comes from `fileExplorerContent`, which shares the view model, scope and snackbar
        // host.
        Scaffold(
            modifier = Modifier.nestedScroll(scrollBehaviorState.nestedScrollConnection),
            topBar = {
                FileExplorerTopBarContent(
                    scrollBehavior = scrollBehaviorState,
                    viewModel = viewModel,
                    context = context,
                    scope = scope,
                    drawerState = navigationDrawerState
                )()
            },
            bottomBar = {
            },
            snackbarHost = {
                FileExplorerSnackbarContent(snackBarHostState)()
            }
        ) {innerPadding->
            fileExplorerContent(
                innerPadding = innerPadding,
                fileExplorerScreenViewModel = viewModel,
                context = context,
                scope = scope,
                snackbarHostState = snackBarHostState
            )
        }
    }
}

/**
 * The caller owns the menu's visibility through `showDropDownMenu`. The menu only ever sets it to
 * false, on dismiss; each item receives the same state so it can close the menu too.
 */
@Composable
fun FileDropDownMenu(
    context: Context,
    file: MFileInfo,
    viewModel: FileExplorerScreenViewModel,
    showDropDownMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    snackBarHostState: SnackbarHostState
) {
    val expanded = showDropDownMenu.value
    // Keyed on the state object, so the same dismiss lambda is reused until a different
    // `MutableState` is passed in.
    val onDismissDropDownMenu = remember(showDropDownMenu) {
        {
            showDropDownMenu.value = false
        }
    }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissDropDownMenu
    ) {
        // Each item closes the menu before acting. The shortcut snackbar is launched in scope
        // because onClick cannot suspend.
        DropdownMenuItem(
            text = `ComposableSingletons$FileExplorerActivityKt`.createShortcutText,
            onClick = CreateShortcutAction(showDropDownMenu, viewModel, file, context, scope, snackBarHostState),
            leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.createShortcutIcon
        )
        // Besides the shortcut item above, this item and the properties item at the end are the
        // only ones built for every entry, drives included.
        DropdownMenuItem(
            text = `ComposableSingletons$FileExplorerActivityKt`.openOnPcText,
            onClick = SendFileLocationAction(showDropDownMenu, viewModel, file),
            leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.openOnPcIcon
        )
        // Drives offer only the shortcut, open on PC and properties. Download, delete and rename
        // are added just for entries that are not drives.
        if (!file.isDrive){
            // Download is offered only when the 0x10 directory bit is clear.
            if(file.iFileAttributes and 0x10u == 0u){
                //如果不是文件夹
                DropdownMenuItem(
                    text = `ComposableSingletons$FileExplorerActivityKt`.downloadText,
                    onClick = DownloadFileAction(showDropDownMenu, viewModel, file, context),
                    leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.downloadIcon
                )
            }
            // Delete and rename appear for both files and folders that are not drives. Only
            // download depends on the directory bit.
            DropdownMenuItem(
                text = `ComposableSingletons$FileExplorerActivityKt`.deleteMenuText,
                onClick = RequestDeleteFileAction(showDropDownMenu, viewModel, file),
                leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.deleteMenuIcon
            )
            DropdownMenuItem(
                text = `ComposableSingletons$FileExplorerActivityKt`.renameMenuText,
                onClick = RequestRenameFileAction(showDropDownMenu, viewModel, file),
                leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.renameMenuIcon
            )
        }
        // The properties item closes the menu through the same shared state as the other items.
        DropdownMenuItem(
            text = `ComposableSingletons$FileExplorerActivityKt`.propertiesText,
            onClick = ShowPropertyAction(showDropDownMenu, viewModel, file),
            leadingIcon = `ComposableSingletons$FileExplorerActivityKt`.propertiesIcon
        )
    }
}
/**
 * The preview calls `FileExplorerScreen` with its defaults. It therefore obtains a real view model
 * and launches the same init effect as the running app.
 */
@Preview
@Composable
fun FileExplorerScreenPreview(){
    PCRemoteAndroidTheme {
        FileExplorerScreen()
    }
}
