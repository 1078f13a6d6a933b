/*
 * Turns a touch keypad into key events sent through a KeySender and a ConsumerOutput, or, when
 * started with the "forResult" extra, into a single key handed back to the calling activity.
 * onCreate looks up each keypad view, gives it a listener and appends it to buttons.
 * dispatchTouchEvent then hit-tests every touch against that list itself, pressing and releasing
 * buttons per pointer id through pointerTargets before normal view dispatch sees the event. In
 * result mode most keys record a down entry in pendingInputs when pressed, and on release record
 * an up entry and end the activity through finishWithResult.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import remote.hid.devices.ButtonInput;
import remote.hid.devices.ConsumerOutput;
import remote.hid.devices.KeySender;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.ui.ButtonEventListener;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchButton;

import java.util.ArrayList;
import java.util.List;

public class NumericKeypad extends AppCompatActivity {

  /**
   * Hit-test list in the order onCreate adds the buttons. Each search stops at its first match, so
   * where two buttons overlap the one added earlier wins.
   */
  private List<TouchButton> buttons = new ArrayList();
  /**
   * Both senders are shared by every listener set up in onCreate. keyboardSender carries the
   * per-key down and up reports, and navigator only the two navigation calls.
   */
  private KeySender keyboardSender = new KeySender();
  private ConsumerOutput navigator = new ConsumerOutput();

  /**
   * Read once in onCreate from the "forResult" intent extra, defaulting to false. Most key
   * listeners check it on every press to choose between sending the key and recording it for the
   * caller.
   */
  private boolean returnsResult = false;
  /**
   * Holds the "downInput" and "upInput" entries in result mode and is never cleared, so each press
   * overwrites the previous down entry. The bundle returned therefore holds the latest down and
   * the up that ended the activity.
   */
  private Bundle pendingInputs = new Bundle();

  /**
   * Maps each pointer id to the button it pressed, so a finger releases exactly the button it went
   * down on. An id missing from this map holds no button.
   */
  private SparseArray<TouchButton> pointerTargets = new SparseArray<>();

  /**
   * Hands pendingInputs back under the "inputs" extra with RESULT_OK and closes the activity.
   * Every caller stores its "upInput" just before calling, so the bundle carries the release that
   * ended the keypad.
   */
  private void finishWithResult() {
    Intent intent = new Intent();
    intent.putExtra("inputs", pendingInputs);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }


  /**
   * The result is true whenever a keypad button took the event, and otherwise whatever the normal
   * dispatch returns. Because of the short-circuit at the end, super.dispatchTouchEvent is skipped
   * entirely for grabbed events, so the views below never see them. MOVE and CANCEL never set
   * grabbed and are always passed on.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // true when a keypad button consumed the event, so the views below don't get it
    boolean grabbed = false;

    switch (event.getActionMasked()) {
      // The first finger of a gesture is at index 0. A tap inside number_7 sets it pressed, maps
      // that finger's id to it and grabs the event. A tap on empty space maps nothing and falls
      // through to the views.
      case MotionEvent.ACTION_DOWN: {
        grabbed = false;
        float x = event.getX(0);
        float y = event.getY(0);
        for (int i = 0; i < buttons.size(); i++) {
          if (buttons.get(i).contains(x, y)) {
            buttons.get(i).setPressed(true);
            pointerTargets.put(event.getPointerId(0), buttons.get(i));
            grabbed = true;
            break;
          }
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        grabbed = false;
        // On ACTION_UP the last remaining pointer is at index 0. A button this finger still holds
        // is released wherever it lifts.
        float x = event.getX(0);
        float y = event.getY(0);
        for (int i = 0; i < buttons.size(); i++) {
          if (buttons.get(i).contains(x, y)) {
            grabbed = true;
            break;
          }
        }
        // The lookup is by pointer id, not by position, while grabbed above depends only on the
        // lift point. Example: down on number_5, slide off so MOVE releases it, then lift over
        // empty space; nothing is found here and the UP goes to the views.
        TouchButton lifted = pointerTargets.get(event.getPointerId(0));
        if (lifted != null) {
          lifted.setPressed(false);
          pointerTargets.remove(event.getPointerId(0));
        }
        break;
      }
      // A further finger's coordinates and id come from getActionIndex() rather than index 0,
      // since index 0 belongs to a finger already down. Each finger can hold its own button, which
      // lets two keys be pressed at once.
      case MotionEvent.ACTION_POINTER_DOWN: {
        grabbed = false;
        float x = event.getX(event.getActionIndex());
        float y = event.getY(event.getActionIndex());

        for (int i = 0; i < buttons.size(); i++) {
          if (buttons.get(i).contains(x, y)) {
            buttons.get(i).setPressed(true);
            pointerTargets.put(event.getPointerId(event.getActionIndex()), buttons.get(i));
            grabbed = true;
            break;
          }
        }
        break;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        grabbed = false;
        // The button this finger holds is released wherever it lifts, and this id's mapping is
        // cleared.
        float x = event.getX(event.getActionIndex());
        float y = event.getY(event.getActionIndex());

        // grabbed depends only on the lift point, so lifting over any button, even one this finger
        // did not press, keeps the event from the views.
        for (int i = 0; i < buttons.size(); i++) {
          if (buttons.get(i).contains(x, y)) {
            grabbed = true;
            break;
          }
        }
        TouchButton lifted = pointerTargets.get(event.getPointerId(event.getActionIndex()));
        if (lifted != null) {
          lifted.setPressed(false);
          pointerTargets.remove(event.getPointerId(event.getActionIndex()));
        }
        break;
      }

      // Sliding only ever releases. A finger that moves onto another button does not press it, and
      // stays unmapped until it lifts and touches down again.
      case MotionEvent.ACTION_MOVE: {
        // release the button a finger has slid off
        for (int i = 0; i < event.getPointerCount(); i++) {
          // Every active pointer is checked by its index in this event. Pointers with no mapping
          // are skipped, including any that started outside the keypad buttons.
          TouchButton fingerTarget = pointerTargets.get(event.getPointerId(i));
          if (fingerTarget != null) {
            if (!fingerTarget.contains(event.getX(i), event.getY(i))) {
              fingerTarget.setPressed(false);
              pointerTargets.remove(event.getPointerId(i));
              // Every button a finger has left is released in this same move event.
            }
          }
        }
        break;
      }
      // When the gesture is cancelled, every held button is released at once and all mappings are
      // dropped. Without this, a button could stay pressed with no finger left to lift it.
      case MotionEvent.ACTION_CANCEL: {
        for (int i = 0; i < pointerTargets.size(); i++) {
          pointerTargets.valueAt(i).setPressed(false);
        }
        // Cleared only after the loop so valueAt(i) still walks the full array while releasing.
        pointerTargets.clear();
        break;
      }
    }


    if (!grabbed && !super.dispatchTouchEvent(event)) {
      return false;
    }

    return true;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.keypad_v1);

    returnsResult = getIntent().getBooleanExtra("forResult", false);

    // Both button classes read the same "key_vibrate" preference, which is true when unset, so
    // vibration is on by default.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    MTTextButton.configureVibration(this, sharedPreferences.getBoolean("key_vibrate", true));
    MTImageButton.configureVibration(this, sharedPreferences.getBoolean("key_vibrate", true));

    // Each view is taken as a TouchButton, given its listener, then appended to buttons. A view
    // that is not appended is never hit-tested by dispatchTouchEvent.
    TouchButton btn0 = findViewById(ViewIds.number_Win);
    btn0.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        // Acts only on release and never reads returnsResult, so in result mode it still calls the
        // navigator and leaves the activity open.
        navigator.navigateLeft();
      }

      @Override
      public void onDown() {

      }
    });
    buttons.add(btn0);

    TouchButton btn1 = findViewById(ViewIds.number_minus);
    btn1.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        // This is the pattern most keys below repeat. In result mode, the down stores
        // ButtonInput(0, code) as "downInput" and the up stores ButtonInput(1, code) as "upInput"
        // and finishes. Otherwise the code is sent with true on down and false on up. Example with
        // 83: press and release returns downInput (0, 83) and upInput (1, 83).
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 83));
          finishWithResult();
        } else
          keyboardSender.sendKey(83, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 83));
        else
          keyboardSender.sendKey(83, true);
      }
    });
    buttons.add(btn1);

    TouchButton btn2 = findViewById(ViewIds.number_Up);
    btn2.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        // Like number_Win, this does nothing on down and calls the navigator on release whatever
        // returnsResult is.
        navigator.navigateUp();
      }

      @Override
      public void onDown() {

      }
    });
    buttons.add(btn2);

    TouchButton btn3 = findViewById(ViewIds.number_Menu);
    btn3.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        // The release sends a report after putKey(0) instead of calling sendKey, and this key
        // never reads returnsResult.
        keyboardSender.putKey(0);
        keyboardSender.sendReport();
      }

      @Override
      public void onDown() {
        // Both keys are put into the report before the single sendReport, so they go out together
        // in one report rather than as two separate presses.
        keyboardSender.putKey(0xe2);
        keyboardSender.putKey(43);
        keyboardSender.sendReport();
      }
    });
    buttons.add(btn3);

    TouchButton numberDotPoint = findViewById(ViewIds.number_DotPoint);
    numberDotPoint.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 46));
          finishWithResult();
        } else
          keyboardSender.sendKey(46, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 46));
        else
          keyboardSender.sendKey(46, true);
      }
    });
    buttons.add(numberDotPoint);

    TouchButton numberLeft = findViewById(ViewIds.number_LEFT);
    numberLeft.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        // Releases in the reverse of the press order.
        keyboardSender.sendKey(38, false);
        keyboardSender.sendKey(225, false);
      }

      @Override
      public void onDown() {
        // 225 goes down before 38 and comes up after it, so 38 is always sent while 225 is held.
        // This key also never reads returnsResult, so it sends even in result mode.
        keyboardSender.sendKey(225, true);
        keyboardSender.sendKey(38, true);
      }
    });
    buttons.add(numberLeft);

    TouchButton numberRight = findViewById(ViewIds.number_Right);
    numberRight.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        keyboardSender.sendKey(39, false);
        keyboardSender.sendKey(225, false);
      }

      @Override
      public void onDown() {
        // Same wrapping as numberLeft, with 39 inside 225.
        keyboardSender.sendKey(225, true);
        keyboardSender.sendKey(39, true);

      }
    });
    buttons.add(numberRight);

    // From here on, each key follows the result-or-send pattern and differs only in its code.
    // Changing a key means changing the same number in all four places of its listener.
    TouchButton numberDivide = findViewById(ViewIds.number_Divide);
    numberDivide.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 42));
          finishWithResult();
        } else
          keyboardSender.sendKey(42, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 42));
        else
          keyboardSender.sendKey(42, true);
      }
    });
    buttons.add(numberDivide);

    // In result mode the release of this key, like any other, ends the activity. Whichever key is
    // released first decides the returned "upInput".
    TouchButton numberEnter = findViewById(ViewIds.number_Enter);
    numberEnter.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 41));
          finishWithResult();
        } else
          keyboardSender.sendKey(41, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 41));
        else
          keyboardSender.sendKey(41, true);
      }
    });
    buttons.add(numberEnter);

    TouchButton numberPlus = findViewById(ViewIds.number_Multiply);
    numberPlus.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 84));
          finishWithResult();
        } else
          keyboardSender.sendKey(84, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 84));
        else
          keyboardSender.sendKey(84, true);
      }
    });
    buttons.add(numberPlus);

    TouchButton numberP1 = findViewById(ViewIds.number_PlusOne);
    numberP1.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 85));
          finishWithResult();
        } else
          keyboardSender.sendKey(85, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 85));
        else
          keyboardSender.sendKey(85, true);
      }
    });
    buttons.add(numberP1);

    TouchButton numberM1 = findViewById(ViewIds.number_MinusOne);
    numberM1.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 95));
          finishWithResult();
        } else
          keyboardSender.sendKey(95, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 95));
        else
          keyboardSender.sendKey(95, true);
      }
    });
    buttons.add(numberM1);

    // Its code appears once in each of the two ButtonInput entries and each of the two sendKey
    // calls.
    TouchButton numberDel = findViewById(ViewIds.number_Del);
    numberDel.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 96));
          finishWithResult();
        } else
          keyboardSender.sendKey(96, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 96));
        else
          keyboardSender.sendKey(96, true);
      }
    });
    buttons.add(numberDel);

    TouchButton number7 = findViewById(ViewIds.number_7);
    number7.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 97));
          finishWithResult();
        } else
          keyboardSender.sendKey(97, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 97));
        else
          keyboardSender.sendKey(97, true);
      }
    });
    buttons.add(number7);

    TouchButton number8 = findViewById(ViewIds.number_8);
    number8.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 92));
          finishWithResult();
        } else
          keyboardSender.sendKey(92, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 92));
        else
          keyboardSender.sendKey(92, true);
      }
    });
    buttons.add(number8);

    TouchButton number9 = findViewById(ViewIds.number_9);
    number9.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 93));
          finishWithResult();
        } else
          keyboardSender.sendKey(93, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 93));
        else
          keyboardSender.sendKey(93, true);
      }
    });
    buttons.add(number9);

    TouchButton number4 = findViewById(ViewIds.number_4);
    number4.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 94));
          finishWithResult();
        } else
          keyboardSender.sendKey(94, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 94));
        else
          keyboardSender.sendKey(94, true);
      }
    });
    buttons.add(number4);

    TouchButton number5 = findViewById(ViewIds.number_5);
    number5.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 89));
          finishWithResult();
        } else
          keyboardSender.sendKey(89, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 89));
        else
          keyboardSender.sendKey(89, true);
      }
    });
    buttons.add(number5);

    TouchButton number6 = findViewById(ViewIds.number_6);
    number6.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 90));
          finishWithResult();
        } else
          keyboardSender.sendKey(90, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 90));
        else
          keyboardSender.sendKey(90, true);
      }
    });
    buttons.add(number6);

    TouchButton number1 = findViewById(ViewIds.number_1);
    number1.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 91));
          finishWithResult();
        } else
          keyboardSender.sendKey(91, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 91));
        else
          keyboardSender.sendKey(91, true);
      }
    });
    buttons.add(number1);

    TouchButton number2 = findViewById(ViewIds.number_2);
    number2.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 98));
          finishWithResult();
        } else
          keyboardSender.sendKey(98, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 98));
        else
          keyboardSender.sendKey(98, true);
      }
    });
    buttons.add(number2);

    TouchButton number3 = findViewById(ViewIds.number_3);
    number3.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 99));
          finishWithResult();
        } else
          keyboardSender.sendKey(99, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 99));
        else
          keyboardSender.sendKey(99, true);
      }
    });
    buttons.add(number3);

    // Same pattern with code 86. Hit-test order follows the order of the add calls, not the keypad
    // layout.
    TouchButton number0 = findViewById(ViewIds.number_0);
    number0.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 86));
          finishWithResult();
        } else
          keyboardSender.sendKey(86, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 86));
        else
          keyboardSender.sendKey(86, true);
      }
    });
    buttons.add(number0);

    TouchButton numberE = findViewById(ViewIds.number_E);
    numberE.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 87));
          finishWithResult();
        } else
          keyboardSender.sendKey(87, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 87));
        else
          keyboardSender.sendKey(87, true);
      }
    });
    buttons.add(numberE);

    // The last key set up. Its release in result mode finishes like the others.
    TouchButton numberReturn = findViewById(ViewIds.number_Return);
    numberReturn.setOnEventListener(new ButtonEventListener() {
      @Override
      public void onUp() {
        if (returnsResult) {
          pendingInputs.putSerializable("upInput", new ButtonInput(1, 88));
          finishWithResult();
        } else
          keyboardSender.sendKey(88, false);
      }

      @Override
      public void onDown() {
        if (returnsResult)
          pendingInputs.putSerializable("downInput", new ButtonInput(0, 88));
        else
          keyboardSender.sendKey(88, true);
      }
    });
    // This is the last entry in buttons, so where it overlaps another key, every earlier key takes
    // the touch first.
    buttons.add(numberReturn);

  }
}
