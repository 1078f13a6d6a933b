/*
 * Wraps the native list item layout, whose root view itself serves as the outer native view, so
 * bind does no child lookups and needs only a non-null RelativeLayout root.
 */
package com.zenrimex.cnportable.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrimex.cnportable.R;

/**
 * @noinspection NullableProblems
 */
@SuppressWarnings("ALL")
public final class FeedNativeListviewItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final RelativeLayout nativeOuterView;

  private FeedNativeListviewItemBinding(@NonNull RelativeLayout rootView,
      @Nullable RelativeLayout nativeOuterView) {
    this.rootView = rootView;
    this.nativeOuterView = nativeOuterView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedNativeListviewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedNativeListviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params but not attached here; a true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.feed_native_listview_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedNativeListviewItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // nativeOuterView and the private root field refer to the same view, so getRoot and
    // nativeOuterView return one object.
    RelativeLayout nativeOuterView = (RelativeLayout) rootView;

    return new FeedNativeListviewItemBinding((RelativeLayout) rootView, nativeOuterView);
  }
}
