/*
 * Builds the touch-pad toolbar. It is a fragment whose buttons open a more-options sheet, toggle
 * the soft keyboard, start or stop gyroscope mouse input, hide the system UI and take a photo to
 * send over the active connection, with a horizontal list of widget layouts beside them. The
 * keyboard, gyro and camera actions first check ConnectionMaintainService and shake the
 * MainActivity when it is not running. The camera path runs checkCameraPermission, then
 * launchCamera, which records photoPath through createImageFile, then onActivityResult, which
 * scans the file and hands photoPath to PhotoSendTask. ToolbarAdapter reads its rows from the
 * TouchPadFragment found through TouchPadFragment.Companion and keeps at most one selected entry,
 * whose widget container it shows.
 */
package com.zenrimex.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.core.databinding.TouchPadToolbarBinding;
import com.zenrimex.core.ui.main.MainActivity;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionHandle;
import com.zenrimex.network.ConnectionInfo;
import com.zenrimex.network.ConnectionListener2;
import com.zenrimex.network.ConnectionMaintainService;

import input.device.sensor.SensorController;
import input.device.sensor.SensorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class TouchPadToolbarFragment extends Fragment {
   public static final TouchPadToolbarFragment.Companion Companion = new TouchPadToolbarFragment.Companion();
   private TouchPadToolbarBinding binding;
   /**
    * One listener per fragment, handed to SensorHelper in onCreate. Whenever GyroListener.onStart
    * is called it clears the last timestamp, so the first event after a restart only records its
    * time and moves nothing.
    */
   private final GyroListener gyroListener = new GyroListener();
   private SensorHelper sensorHelper;
   private TouchPadToolbarFragment.ToolbarAdapter adapter;
   /**
    * Set by createImageFile before the camera opens and read later by scanPhotoFile and
    * onActivityResult, because the capture result arrives in a separate callback.
    */
   private String photoPath;

   /**
    * Static entry point that lets PhotoSendTask callbacks show a snackbar through the fragment
    * they recover from their weak reference.
    */
   public static final void showStatusMessage(TouchPadToolbarFragment fragment, int messageRes, int duration) {
      fragment.showMessage(messageRes, duration);
   }

   private final File createImageFile(Context context) throws IOException {
      String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
      String imageFileName = "JPEG_" + timeStamp + "_";
      File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // createTempFile adds its own unique characters after the prefix, so two photos taken in the
      // same second still get distinct files in the app's external pictures directory.
      File image = File.createTempFile(imageFileName, ".jpg", storageDir);
      // Recorded as a side effect so the later result callback knows which file the camera wrote.
      this.photoPath = image.getAbsolutePath();
      return image;
   }

   private final void launchCamera(Context context) {
      try {
         Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
         // Returns before any file is created when no installed app handles the capture intent.
         if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            return;
         }

         File photoFile = this.createImageFile(context);
         // The authority is the package name plus ".fileProvider". It must equal a declared
         // FileProvider authority, or getUriForFile throws IllegalArgumentException, which the
         // IOException catch below does not handle.
         Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileProvider", photoFile);
         // "output" is the MediaStore extra, so the camera writes the full image into photoFile
         // instead of returning a thumbnail.
         takePictureIntent.putExtra("output", photoURI);
         // Request code 2 is the value onActivityResult checks before sending the photo.
         this.startActivityForResult(takePictureIntent, 2);
      } catch (IOException e) {
         // Only a failure to create the file lands here, and the camera is then not started.
         e.printStackTrace();
      }
   }

   /**
    * Broadcasts a media scan for the captured file so gallery apps can list it. Does nothing when
    * no photo path was recorded.
    */
   private final void scanPhotoFile(Context context) {
      if (this.photoPath != null) {
         Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
         File f = new File(this.photoPath);
         Uri contentUri = Uri.fromFile(f);
         mediaScanIntent.setData(contentUri);
         context.sendBroadcast(mediaScanIntent);
      }
   }

   /**
    * Returns true only when the permission is already granted. Otherwise it starts an asynchronous
    * request, either directly or after the rationale dialog, and returns false. The camera then
    * opens from onRequestPermissionsResult under request code 5 once the user grants it.
    */
   private final boolean checkCameraPermission(Context context) {
      boolean granted;
      if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != 0) {
         if (this.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            TouchPadToolbarFragment fragment = this;
            (new AlertDialog.Builder(context)).setTitle(StringRes.title_camera_permission).setMessage(StringRes.message_camera_permission).setPositiveButton(StringRes.ok, (dialog, which) -> onRationaleConfirmed(fragment, dialog, which)).create().show();
            granted = false;
         } else {
            this.requestPermissions(new String[]{"android.permission.CAMERA"}, 5);
            granted = false;
         }
      } else {
         granted = true;
      }

      return granted;
   }

   /**
    * Positive-button handler of the rationale dialog. It issues the same request with code 5 that
    * the direct path uses.
    */
   private static final void onRationaleConfirmed(TouchPadToolbarFragment fragment, DialogInterface dialog, int which) {
      fragment.requestPermissions(new String[]{"android.permission.CAMERA"}, 5);
   }

   /**
    * Opens TouchPadMoreFragment as a dialog on the activity's fragment manager. Does nothing while
    * the fragment is detached.
    */
   private static final void onMoreClicked(TouchPadToolbarFragment fragment, View it) {
      FragmentActivity activity = fragment.getActivity();
      if (activity != null) {
         FragmentManager fragmentManager = activity.getSupportFragmentManager();
         if (fragmentManager != null) {
            TouchPadMoreFragment.Companion.create().show(fragmentManager, "layout_more_fragment");
         }
      }
   }

   /**
    * Toggles the soft keyboard, but only while the service runs. Focus moves to the keyboard_input
    * view first so typed text reaches it, and its window token is handed to the input manager. A
    * missing view leaves the token null.
    */
   private static final void onKeyboardClicked(TouchPadToolbarFragment fragment, View it) {
      if (!ConnectionMaintainService.Companion.isRunning()) {
         FragmentActivity activity = fragment.getActivity();
         MainActivity mainActivity = null;
         if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
         }

         if (mainActivity != null) {
            mainActivity.animateShake();
         }
      } else {
         Activity activity = fragment.getActivity();
         Object service;
         if (activity == null) {
            service = null;
         } else {
            service = activity.getSystemService("input_method");
         }

         InputMethodManager inputMethodManager;
         if (service instanceof InputMethodManager) {
            inputMethodManager = (InputMethodManager) service;
         } else {
            inputMethodManager = null;
         }

         Activity focusActivity = fragment.getActivity();
         if (focusActivity != null) {
            View keyboardInput = focusActivity.findViewById(IdRes.keyboard_input);
            if (keyboardInput != null) {
               keyboardInput.requestFocus();
            }
         }

         if (inputMethodManager != null) {
            IBinder windowToken = null;
            Activity tokenActivity = fragment.getActivity();
            if (tokenActivity != null) {
               View keyboardInput = tokenActivity.findViewById(IdRes.keyboard_input);
               if (keyboardInput != null) {
                  windowToken = keyboardInput.getWindowToken();
               }
            }

            // With flags 0 and 0 the call shows the keyboard when hidden and hides it when shown.
            inputMethodManager.toggleSoftInputFromWindow(windowToken, 0, 0);
         }
      }
   }

   /**
    * Starts or stops gyroscope mouse input. An accent tint on the button marks it active, and
    * stopping clears the tint. When start() returns false the button stays untinted and a message
    * explains that a connection is needed.
    */
   private static final void onToggleClicked(TouchPadToolbarFragment fragment, View it) {
      if (!ConnectionMaintainService.Companion.isRunning()) {
         FragmentActivity activity = fragment.getActivity();
         MainActivity mainActivity = null;
         if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
         }

         if (mainActivity != null) {
            mainActivity.animateShake();
         }
      } else {
         SensorController sensorController = fragment.sensorHelper;
         if (sensorController != null) {
            ImageButton button = null;
            if (sensorController.isActive()) {
               sensorController.stop();
               if (it instanceof ImageButton) {
                  button = (ImageButton) it;
               }

               if (button != null) {
                  button.clearColorFilter();
               }
            } else if (sensorController.start()) {
               Context context = fragment.getContext();
               if (context != null) {
                  if (it instanceof ImageButton) {
                     button = (ImageButton) it;
                  }

                  if (button != null) {
                     button.setColorFilter(ContextCompat.getColor(context, ColorRes.accent));
                  }
               }
            } else {
               fragment.showMessage(StringRes.toggle_requires_connection, 0);
            }
         }
      }
   }

   /**
    * The camera opens only when the service runs and the active connection reports connected. A
    * stopped service shakes the activity, and a missing or disconnected connection shows the
    * not-connected snackbar instead.
    */
   private static final void onCameraClicked(TouchPadToolbarFragment fragment, View it) {
      ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
      MainActivity mainActivity = null;
      if (!service.isRunning()) {
         FragmentActivity activity = fragment.getActivity();
         if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
         }

         if (mainActivity != null) {
            mainActivity.animateShake();
         }
      } else {
         ActiveConnection activeConnection = service.getActiveConnection();
         if (activeConnection != null && activeConnection.isConnected()) {
            Context context = fragment.getContext();
            // The permission check runs only when a context exists. A false result defers the
            // launch to the permission callback.
            if (context != null && fragment.checkCameraPermission(context)) {
               fragment.launchCamera(context);
            }
         } else {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof MainActivity) {
               mainActivity = (MainActivity) activity;
            }

            if (mainActivity != null) {
               mainActivity.showSnackbar(StringRes.not_connected, 0);
            }
         }
      }
   }

   /**
    * Ignores the observed value and reads the current active connection each time the state
    * changes, so the camera button is visible only while connected.
    */
   private static final void updateConnectionState(TouchPadToolbarBinding binding, ConnectionListener2 state) {
      ActiveConnection activeConnection = ConnectionMaintainService.Companion.getActiveConnection();
      boolean connected = activeConnection != null && activeConnection.isConnected();
      ImageButton cameraButton = binding.cameraButton;
      if (connected) {
         cameraButton.setVisibility(View.VISIBLE);
      } else {
         cameraButton.setVisibility(View.GONE);
      }
   }

   /**
    * Shows nothing when the host is not a MainActivity.
    */
   private final void showMessage(int messageRes, int duration) {
      FragmentActivity activity = this.getActivity();
      MainActivity mainActivity;
      if (activity instanceof MainActivity) {
         mainActivity = (MainActivity) activity;
      } else {
         mainActivity = null;
      }

      if (mainActivity != null) {
         mainActivity.showSnackbar(messageRes, duration);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Built once per fragment instance from the activity attached at onCreate. onToggleClicked
      // and onPause drive it afterwards.
      this.sensorHelper = new SensorHelper(this.getActivity(), this.gyroListener);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      TouchPadToolbarBinding binding = TouchPadToolbarBinding.inflate(inflater, container, false);
      // Lets LiveData expressions in the bound layout update with this fragment's lifecycle.
      binding.setLifecycleOwner(this);
      binding.moreButton.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            TouchPadToolbarFragment.onMoreClicked(TouchPadToolbarFragment.this, it);
         }
      });
      binding.keyboardButton.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            TouchPadToolbarFragment.onKeyboardClicked(TouchPadToolbarFragment.this, it);
         }
      });
      binding.toggleButton.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            TouchPadToolbarFragment.onToggleClicked(TouchPadToolbarFragment.this, it);
         }
      });
      binding.collapseButton.setOnClickListener(new View.OnClickListener() {
         // Mirrors the system UI state last reported by toggleSystemUi. False shows the
         // accent-tinted "on" icon on the next tap. True shows the "off" icon.
         private boolean toggled;

         public void onClick(View v) {
            ImageButton button;
            if (!this.toggled) {
               VectorDrawableCompat icon = VectorDrawableCompat.create(TouchPadToolbarFragment.this.getResources(), DrawableRes.ic_toggle_on, null);
               if (icon == null) {
                  // Returning here skips toggleSystemUi as well, so a failed icon load leaves both
                  // the icon and toggled unchanged.
                  return;
               }

               Context context = TouchPadToolbarFragment.this.getContext();
               if (context == null) {
                  return;
               }

               icon.setColorFilter(ContextCompat.getColor(context, ColorRes.accent), PorterDuff.Mode.MULTIPLY);
               if (v instanceof ImageButton) {
                  button = (ImageButton) v;
               } else {
                  button = null;
               }

               if (button != null) {
                  button.setImageDrawable(icon);
               }
            } else {
               VectorDrawableCompat icon = VectorDrawableCompat.create(TouchPadToolbarFragment.this.getResources(), DrawableRes.ic_toggle_off, null);
               if (v instanceof ImageButton) {
                  button = (ImageButton) v;
               } else {
                  button = null;
               }

               if (button != null) {
                  button.setImageDrawable(icon);
               }
            }

            FragmentActivity activity = TouchPadToolbarFragment.this.getActivity();
            MainActivity mainActivity;
            if (activity instanceof MainActivity) {
               mainActivity = (MainActivity) activity;
            } else {
               mainActivity = null;
            }

            // Null when the host is not a MainActivity. toggled then keeps its old value although
            // the icon has already changed.
            Boolean systemUiToggled = mainActivity == null ? null : mainActivity.toggleSystemUi();
            if (systemUiToggled == null) {
               return;
            }

            // Stores what the activity reports rather than flipping locally, so the next tap picks
            // its icon from the real state.
            this.toggled = systemUiToggled;
         }
      });
      binding.cameraButton.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            TouchPadToolbarFragment.onCameraClicked(TouchPadToolbarFragment.this, it);
         }
      });
      // Bound to the view lifecycle, so the observer is removed when the view is destroyed and
      // never touches an old binding.
      ConnectionMaintainService.Companion.getConnectionState().observe(this.getViewLifecycleOwner(), state -> updateConnectionState(binding, state));
      // Orientation 0 is horizontal, not reversed.
      LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), 0, false);
      binding.widgetList.setLayoutManager(layoutManager);
      // A new adapter is made for every view creation, so the selection starts empty whenever the
      // view is recreated.
      this.setAdapter(new TouchPadToolbarFragment.ToolbarAdapter());
      binding.widgetList.setAdapter(this.getAdapter());
      this.binding = binding;
      return binding == null ? null : binding.getRoot();
   }

   @Override
   public void onPause() {
      super.onPause();
      SensorController sensorController = this.sensorHelper;
      // Stops gyro input whenever the fragment pauses and clears the button tint, so the button
      // shows the inactive state when the user returns.
      if (sensorController != null && sensorController.isActive()) {
         sensorController.stop();
         View view = this.getView();
         View toggleView;
         if (view == null) {
            toggleView = null;
         } else {
            toggleView = view.findViewById(IdRes.toggle_button);
         }

         ImageButton toggleButton = null;
         if (toggleView instanceof ImageButton) {
            toggleButton = (ImageButton) toggleView;
         }

         if (toggleButton != null) {
            toggleButton.clearColorFilter();
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Code 5 matches both permission requests in this class. An empty grant array, as delivered
      // when the request is interrupted, is treated as a denial and shows the denied message.
      if (requestCode == 5) {
         Context context = this.getContext();
         if (context != null) {
            if (grantResults.length != 0 && grantResults[0] == 0) {
               this.launchCamera(context);
            } else {
               this.showMessage(StringRes.camera_permission_denied, 0);
            }
         }
      }
   }

   public final TouchPadToolbarBinding getBinding() {
      return this.binding;
   }

   public final TouchPadToolbarFragment.ToolbarAdapter getAdapter() {
      return this.adapter;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is RESULT_OK. A cancelled capture leaves the temporary file unscanned and unsent.
      if (resultCode == -1 && requestCode == 2) {
         Context context = this.getContext();
         if (context != null) {
            // Scans first, then sends the file at photoPath on a background task. Both steps need
            // the stored path.
            this.scanPhotoFile(context);
            (new TouchPadToolbarFragment.PhotoSendTask(this)).execute(new String[]{this.photoPath});
         }
      }
   }

   public final void setAdapter(TouchPadToolbarFragment.ToolbarAdapter adapter) {
      this.adapter = adapter;
   }

   /**
    * Lists the widget layouts held by the TouchPadFragment and doubles as the click listener for
    * every row. selectedItem and selectedPosition always change together in onClick.
    */
   public final class ToolbarAdapter extends RecyclerView.Adapter<TouchPadToolbarFragment.ToolbarAdapter.ViewHolder> implements View.OnClickListener {
      private LayoutInfo selectedItem;
      /**
       * -1 means nothing is selected. It also keeps onClick from notifying a row that does not
       * exist.
       */
      private int selectedPosition = -1;

      public ToolbarAdapter() {
      }

      @Override
      public void onBindViewHolder(TouchPadToolbarFragment.ToolbarAdapter.ViewHolder holder, int position) {
         // Rows are read from TouchPadFragment on every bind, not copied. getItemCount and
         // onBindViewHolder therefore see the same list, and a missing fragment or context leaves
         // the holder as it was.
         TouchPadFragment touchPadFragment = TouchPadFragment.Companion.find(TouchPadToolbarFragment.this);
         if (touchPadFragment == null) {
            return;
         }

         Context context = TouchPadToolbarFragment.this.getContext();
         if (context == null) {
            return;
         }

         List<LayoutInfo> layoutInfos = touchPadFragment.getLayoutInfos();
         LayoutInfo item = layoutInfos == null ? null : layoutInfos.get(position);
         if (item == null) {
            return;
         }

         // Matched with equals, so the highlight follows the selected layout by value rather than
         // by position.
         if (item.equals(this.selectedItem)) {
            ImageView iconView = holder.getIconView();
            int accent = ColorRes.accent;
            iconView.setColorFilter(ContextCompat.getColor(context, accent), PorterDuff.Mode.MULTIPLY);
            holder.getNameView().setTextColor(ContextCompat.getColor(context, accent));
         } else {
            holder.getNameView().setTextColor(ContextCompat.getColor(context, ColorRes.secondary));
            holder.getIconView().clearColorFilter();
         }

         // Any exception from loading or binding is only logged, and the row then keeps its
         // previous name text.
         try {
            Bitmap bitmap = LayoutRepository.Companion.loadBitmap(context, item);
            if (bitmap == null) {
               holder.getIconView().setImageResource(DrawableRes.ic_placeholder);
            } else {
               holder.getIconView().setImageBitmap(bitmap);
            }

            holder.getNameView().setText(item.getName());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      @Override
      public TouchPadToolbarFragment.ToolbarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_widget, parent, false);
         // One listener serves all rows. onClick works out which row was tapped from the view's
         // adapter position.
         view.setOnClickListener(this);
         return new TouchPadToolbarFragment.ToolbarAdapter.ViewHolder(view);
      }

      @Override
      public int getItemCount() {
         // Zero rows when the TouchPadFragment or its list is missing.
         TouchPadFragment touchPadFragment = TouchPadFragment.Companion.find(TouchPadToolbarFragment.this);
         int count = 0;
         if (touchPadFragment != null) {
            List<LayoutInfo> layoutInfos = touchPadFragment.getLayoutInfos();
            if (layoutInfos != null) {
               count = layoutInfos.size();
            }
         }

         return count;
      }

      /**
       * Selects a tapped layout and shows its widget container, or clears the selection when the
       * selected row is tapped again.
       */
      @Override
      public void onClick(View v) {
         TouchPadFragment touchPadFragment = TouchPadFragment.Companion.find(TouchPadToolbarFragment.this);
         if (touchPadFragment == null) {
            return;
         }

         TouchPadToolbarBinding binding = TouchPadToolbarFragment.this.getBinding();
         Integer adapterPosition;
         RecyclerView widgetList;
         if (binding != null && (widgetList = binding.widgetList) != null) {
            // getChildAdapterPosition gives -1 (NO_POSITION) for a view that is no longer bound,
            // which the check below ignores.
            adapterPosition = widgetList.getChildAdapterPosition(v);
         } else {
            adapterPosition = null;
         }

         if (adapterPosition == null) {
            return;
         }

         int position = adapterPosition;
         if (position != -1) {
            List<LayoutInfo> layoutInfos = touchPadFragment.getLayoutInfos();
            LayoutInfo item = layoutInfos == null ? null : layoutInfos.get(position);
            if (item == null) {
               return;
            }

            // refresh the previously selected item before the selection changes
            if (this.selectedPosition != -1) {
               this.notifyItemChanged(this.selectedPosition);
            }

            // Example: with row 2 selected, tapping row 5 redraws row 2, shows layout 5 and
            // redraws row 5. Tapping row 5 again redraws it, removes the container and clears the
            // selection.
            if (item.equals(this.selectedItem)) {
               touchPadFragment.removeWidgetContainer();
               this.selectedItem = null;
               this.selectedPosition = -1;
            } else {
               touchPadFragment.showWidgetContainer(item);
               this.selectedItem = item;
               this.selectedPosition = position;
            }

            // After a deselection selectedPosition is -1, so only the earlier notify ran for that
            // row.
            if (this.selectedPosition != -1) {
               this.notifyItemChanged(this.selectedPosition);
            }
         }
      }

      /**
       * Caches the icon and name views of one list_item_widget row so binds skip the lookups.
       */
      public final class ViewHolder extends RecyclerView.ViewHolder {
         private ImageView iconView;
         private TextView nameView;

         public ViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(IdRes.widget_icon);
            this.nameView = (TextView) itemView.findViewById(IdRes.widget_name);
         }

         public final ImageView getIconView() {
            return this.iconView;
         }

         public final TextView getNameView() {
            return this.nameView;
         }
      }
   }

   /**
    * Sends the captured photo in two stages. A one-byte handshake on the active connection comes
    * first, then the file is streamed over a separate ConnectionHandle. Progress and the result
    * are reported on the UI thread.
    */
   private static final class PhotoSendTask extends AsyncTask<String, Double, Boolean> {
      /**
       * Held weakly so the running task does not keep the fragment reachable. Every UI callback
       * returns early once it is gone.
       */
      private WeakReference<TouchPadToolbarFragment> fragmentRef;

      public PhotoSendTask(TouchPadToolbarFragment fragment) {
         super();
         this.fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      protected Boolean doInBackground(String... strings) {
         // strings[0] is the photoPath passed from onActivityResult.
         File currentPhotoFile = new File(strings[0]);
         byte[] receiveBuffer = new byte[]{(byte) 0};
         // request sent to the server; it answers with 127 as acknowledgement
         byte[] requestBuffer = new byte[]{(byte) 39};
         ActiveConnection activeConnection = ConnectionMaintainService.Companion.getActiveConnection();
         if (activeConnection == null) {
            return Boolean.FALSE;
         }

         ConnectionInfo info = activeConnection.getInfo();
         InetAddress address = info == null ? null : info.getAddress();
         if (address == null) {
            return Boolean.FALSE;
         }

         // Sets 1000 as the connection timeout so receive can end with SocketTimeoutException,
         // which is counted below, instead of waiting indefinitely.
         activeConnection.setTimeout(1000);
         int timeoutCount = 0;

         // Each pass sends the request and waits for one byte. Any other IOException ends the loop
         // and returns false.
         while (true) {
            activeConnection.send(requestBuffer);
            try {
               // makes the checked exception catches below legal
               if (false) {
                  throw (SocketTimeoutException) null;
               }

               activeConnection.receive(receiveBuffer);
            } catch (SocketTimeoutException e) {
               e.printStackTrace();
               timeoutCount++;
            } catch (IOException e) {
               e.printStackTrace();
               break;
            }

            boolean acknowledged;
            // After a timeout receiveBuffer keeps its old value, and its initial 0 never passes as
            // the acknowledgement. A reply other than 127 resends the request while fewer than
            // five timeouts have been counted.
            if (receiveBuffer[0] == 127) {
               acknowledged = true;
            } else {
               if (timeoutCount < 5) {
                  continue;
               }

               Log.e("ds", "dont recv SERVER_ACK after 5 times");
               acknowledged = false;
            }

            if (acknowledged) {
               try {
                  // A second channel to the same address, opened with 28452. File name and size
                  // are set on it before any data is written.
                  ConnectionHandle connectionHandle = new ConnectionHandle(address, 28452);
                  try {
                  String fileName = currentPhotoFile.getName();
                  connectionHandle.setFileName(fileName);
                  long length = currentPhotoFile.length();
                  // The length is cast to int for setFileSize.
                  connectionHandle.setFileSize((int) length);
                  FileInputStream fis = new FileInputStream(currentPhotoFile);
                  try {
                  // Reads in chunks of up to 10240 bytes. leftBytes counts down from the file
                  // length to drive the progress fraction.
                  byte[] sendBuffer = new byte[10240];
                  long leftBytes = length;

                  while (leftBytes > 0L) {
                     int numRead = fis.read(sendBuffer);
                     if (numRead != -1) {
                        leftBytes -= (long) numRead;
                        connectionHandle.write(sendBuffer, numRead);
                        // Example: a 25600-byte file reports 0.4 after the first full chunk, then
                        // 0.8, then 1.0 after the last 5120 bytes.
                        this.publishProgress(new Double[]{1.0D - (double) leftBytes / length});
                     }
                  }

                  } finally {
                     fis.close();
                  }
                  } finally {
                     connectionHandle.close();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
                  break;
               }

               // True only after every byte is written and both the stream and the handle close
               // without an IOException.
               return Boolean.TRUE;
            }

            // Reached only when no acknowledgement came before the fifth timeout, so the task
            // returns false.
            break;
         }

         return Boolean.FALSE;
      }

      @Override
      protected void onProgressUpdate(Double... values) {
         super.onProgressUpdate(Arrays.copyOf(values, values.length));
         // Only the first value is used. Each update carries one fraction between 0 and 1.
         Double value = values[0];
         if (value == null) {
            return;
         }

         double progress = value;
         TouchPadToolbarFragment fragment = this.fragmentRef.get();
         if (fragment == null) {
            return;
         }

         View view = fragment.getView();
         if (view == null) {
            return;
         }

         ProgressBar progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
         if (progressBar == null) {
            return;
         }

         // The animated setProgress overload exists from API 24. Older systems jump straight to
         // the new value.
         if (Build.VERSION.SDK_INT >= 24) {
            progressBar.setProgress((int) (progress * 100), true);
         } else {
            // The fraction is scaled by 100, so 0.4 sets progress 40.
            progressBar.setProgress((int) (progress * 100));
         }
      }

      @Override
      protected void onPreExecute() {
         // Runs on the UI thread before doInBackground. It shows the progress bar and the sending
         // message.
         super.onPreExecute();
         TouchPadToolbarFragment fragment = this.fragmentRef.get();
         if (fragment == null) {
            return;
         }

         View view = fragment.getView();
         ProgressBar progressBar;
         if (view == null) {
            progressBar = null;
         } else {
            progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
         }

         if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
         }

         TouchPadToolbarFragment.showStatusMessage(fragment, StringRes.sending_photo, 0);
      }

      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // Hides the progress bar and reports success or failure. Nothing is shown when the
         // fragment has been collected.
         TouchPadToolbarFragment fragment = this.fragmentRef.get();
         if (fragment == null) {
            return;
         }

         if (result == null) {
            return;
         }

         boolean sent = result;
         View view = fragment.getView();
         ProgressBar progressBar;
         if (view == null) {
            progressBar = null;
         } else {
            progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
         }

         if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
         }

         TouchPadToolbarFragment.showStatusMessage(fragment, sent ? StringRes.photo_sent : StringRes.photo_send_failed, 0);
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Looks up the fragment tagged "tp_tb_frg" in the given fragment's manager. Returns null
       * when that fragment is detached, when no fragment uses the tag, or when the tagged fragment
       * is of another type.
       */
      public final TouchPadToolbarFragment find(Fragment fragment) {
         FragmentManager fragmentManager = fragment.getFragmentManager();
         Fragment found;
         if (fragmentManager == null) {
            found = null;
         } else {
            found = fragmentManager.findFragmentByTag("tp_tb_frg");
         }

         return found instanceof TouchPadToolbarFragment ? (TouchPadToolbarFragment) found : null;
      }

      public final TouchPadToolbarFragment create() {
         return new TouchPadToolbarFragment();
      }
   }
}
