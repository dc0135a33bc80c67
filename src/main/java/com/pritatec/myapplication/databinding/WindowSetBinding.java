/*
 * Wraps the views of the window_set layout in one object. inflate builds the view tree from that
 * layout, adds it to a parent only on request, and hands the root to bind. bind finds seven
 * required child views by id and stores them in final fields. Either every lookup succeeds and the
 * private constructor runs, or bind throws before any binding exists, so callers never get a
 * partly filled instance.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

/**
 * The root is private behind getRoot, while the child views are public final fields set once by
 * the constructor.
 */
public final class WindowSetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout about;

  @NonNull
  public final LinearLayout checkNewVersion;

  @NonNull
  public final LinearLayout clearCache;

  @NonNull
  public final TextView clearCacheText;

  @NonNull
  public final LinearLayout feedback;

  @NonNull
  public final Switch switchAutoUpdate;

  @NonNull
  public final Switch switchDeletePackage;

  /**
   * Private so that bind is the only path that creates an instance, and it gets there only after
   * every lookup has returned a view.
   */
  private WindowSetBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout about,
      @NonNull LinearLayout checkNewVersion, @NonNull LinearLayout clearCache,
      @NonNull TextView clearCacheText, @NonNull LinearLayout feedback,
      @NonNull Switch switchAutoUpdate, @NonNull Switch switchDeletePackage) {
    this.rootView = rootView;
    this.about = about;
    this.checkNewVersion = checkNewVersion;
    this.clearCache = clearCache;
    this.clearCacheText = clearCacheText;
    this.feedback = feedback;
    this.switchAutoUpdate = switchAutoUpdate;
    this.switchDeletePackage = switchDeletePackage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowSetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the parent supply layout parameters for the root. Attaching is done
    // separately below so that bind always receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.window_set, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowSetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one,
      // starting with about, is named in the exception.
      id = R.id.about;
      LinearLayout about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.check_new_version;
      LinearLayout checkNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (checkNewVersion == null) {
        break missingId;
      }

      id = R.id.clear_cache;
      LinearLayout clearCache = ViewBindings.findChildViewById(rootView, id);
      if (clearCache == null) {
        break missingId;
      }

      id = R.id.clear_cache_text;
      TextView clearCacheText = ViewBindings.findChildViewById(rootView, id);
      if (clearCacheText == null) {
        break missingId;
      }

      id = R.id.feedback;
      LinearLayout feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.switch_auto_update;
      Switch switchAutoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoUpdate == null) {
        break missingId;
      }

      id = R.id.switch_delete_package;
      Switch switchDeletePackage = ViewBindings.findChildViewById(rootView, id);
      if (switchDeletePackage == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, so binding a view of another type fails here with a
      // ClassCastException even if every child was found.
      return new WindowSetBinding((LinearLayout) rootView, about, checkNewVersion, clearCache,
          clearCacheText, feedback, switchAutoUpdate, switchDeletePackage);
    }
    // Reached only through a break, with id holding the first id whose lookup returned null. For
    // example, a layout lacking clear_cache_text throws with a name ending in id/clear_cache_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
