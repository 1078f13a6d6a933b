/*
 * Provides an on-screen control that, while enabled, feeds the device accelerometer and gyroscope
 * into the shared DSU packet through the two listener classes. A tap outside edit mode flips the
 * live enabled flag, registers or unregisters both listeners with the SensorManager, and swaps the
 * background between the on and off bitmaps. initialEnable is the saved start state: writeXml
 * persists it and the nested editor dialog edits it. Sensor registrations are released when the
 * view is detached and when the editor closes.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import g6.ViewIds;
import g6.LayoutIds;
import g6.StyleIds;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class MDSUSensor
  extends MControl
{
  /**
   * The same listener objects are kept so they can be passed to unregisterListener later.
   */
  private final AccelerometerListener accelListener;
  private final GyroscopeListener gyroListener;
  /**
   * These hold the sensors currently registered, or null when none are; enableSensor and
   * disableSensor use them to know what to unregister.
   */
  private Sensor accelSensor;
  private Sensor gyroSensor;
  /**
   * enabled is the live on/off state, while initialEnable is the saved start state and stays false
   * until setInitialEnable$core_release runs.
   */
  private boolean enabled;
  private boolean initialEnable;
  /**
   * Field initializers run after super(context), so getContext() already returns the constructor's
   * context here.
   */
  private TextView label = new TextView(getContext());
  /**
   * A full-size overlay that takes taps and shows the on or off bitmap.
   */
  private View toggleView;
  /**
   * Either image may be null, and setBackground(null) then leaves that state with no background.
   */
  private BitmapDrawable onImage;
  private BitmapDrawable offImage;

  /**
   * The overlay is added after the label, so it is drawn above it and receives the touches.
   */
  public MDSUSensor(Context context) {
    super(context);

    this.accelListener = new AccelerometerListener();
    this.gyroListener = new GyroscopeListener();

    addView(this.label);
    this.toggleView = new View(getContext());
    addView(this.toggleView);
    TextView localTextView = this.label;

    if (localTextView != null) {
      String str =  "dsu";

      localTextView.setText(str);
    }

    localTextView = this.label;

    if (localTextView != null) {
      // 17 is Gravity.CENTER and -1 is opaque white.
      localTextView.setGravity(17);
    }

    localTextView = this.label;

    if (localTextView != null) {
      localTextView.setTextColor(-1);
    }

    // initialEnable is still false at this point, so a new control starts disabled with no sensors
    // registered.
    this.enabled = this.initialEnable;

    if (this.toggleView != null){
      // Tapping the control toggles the sensors unless the layout is being edited
      MDSUSensor dsuSensor = this;
      View.OnClickListener it = (v) -> {
        onClick(dsuSensor, v);
      };

      this.toggleView.setOnClickListener(it);
    }

  }

  /**
   * This constructor does the same setup as the context-only one and also passes the control's
   * position and size to MControl.
   */
  public MDSUSensor(Context context, float mx, float my, float width, float height) {
    super(context, mx, my, width, height);

    this.accelListener = new AccelerometerListener();
    this.gyroListener = new GyroscopeListener();
    addView(this.label);
    this.toggleView = new View(getContext());
    addView(this.toggleView);
    TextView localTextView = this.label;

    if (localTextView != null) {
      String str =  "dsu";

      localTextView.setText(str);
    }

    localTextView = this.label;

    if (localTextView != null) {
      localTextView.setGravity(17);
    }

    localTextView = this.label;

    if (localTextView != null) {
      localTextView.setTextColor(-1);
    }

    this.enabled = this.initialEnable;

    if (this.toggleView != null){
      MDSUSensor dsuSensor = this;
      View.OnClickListener it = (v) -> {
        onClick(dsuSensor, v);
      };

      this.toggleView.setOnClickListener(it);

    }

  }

  /**
   * Any old registration is dropped before the new one, so repeated calls from toggle or
   * refreshBackground never register a listener twice. If the service is missing or the device
   * lacks a sensor, the matching field stays null and nothing is registered for it.
   */
  private final void enableSensor() {
    Log.e("ds", "enableSensor");
    Object sensorService = getContext().getSystemService(Context.SENSOR_SERVICE);
    SensorManager localSensorManager = sensorService instanceof SensorManager ? (SensorManager) sensorService : null;

    if (this.accelSensor != null){
      if (localSensorManager != null) {
        localSensorManager.unregisterListener(this.accelListener, this.accelSensor);
      }

      this.accelSensor = null;
    }

    if (localSensorManager != null) {
      // Type 1 is Sensor.TYPE_ACCELEROMETER, and rate 1 is SENSOR_DELAY_GAME.
      Sensor localSensor = localSensorManager.getDefaultSensor(1);
      this.accelSensor = localSensor;
      if (localSensor != null) {
        localSensorManager.registerListener(this.accelListener, localSensor, 1);
      }

    }

    if (this.gyroSensor != null) {
      if (localSensorManager != null) {
        localSensorManager.unregisterListener(this.gyroListener, this.gyroSensor);
      }

      this.gyroSensor = null;
    }

    // Type 4 is Sensor.TYPE_GYROSCOPE. Without this sensor the listeners never call update() on
    // the packet.
    Sensor localSensor = localSensorManager != null ? localSensorManager.getDefaultSensor(4) : null;
    this.gyroSensor = localSensor;
    if (gyroSensor != null)
    {
      if (localSensorManager != null) {
        localSensorManager.registerListener(this.gyroListener, localSensor, 1);
      }
    }
  }

  /**
   * The flag flips first, and the sensors and background then follow the new value: false becomes
   * true, enableSensor runs and onImage is shown.
   */
  private void toggle(){
    Object it = true ^ this.enabled;
    this.enabled = (boolean)it;
    if (toggleView != null) {
      View localView = toggleView;
      Drawable localBackgroundDrawable;

      if (this.enabled) {
        enableSensor();
        localBackgroundDrawable = (Drawable)onImage;
      } else {
        disableSensor();
        localBackgroundDrawable = (Drawable)offImage;
      }

      localView.setBackground(localBackgroundDrawable);
      return;
    }
  }

  private static final void onClick(MDSUSensor sensor, View it) {
    if (!sensor.isEditMode()){
      sensor.toggle();
    }
  }

  /**
   * Static entry used by the editor dialog; it unregisters the sensors but leaves enabled and the
   * background unchanged.
   */
  public static final void stopSensor(MDSUSensor dSUSensor){
    dSUSensor.disableSensor();
    return;
  }

  /**
   * Only the sensors currently held are unregistered and their fields cleared, so a second call
   * does nothing beyond logging.
   */
  private final void disableSensor() {
    Log.e("ds", "disableSensor");
    Object sensorService = getContext().getSystemService(Context.SENSOR_SERVICE);
    SensorManager localSensorManager = sensorService instanceof SensorManager ? (SensorManager) sensorService : null;

    if (this.accelSensor != null) {
      if (localSensorManager != null) {
        localSensorManager.unregisterListener(this.accelListener, this.accelSensor);
      }

      this.accelSensor = null;
    }

    if (this.gyroSensor != null) {
      if (localSensorManager != null) {
        localSensorManager.unregisterListener(this.gyroListener, this.gyroSensor);
      }

      this.gyroSensor = null;
    }
  }

  public final boolean getInitialEnable() {
    return this.initialEnable;
  }

  /**
   * Brings the view and the sensors back in line with enabled. The background is replaced only
   * when both images are set, but the sensors are always registered or unregistered to match.
   */
  public final void refreshBackground() {
    if ((this.onImage != null) && (this.offImage != null)) {
      View localView = this.toggleView;

      if (localView != null) {
        Object it = this.enabled ? (Drawable)this.onImage : (Drawable)this.offImage;

        localView.setBackground((Drawable)it);
      }
    }
    if (this.enabled){
      enableSensor();
      return;
    }
    disableSensor();
    return;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Leaving the window drops the registrations, so the listeners stop writing into the packet.
    disableSensor();
  }

  /**
   * Both children fill the control, with parent coordinates turned into local size: left 100 and
   * right 300 give a width of 200.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    TextView localTextView = this.label;
    if (localTextView != null) {
      localTextView.layout(0, 0, right - left, bottom - top);
    }
    View localView = this.toggleView;
    if (localView != null) {
      localView.layout(0, 0, right - left, bottom - top);
      return;
    }
    return;
  }

  /**
   * Sets both the saved and the live state and shows the matching image, but registers nothing;
   * the next toggle or refreshBackground starts or stops the sensors.
   */
  public final void setInitialEnable$core_release(boolean value) {
    this.initialEnable = value;
    this.enabled = value;
    View localView = this.toggleView;
    if (localView != null) {
      Object it = value ? this.onImage : this.offImage;

      localView.setBackground((Drawable)it);
      return;
    }
    return;
  }

  /**
   * A null bitmap clears the stored image. The background is reapplied at once, so a new off image
   * shows immediately while the control is disabled.
   */
  public final void setOffImage(Bitmap bitmap) {
    BitmapDrawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
    this.offImage = drawable;

    if (this.toggleView != null) {
      Object backgroundImage = this.enabled ? (Drawable)this.onImage : (Drawable)this.offImage;
      this.toggleView.setBackground((Drawable) backgroundImage);
    }
  }

  /**
   * A null bitmap clears the stored image, and the background is reapplied for the current state.
   */
  public final void setOnImage(Bitmap bitmap) {
    BitmapDrawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
    this.onImage = drawable;

    if (this.toggleView != null) {
      Object backgroundImage = this.enabled ? (Drawable)this.onImage : (Drawable)this.offImage;
      this.toggleView.setBackground((Drawable) backgroundImage);
    }
  }

  /**
   * The saved state is written, not the live one, along with the layout box, giving for example
   * <dsuSensor><isInitialEnable>1</isInitialEnable><shape left=".." top=".." width=".."
   * height=".."/></dsuSensor>.
   */
  @Override
  public void writeXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
    xmlSerializer.startTag("", "dsuSensor");
    xmlSerializer.startTag("", "isInitialEnable");
    String str1 = initialEnable ?"1" : "0";
    xmlSerializer.text(str1);
    xmlSerializer.endTag("", "isInitialEnable");
    xmlSerializer.startTag("", "shape");
    String str2 = String.valueOf(getMx$core_release());
    xmlSerializer.attribute("", "left", str2);
    String str3 = String.valueOf(getMy$core_release());
    xmlSerializer.attribute("", "top", str3);
    String str4 = String.valueOf(getMWidth$core_release());
    xmlSerializer.attribute("", "width", str4);
    String str5 = String.valueOf(getMHeight$core_release());
    xmlSerializer.attribute("", "height", str5);
    xmlSerializer.endTag("", "shape");
    xmlSerializer.endTag("", "dsuSensor");

  }

  @Override
  public void showEditor(FragmentManager fragmentManager) {
    super.showEditor(fragmentManager);
    // The dialog is shown under the fragment tag dsu_sensor_editor_dlg, after the base editor
    // logic has run.
    MDSUSensor.EditorDialog editorDialog = MDSUSensor.EditorDialog.factory.newInstance(this);
    editorDialog.w2(fragmentManager, "dsu_sensor_editor_dlg");
  }

  /**
   * Editor for one control, with a choice of start state, a delete action and the common settings
   * bound by the base class.
   */
  public static final class EditorDialog
    extends MControl.ControlEditorDialog
  {
    public static final Factory factory = new Factory();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View localView = inflater.inflate(LayoutIds.dsuSensorEditor, container, false);
      prepareView(localView);
      prepareLayout(localView);
      return localView;
    }

    @Override
    public void onViewCreated(View dialogView, Bundle savedInstanceState) {
      super.onViewCreated(dialogView, savedInstanceState);
      MControl localMControl = getMControl();
      // If the attached control is not an MDSUSensor, the method returns before any listener or
      // common view is bound.
      Object localObject1 = localMControl instanceof MDSUSensor ? localMControl : null;
      if (localObject1 == null) {
        return;
      }
      MDSUSensor dSUSensor = (MDSUSensor) localObject1;
      EditorDialog editorDialog = this;
      dialogView.findViewById(ViewIds.deleteButton).setOnClickListener((v) -> {
        onDeleteClick(dSUSensor, editorDialog, v);
      });

      Object localObject2 = dialogView.findViewById(ViewIds.initialEnableRadio);
      RadioButton startWithPowerOnOption = (RadioButton)localObject2;
      startWithPowerOnOption.setOnClickListener((v) -> {
        onEnableChecked(startWithPowerOnOption, dSUSensor, v);
      });

      localObject2 = dialogView.findViewById(ViewIds.initialDisableRadio);
      RadioButton paramDisableOption = (RadioButton)localObject2;
      paramDisableOption.setOnClickListener((v) -> {
        onDisableChecked(paramDisableOption, dSUSensor, v);
      });

      // Exactly one radio ends up checked to match the saved state: initialEnable true checks the
      // enable option and unchecks the disable one.
      localObject2 = dSUSensor.getInitialEnable() ? startWithPowerOnOption : paramDisableOption;
      ((RadioButton) localObject2).setChecked(true);
      localObject1 = ((RadioButton) localObject2 == startWithPowerOnOption) ? paramDisableOption : startWithPowerOnOption;
      ((RadioButton)localObject1).setChecked(false);
      bindCommonViews(dialogView);
      bindCommonActions(dialogView);
    }

    @Override
    public void onDismiss(DialogInterface localDialogInterface) {
      // Closing the editor always unregisters the sensors but leaves enabled as it is, so the
      // shown image and the sensor state can differ until the next toggle or refreshBackground.
      super.onDismiss(localDialogInterface);
      MControl localMControl = getMControl();
      Object localObject1 = localMControl instanceof MDSUSensor ? localMControl : null;
      if (localObject1 != null) {
        MDSUSensor.stopSensor((MDSUSensor) localObject1);
        return;
      }
    }

    /**
     * The change is applied only when the click left this radio checked.
     */
    private static final void onDisableChecked(RadioButton paramDisableOption, MDSUSensor dSUSensor, View it) {
      if (paramDisableOption.isChecked()){
        dSUSensor.setInitialEnable$core_release(false);
      }
    }

    /**
     * A click sets a true start state only while the enable radio is checked.
     */
    private static final void onEnableChecked(RadioButton startWithPowerOnOption, MDSUSensor dSUSensor, View it) {
      if (startWithPowerOnOption.isChecked()){
        dSUSensor.setInitialEnable$core_release(true);
      }
    }

    /**
     * The control is removed only when its parent is an MRatioLayout, and the final call on the
     * dialog runs in either case.
     */
    private static final void onDeleteClick(MDSUSensor dSUSensor, EditorDialog dialog, View it) {
      Object localObject = dSUSensor.getParent();
      MRatioLayout localMRatioLayout = localObject instanceof MRatioLayout ? (MRatioLayout) localObject : null;
      if (localMRatioLayout != null) {
        localMRatioLayout.removeControl(dSUSensor);
      }
      dialog.j2();
    }

    /**
     * The constructor is private, so the static factory field is the only instance.
     */
    public static final class Factory {
      private Factory() {
      }

      /**
       * Each call builds a fresh dialog with an empty argument Bundle and the editor theme.
       * setMControl attaches the control that onViewCreated and onDismiss read back.
       */
      public final MDSUSensor.EditorDialog newInstance(MControl mControl) {
        Bundle localBundle = new Bundle();
        EditorDialog editorDialog = new EditorDialog();
        editorDialog.P1(localBundle);
        editorDialog.setStyle(0, StyleIds.editorDialogTheme);
        editorDialog.setMControl(mControl);
        return editorDialog;
      }
    }
  }
}
