/*
 * Binds the search layout: a ConstraintLayout root with an ImageView, a RecyclerView for results
 * and a TextView for result text. inflate builds the tree and hands it to bind, which finds the
 * three children by id in order and builds the holder only when all are present. A missing child
 * ends in a NullPointerException that names its id.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

/**
 * Immutable holder; the view references are fixed once bind succeeds.
 */
public final class SearchBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView3;

    /**
     * List that shows the search results.
     */
    @NonNull
    public final RecyclerView searchRecyclerView;

    /**
     * Text tied to the search result display.
     */
    @NonNull
    public final TextView searchResultText;

    /**
     * Private, so instances come only from bind after all lookups succeed.
     */
    private SearchBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView3,
                          @NonNull RecyclerView searchRecyclerView, @NonNull TextView searchResultText) {
        this.rootView = rootView;
        this.imageView3 = imageView3;
        this.searchRecyclerView = searchRecyclerView;
        this.searchResultText = searchResultText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The inflated root gets no layout params, since no parent is given.
     */
    @NonNull
    public static SearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                        boolean attachToParent) {
        // The parent supplies layout params while attach stays false, so the returned view is the
        // layout root.
        View root = inflater.inflate(R.layout.search, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, because the view is added here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SearchBinding bind(@NonNull View rootView) {
        // 依次查找子视图，缺少任一视图时抛出异常
        int id;
        // Each id is set before its lookup, so a break leaves id on the first view not found.
        missingId: {
            id = R.id.imageView3;
            ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
            if (imageView3 == null) {
                break missingId;
            }

            id = R.id.searchRecyclerView;
            RecyclerView searchRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (searchRecyclerView == null) {
                break missingId;
            }

            id = R.id.searchResultText;
            TextView searchResultText = ViewBindings.findChildViewById(rootView, id);
            if (searchResultText == null) {
                break missingId;
            }

            // The cast needs the layout root to be a ConstraintLayout; another root type throws
            // ClassCastException.
            return new SearchBinding((ConstraintLayout) rootView, imageView3, searchRecyclerView,
                    searchResultText);
        }
        // For example, if imageView3 is found but searchRecyclerView is not, id still equals
        // R.id.searchRecyclerView and that resource name goes into the error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
