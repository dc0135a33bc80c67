/*
 * Binds the window_filelist layout, a RelativeLayout root with a RecyclerView and a TextView title
 * bar, both required. inflate creates the layout and passes the root to bind, which looks both ids
 * up and throws a NullPointerException naming the first one missing.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowFilelistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Although its id is title_bar, this field is a TextView, whereas the details binding binds
   * R.id.title_bar as a RelativeLayout; each lookup is cast to the type declared in its own
   * binding.
   */
  @NonNull
  public final TextView titleBar;

  private WindowFilelistBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView titleBar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowFilelistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowFilelistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the inflated root for bind; attaching happens below and needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.window_filelist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowFilelistBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its resource name.
    int id;
    // recycler_view is checked before title_bar, so when both are absent only recycler_view is
    // reported.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TextView titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws ClassCastException after both
      // lookups succeed.
      return new WindowFilelistBinding((RelativeLayout) rootView, recyclerView, titleBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
