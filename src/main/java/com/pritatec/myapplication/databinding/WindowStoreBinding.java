/*
 * Binds the window_store layout. inflate builds its view tree, attaches it to a parent only when
 * asked, and passes the root to bind. bind looks up four children by id and keeps them, with the
 * LinearLayout root, in final fields. bind either returns a complete binding or throws, naming the
 * first child it could not find.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowStoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final ListView itemList;

  @NonNull
  public final ImageView newIco;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, after all four lookups have succeeded.
   */
  private WindowStoreBinding(@NonNull LinearLayout rootView, @NonNull ImageView backIcon,
      @NonNull ListView itemList, @NonNull ImageView newIco, @NonNull TextView title) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.itemList = itemList;
    this.newIco = newIco;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching separately keeps the inflated
    // value the layout's own view, which bind expects as its root.
    View root = inflater.inflate(R.layout.window_store, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowStoreBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Checked in the order back_icon, item_list, new_ico, title; the first miss stops the
      // search, so later views are never looked up.
      id = R.id.back_icon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = R.id.item_list;
      ListView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.new_ico;
      ImageView newIco = ViewBindings.findChildViewById(rootView, id);
      if (newIco == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new WindowStoreBinding((LinearLayout) rootView, backIcon, itemList, newIco, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the first missing view by its full resource name, for example
    // "com.pritatec.myapplication:id/item_list" when the list is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
