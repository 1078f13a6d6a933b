/*
 * Shows a full on-screen keyboard in which each key stands for one fixed USB HID keyboard usage
 * code, and either streams every press and release to keySender or captures one press and release
 * for the launching activity. onCreate picks the mode from the intent, inflates the layout,
 * applies the vibration setting and gives each key a listener while adding it to buttons.
 * dispatchTouchEvent hit-tests buttons for each finger, sets pressed state and keeps
 * pointerButtons in step so each finger releases the key it pressed. In result mode the first
 * release calls finishWithResult, which closes the activity.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import remote.hid.input.ButtonInput;
import remote.hid.input.KeySender;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.ui.ButtonEventListener;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen keyboard activity. By default each key's press and release is sent at once through
 * keySender. When launched with "forResult" true, it instead records one press and release and
 * returns them to the caller.
 */
public class TypewriterKeyboard extends AppCompatActivity {
   /**
    * Every key wired in onCreate, in add order, which is also the hit-test order in
    * dispatchTouchEvent.
    */
   private List<TouchButton> buttons = new ArrayList();
   /**
    * Maps each pointer id to the key that finger is holding. An entry is added on a down that hits
    * a key and removed on a lift over a key or when the finger slides off it.
    */
   private SparseArray<TouchButton> pointerButtons = new SparseArray();
   /**
    * Created with the activity and shared by every key listener. Only the live branches call it,
    * each call passing a usage code plus true for a press or false for a release. In result mode
    * nothing reaches it.
    */
   private KeySender keySender = new KeySender();
   /**
    * Set once in onCreate from the launching intent and read by every key listener.
    */
   private boolean returnsResult = false;
   /**
    * Gathers "downInput" and "upInput" for the result. Each put replaces the previous value under
    * that name, so at most one of each is returned.
    */
   private Bundle resultInputs = new Bundle();

   /**
    * Only a key's onUp in result mode calls this.
    */
   private void finishWithResult() {
      // A result Intent needs no target component, because setResult hands it back to whichever
      // activity started this one for a result.
      Intent intent = new Intent();
      // The Bundle goes in as one nested extra, so the caller unpacks downInput and upInput from
      // the "inputs" Bundle, not from the Intent's own extras. If no onDown ran in result mode
      // before the release, that Bundle holds only upInput.
      intent.putExtra("inputs", this.resultInputs);
      // -1 is Activity.RESULT_OK. The caller gets resultInputs under "inputs", with whatever
      // downInput and upInput were stored.
      this.setResult(-1, intent);
      // setResult is called before finish so the result is in place when the activity closes.
      this.finish();
   }

   // Tracks which button each pointer is holding so several keys can be pressed at once.
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // A down or pointer-down over a key presses it and records it under that pointer's id. An up
      // or pointer-up releases the key recorded for that pointer and drops the id. Touches that
      // miss every key fall through to super.
      int action = event.getActionMasked();
      // Set true only when a key takes part in the event by being pressed, being released, or
      // lying under a lifting finger. The return statement uses it to decide whether super sees
      // the event.
      boolean handled = false;
      // ACTION_DOWN always describes the first finger, so index 0 is that finger. Every later
      // finger arrives as ACTION_POINTER_DOWN below.
      if (action == MotionEvent.ACTION_DOWN) {
         // Only the first finger's position is read here, and every key is tested against this one
         // point.
         float x = event.getX(0);
         float y = event.getY(0);

         // The scan stops at the first key whose bounds contain the point. Where two keys overlap,
         // the one added to buttons earlier in onCreate wins, so changing the add order can change
         // which key a touch hits.
         for(int i = 0; i < this.buttons.size(); ++i) {
            // The scan is linear over the list. With the 66 keys wired in onCreate, a first touch
            // that misses every key makes 66 containsPoint calls and then falls through to super.
            if (this.buttons.get(i).containsPoint(x, y)) {
               // Exactly one key is pressed per down: the first match. The break below ends the
               // scan.
               this.buttons.get(i).setPressed(true);
               // A put for an id already in the map replaces the key recorded for it.
               this.pointerButtons.put(event.getPointerId(0), this.buttons.get(i));
               handled = true;
               // Without this break, a point inside two overlapping keys would press both. The
               // later put would then replace the first key in pointerButtons, leaving the first
               // key pressed with no entry left to release it.
               break;
            }
         }
      } else if (action == MotionEvent.ACTION_UP) {
         // The released key is the one recorded in pointerButtons for pointer 0's id, wherever
         // the finger lifts. The hit test only decides whether a lift over a key is claimed.
         float x = event.getX(0);
         float y = event.getY(0);

         // If the finger slid off its key earlier, the move branch has already removed its entry.
         // held is then null here, so no key is released twice.
         TouchButton held = this.pointerButtons.get(event.getPointerId(0));
         if (held != null) {
            // The key is unpressed before its entry is removed. Every pressed key therefore stays
            // reachable through pointerButtons until the moment it is released.
            held.setPressed(false);
            // Dropping the id means a later touch that gets the same pointer id starts with no
            // stale key attached to it.
            this.pointerButtons.remove(event.getPointerId(0));
            handled = true;
         }

         // A lift is claimed when it ends over any key, even one other than the key that finger
         // pressed. This loop presses and releases nothing; it only keeps that lift away from
         // super.
         for(int i = 0; i < this.buttons.size(); ++i) {
            if (this.buttons.get(i).containsPoint(x, y)) {
               handled = true;
               break;
            }
         }
      } else if (action == MotionEvent.ACTION_MOVE) {
         // Release the button a pointer has slid off; the event still goes on to super.
         for(int i = 0; i < event.getPointerCount(); ++i) {
            // SparseArray.get returns null for an id with nothing recorded, such as a finger that
            // went down outside every key. The null check skips that finger.
            TouchButton button = this.pointerButtons.get(event.getPointerId(i));
            // Sliding off releases the key for good. Later moves back over it find no entry for
            // this pointer and do not press it again, because only the two down branches add
            // entries.
            if (button != null && !button.containsPoint(event.getX(i), event.getY(i))) {
               button.setPressed(false);
               // With its entry gone, the finger is untracked. Its eventual lift finds null in the
               // map and is claimed only if it ends over some key.
               this.pointerButtons.remove(event.getPointerId(i));
            }
         }
      } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
         // getActionIndex is the index of the finger that just went down. Indices can shift
         // between events while pointer ids stay fixed for a finger's lifetime, so the map is
         // keyed by id.
         float x = event.getX(event.getActionIndex());
         // Both coordinates come from the finger that just landed, not from index 0. A second
         // finger is therefore tested at its own position while the first finger keeps its key.
         float y = event.getY(event.getActionIndex());

         for(int i = 0; i < this.buttons.size(); ++i) {
            if (this.buttons.get(i).containsPoint(x, y)) {
               this.buttons.get(i).setPressed(true);
               // Other fingers' entries are left as they are, so two keys can be held together.
               // For example, a modifier held under pointer id 0 and a letter under id 1 each keep
               // their own map entry.
               this.pointerButtons.put(event.getPointerId(event.getActionIndex()), this.buttons.get(i));
               handled = true;
               break;
            }
         }
      } else if (action == MotionEvent.ACTION_POINTER_UP) {
         // Uses the index of the finger that just lifted, so the other fingers' keys stay pressed.
         float x = event.getX(event.getActionIndex());
         float y = event.getY(event.getActionIndex());

         // Only the lifting finger's entry is looked up and removed. Every other finger keeps its
         // key pressed and its entry in the map.
         TouchButton held = this.pointerButtons.get(event.getPointerId(event.getActionIndex()));
         if (held != null) {
            held.setPressed(false);
            this.pointerButtons.remove(event.getPointerId(event.getActionIndex()));
            handled = true;
         }

         // As in the single-finger lift, this scan only decides whether the event is claimed. It
         // changes no key's state.
         for(int i = 0; i < this.buttons.size(); ++i) {
            if (this.buttons.get(i).containsPoint(x, y)) {
               handled = true;
               break;
            }
         }
      } else if (action == MotionEvent.ACTION_CANCEL) {
         // The gesture was cancelled, so every held key is released and the map is emptied.
         for(int i = 0; i < this.pointerButtons.size(); ++i) {
            // valueAt walks the stored keys by position, so each key still held is released,
            // whichever finger held it.
            this.pointerButtons.valueAt(i).setPressed(false);
         }
         // The map is cleared after the loop, not during it, so the positions valueAt reads stay
         // valid for the whole walk. handled stays false on this path, so the cancel still reaches
         // super.
         this.pointerButtons.clear();
      }

      // The || short-circuits, so super.dispatchTouchEvent runs only when no key claimed the
      // event. A down or up that lands on a key therefore never reaches the child views through
      // super. A move always reaches super, because handled stays false on that path.
      return handled || super.dispatchTouchEvent(event);
   }

   /**
    * Reads the result-mode flag, inflates the layout, applies the vibration preference, then wires
    * every key. setContentView must run before the findViewById calls, or every lookup returns
    * null.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // AppCompatActivity needs super.onCreate to run before the content view or any other window
      // setup is applied.
      super.onCreate(savedInstanceState);
      // The extra defaults to false, so a plain launch sends keys live. The listeners read
      // returnsResult when a key fires, not when they are created.
      this.returnsResult = this.getIntent().getBooleanExtra("forResult", false);
      // The inflated layout must hold a view for every ViewIds entry looked up below. Each of
      // those views must also be a TouchButton, or the explicit cast throws ClassCastException
      // before any listener is attached.
      this.setContentView(LayoutIds.typewriterKeyboard);
      // Preferences are read only once here. A change to key_vibrate therefore takes effect the
      // next time this activity is created, not while it is open.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      // key_vibrate defaults to true when the preference is unset. Both button classes receive the
      // same value.
      MTTextButton.configureVibration(this, preferences.getBoolean("key_vibrate", true));
      // Both calls go through the class rather than a found view. They run before any key is
      // looked up and do not depend on which button types the layout places.
      MTImageButton.configureVibration(this, preferences.getBoolean("key_vibrate", true));
      // Each key sends its HID usage code; in result mode the press and release are returned instead.
      TouchButton escKey = (TouchButton)this.findViewById(ViewIds.keyEsc);
      // Escape is usage 41. Every key below follows this block's pattern. The layout must contain
      // each id, because findViewById returns null for a missing one and the setOnEventListener
      // call would then throw.
      escKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               // The first ButtonInput argument is 1 in every onUp and 0 in every onDown. The
               // second argument is the same usage code the live path sends.
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 41));
               // upInput is stored before finishing, so the returned Bundle holds it. In result
               // mode the first release of any key ends the activity, even while other fingers
               // still hold keys.
               TypewriterKeyboard.this.finishWithResult();
            } else {
               // In live mode nothing is written to resultInputs and the activity stays open, so
               // keys can be typed one after another for as long as it runs.
               TypewriterKeyboard.this.keySender.sendKey(41, false);
            }

         }

         // onDown is the press half of the same key and uses the same usage, 41. A live Escape tap
         // therefore sends 41 with true, then 41 with false.
         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               // Nothing finishes here, because result mode waits for a release. putSerializable
               // overwrites the value under the same name, so a second press before any release
               // replaces the stored downInput. The returned pair is then the last press and the
               // release that ended the activity.
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 41));
            } else {
               // Every key passes true to sendKey on press and false on release. Each press is
               // matched by a release carrying the same code.
               TypewriterKeyboard.this.keySender.sendKey(41, true);
            }

         }
      });
      // Adding the key to buttons is what makes dispatchTouchEvent hit-test it. The position in
      // the list sets its priority where bounds overlap.
      this.buttons.add(escKey);
      // Grave accent is 53, between quote at 52 and comma at 54.
      TouchButton graveKey = (TouchButton)this.findViewById(ViewIds.keyGrave);
      // Escape was added at index 0 and grave at index 1. Where their bounds overlap, a touch goes
      // to Escape.
      graveKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 53));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               // The live release sends 53 with false, the same code the press sent with true, so
               // the host sees a matched pair.
               TypewriterKeyboard.this.keySender.sendKey(53, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 53));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(53, true);
            }

         }
      });
      this.buttons.add(graveKey);
      // Minus is 45. Equals, the two brackets and backslash follow at 46 to 49.
      TouchButton minusKey = (TouchButton)this.findViewById(ViewIds.keyMinus);
      // Each listener below writes its usage code as a literal four times: twice inside
      // ButtonInput and twice in sendKey. Changing a key's code means editing all four, or the
      // result and live paths will disagree.
      minusKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 45));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(45, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 45));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(45, true);
            }

         }
      });
      // Minus sits at index 2, the third key each hit-test loop tries.
      this.buttons.add(minusKey);
      // Equals is 46, one above minus.
      TouchButton equalsKey = (TouchButton)this.findViewById(ViewIds.keyEquals);
      equalsKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               // In result mode the stored pair for equals is ButtonInput(0, 46), put by onDown,
               // and ButtonInput(1, 46), put here. The activity then closes.
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 46));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(46, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 46));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(46, true);
            }

         }
      });
      this.buttons.add(equalsKey);
      // Left bracket is 47.
      TouchButton leftBracketKey = (TouchButton)this.findViewById(ViewIds.keyLeftBracket);
      // Left bracket is equals at 46 plus 1. The codes from 45 to 48 are wired in order here:
      // minus, equals, left bracket, right bracket. Backslash, at 49, is added much later in the
      // list.
      leftBracketKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 47));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(47, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 47));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(47, true);
            }

         }
      });
      // Left bracket sits at index 4.
      this.buttons.add(leftBracketKey);
      // Right bracket is 48, one above left bracket.
      TouchButton rightBracketKey = (TouchButton)this.findViewById(ViewIds.keyRightBracket);
      rightBracketKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 48));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(48, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               // A second press before any release replaces downInput. For example, holding left
               // bracket and then pressing right bracket leaves downInput as ButtonInput(0, 48),
               // and the 47 is lost.
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 48));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(48, true);
            }

         }
      });
      // Right bracket is index 5, the last punctuation key before Delete and Backspace.
      this.buttons.add(rightBracketKey);
      // Delete sends 76, a different usage from Backspace at 42.
      TouchButton deleteKey = (TouchButton)this.findViewById(ViewIds.keyDelete);
      deleteKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 76));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               // Live Delete and Backspace send two distinct usages, 76 and 42, so the host can
               // tell these two keys apart.
               TypewriterKeyboard.this.keySender.sendKey(76, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 76));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(76, true);
            }

         }
      });
      // Delete sits at index 6.
      this.buttons.add(deleteKey);
      // Backspace is 42, between Escape at 41 and Tab at 43.
      TouchButton backspaceKey = (TouchButton)this.findViewById(ViewIds.keyBackspace);
      backspaceKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 42));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(42, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 42));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(42, true);
            }

         }
      });
      // Backspace is index 7, and the digit keys follow from index 8.
      this.buttons.add(backspaceKey);
      // Digits 1 to 9 use 29 plus the digit, so 1 is 29 + 1 = 30.
      TouchButton oneKey = (TouchButton)this.findViewById(ViewIds.key1);
      oneKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               // In result mode, digit 1 returns ButtonInput(0, 30) and ButtonInput(1, 30), the
               // same code as its live path.
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 30));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(30, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 30));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(30, true);
            }

         }
      });
      // Digit 1 takes index 8, so digit n sits at index 7 + n for n from 1 to 9. Digit 9 is at 7 +
      // 9 = 16.
      this.buttons.add(oneKey);
      // Digit 2 is 29 + 2 = 31.
      TouchButton twoKey = (TouchButton)this.findViewById(ViewIds.key2);
      twoKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 31));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(31, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 31));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(31, true);
            }

         }
      });
      // Digit 2 is at index 7 + 2 = 9.
      this.buttons.add(twoKey);
      // Digit 3 is 29 + 3 = 32.
      TouchButton threeKey = (TouchButton)this.findViewById(ViewIds.key3);
      threeKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 32));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(32, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 32));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(32, true);
            }

         }
      });
      // Digit 3 is at index 7 + 3 = 10.
      this.buttons.add(threeKey);
      // Digit 4 is 29 + 4 = 33.
      TouchButton fourKey = (TouchButton)this.findViewById(ViewIds.key4);
      fourKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 33));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(33, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 33));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(33, true);
            }

         }
      });
      // Digit 4 is at index 7 + 4 = 11.
      this.buttons.add(fourKey);
      // Digit 5 is 29 + 5 = 34.
      TouchButton fiveKey = (TouchButton)this.findViewById(ViewIds.key5);
      fiveKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 34));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(34, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 34));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(34, true);
            }

         }
      });
      // Digit 5 is at index 7 + 5 = 12.
      this.buttons.add(fiveKey);
      // Digit 6 is 29 + 6 = 35.
      TouchButton sixKey = (TouchButton)this.findViewById(ViewIds.key6);
      sixKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 35));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(35, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 35));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(35, true);
            }

         }
      });
      // Digit 6 is at index 7 + 6 = 13.
      this.buttons.add(sixKey);
      // Digit 7 is 29 + 7 = 36.
      TouchButton sevenKey = (TouchButton)this.findViewById(ViewIds.key7);
      sevenKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 36));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(36, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 36));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(36, true);
            }

         }
      });
      // Digit 7 is at index 7 + 7 = 14.
      this.buttons.add(sevenKey);
      // Digit 8 is 29 + 8 = 37.
      TouchButton eightKey = (TouchButton)this.findViewById(ViewIds.key8);
      eightKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 37));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(37, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 37));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(37, true);
            }

         }
      });
      // Digit 8 is at index 7 + 8 = 15.
      this.buttons.add(eightKey);
      // Digit 9 is 29 + 9 = 38, the last digit in the run before zero.
      TouchButton nineKey = (TouchButton)this.findViewById(ViewIds.key9);
      nineKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 38));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(38, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 38));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(38, true);
            }

         }
      });
      // Digit 9 is at index 7 + 9 = 16.
      this.buttons.add(nineKey);
      // Zero follows nine rather than preceding one, so it is 39. It is not 29, which belongs to
      // Z.
      TouchButton zeroKey = (TouchButton)this.findViewById(ViewIds.key0);
      zeroKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 39));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(39, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 39));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(39, true);
            }

         }
      });
      // Zero comes right after nine at index 17, so the digit row fills indices 8 to 17 of
      // buttons.
      this.buttons.add(zeroKey);
      // Letters run in alphabet order from A at 4, so a letter's code is 3 plus its position. Q is
      // letter 17, giving 20.
      TouchButton qKey = (TouchButton)this.findViewById(ViewIds.keyQ);
      // Letters are wired in keyboard row order, Q W E R T Y U I O P, not in code order. Position
      // in the list says nothing about the code: Q is at index 18 but sends 20.
      qKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 20));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(20, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 20));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(20, true);
            }

         }
      });
      // The Q row takes indices 18 to 27, with Q first.
      this.buttons.add(qKey);
      // W is letter 23, so 3 + 23 = 26.
      TouchButton wKey = (TouchButton)this.findViewById(ViewIds.keyW);
      wKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 26));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(26, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 26));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(26, true);
            }

         }
      });
      // W is at index 19.
      this.buttons.add(wKey);
      // E is letter 5, so 3 + 5 = 8.
      TouchButton eKey = (TouchButton)this.findViewById(ViewIds.keyE);
      eKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 8));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(8, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 8));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(8, true);
            }

         }
      });
      // E is at index 20. Its code, 8, is lower than Q's 20 even though E is added later.
      this.buttons.add(eKey);
      // R is letter 18, so 3 + 18 = 21.
      TouchButton rKey = (TouchButton)this.findViewById(ViewIds.keyR);
      rKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 21));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(21, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 21));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(21, true);
            }

         }
      });
      // R is at index 21.
      this.buttons.add(rKey);
      // T is letter 20, so 3 + 20 = 23.
      TouchButton tKey = (TouchButton)this.findViewById(ViewIds.keyT);
      tKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 23));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(23, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 23));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(23, true);
            }

         }
      });
      // T is at index 22.
      this.buttons.add(tKey);
      // Y is letter 25, so 3 + 25 = 28.
      TouchButton yKey = (TouchButton)this.findViewById(ViewIds.keyY);
      yKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 28));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(28, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 28));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(28, true);
            }

         }
      });
      // Y is at index 23.
      this.buttons.add(yKey);
      // U is letter 21, so 3 + 21 = 24.
      TouchButton uKey = (TouchButton)this.findViewById(ViewIds.keyU);
      uKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 24));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(24, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 24));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(24, true);
            }

         }
      });
      // U is at index 24.
      this.buttons.add(uKey);
      TouchButton iKey = (TouchButton)this.findViewById(ViewIds.keyI);
      iKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 12));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(12, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 12));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(12, true);
            }

         }
      });
      this.buttons.add(iKey);
      // O is letter 15, so 3 + 15 = 18.
      TouchButton oKey = (TouchButton)this.findViewById(ViewIds.keyO);
      oKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 18));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(18, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 18));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(18, true);
            }

         }
      });
      // O is at index 26.
      this.buttons.add(oKey);
      // P is letter 16, so 3 + 16 = 19.
      TouchButton pKey = (TouchButton)this.findViewById(ViewIds.keyP);
      pKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 19));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(19, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 19));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(19, true);
            }

         }
      });
      // P closes the Q row at index 27.
      this.buttons.add(pKey);
      // Tab is 43, one above Backspace.
      TouchButton tabKey = (TouchButton)this.findViewById(ViewIds.keyTab);
      // Tab is wired between P and A, at index 28, just after the Q row ends.
      tabKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 43));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(43, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 43));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(43, true);
            }

         }
      });
      this.buttons.add(tabKey);
      // A is letter 1, so 3 + 1 = 4, the lowest code on this keyboard.
      TouchButton aKey = (TouchButton)this.findViewById(ViewIds.keyA);
      aKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 4));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(4, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 4));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(4, true);
            }

         }
      });
      // A is at index 29. The home row from A to L runs through index 37.
      this.buttons.add(aKey);
      // S is letter 19, so 3 + 19 = 22.
      TouchButton sKey = (TouchButton)this.findViewById(ViewIds.keyS);
      sKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 22));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(22, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 22));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(22, true);
            }

         }
      });
      // S is at index 30.
      this.buttons.add(sKey);
      // D is letter 4, so 3 + 4 = 7.
      TouchButton dKey = (TouchButton)this.findViewById(ViewIds.keyD);
      dKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 7));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(7, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 7));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(7, true);
            }

         }
      });
      // D is at index 31.
      this.buttons.add(dKey);
      // F is letter 6, so 3 + 6 = 9.
      TouchButton fKey = (TouchButton)this.findViewById(ViewIds.keyF);
      fKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 9));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(9, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 9));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(9, true);
            }

         }
      });
      // F is at index 32.
      this.buttons.add(fKey);
      // G is letter 7, so 3 + 7 = 10.
      TouchButton gKey = (TouchButton)this.findViewById(ViewIds.keyG);
      gKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 10));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(10, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 10));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(10, true);
            }

         }
      });
      // G is at index 33.
      this.buttons.add(gKey);
      // H is letter 8, so 3 + 8 = 11.
      TouchButton hKey = (TouchButton)this.findViewById(ViewIds.keyH);
      hKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 11));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(11, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 11));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(11, true);
            }

         }
      });
      // H is at index 34.
      this.buttons.add(hKey);
      // J is letter 10, so 3 + 10 = 13.
      TouchButton jKey = (TouchButton)this.findViewById(ViewIds.keyJ);
      jKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 13));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(13, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 13));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(13, true);
            }

         }
      });
      // J is at index 35.
      this.buttons.add(jKey);
      // K is letter 11, so 3 + 11 = 14.
      TouchButton kKey = (TouchButton)this.findViewById(ViewIds.keyK);
      kKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 14));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(14, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 14));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(14, true);
            }

         }
      });
      // K is at index 36.
      this.buttons.add(kKey);
      // L is letter 12, so 3 + 12 = 15.
      TouchButton lKey = (TouchButton)this.findViewById(ViewIds.keyL);
      lKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 15));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(15, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 15));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(15, true);
            }

         }
      });
      // L closes the home row at index 37.
      this.buttons.add(lKey);
      // Caps Lock is 57. It is sent as a plain press and release, the same as any other key.
      TouchButton capsLockKey = (TouchButton)this.findViewById(ViewIds.keyCapsLock);
      capsLockKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 57));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               // This code sends only 57 down and 57 up and keeps no lock state of its own.
               // Whatever Caps Lock means is left to the receiver of the usage.
               TypewriterKeyboard.this.keySender.sendKey(57, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 57));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(57, true);
            }

         }
      });
      // Caps Lock sits at index 38, after the home row.
      this.buttons.add(capsLockKey);
      // Z is letter 26, so 3 + 26 = 29, the highest letter code.
      TouchButton zKey = (TouchButton)this.findViewById(ViewIds.keyZ);
      zKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 29));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(29, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 29));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(29, true);
            }

         }
      });
      // Z is at index 39. The bottom letter row from Z to M runs through index 45.
      this.buttons.add(zKey);
      // X is letter 24, so 3 + 24 = 27.
      TouchButton xKey = (TouchButton)this.findViewById(ViewIds.keyX);
      xKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 27));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(27, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 27));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(27, true);
            }

         }
      });
      // X is at index 40.
      this.buttons.add(xKey);
      // C is letter 3, so 3 + 3 = 6.
      TouchButton cKey = (TouchButton)this.findViewById(ViewIds.keyC);
      cKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 6));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(6, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 6));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(6, true);
            }

         }
      });
      // C is at index 41.
      this.buttons.add(cKey);
      // V is letter 22, so 3 + 22 = 25.
      TouchButton vKey = (TouchButton)this.findViewById(ViewIds.keyV);
      vKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 25));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(25, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 25));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(25, true);
            }

         }
      });
      // V is at index 42.
      this.buttons.add(vKey);
      // B is letter 2, so 3 + 2 = 5.
      TouchButton bKey = (TouchButton)this.findViewById(ViewIds.keyB);
      bKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 5));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(5, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 5));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(5, true);
            }

         }
      });
      // B is at index 43.
      this.buttons.add(bKey);
      // N is letter 14, so 3 + 14 = 17.
      TouchButton nKey = (TouchButton)this.findViewById(ViewIds.keyN);
      nKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 17));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(17, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 17));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(17, true);
            }

         }
      });
      // N is at index 44.
      this.buttons.add(nKey);
      // M is letter 13, so 3 + 13 = 16.
      TouchButton mKey = (TouchButton)this.findViewById(ViewIds.keyM);
      mKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 16));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(16, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 16));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(16, true);
            }

         }
      });
      // M closes the bottom letter row at index 45.
      this.buttons.add(mKey);
      // Enter is 40, the usage right after the digit run that ends with zero at 39.
      TouchButton enterKey = (TouchButton)this.findViewById(ViewIds.keyEnter);
      enterKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 40));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(40, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 40));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(40, true);
            }

         }
      });
      // Enter sits at index 46, after M.
      this.buttons.add(enterKey);
      // Modifier usages run from 224 to 231. Left Ctrl, Shift, Alt and GUI are 224 to 227, and the
      // right-hand set follows in the same order at 228 to 231, so each right modifier is its left
      // one plus 4. Left Shift is 225.
      TouchButton leftShiftKey = (TouchButton)this.findViewById(ViewIds.keyLeftShift);
      leftShiftKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 225));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(225, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               // Worked trace in result mode: if left Shift's onDown stores ButtonInput(0, 225)
               // and A's onDown then runs before any release, downInput becomes ButtonInput(0, 4).
               // Releasing A stores ButtonInput(1, 4) and finishes, so the returned pair is 4 and
               // 4, and the 225 is gone.
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 225));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(225, true);
            }

         }
      });
      // Left Shift sits at index 47.
      this.buttons.add(leftShiftKey);
      // Right Shift is left Shift plus 4, so 225 + 4 = 229.
      TouchButton rightShiftKey = (TouchButton)this.findViewById(ViewIds.keyRightShift);
      rightShiftKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 229));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(229, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 229));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(229, true);
            }

         }
      });
      // Right Shift sits at index 48, right after left Shift, although the two keys are far apart
      // on the board.
      this.buttons.add(rightShiftKey);
      // Semicolon is 51.
      TouchButton semicolonKey = (TouchButton)this.findViewById(ViewIds.keySemicolon);
      semicolonKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 51));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(51, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 51));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(51, true);
            }

         }
      });
      // Semicolon sits at index 49.
      this.buttons.add(semicolonKey);
      // Quote is 52, one above semicolon.
      TouchButton quoteKey = (TouchButton)this.findViewById(ViewIds.keyQuote);
      quoteKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 52));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(52, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 52));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(52, true);
            }

         }
      });
      // Quote sits at index 50.
      this.buttons.add(quoteKey);
      // Backslash is 49. No key here sends 50, so semicolon at 51 is the next code in use.
      TouchButton backslashKey = (TouchButton)this.findViewById(ViewIds.keyBackslash);
      backslashKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 49));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(49, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 49));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(49, true);
            }

         }
      });
      // Backslash sits at index 51, so it is tested after semicolon and quote even though its
      // code, 49, is lower than theirs.
      this.buttons.add(backslashKey);
      // Comma is 54. Period and slash follow at 55 and 56.
      TouchButton commaKey = (TouchButton)this.findViewById(ViewIds.keyComma);
      commaKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 54));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(54, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 54));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(54, true);
            }

         }
      });
      // Comma sits at index 52.
      this.buttons.add(commaKey);
      // Period is 55.
      TouchButton periodKey = (TouchButton)this.findViewById(ViewIds.keyPeriod);
      periodKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 55));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(55, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 55));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(55, true);
            }

         }
      });
      // Period sits at index 53.
      this.buttons.add(periodKey);
      // Arrow codes are 79 right, 80 left, 81 down and 82 up. Up is registered between period and
      // slash, which matters only for hit-test order.
      TouchButton arrowUpKey = (TouchButton)this.findViewById(ViewIds.keyArrowUp);
      arrowUpKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 82));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(82, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 82));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(82, true);
            }

         }
      });
      // Up arrow sits at index 54.
      this.buttons.add(arrowUpKey);
      // Slash is 56, the last of the punctuation run that starts at minus.
      TouchButton slashKey = (TouchButton)this.findViewById(ViewIds.keySlash);
      slashKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 56));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(56, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 56));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(56, true);
            }

         }
      });
      // Slash sits at index 55.
      this.buttons.add(slashKey);
      // Left Ctrl is 224, the first modifier code.
      TouchButton leftCtrlKey = (TouchButton)this.findViewById(ViewIds.keyLeftCtrl);
      leftCtrlKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 224));
               // A modifier's release ends result mode like any other key. A lone tap on left Ctrl
               // returns ButtonInput(0, 224) and ButtonInput(1, 224).
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(224, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 224));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(224, true);
            }

         }
      });
      // Left Ctrl sits at index 56.
      this.buttons.add(leftCtrlKey);
      // Right Ctrl is left Ctrl plus 4, so 224 + 4 = 228.
      TouchButton rightCtrlKey = (TouchButton)this.findViewById(ViewIds.keyRightCtrl);
      rightCtrlKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 228));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(228, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 228));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(228, true);
            }

         }
      });
      // Right Ctrl sits at index 57.
      this.buttons.add(rightCtrlKey);
      // The left Win key sends the left GUI usage, 227.
      TouchButton leftWinKey = (TouchButton)this.findViewById(ViewIds.keyLeftWin);
      leftWinKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 227));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(227, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 227));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(227, true);
            }

         }
      });
      // Left Win sits at index 58.
      this.buttons.add(leftWinKey);
      // Right Win is left GUI plus 4, so 227 + 4 = 231, the highest code on this keyboard.
      TouchButton rightWinKey = (TouchButton)this.findViewById(ViewIds.keyRightWin);
      rightWinKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 231));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(231, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 231));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(231, true);
            }

         }
      });
      // Right Win sits at index 59.
      this.buttons.add(rightWinKey);
      // Left Alt is 226, between left Shift and left GUI.
      TouchButton leftAltKey = (TouchButton)this.findViewById(ViewIds.keyLeftAlt);
      leftAltKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 226));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(226, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 226));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(226, true);
            }

         }
      });
      // Left Alt sits at index 60, so all eight modifier codes from 224 to 231 are now wired,
      // spread across indices 47 to 60.
      this.buttons.add(leftAltKey);
      // Space is 44, one above Tab and one below minus at 45.
      TouchButton spaceKey = (TouchButton)this.findViewById(ViewIds.keySpace);
      spaceKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 44));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               // Live Space sends 44 with false on release, matching the 44 with true from its
               // onDown.
               TypewriterKeyboard.this.keySender.sendKey(44, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 44));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(44, true);
            }

         }
      });
      // Space sits at index 61, between left and right Alt.
      this.buttons.add(spaceKey);
      // Right Alt is left Alt plus 4, so 226 + 4 = 230.
      TouchButton rightAltKey = (TouchButton)this.findViewById(ViewIds.keyRightAlt);
      rightAltKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 230));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(230, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 230));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(230, true);
            }

         }
      });
      // Right Alt sits at index 62.
      this.buttons.add(rightAltKey);
      // Left arrow is 80.
      TouchButton arrowLeftKey = (TouchButton)this.findViewById(ViewIds.keyArrowLeft);
      // Left arrow is right arrow's 79 plus 1, giving 80.
      arrowLeftKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 80));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(80, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 80));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(80, true);
            }

         }
      });
      // Left arrow sits at index 63.
      this.buttons.add(arrowLeftKey);
      // Down arrow is 81.
      TouchButton arrowDownKey = (TouchButton)this.findViewById(ViewIds.keyArrowDown);
      arrowDownKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 81));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(81, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 81));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(81, true);
            }

         }
      });
      // Down arrow sits at index 64. Its code, 81, is one below up arrow's 82.
      this.buttons.add(arrowDownKey);
      // Right arrow is 79, the lowest of the four arrow codes.
      TouchButton arrowRightKey = (TouchButton)this.findViewById(ViewIds.keyArrowRight);
      arrowRightKey.setOnEventListener(new ButtonEventListener() {
         @Override
         public void onUp() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("upInput", new ButtonInput(1, 79));
               TypewriterKeyboard.this.finishWithResult();
            } else {
               TypewriterKeyboard.this.keySender.sendKey(79, false);
            }

         }

         @Override
         public void onDown() {
            if (TypewriterKeyboard.this.returnsResult) {
               TypewriterKeyboard.this.resultInputs.putSerializable("downInput", new ButtonInput(0, 79));
            } else {
               TypewriterKeyboard.this.keySender.sendKey(79, true);
            }

         }
      });
      // Right arrow is added last, at index 65, so every hit-test loop tries it last, and any
      // earlier key whose bounds overlap it wins.
      this.buttons.add(arrowRightKey);
   }
}
