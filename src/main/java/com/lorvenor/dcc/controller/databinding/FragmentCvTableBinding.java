/*
 * Wraps the fragment_cv_table layout, a LinearLayout root holding a refresh button, a progress
 * overlay, a RecyclerView and two text views. bind resolves all five children in field order and
 * stops at the first absent one with a NullPointerException naming it. Only a complete set reaches
 * the private constructor, so every public field is non-null for the life of the binding.
 */
package com.lorvenor.dcc.controller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorvenor.dcc.controller.R;

public final class FragmentCvTableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonRefreshAll;

  /**
   * Typed as plain View, so a view of any class under this ID binds; callers get only View methods
   * without a cast.
   */
  @NonNull
  public final View progressOverlay;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textViewPom;

  @NonNull
  public final TextView textViewServiceMode;

  private FragmentCvTableBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonRefreshAll, @NonNull View progressOverlay,
      @NonNull RecyclerView recyclerView, @NonNull TextView textViewPom,
      @NonNull TextView textViewServiceMode) {
    this.rootView = rootView;
    this.buttonRefreshAll = buttonRefreshAll;
    this.progressOverlay = progressOverlay;
    this.recyclerView = recyclerView;
    this.textViewPom = textViewPom;
    this.textViewServiceMode = textViewServiceMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCvTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCvTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout parameters here; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.fragment_cv_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCvTableBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search so that after a break it names the child that was not
    // found.
    missingId: {
      id = R.id.buttonRefreshAll;
      MaterialButton buttonRefreshAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefreshAll == null) {
        break missingId;
      }

      id = R.id.progressOverlay;
      View progressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textViewPom;
      TextView textViewPom = ViewBindings.findChildViewById(rootView, id);
      if (textViewPom == null) {
        break missingId;
      }

      id = R.id.textViewServiceMode;
      TextView textViewServiceMode = ViewBindings.findChildViewById(rootView, id);
      if (textViewServiceMode == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a root that is not a LinearLayout
      // but has every child fails here with ClassCastException rather than a missing-view error.
      return new FragmentCvTableBinding((LinearLayout) rootView, buttonRefreshAll, progressOverlay,
          recyclerView, textViewPom, textViewServiceMode);
    }
    // Reached only via break; getResourceName gives the readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
