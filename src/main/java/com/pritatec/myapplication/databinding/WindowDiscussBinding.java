/*
 * Binds the window_discuss layout: a LinearLayout root with five required children, among them a
 * RecyclerView and a SwipeRefreshLayout. inflate creates the layout and passes its root to bind.
 * bind finds each child by id in field order and builds the binding only when all five exist;
 * otherwise it throws a NullPointerException naming the first missing id.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowDiscussBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final ImageView newIco;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView title;

  private WindowDiscussBinding(@NonNull LinearLayout rootView, @NonNull ImageView backIcon,
      @NonNull ImageView newIco, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.newIco = newIco;
    this.recyclerView = recyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowDiscussBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowDiscussBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is done below by
    // addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.window_discuss, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowDiscussBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its resource name.
    int id;
    // Lookup order is back_icon, new_ico, recycler_view, swipe_refresh_layout, title; if new_ico
    // is absent, id holds R.id.new_ico at the break and the last three ids are never looked up.
    missingId: {
      id = R.id.back_icon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = R.id.new_ico;
      ImageView newIco = ViewBindings.findChildViewById(rootView, id);
      if (newIco == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout; a root of another class passes every lookup and then
      // fails this cast with ClassCastException.
      return new WindowDiscussBinding((LinearLayout) rootView, backIcon, newIco, recyclerView,
          swipeRefreshLayout, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only the id that failed, such as
    // com.pritatec.myapplication:id/recycler_view, resolved from the root's own resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
