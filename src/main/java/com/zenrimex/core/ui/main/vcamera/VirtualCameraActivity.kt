package com.zenrimex.core.ui.main.vcamera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.techGlassPanel

/**
 * The phone as the PC's webcam: enable a virtual camera on the PC with a name and resolution;
 * the PC then starts and pauses the phone's camera stream (CameraH264Service).
 */
class VirtualCameraActivity : ComponentActivity() {
    private val viewModel: ManageCameraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission launcher must be registered before the activity is started.
        viewModel.registerForActivityResult(this)
        viewModel.onCreate(this)
        setContent {
            PCRemoteAndroidTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ManageCameraScreen(viewModel = viewModel<ManageCameraViewModel>())
                }
            }
        }
    }

    override fun onDestroy() {
        viewModel.onDestroy()
        super.onDestroy()
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalUnsignedTypes::class)
@Composable
fun ManageCameraScreen(viewModel: ManageCameraViewModel) {
    val context = LocalContext.current
    val singletons = ComposableSingletonsVirtualCameraActivityKt
    val snackBarHostState = remember { SnackbarHostState() }
    val camera by viewModel.camera.collectAsState()
    val isEnabling by viewModel.isEnabling.collectAsState()
    val isDisabling by viewModel.isDisabling.collectAsState()
    val isPortrait by viewModel.isPortrait.collectAsState()
    val selectedLensFacing by viewModel.selectedLensFacing.collectAsState()
    val lensOptions = remember { viewModel.getAvailableLensOptions(context) }
    var showAbout by remember { mutableStateOf(false) }

    LaunchedEffect(viewModel) {
        viewModel.snackbar.collect { snackBarHostState.showSnackbar(it) }
    }

    if (MoApplication.showPremiumFeatureDialog) {
        Dialog(
            onDismissRequest = { MoApplication.showPremiumFeatureDialog = false },
            content = singletons.premiumFeatureView
        )
    }

    if (showAbout) {
        ModalBottomSheet(onDismissRequest = { showAbout = false }, content = singletons.aboutSheetContent)
    }

    if (viewModel.showEditDialog) {
        EditCameraDialog(viewModel, camera)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.virtualCameraTitleText,
                navigationIcon = {
                    IconButton(onClick = { context.getActivity()?.finish() }, content = singletons.backIcon)
                },
                actions = {
                    IconButton(onClick = { showAbout = true }, content = singletons.aboutIcon)
                }
            )
        },
        bottomBar = singletons.bannerBottomBar,
        snackbarHost = { SnackbarHost(snackBarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().techGlassPanel(18.dp, 0.22f, 0.20f).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    singletons.cameraIcon()
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(camera.name, style = MaterialTheme.typography.titleLarge)
                        Text(
                            "${camera.width} × ${camera.height}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    lensOptions.forEach { lens ->
                        FilterChip(
                            selected = selectedLensFacing == lens.id,
                            onClick = { viewModel.setLensFacing(context, lens.id) },
                            label = { Text(lens.label) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.portrait), modifier = Modifier.weight(1f))
                    Switch(checked = isPortrait, onCheckedChange = { viewModel.setPortrait(context, it) })
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (camera.isEnabled) {
                        Button(onClick = { viewModel.disableCamera() }, enabled = !isDisabling) {
                            Text(stringResource(R.string.disable))
                        }
                    } else {
                        Button(onClick = { viewModel.requestCameraPermission(context, camera) }, enabled = !isEnabling) {
                            Text(stringResource(R.string.enable))
                        }
                    }
                    if (isEnabling || isDisabling) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            }
            OutlinedButton(onClick = { viewModel.showEditDialog() }, content = singletons.editCameraInfoContent)
            if (!Config.isPremium) {
                Button(
                    onClick = { MoApplication.showPremiumFeatureDialog = true },
                    content = singletons.getPremiumText
                )
            }
        }
    }
}

/**
 * Edits the camera's name and resolution. The view model refuses both changes for a user without
 * premium (only 640×480 stays selectable).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalUnsignedTypes::class)
@Composable
private fun EditCameraDialog(viewModel: ManageCameraViewModel, camera: ManageCameraViewModel.Camera) {
    val context = LocalContext.current
    val singletons = ComposableSingletonsVirtualCameraActivityKt
    val options = remember { viewModel.getResolutionOptions(context) }
    var name by remember { mutableStateOf(camera.name) }
    var resolution by remember {
        mutableStateOf(options.firstOrNull { it.width == camera.width && it.height == camera.height } ?: options.first())
    }
    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { viewModel.hideEditDialog() },
        icon = singletons.cameraIcon,
        title = { Text(stringResource(R.string.edit_camera_info)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = singletons.nameLabelText,
                    singleLine = true
                )
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    OutlinedTextField(
                        value = resolution.label,
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        supportingText = if (Config.isPremium) null else singletons.premiumUpgradeHintText,
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        options.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                enabled = option.enabled,
                                onClick = {
                                    resolution = option
                                    expanded = false
                                }
                            )
                        }
                    }
                }
                if (!Config.isPremium) {
                    TextButton(
                        onClick = { MoApplication.showPremiumFeatureDialog = true },
                        content = singletons.dialogGetPremiumText
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (name != camera.name) viewModel.updateCameraName(context, name)
                if (resolution.width != camera.width || resolution.height != camera.height) {
                    viewModel.updateCameraResolution(context, resolution.width, resolution.height)
                }
                viewModel.hideEditDialog()
            }, content = singletons.saveText)
        },
        dismissButton = {
            TextButton(onClick = { viewModel.hideEditDialog() }) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * One line of the feature list in the about sheet: a small tinted icon and its text.
 */
@Composable
fun AboutFeatureRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
