/*
 * Inflates or wraps the activity_main layout and exposes its views as typed final fields. Both
 * inflate overloads lead into bind, which looks up each required child by resource ID and stops
 * with a NullPointerException naming the first one absent. The root must be a ConstraintLayout,
 * and it is exposed twice: as rootView through getRoot and as the public field main.
 */
package com.lorvenor.dcc.controller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.lorvenor.dcc.controller.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton buttonSettings;

  @NonNull
  public final FrameLayout containerMain;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView textViewAppState;

  /**
   * Does no checks of its own; its only caller is bind, which passes it a reference only after
   * that view has been found.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton buttonSettings,
      @NonNull FrameLayout containerMain, @NonNull ConstraintLayout main,
      @NonNull TextView textViewAppState) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.buttonSettings = buttonSettings;
    this.containerMain = containerMain;
    this.main = main;
    this.textViewAppState = textViewAppState;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately means parent, when given, only supplies layout
    // parameters to the root; with attachToParent true the parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, so a break out of this block leaves id holding the
    // resource that was not found, and the message below names it.
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      MaterialButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.containerMain;
      FrameLayout containerMain = ViewBindings.findChildViewById(rootView, id);
      if (containerMain == null) {
        break missingId;
      }

      // The root itself is the main view, so it is cast rather than searched; a root of another
      // type throws ClassCastException here, before textViewAppState is even checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.textViewAppState;
      TextView textViewAppState = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppState == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, buttonSettings,
          containerMain, main, textViewAppState);
    }
    // Reached only through a break; getResourceName turns the numeric ID into readable
    // package:type/name text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
