package com.zenrimex.core.ui.projector

import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picture projection without all-files access: pictures are chosen with the system photo picker
 * and sent by content URI. The first project launches the picture projector on the host; once it
 * is up, project uploads the selected picture to the host's temp folder and save to its Pictures.
 */
@Composable
fun MediaPickerScreen(
    viewModel: PictureProjectorScreenViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
) {
    val context = LocalContext.current
    val snackBarHostState = remember { SnackbarHostState() }
    val pickedImages = remember { mutableStateListOf<Uri>() }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        pickedImages.addAll(uris.filter { it !in pickedImages })
        if (selectedImage.value == null) selectedImage.value = uris.firstOrNull()
    }

    // The projector is stopped on the host when the screen's owner is destroyed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) viewModel.onDestroy()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        val disposable = MediaPickerLifecycleDisposable(lifecycleOwner, observer)
        onDispose { disposable.dispose() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    content = MediaPickerScreenSingletons.addPhotoButtonContent
                )
                Button(
                    enabled = selectedImage.value != null,
                    onClick = {
                        selectedImage.value?.let { viewModel.projectImage(context, snackBarHostState, it, false) }
                    },
                    content = MediaPickerScreenSingletons.projectButtonContent
                )
                Button(
                    enabled = selectedImage.value != null,
                    onClick = {
                        selectedImage.value?.let { viewModel.projectImage(context, snackBarHostState, it, true) }
                    },
                    content = MediaPickerScreenSingletons.saveButtonContent
                )
            }
            if (viewModel.showProgressBar) {
                if (viewModel.progress >= 0f) {
                    LinearProgressIndicator(progress = { viewModel.progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            val itemContent = MediaPickerItemsContent(pickedImages, selectedImage)
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 110.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(pickedImages.size) { index -> itemContent.invoke(this, index) }
            }
        }
        SnackbarHost(snackBarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * A square thumbnail of the picture at [uri], outlined while selected.
 */
@Composable
fun ImageThumbnail(uri: Uri, selected: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val thumbnail by produceState<ImageBitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            try {
                context.contentResolver.loadThumbnail(uri, Size(300, 300), null).asImageBitmap()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(
                if (selected) Modifier.border(BorderStroke(3.dp, MaterialTheme.colorScheme.primary), shape)
                else Modifier
            )
            .clickable(onClick = onClick)
    ) {
        thumbnail?.let {
            Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Draws [drawable] into a bitmap of its own intrinsic size (1x1 when it has none).
 */
fun drawableToImageBitmap(drawable: Drawable): ImageBitmap =
    drawable.toBitmap(
        drawable.intrinsicWidth.coerceAtLeast(1),
        drawable.intrinsicHeight.coerceAtLeast(1)
    ).asImageBitmap()
