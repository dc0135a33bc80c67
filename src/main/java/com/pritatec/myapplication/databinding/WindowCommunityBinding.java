/*
 * Holds the window_community view tree: a ConstraintLayout root with a RecyclerView, a
 * SwipeRefreshLayout and a title TextView. Both inflate overloads create the tree and pass it to
 * bind; bind finds the three children by id in a fixed order and builds the holder only when all
 * exist. Otherwise a NullPointerException names the first id not found.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

/**
 * Immutable holder; the fields are set once by the private constructor.
 */
public final class WindowCommunityBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * RecyclerView that shows this window's list content.
     */
    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Pull-to-refresh container found by id beneath the root.
     */
    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final TextView title;

    private WindowCommunityBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The inflated root gets no layout params from a parent here.
     */
    @NonNull
    public static WindowCommunityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WindowCommunityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout params only; attach stays false so the layout root is
        // returned.
        View root = inflater.inflate(R.layout.window_community, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent, because the view is added here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WindowCommunityBinding bind(@NonNull View rootView) {
        // 依次查找子视图，缺少任一视图时抛出异常
        int id;
        // id is set before each lookup, so a break leaves it on the first missing view.
        missingId: {
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ConstraintLayout; another root type throws
            // ClassCastException.
            return new WindowCommunityBinding((ConstraintLayout) rootView, recyclerView,
                    swipeRefreshLayout, title);
        }
        // For example, if recyclerView is found but swipeRefreshLayout is not, id still holds
        // R.id.swipeRefreshLayout and that name is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
