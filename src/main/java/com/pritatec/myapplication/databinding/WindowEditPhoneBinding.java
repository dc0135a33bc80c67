/*
 * Binds the window_edit_phone layout, which has the same shape as the email binding: a
 * ConstraintLayout root, one submit Button, two ConstraintLayout groups, four EditTexts and three
 * TextViews, all required. inflate creates the layout and hands its root to bind. bind finds each
 * id in field order and builds the binding only if every one is present; a missing id raises a
 * NullPointerException carrying its resource name. Several ids, such as buttonSubmit,
 * textViewGetNewCode and textViewTitle, are the same R.id constants the email binding uses; this
 * works because each lookup searches only under the root given to bind.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowEditPhoneBinding implements ViewBinding {
  /**
   * Returned by getRoot() typed as ConstraintLayout; it is the same view object bind was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final ConstraintLayout constraintLayoutNewPhoneCode;

  @NonNull
  public final ConstraintLayout constraintLayoutOldPhoneCode;

  @NonNull
  public final EditText editTextNewPhone;

  @NonNull
  public final EditText editTextNewPhoneCode;

  @NonNull
  public final EditText editTextOldPhone;

  @NonNull
  public final EditText editTextOldPhoneCode;

  @NonNull
  public final TextView textViewGetNewCode;

  @NonNull
  public final TextView textViewGetOldCode;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private, so bind is the only way to obtain an instance and the non-null guarantee on every
   * field holds.
   */
  private WindowEditPhoneBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonSubmit,
      @NonNull ConstraintLayout constraintLayoutNewPhoneCode,
      @NonNull ConstraintLayout constraintLayoutOldPhoneCode, @NonNull EditText editTextNewPhone,
      @NonNull EditText editTextNewPhoneCode, @NonNull EditText editTextOldPhone,
      @NonNull EditText editTextOldPhoneCode, @NonNull TextView textViewGetNewCode,
      @NonNull TextView textViewGetOldCode, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.buttonSubmit = buttonSubmit;
    this.constraintLayoutNewPhoneCode = constraintLayoutNewPhoneCode;
    this.constraintLayoutOldPhoneCode = constraintLayoutOldPhoneCode;
    this.editTextNewPhone = editTextNewPhone;
    this.editTextNewPhoneCode = editTextNewPhoneCode;
    this.editTextOldPhone = editTextOldPhone;
    this.editTextOldPhoneCode = editTextOldPhoneCode;
    this.textViewGetNewCode = textViewGetNewCode;
    this.textViewGetOldCode = textViewGetOldCode;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowEditPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root is neither attached nor given layout params by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowEditPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, which keeps the returned view the layout's own root
    // for bind; a supplied parent only provides layout params.
    View root = inflater.inflate(R.layout.window_edit_phone, parent, false);
    // Manual attach: addView is called on parent directly, so attachToParent true needs a non-null
    // parent, and bind runs only after the root is already added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowEditPhoneBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its resource name.
    int id;
    // id is reassigned before each lookup so that after a break it names the failed one; with
    // editTextOldPhone missing, five lookups have succeeded and the last four are skipped.
    missingId: {
      id = R.id.buttonSubmit;
      Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.constraintLayoutNewPhoneCode;
      ConstraintLayout constraintLayoutNewPhoneCode = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayoutNewPhoneCode == null) {
        break missingId;
      }

      id = R.id.constraintLayoutOldPhoneCode;
      ConstraintLayout constraintLayoutOldPhoneCode = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayoutOldPhoneCode == null) {
        break missingId;
      }

      id = R.id.editTextNewPhone;
      // The declared EditText type drives the generic lookup's cast, so a view with this id of
      // another class throws ClassCastException instead of breaking out.
      EditText editTextNewPhone = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewPhone == null) {
        break missingId;
      }

      id = R.id.editTextNewPhoneCode;
      EditText editTextNewPhoneCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewPhoneCode == null) {
        break missingId;
      }

      id = R.id.editTextOldPhone;
      EditText editTextOldPhone = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldPhone == null) {
        break missingId;
      }

      id = R.id.editTextOldPhoneCode;
      EditText editTextOldPhoneCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldPhoneCode == null) {
        break missingId;
      }

      id = R.id.textViewGetNewCode;
      TextView textViewGetNewCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewGetNewCode == null) {
        break missingId;
      }

      id = R.id.textViewGetOldCode;
      TextView textViewGetOldCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewGetOldCode == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      return new WindowEditPhoneBinding((ConstraintLayout) rootView, buttonSubmit,
          constraintLayoutNewPhoneCode, constraintLayoutOldPhoneCode, editTextNewPhone,
          editTextNewPhoneCode, editTextOldPhone, editTextOldPhoneCode, textViewGetNewCode,
          textViewGetOldCode, textViewTitle);
    }
    // Yields a name such as "com.pritatec.myapplication:id/editTextNewPhone" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only one id is ever reported, the first failure in lookup order, even if later ids are
    // missing too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
