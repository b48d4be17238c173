/*
 * Holds the six views of the item_byte_row layout, so a row can use them without repeated lookups.
 * inflate reads the layout and passes its root to bind. bind finds each child by its ID and builds
 * the binding, or throws at the first missing ID and names it.
 */
package com.lorvenor.dcc.controller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvenor.dcc.controller.R;

public final class ItemByteRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editBin;

  @NonNull
  public final EditText editDec;

  @NonNull
  public final EditText editHex;

  @NonNull
  public final LinearLayout mainRow;

  @NonNull
  public final TextView textDetail;

  @NonNull
  public final TextView textIndex;

  private ItemByteRowBinding(@NonNull LinearLayout rootView, @NonNull EditText editBin,
      @NonNull EditText editDec, @NonNull EditText editHex, @NonNull LinearLayout mainRow,
      @NonNull TextView textDetail, @NonNull TextView textIndex) {
    this.rootView = rootView;
    this.editBin = editBin;
    this.editDec = editDec;
    this.editHex = editHex;
    this.mainRow = mainRow;
    this.textDetail = textDetail;
    this.textIndex = textIndex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemByteRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemByteRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, and the root is added to parent afterwards when asked, in
    // which case parent must not be null.
    View root = inflater.inflate(R.layout.item_byte_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemByteRowBinding bind(@NonNull View rootView) {
    int id;
    // Each break jumps past the return to the throw below, with id still holding the ID that was
    // not found.
    missingId: {
      id = R.id.editBin;
      EditText editBin = ViewBindings.findChildViewById(rootView, id);
      if (editBin == null) {
        break missingId;
      }

      id = R.id.editDec;
      EditText editDec = ViewBindings.findChildViewById(rootView, id);
      if (editDec == null) {
        break missingId;
      }

      id = R.id.editHex;
      EditText editHex = ViewBindings.findChildViewById(rootView, id);
      if (editHex == null) {
        break missingId;
      }

      // mainRow is the root view itself.
      LinearLayout mainRow = (LinearLayout) rootView;

      id = R.id.textDetail;
      TextView textDetail = ViewBindings.findChildViewById(rootView, id);
      if (textDetail == null) {
        break missingId;
      }

      id = R.id.textIndex;
      TextView textIndex = ViewBindings.findChildViewById(rootView, id);
      if (textIndex == null) {
        break missingId;
      }

      // rootView and mainRow are the same LinearLayout.
      return new ItemByteRowBinding((LinearLayout) rootView, editBin, editDec, editHex, mainRow,
          textDetail, textIndex);
    }
    // getResourceName turns the numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
