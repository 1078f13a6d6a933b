package com.zenrimex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zenrimex.core.Config;

import resources.ArrayIds;
import resources.DrawableIds;
import resources.StringIds;
import resources.XmlIds;

import util.LandscapeHelper;

public final class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
   public static final Companion companion = new Companion();
   public static final int MAX_ITEMS = 8;
   private ListPreference screenShareEffectList;
   private ListPreference remoteDesktopEffectList;

   private static final boolean onLandscapeClicked(SettingsFragment fragment, Preference preference) {
      LandscapeHelper.apply(fragment.x());
      return false;
   }

   @Override
   public void E0(Bundle savedInstanceState) {
      super.E0(savedInstanceState);
      this.g2(XmlIds.settings);
      this.screenShareEffectList = (ListPreference)this.findPreference("screenshare_effect_list_preference");
      this.remoteDesktopEffectList = (ListPreference)this.findPreference("remotedesktop_effect_list_preference");
      Preference stealthMode = (CheckBoxPreference)this.findPreference("stealth_mode");
      Preference landscape = this.findPreference("enable_landscape");
      if (landscape != null) {
         // The handler returns false, so the click is not reported as handled.
         landscape.setOnPreferenceClickListener(it -> onLandscapeClicked(this, it));
      }

      // This registration is what makes onSharedPreferenceChanged fire when either effect list
      // changes.
      PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).registerOnSharedPreferenceChangeListener(this);
      Config config = Config.INSTANCE;
      FragmentActivity activity = this.requireActivity();
      if (config.isVIP(activity)) {
         ListPreference list = this.screenShareEffectList;
         if (list != null) {
            list.O0(ArrayIds.screenShareEffectEntries);
         }

         list = this.screenShareEffectList;
         if (list != null) {
            list.Q0(ArrayIds.screenShareEffectValues);
         }

         list = this.remoteDesktopEffectList;
         if (list != null) {
            list.O0(ArrayIds.remoteDesktopEffectEntries);
         }

         list = this.remoteDesktopEffectList;
         if (list != null) {
            list.Q0(ArrayIds.remoteDesktopEffectValues);
         }

         // This repeats the call made in onSharedPreferenceChanged, so the first display matches
         // later updates.
         list = this.screenShareEffectList;
         if (list != null) {
            list.t0(list.K0());
         }

         list = this.remoteDesktopEffectList;
         if (list != null) {
            list.t0(list.K0());
         }

         stealthMode.k0(true);
      } else {
         // Without VIP the options show a suffixed label and are disabled.
         String screenShareSummary = "" + this.k0(StringIds.screenShareEffectSummary) + this.k0(StringIds.vipSuffix);
         String stealthTitle = "" + this.k0(StringIds.stealthModeTitle) + this.k0(StringIds.vipSuffix);
         ListPreference list = this.screenShareEffectList;
         if (list != null) {
            list.t0(screenShareSummary);
         }

         list = this.remoteDesktopEffectList;
         if (list != null) {
            // This label uses a literal "1080p" plus the suffix instead of a string resource.
            list.t0("1080p" + this.k0(StringIds.vipSuffix));
         }

         if (stealthMode != null) {
            stealthMode.w0(stealthTitle);
         }

         // The options stay disabled until the fragment is created again with VIP active.
         list = this.remoteDesktopEffectList;
         if (list != null) {
            list.k0(false);
         }

         list = this.screenShareEffectList;
         if (list != null) {
            list.k0(false);
         }

         if (stealthMode != null) {
            stealthMode.k0(false);
         }
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      view.setBackgroundResource(DrawableIds.settingsBackground);
      return view;
   }

   /**
    * Left empty, because the preference XML is loaded in E0 instead.
    */
   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }

   @Override
   public boolean onPreferenceClick(Preference preference) {
      return false;
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Only the two effect list keys are handled. Any other key, including null, returns with no
      // change.
      if ("screenshare_effect_list_preference".equals(key)) {
         ListPreference list = this.screenShareEffectList;
         list.t0(this.screenShareEffectList.K0());
      } else {
         if (!"remotedesktop_effect_list_preference".equals(key)) {
            return;
         }

         ListPreference list = this.remoteDesktopEffectList;
         list.t0(this.remoteDesktopEffectList.K0());
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public final SettingsFragment newInstance() {
         SettingsFragment fragment = new SettingsFragment();
         fragment.P1(new Bundle());
         return fragment;
      }
   }
}
