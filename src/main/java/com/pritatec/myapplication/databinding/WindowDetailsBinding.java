/*
 * Gives callers typed references to the 24 child views of the window_details layout and its
 * RelativeLayout root, so no other code needs its own findViewById calls. Both inflate overloads
 * build the layout and hand its root to bind. bind looks up every required id in a fixed order and
 * calls the private constructor only once all of them are found. A missing id ends binding with a
 * NullPointerException that names it, so any instance that exists has every field set. After
 * construction the object holds nothing but these final references.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

public final class WindowDetailsBinding implements ViewBinding {
  /**
   * Private and reached through getRoot(); it is the same view object bind was given, only cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is named after its layout id in camel case, so R.id.add_button fills
   * addButton and R.id.user_avatar_image fills userAvatarImage; bind guarantees none of them is
   * null.
   */
  @NonNull
  public final ImageView addButton;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final LinearLayout bottomToolbar;

  @NonNull
  public final Button commentButton;

  @NonNull
  public final EditText commentInput;

  @NonNull
  public final LinearLayout commentSection;

  @NonNull
  public final TextView commentsTitle;

  @NonNull
  public final ImageView fullscreenImage;

  @NonNull
  public final FrameLayout fullscreenImageLayout;

  @NonNull
  public final ImageView likeButton;

  @NonNull
  public final TextView postComments;

  @NonNull
  public final LinearLayout postContent;

  @NonNull
  public final TextView postLikes;

  @NonNull
  public final TextView postTime;

  @NonNull
  public final TextView postViews;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final ImageView uploadedImage;

  /**
   * userAvatar is looked up as a CardView and userAvatarImage as a separate ImageView; both are
   * required, so the layout must keep both ids.
   */
  @NonNull
  public final CardView userAvatar;

  @NonNull
  public final ImageView userAvatarImage;

  @NonNull
  public final TextView userNickname;

  @NonNull
  public final TextView userSignature;

  /**
   * Private so that instances come only from bind; it stores each argument as given and does no
   * checking of its own, relying on bind to have rejected nulls.
   */
  private WindowDetailsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView addButton,
      @NonNull ImageView backButton, @NonNull LinearLayout bottomToolbar,
      @NonNull Button commentButton, @NonNull EditText commentInput,
      @NonNull LinearLayout commentSection, @NonNull TextView commentsTitle,
      @NonNull ImageView fullscreenImage, @NonNull FrameLayout fullscreenImageLayout,
      @NonNull ImageView likeButton, @NonNull TextView postComments,
      @NonNull LinearLayout postContent, @NonNull TextView postLikes, @NonNull TextView postTime,
      @NonNull TextView postViews, @NonNull ScrollView scrollView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull TextView title,
      @NonNull RelativeLayout titleBar, @NonNull ImageView uploadedImage,
      @NonNull CardView userAvatar, @NonNull ImageView userAvatarImage,
      @NonNull TextView userNickname, @NonNull TextView userSignature) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.backButton = backButton;
    this.bottomToolbar = bottomToolbar;
    this.commentButton = commentButton;
    this.commentInput = commentInput;
    this.commentSection = commentSection;
    this.commentsTitle = commentsTitle;
    this.fullscreenImage = fullscreenImage;
    this.fullscreenImageLayout = fullscreenImageLayout;
    this.likeButton = likeButton;
    this.postComments = postComments;
    this.postContent = postContent;
    this.postLikes = postLikes;
    this.postTime = postTime;
    this.postViews = postViews;
    this.scrollView = scrollView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.title = title;
    this.titleBar = titleBar;
    this.uploadedImage = uploadedImage;
    this.userAvatar = userAvatar;
    this.userAvatarImage = userAvatarImage;
    this.userNickname = userNickname;
    this.userSignature = userSignature;
  }

  /**
   * Narrows the ViewBinding return type from View to RelativeLayout, so callers get the concrete
   * root type without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WindowDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached and gets no layout params from a container;
    // attachToParent false keeps the overload below from calling addView on null.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WindowDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching: the parent still supplies layout params for the root,
    // and inflate returns the inflated root rather than the parent, which is the view bind must
    // receive and cast.
    View root = inflater.inflate(R.layout.window_details, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; the root is added as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if an id is missing the exception is thrown with the
    // root already added to the parent.
    return bind(root);
  }

  @NonNull
  public static WindowDetailsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its resource name.
    int id;
    // id is overwritten before every lookup, so when a lookup fails and breaks out it still holds
    // the failing id; for example, if add_button and back_button are found but bottom_toolbar is
    // not, id equals R.id.bottom_toolbar and the remaining 21 lookups are skipped.
    missingId: {
      id = R.id.add_button;
      // findChildViewById is generic, so the declared type ImageView decides the cast; a view with
      // this id of an unrelated class fails with ClassCastException rather than returning null.
      ImageView addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottom_toolbar;
      LinearLayout bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.comment_button;
      Button commentButton = ViewBindings.findChildViewById(rootView, id);
      if (commentButton == null) {
        break missingId;
      }

      id = R.id.comment_input;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.comment_section;
      LinearLayout commentSection = ViewBindings.findChildViewById(rootView, id);
      if (commentSection == null) {
        break missingId;
      }

      id = R.id.comments_title;
      TextView commentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (commentsTitle == null) {
        break missingId;
      }

      id = R.id.fullscreen_image;
      ImageView fullscreenImage = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenImage == null) {
        break missingId;
      }

      id = R.id.fullscreen_image_layout;
      FrameLayout fullscreenImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenImageLayout == null) {
        break missingId;
      }

      id = R.id.like_button;
      ImageView likeButton = ViewBindings.findChildViewById(rootView, id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.post_comments;
      TextView postComments = ViewBindings.findChildViewById(rootView, id);
      if (postComments == null) {
        break missingId;
      }

      id = R.id.post_content;
      LinearLayout postContent = ViewBindings.findChildViewById(rootView, id);
      if (postContent == null) {
        break missingId;
      }

      id = R.id.post_likes;
      TextView postLikes = ViewBindings.findChildViewById(rootView, id);
      if (postLikes == null) {
        break missingId;
      }

      id = R.id.post_time;
      TextView postTime = ViewBindings.findChildViewById(rootView, id);
      if (postTime == null) {
        break missingId;
      }

      id = R.id.post_views;
      TextView postViews = ViewBindings.findChildViewById(rootView, id);
      if (postViews == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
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

      id = R.id.title_bar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.uploaded_image;
      ImageView uploadedImage = ViewBindings.findChildViewById(rootView, id);
      if (uploadedImage == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      CardView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_avatar_image;
      ImageView userAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarImage == null) {
        break missingId;
      }

      id = R.id.user_nickname;
      TextView userNickname = ViewBindings.findChildViewById(rootView, id);
      if (userNickname == null) {
        break missingId;
      }

      id = R.id.user_signature;
      TextView userSignature = ViewBindings.findChildViewById(rootView, id);
      if (userSignature == null) {
        break missingId;
      }

      // Reached only after all 24 lookups succeed; the cast needs the view passed to bind to be a
      // RelativeLayout, so binding any other root class throws ClassCastException here.
      return new WindowDetailsBinding((RelativeLayout) rootView, addButton, backButton,
          bottomToolbar, commentButton, commentInput, commentSection, commentsTitle,
          fullscreenImage, fullscreenImageLayout, likeButton, postComments, postContent, postLikes,
          postTime, postViews, scrollView, swipeRefreshLayout, title, titleBar, uploadedImage,
          userAvatar, userAvatarImage, userNickname, userSignature);
    }
    // Produces a name such as "com.pritatec.myapplication:id/add_button", so the message identifies
    // the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported; ids later in the lookup order are never checked, so a
    // layout missing several ids fails with one name at a time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
