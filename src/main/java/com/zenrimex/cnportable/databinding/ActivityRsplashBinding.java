/*
 * Binds the splash layout's views to typed fields: inflate builds the view tree from
 * R.layout.activity_rsplash and hands it to bind, which looks up each child by ID and constructs
 * the binding only once all four are found. The root view must be a RelativeLayout, because bind
 * casts it to one.
 */
package com.zenrimex.cnportable.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrimex.cnportable.R;

/**
 * @noinspection NullableProblems
 */
@SuppressWarnings("ALL")
public final class ActivityRsplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final RelativeLayout adsRl;

  @NonNull
  public final ConstraintLayout appLogo;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView website;

  private ActivityRsplashBinding(@NonNull RelativeLayout rootView,
      @Nullable RelativeLayout adsRl, @NonNull ConstraintLayout appLogo, @NonNull TextView name,
      @NonNull TextView website) {
    this.rootView = rootView;
    this.adsRl = adsRl;
    this.appLogo = appLogo;
    this.name = name;
    this.website = website;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRsplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRsplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent false so its layout params still apply, and
    // attaching is then done by hand, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_rsplash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRsplashBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, when a view is missing, the break leaves it holding
    // the ID that failed.
    int id;
    missingId: {
      id = R.id.adsRl;
      RelativeLayout adsRl = ViewBindings.findChildViewById(rootView, id);
      if (adsRl == null) {
        break missingId;
      }

      id = R.id.appLogo;
      ConstraintLayout appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      return new ActivityRsplashBinding((RelativeLayout) rootView, adsRl, appLogo, name, website);
    }
    // This is reached only through a break. The resource name of the failed ID makes the message
    // readable; for example, it names the website view when that is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
