/*
 * newInstance puts the notice text into the fragment's argument bundle. onCreateDialog reads the
 * text back, inflates the notice layout with it, and wraps that in an AlertDialog with a close
 * button and a button that saves the text through PrefsStorage.
 */
package com.pritatec.myapplication.public_function;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pritatec.myapplication.R;

/**
 * Shows the server's notice. "不再提示" stores the text under pref "notice", so MainActivity skips
 * this same notice next time; a changed notice is shown again.
 */
public class NoticeDialog extends DialogFragment {

    private static final String ARG_NOTICE = "notice";

    /**
     * The text is stored in the arguments rather than a field, so it survives when the system
     * re-creates the fragment, for example after rotation.
     */
    public static NoticeDialog newInstance(String notice) {
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NOTICE, notice);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing bundle or key falls back to an empty string, so the dialog still opens;
        // pressing 不再提示 then stores the empty string.
        final String notice = getArguments() != null ? getArguments().getString(ARG_NOTICE, "") : "";

        View view = requireActivity().getLayoutInflater().inflate(R.layout.notice, null);
        TextView content = view.findViewById(R.id.notice_content);
        content.setText(notice);

        // Both buttons close the dialog, but only the negative one writes the pref, so 关闭 lets the
        // same notice appear again next time.
        return new AlertDialog.Builder(requireContext())
                .setTitle("公告")
                .setView(view)
                .setPositiveButton("关闭", null)
                .setNegativeButton("不再提示", (d, which) ->
                        new PrefsStorage(requireContext()).putString("notice", notice))
                .create();
    }
}
