/*
 * Binds the window_user_profile layout: a ScrollView root holding two buttons, a
 * ShapeableImageView and fifteen text views. inflate creates the tree and optionally adds it to a
 * parent, then bind resolves all eighteen children by id in a fixed order. Any absent child stops
 * the search and makes bind throw, naming that child, so an instance exists only when every field
 * refers to a real view. Callers read the public final fields and getRoot; nothing in a binding
 * changes after construction.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.pritatec.myapplication.R;

/**
 * Each public field is named after the id it was found by. Because all fields are final, binding a
 * different view tree means calling bind again for a new instance.
 */
public final class WindowUserProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonChangePassword;

  @NonNull
  public final Button buttonLogout;

  /**
   * Declared as ShapeableImageView, so the layout's view under imageViewAvatar must be that class
   * or a subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final ShapeableImageView imageViewAvatar;

  @NonNull
  public final TextView textViewChangeAvatar;

  @NonNull
  public final TextView textViewEditEmail;

  @NonNull
  public final TextView textViewEditNickname;

  @NonNull
  public final TextView textViewEditPhone;

  @NonNull
  public final TextView textViewEditSignature;

  @NonNull
  public final TextView textViewEmail;

  @NonNull
  public final TextView textViewIsDeveloper;

  @NonNull
  public final TextView textViewMembershipExpires;

  @NonNull
  public final TextView textViewNickname;

  @NonNull
  public final TextView textViewPhone;

  @NonNull
  public final TextView textViewPoints;

  @NonNull
  public final TextView textViewRechargePoints;

  @NonNull
  public final TextView textViewRole;

  @NonNull
  public final TextView textViewSignature;

  @NonNull
  public final TextView textViewUsername;

  /**
   * Private, with parameters in the same order bind passes them. Fifteen of them are TextView, so
   * reordering either side would swap fields without any compile error.
   */
  private WindowUserProfileBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonChangePassword, @NonNull Button buttonLogout,
      @NonNull ShapeableImageView imageViewAvatar, @NonNull TextView textViewChangeAvatar,
      @NonNull TextView textViewEditEmail, @NonNull TextView textViewEditNickname,
      @NonNull TextView textViewEditPhone, @NonNull TextView textViewEditSignature,
      @NonNull TextView textViewEmail, @NonNull TextView textViewIsDeveloper,
      @NonNull TextView textViewMembershipExpires, @NonNull TextView textViewNickname,
      @NonNull TextView textViewPhone, @NonNull TextView textViewPoints,
      @NonNull TextView textViewRechargePoints, @NonNull TextView textViewRole,
      @NonNull TextView textViewSignature, @NonNull TextView textViewUsername) {
    this.rootView = rootView;
    this.buttonChangePassword = buttonChangePassword;
    this.buttonLogout = buttonLogout;
    this.imageViewAvatar = imageViewAvatar;
    this.textViewChangeAvatar = textViewChangeAvatar;
    this.textViewEditEmail = textViewEditEmail;
    this.textViewEditNickname = textViewEditNickname;
    this.textViewEditPhone = textViewEditPhone;
    this.textViewEditSignature = textViewEditSignature;
    this.textViewEmail = textViewEmail;
    this.textViewIsDeveloper = textViewIsDeveloper;
    this.textViewMembershipExpires = textViewMembershipExpires;
    this.textViewNickname = textViewNickname;
    this.textViewPhone = textViewPhone;
    this.textViewPoints = textViewPoints;
    this.textViewRechargePoints = textViewRechargePoints;
    this.textViewRole = textViewRole;
    this.textViewSignature = textViewSignature;
    this.textViewUsername = textViewUsername;
  }

  /**
   * Returns the ScrollView that wraps the whole profile; this is the view to set as content or add
   * to a container.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root keeps no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's root. With true, the parent would be
    // returned and bind would receive the parent instead.
    View root = inflater.inflate(R.layout.window_user_profile, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowUserProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups go through the ids in alphabetical order: buttons first, then the avatar, then the
      // text views. This order decides which id is reported when several are missing.
      id = R.id.buttonChangePassword;
      Button buttonChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangePassword == null) {
        break missingId;
      }

      id = R.id.buttonLogout;
      Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.imageViewAvatar;
      // The generic lookup casts to the declared type, so a plain ImageView under this id throws
      // ClassCastException here rather than reaching the missing-id path.
      ShapeableImageView imageViewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAvatar == null) {
        break missingId;
      }

      id = R.id.textViewChangeAvatar;
      TextView textViewChangeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (textViewChangeAvatar == null) {
        break missingId;
      }

      id = R.id.textViewEditEmail;
      TextView textViewEditEmail = ViewBindings.findChildViewById(rootView, id);
      if (textViewEditEmail == null) {
        break missingId;
      }

      id = R.id.textViewEditNickname;
      TextView textViewEditNickname = ViewBindings.findChildViewById(rootView, id);
      if (textViewEditNickname == null) {
        break missingId;
      }

      id = R.id.textViewEditPhone;
      TextView textViewEditPhone = ViewBindings.findChildViewById(rootView, id);
      if (textViewEditPhone == null) {
        break missingId;
      }

      id = R.id.textViewEditSignature;
      TextView textViewEditSignature = ViewBindings.findChildViewById(rootView, id);
      if (textViewEditSignature == null) {
        break missingId;
      }

      id = R.id.textViewEmail;
      TextView textViewEmail = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmail == null) {
        break missingId;
      }

      // From here on, each step follows the same pattern: set id, look up, and break on null, so
      // id always names the view that was not found.
      id = R.id.textViewIsDeveloper;
      TextView textViewIsDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (textViewIsDeveloper == null) {
        break missingId;
      }

      id = R.id.textViewMembershipExpires;
      TextView textViewMembershipExpires = ViewBindings.findChildViewById(rootView, id);
      if (textViewMembershipExpires == null) {
        break missingId;
      }

      id = R.id.textViewNickname;
      TextView textViewNickname = ViewBindings.findChildViewById(rootView, id);
      if (textViewNickname == null) {
        break missingId;
      }

      id = R.id.textViewPhone;
      TextView textViewPhone = ViewBindings.findChildViewById(rootView, id);
      if (textViewPhone == null) {
        break missingId;
      }

      id = R.id.textViewPoints;
      TextView textViewPoints = ViewBindings.findChildViewById(rootView, id);
      if (textViewPoints == null) {
        break missingId;
      }

      id = R.id.textViewRechargePoints;
      TextView textViewRechargePoints = ViewBindings.findChildViewById(rootView, id);
      if (textViewRechargePoints == null) {
        break missingId;
      }

      id = R.id.textViewRole;
      TextView textViewRole = ViewBindings.findChildViewById(rootView, id);
      if (textViewRole == null) {
        break missingId;
      }

      id = R.id.textViewSignature;
      TextView textViewSignature = ViewBindings.findChildViewById(rootView, id);
      if (textViewSignature == null) {
        break missingId;
      }

      // Last lookup; the constructor is reached only after it succeeds.
      id = R.id.textViewUsername;
      TextView textViewUsername = ViewBindings.findChildViewById(rootView, id);
      if (textViewUsername == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView, which is the type getRoot returns.
      return new WindowUserProfileBinding((ScrollView) rootView, buttonChangePassword, buttonLogout,
          imageViewAvatar, textViewChangeAvatar, textViewEditEmail, textViewEditNickname,
          textViewEditPhone, textViewEditSignature, textViewEmail, textViewIsDeveloper,
          textViewMembershipExpires, textViewNickname, textViewPhone, textViewPoints,
          textViewRechargePoints, textViewRole, textViewSignature, textViewUsername);
    }
    // getResourceName gives the full name, such as "com.pritatec.myapplication:id/textViewPoints". The
    // failure is thrown as a NullPointerException rather than returned as null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
