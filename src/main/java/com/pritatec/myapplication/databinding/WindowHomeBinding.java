/*
 * Inflates the home window's layout and hands its search box and two lists to callers as final
 * fields of one binding object. Both inflate overloads go through bind, which is the single place
 * that looks the views up and the only caller of the private constructor.
 */
package com.pritatec.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritatec.myapplication.R;

/**
 * Binding for the home window: the featured list, the top-apps carousel and the search box. It is
 * created only when all three views are found, so its fields are never null.
 */
public final class WindowHomeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final EditText editTextText;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final RecyclerView recyclerViewHorizontal;

    private WindowHomeBinding(@NonNull ConstraintLayout rootView, @NonNull EditText editTextText,
            @NonNull RecyclerView recyclerView, @NonNull RecyclerView recyclerViewHorizontal) {
        this.rootView = rootView;
        this.editTextText = editTextText;
        this.recyclerView = recyclerView;
        this.recyclerViewHorizontal = recyclerViewHorizontal;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WindowHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must put getRoot() on
        // screen itself, for example with setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WindowHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here makes inflate return the layout's own root rather than the parent,
        // which bind needs for its ConstraintLayout cast; any attaching is done by hand below.
        View root = inflater.inflate(R.layout.window_home, parent, false);
        // attachToParent may only be true when parent is non-null, since parent is dereferenced
        // here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WindowHomeBinding bind(@NonNull View rootView) {
        // 依次查找子视图，缺少任一视图时抛出异常
        int id;
        // Each failed lookup leaves the block with id still set to that view's id. The error below
        // therefore names the first missing view, checked in the order editTextText, recyclerView,
        // recyclerViewHorizontal.
        missingId: {
            id = R.id.editTextText;
            EditText editTextText = ViewBindings.findChildViewById(rootView, id);
            if (editTextText == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.recyclerViewHorizontal;
            RecyclerView recyclerViewHorizontal = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewHorizontal == null) {
                break missingId;
            }

            // Assumes the layout's root element is a ConstraintLayout; any other root type fails
            // this cast with ClassCastException.
            return new WindowHomeBinding((ConstraintLayout) rootView, editTextText, recyclerView,
                    recyclerViewHorizontal);
        }
        // getResourceName gives the full "package:type/entry" form, for example
        // "com.pritatec.myapplication:id/recyclerView" when the list is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
