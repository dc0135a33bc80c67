/*
 * Binds the window_comment layout: a ConstraintLayout root holding a comment input field, a
 * ListView of comments, a title, a rating spinner, a send button and a SwipeRefreshLayout. Both
 * inflate overloads build the view tree and pass it to bind, which looks up the six children by id
 * in order and builds the holder only when all are present. Otherwise a NullPointerException names
 * the first missing id. The bound views are exposed as public final fields.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

/**
 * The instance is immutable; the view references do not change after bind.
 */
public final class WindowCommentBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Editable field where the comment text is typed.
     */
    @NonNull
    public final EditText commentInput;

    /**
     * ListView that displays the comments.
     */
    @NonNull
    public final ListView commentListView;

    @NonNull
    public final TextView commentTitle;

    /**
     * Spinner used to pick a rating.
     */
    @NonNull
    public final Spinner ratingSpinner;

    @NonNull
    public final Button sendCommentButton;

    /**
     * Pull-to-refresh container within this layout.
     */
    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Private, so the only way to get an instance is through a bind that found every view.
     */
    private WindowCommentBinding(@NonNull ConstraintLayout rootView, @NonNull EditText commentInput,
                                 @NonNull ListView commentListView, @NonNull TextView commentTitle,
                                 @NonNull Spinner ratingSpinner, @NonNull Button sendCommentButton,
                                 @NonNull SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = rootView;
        this.commentInput = commentInput;
        this.commentListView = commentListView;
        this.commentTitle = commentTitle;
        this.ratingSpinner = ratingSpinner;
        this.sendCommentButton = sendCommentButton;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent means the inflated root gets no layout params until it is added somewhere.
     */
    @NonNull
    public static WindowCommentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WindowCommentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The parent provides layout params while attach stays false, so the returned view is the
        // layout root, not the parent.
        View root = inflater.inflate(R.layout.window_comment, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, because the view is added here by
            // hand.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WindowCommentBinding bind(@NonNull View rootView) {
        // 依次查找子视图，缺少任一视图时抛出异常
        int id;
        // Before each search id takes the next view's id, so a break leaves it on the first
        // missing one and skips the rest.
        missingId: {
            id = R.id.commentInput;
            EditText commentInput = ViewBindings.findChildViewById(rootView, id);
            if (commentInput == null) {
                break missingId;
            }

            id = R.id.commentListView;
            ListView commentListView = ViewBindings.findChildViewById(rootView, id);
            if (commentListView == null) {
                break missingId;
            }

            id = R.id.commentTitle;
            TextView commentTitle = ViewBindings.findChildViewById(rootView, id);
            if (commentTitle == null) {
                break missingId;
            }

            id = R.id.ratingSpinner;
            Spinner ratingSpinner = ViewBindings.findChildViewById(rootView, id);
            if (ratingSpinner == null) {
                break missingId;
            }

            id = R.id.sendCommentButton;
            Button sendCommentButton = ViewBindings.findChildViewById(rootView, id);
            if (sendCommentButton == null) {
                break missingId;
            }

            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout; any other type throws ClassCastException on
            // this cast.
            return new WindowCommentBinding((ConstraintLayout) rootView, commentInput, commentListView,
                    commentTitle, ratingSpinner, sendCommentButton, swipeRefreshLayout);
        }
        // For example, if the first five views exist but swipeRefreshLayout does not, id still
        // equals R.id.swipeRefreshLayout and its full name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
