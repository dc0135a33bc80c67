/*
 * Binds the window_web layout: a LinearLayout root holding a back icon, a menu button, a progress
 * bar, a title and a WebView. inflate creates the tree and attaches it only when asked, then bind
 * resolves the five children by id. bind stops at the first child that is absent and throws with
 * its resource name. The finished binding holds those views in public final fields for callers to
 * use.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final ImageView menuButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webview;

  /**
   * Only bind calls this, after all five lookups have returned views.
   */
  private WindowWebBinding(@NonNull LinearLayout rootView, @NonNull ImageView backIcon,
      @NonNull ImageView menuButton, @NonNull ProgressBar progressBar, @NonNull TextView title,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.menuButton = menuButton;
    this.progressBar = progressBar;
    this.title = title;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowWebBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of inflate so the returned view is always this layout's root, which
    // bind casts to LinearLayout.
    View root = inflater.inflate(R.layout.window_web, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WindowWebBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The order is back_icon, menu_button, progress_bar, title, webview; a layout missing
      // several of them reports the first.
      id = R.id.back_icon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = R.id.menu_button;
      ImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webview;
      // The WebView is looked up last, so a layout that lacks it and also lacks an earlier view
      // reports the earlier one.
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the layout's root is of another type.
      return new WindowWebBinding((LinearLayout) rootView, backIcon, menuButton, progressBar, title,
          webview);
    }
    // For a missing WebView this gives a name ending in id/webview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
