/*
 * Wraps the fragment_accessory layout, whose root FrameLayout is itself the accessoryLayout view,
 * so no child lookup can fail and both fields point at the same object.
 */
package com.lorvenor.dcc.controller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorvenor.dcc.controller.R;

public final class FragmentAccessoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout accessoryLayout;

  private FragmentAccessoryBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout accessoryLayout) {
    this.rootView = rootView;
    this.accessoryLayout = accessoryLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccessoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccessoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only lends layout parameters unless attachToParent is
    // true, and then it must be non-null.
    View root = inflater.inflate(R.layout.fragment_accessory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccessoryBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would dereference a null root before the cast, so it is
    // rejected here by parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Cast rather than searched: a root of any other type throws ClassCastException.
    FrameLayout accessoryLayout = (FrameLayout) rootView;

    return new FragmentAccessoryBinding((FrameLayout) rootView, accessoryLayout);
  }
}
