/*
 * Pushes a number typed into the size field back onto its seek bar, so the text and the bar stay
 * in step. The text is parsed after each edit, and only whole values from 0 to 100 reach the bar.
 */
package com.zenrimex.controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;

public final class BarTextWatcher implements TextWatcher {
   final SeekBar bar;

   BarTextWatcher(SeekBar bar) {
      super();
      this.bar = bar;
   }

   @Override
   public void afterTextChanged(Editable s) {
      try {
         Integer it = d.g0.h.g(s.toString());
         // A null parse result means the text held no usable number, so the bar keeps its
         // position.
         if (it == null) {
            return;
         }

         boolean inRange;
         if (it.intValue() >= 0 && it.intValue() <= 100) {
            inRange = true;
         } else {
            inRange = false;
         }

         // Out-of-range values are dropped, not clamped. Typing 150 leaves the bar where it was,
         // while 45 moves it to 45.
         if (inRange) {
            this.bar.setProgress(it);
         }
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }

   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
