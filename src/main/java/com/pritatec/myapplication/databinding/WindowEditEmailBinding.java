/*
 * Binds the window_edit_email layout, whose ConstraintLayout root holds ten required views: two
 * ConstraintLayout groups, four EditText fields, three TextViews and a submit Button. Either
 * inflate overload creates the layout and passes its root to bind. bind looks up each id in field
 * order and constructs the binding only when all are present; otherwise it throws a
 * NullPointerException naming the first absent id. The binding adds no listeners and reads no
 * input, so reacting to clicks and reading the fields is left to its caller.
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

public final class WindowEditEmailBinding implements ViewBinding {
  /**
   * Private; getRoot() returns it as a ConstraintLayout, the same class as the two nested groups
   * bound below, though it is a different view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSubmit;

  /**
   * Here the layout ids are already camel case, so each field name equals its id name exactly,
   * e.g. R.id.editTextOldEmail fills editTextOldEmail.
   */
  @NonNull
  public final ConstraintLayout constraintLayoutNewEmailCode;

  @NonNull
  public final ConstraintLayout constraintLayoutOldEmailCode;

  @NonNull
  public final EditText editTextNewEmail;

  @NonNull
  public final EditText editTextNewEmailCode;

  @NonNull
  public final EditText editTextOldEmail;

  @NonNull
  public final EditText editTextOldEmailCode;

  @NonNull
  public final TextView textViewGetNewCode;

  @NonNull
  public final TextView textViewGetOldCode;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Reachable only through bind, which has checked every argument for null; the constructor just
   * copies them into the final fields.
   */
  private WindowEditEmailBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonSubmit,
      @NonNull ConstraintLayout constraintLayoutNewEmailCode,
      @NonNull ConstraintLayout constraintLayoutOldEmailCode, @NonNull EditText editTextNewEmail,
      @NonNull EditText editTextNewEmailCode, @NonNull EditText editTextOldEmail,
      @NonNull EditText editTextOldEmailCode, @NonNull TextView textViewGetNewCode,
      @NonNull TextView textViewGetOldCode, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.buttonSubmit = buttonSubmit;
    this.constraintLayoutNewEmailCode = constraintLayoutNewEmailCode;
    this.constraintLayoutOldEmailCode = constraintLayoutOldEmailCode;
    this.editTextNewEmail = editTextNewEmail;
    this.editTextNewEmailCode = editTextNewEmailCode;
    this.editTextOldEmail = editTextOldEmail;
    this.editTextOldEmailCode = editTextOldEmailCode;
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
  public static WindowEditEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowEditEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the inflated root, which bind casts to
    // ConstraintLayout; a non-null parent still shapes its layout params.
    View root = inflater.inflate(R.layout.window_edit_email, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly after
    // inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowEditEmailBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its resource name.
    int id;
    // Lookup order is buttonSubmit first, then the two groups, the four EditTexts and the three
    // TextViews; if only textViewTitle is missing, nine lookups succeed and id is
    // R.id.textViewTitle at the break.
    missingId: {
      id = R.id.buttonSubmit;
      Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.constraintLayoutNewEmailCode;
      // A nested ConstraintLayout is found like any other child; findChildViewById returns null
      // for a missing id, and the assignment throws ClassCastException if the view with that id is
      // not a ConstraintLayout.
      ConstraintLayout constraintLayoutNewEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayoutNewEmailCode == null) {
        break missingId;
      }

      id = R.id.constraintLayoutOldEmailCode;
      ConstraintLayout constraintLayoutOldEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayoutOldEmailCode == null) {
        break missingId;
      }

      id = R.id.editTextNewEmail;
      EditText editTextNewEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewEmail == null) {
        break missingId;
      }

      id = R.id.editTextNewEmailCode;
      EditText editTextNewEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewEmailCode == null) {
        break missingId;
      }

      id = R.id.editTextOldEmail;
      EditText editTextOldEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldEmail == null) {
        break missingId;
      }

      id = R.id.editTextOldEmailCode;
      EditText editTextOldEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldEmailCode == null) {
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

      // The root cast to ConstraintLayout happens only after all ten lookups pass, so a root of
      // another class fails here rather than earlier.
      return new WindowEditEmailBinding((ConstraintLayout) rootView, buttonSubmit,
          constraintLayoutNewEmailCode, constraintLayoutOldEmailCode, editTextNewEmail,
          editTextNewEmailCode, editTextOldEmail, editTextOldEmailCode, textViewGetNewCode,
          textViewGetOldCode, textViewTitle);
    }
    // Yields a name such as "com.pritatec.myapplication:id/buttonSubmit" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
