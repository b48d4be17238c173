/*
 * Wraps the fragment_loco layout, whose FrameLayout root is the only view kept; with no child
 * references, bind can fail only on a null root or a root of another type.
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

public final class FragmentLocoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentLocoBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLocoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView, not the inflater; a true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.fragment_loco, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLocoBinding bind(@NonNull View rootView) {
    // Explicit guard, since with no child lookups nothing else would dereference rootView before
    // the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentLocoBinding((FrameLayout) rootView);
  }
}
