/*
 * Wraps the fragment_operation layout, a FrameLayout root with twenty-one required descendants:
 * fourteen MaterialButtons, two nested FrameLayouts, an EditText, an ImageView, two TextViews and
 * a VerticalSeekBar. bind searches for each in the same order as the fields, aborts at the first
 * ID that is absent with a NullPointerException carrying its resource name, and calls the private
 * constructor only when every lookup succeeded. The result is an immutable holder whose public
 * fields are never null.
 */
package com.lorvenor.dcc.controller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorvenor.dcc.controller.R;
import com.lorvenor.dcc.controller.VerticalSeekBar;

public final class FragmentOperationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields, constructor parameters, assignments, lookups and the final constructor call all follow
   * one order; fourteen parameters share the MaterialButton type, so swapping two positions still
   * compiles but binds the wrong buttons.
   */
  @NonNull
  public final MaterialButton buttonAddrDec;

  @NonNull
  public final MaterialButton buttonAddrInc;

  @NonNull
  public final MaterialButton buttonAddrRetrieve;

  @NonNull
  public final MaterialButton buttonF0;

  @NonNull
  public final MaterialButton buttonF1;

  @NonNull
  public final MaterialButton buttonF2;

  @NonNull
  public final MaterialButton buttonF3;

  @NonNull
  public final MaterialButton buttonF4;

  @NonNull
  public final MaterialButton buttonF5;

  @NonNull
  public final MaterialButton buttonLeft;

  @NonNull
  public final MaterialButton buttonRight;

  @NonNull
  public final MaterialButton buttonSlowDown;

  @NonNull
  public final MaterialButton buttonSpeedUp;

  @NonNull
  public final MaterialButton buttonStop;

  /**
   * Found by ID among the descendants, so this is a separate view inside the root and not the root
   * FrameLayout itself.
   */
  @NonNull
  public final FrameLayout containerOperation;

  @NonNull
  public final EditText editTextNumberDecimalAddr;

  @NonNull
  public final ImageView imageView;

  /**
   * Like containerOperation, a descendant FrameLayout distinct from the root.
   */
  @NonNull
  public final FrameLayout locoLayout;

  @NonNull
  public final TextView textViewAddress;

  @NonNull
  public final TextView textViewSpeed;

  /**
   * Its class comes from this app's own package; findChildViewById is generic, so a view of
   * another class under this ID throws ClassCastException at the assignment in bind instead of
   * failing the null check.
   */
  @NonNull
  public final VerticalSeekBar verticalSlider;

  /**
   * Performs no checks of its own; non-null arguments are guaranteed because the only caller is
   * bind, after every lookup has succeeded.
   */
  private FragmentOperationBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonAddrDec, @NonNull MaterialButton buttonAddrInc,
      @NonNull MaterialButton buttonAddrRetrieve, @NonNull MaterialButton buttonF0,
      @NonNull MaterialButton buttonF1, @NonNull MaterialButton buttonF2,
      @NonNull MaterialButton buttonF3, @NonNull MaterialButton buttonF4,
      @NonNull MaterialButton buttonF5, @NonNull MaterialButton buttonLeft,
      @NonNull MaterialButton buttonRight, @NonNull MaterialButton buttonSlowDown,
      @NonNull MaterialButton buttonSpeedUp, @NonNull MaterialButton buttonStop,
      @NonNull FrameLayout containerOperation, @NonNull EditText editTextNumberDecimalAddr,
      @NonNull ImageView imageView, @NonNull FrameLayout locoLayout,
      @NonNull TextView textViewAddress, @NonNull TextView textViewSpeed,
      @NonNull VerticalSeekBar verticalSlider) {
    this.rootView = rootView;
    this.buttonAddrDec = buttonAddrDec;
    this.buttonAddrInc = buttonAddrInc;
    this.buttonAddrRetrieve = buttonAddrRetrieve;
    this.buttonF0 = buttonF0;
    this.buttonF1 = buttonF1;
    this.buttonF2 = buttonF2;
    this.buttonF3 = buttonF3;
    this.buttonF4 = buttonF4;
    this.buttonF5 = buttonF5;
    this.buttonLeft = buttonLeft;
    this.buttonRight = buttonRight;
    this.buttonSlowDown = buttonSlowDown;
    this.buttonSpeedUp = buttonSpeedUp;
    this.buttonStop = buttonStop;
    this.containerOperation = containerOperation;
    this.editTextNumberDecimalAddr = editTextNumberDecimalAddr;
    this.imageView = imageView;
    this.locoLayout = locoLayout;
    this.textViewAddress = textViewAddress;
    this.textViewSpeed = textViewSpeed;
    this.verticalSlider = verticalSlider;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the outer FrameLayout; every other field is a view somewhere below it.
    return rootView;
  }

  @NonNull
  public static FragmentOperationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, when present, only supplies layout
    // parameters, and addView below does the attaching, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_operation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOperationBinding bind(@NonNull View rootView) {
    int id;
    // Every break missingId jumps straight to the error path after this block, and the id assigned
    // just before each search records which view was missing. For example, if buttonF2 were
    // absent, the five lookups before it would succeed, id would equal R.id.buttonF2, and the
    // exception message would end with that resource name.
    missingId: {
      id = R.id.buttonAddrDec;
      MaterialButton buttonAddrDec = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddrDec == null) {
        break missingId;
      }

      id = R.id.buttonAddrInc;
      MaterialButton buttonAddrInc = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddrInc == null) {
        break missingId;
      }

      id = R.id.buttonAddrRetrieve;
      MaterialButton buttonAddrRetrieve = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddrRetrieve == null) {
        break missingId;
      }

      id = R.id.buttonF0;
      MaterialButton buttonF0 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF0 == null) {
        break missingId;
      }

      id = R.id.buttonF1;
      MaterialButton buttonF1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF1 == null) {
        break missingId;
      }

      id = R.id.buttonF2;
      MaterialButton buttonF2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF2 == null) {
        break missingId;
      }

      id = R.id.buttonF3;
      MaterialButton buttonF3 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF3 == null) {
        break missingId;
      }

      id = R.id.buttonF4;
      MaterialButton buttonF4 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF4 == null) {
        break missingId;
      }

      id = R.id.buttonF5;
      MaterialButton buttonF5 = ViewBindings.findChildViewById(rootView, id);
      if (buttonF5 == null) {
        break missingId;
      }

      id = R.id.buttonLeft;
      MaterialButton buttonLeft = ViewBindings.findChildViewById(rootView, id);
      if (buttonLeft == null) {
        break missingId;
      }

      id = R.id.buttonRight;
      MaterialButton buttonRight = ViewBindings.findChildViewById(rootView, id);
      if (buttonRight == null) {
        break missingId;
      }

      id = R.id.buttonSlowDown;
      MaterialButton buttonSlowDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonSlowDown == null) {
        break missingId;
      }

      id = R.id.buttonSpeedUp;
      MaterialButton buttonSpeedUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeedUp == null) {
        break missingId;
      }

      id = R.id.buttonStop;
      MaterialButton buttonStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.containerOperation;
      FrameLayout containerOperation = ViewBindings.findChildViewById(rootView, id);
      if (containerOperation == null) {
        break missingId;
      }

      id = R.id.editTextNumberDecimalAddr;
      EditText editTextNumberDecimalAddr = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumberDecimalAddr == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.locoLayout;
      FrameLayout locoLayout = ViewBindings.findChildViewById(rootView, id);
      if (locoLayout == null) {
        break missingId;
      }

      id = R.id.textViewAddress;
      TextView textViewAddress = ViewBindings.findChildViewById(rootView, id);
      if (textViewAddress == null) {
        break missingId;
      }

      id = R.id.textViewSpeed;
      TextView textViewSpeed = ViewBindings.findChildViewById(rootView, id);
      if (textViewSpeed == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all twenty-one children exist.
      id = R.id.verticalSlider;
      VerticalSeekBar verticalSlider = ViewBindings.findChildViewById(rootView, id);
      if (verticalSlider == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all lookups, so a root of another type
      // fails with ClassCastException rather than a missing-view error.
      return new FragmentOperationBinding((FrameLayout) rootView, buttonAddrDec, buttonAddrInc,
          buttonAddrRetrieve, buttonF0, buttonF1, buttonF2, buttonF3, buttonF4, buttonF5, buttonLeft,
          buttonRight, buttonSlowDown, buttonSpeedUp, buttonStop, containerOperation,
          editTextNumberDecimalAddr, imageView, locoLayout, textViewAddress, textViewSpeed,
          verticalSlider);
    }
    // getResourceName turns the stored int ID into package:type/name text, giving a readable
    // message for the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
