/*
 * Shows the regular files of the Mofang folder on external storage as rows in a RecyclerView, with
 * install for APKs and delete for any file. onCreate creates the adapter first, then loadFiles
 * refills the shared files list from disk and tells the adapter to redraw. The adapter reads that
 * same list by position for each row. After a confirmed delete, the dialog calls loadFiles again,
 * so the rows follow what is on disk rather than removing one entry by hand.
 */
package com.pritatec.myapplication.ui.filelist;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowFilelistBinding;
import com.pritatec.myapplication.public_function.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Download manager: the files in external storage Mofang/, where FileDownloader saves, newest
 * first. Each row shows an icon for the file type, the name and the size; an APK can be installed,
 * any file deleted.
 */
public class filelist extends AppCompatActivity {

    private WindowFilelistBinding binding;
    /**
     * Holds the rows in display order; loadFiles is the only method that writes it, and every
     * adapter callback reads it.
     */
    private final List<File> files = new ArrayList<>();
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WindowFilelistBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The adapter must exist before loadFiles runs, because loadFiles ends by calling
        // notifyDataSetChanged on it.
        adapter = new FileAdapter();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);

        loadFiles();
        // The toast checks the list after the first load only; a folder emptied later by deletes
        // shows no toast.
        if (files.isEmpty()) {
            Toast.makeText(this, "暂无下载文件", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFiles() {
        // The list is cleared first so a reload after a delete does not keep the old entries next
        // to the new ones.
        files.clear();
        File directory = new File(Environment.getExternalStorageDirectory(), "Mofang");
        // listFiles returns null when the folder does not exist or cannot be read; the null check
        // below then leaves the list empty.
        File[] list = directory.listFiles();
        if (list != null) {
            for (File file : list) {
                // Subfolders and other non-regular entries are skipped, so only files get rows.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        // 最新下载的文件在前
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // The whole list is redrawn at once because any number of entries may have changed between
        // loads.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the text after the last dot, lowercased, or an empty string when there is no dot:
     * "a.tar.gz" gives "gz", "Photo.JPG" gives "jpg", "README" gives "", and ".nomedia" gives
     * "nomedia".
     */
    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * The ic_*_icon drawable for a file's extension; ic_unknown_icon for any other.
     */
    static int iconFor(File file) {
        // The extension is never null, so the switch cannot throw; a name with no extension gives
        // "" and falls through to default.
        switch (extension(file)) {
            case "apk":
                return R.drawable.ic_apk_icon;
            case "xapk":
                return R.drawable.ic_xapk_icon;
            case "mp3": case "wav": case "flac": case "aac": case "ogg": case "m4a":
                return R.drawable.ic_audio_icon;
            case "mp4": case "mkv": case "avi": case "mov": case "3gp": case "flv":
                return R.drawable.ic_video_icon;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return R.drawable.ic_image_icon;
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return R.drawable.ic_zip_icon;
            case "txt": case "log":
                return R.drawable.ic_txt_icon;
            case "pdf":
                return R.drawable.ic_pdf_icon;
            case "doc": case "docx":
                return R.drawable.ic_word_icon;
            case "xls": case "xlsx":
                return R.drawable.ic_excel_icon;
            case "ppt": case "pptx":
                return R.drawable.ic_ppt_icon;
            case "csv":
                return R.drawable.ic_csv_icon;
            case "html": case "htm":
                return R.drawable.ic_html_icon;
            case "json":
                return R.drawable.ic_json_icon;
            case "xml":
                return R.drawable.ic_xml_icon;
            case "rtf":
                return R.drawable.ic_rtf_icon;
            default:
                return R.drawable.ic_unknown_icon;
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The File for this position is captured by the click lambdas below, so each button
            // acts on its own row's file.
            File file = files.get(position);
            Context context = holder.itemView.getContext();

            holder.icon.setImageResource(iconFor(file));
            holder.name.setText(file.getName());
            holder.size.setText(Formatter.formatFileSize(context, file.length()));

            // 只有APK显示安装按钮
            if ("apk".equals(extension(file))) {
                // Row views are recycled, so both branches set the visibility; otherwise a view
                // reused from an APK row would keep its install button.
                holder.installButton.setVisibility(View.VISIBLE);
                // The APK check here uses only the extension, so "app.APK" counts too after
                // lowercasing, while an "xapk" file gets no button.
                holder.installButton.setOnClickListener(v -> FileDownloader.installApk(filelist.this, file));
            } else {
                holder.installButton.setVisibility(View.GONE);
            }

            // The listener is set again on every bind so a recycled view never deletes the file of
            // the row it showed before.
            holder.deleteButton.setOnClickListener(v -> new AlertDialog.Builder(filelist.this)
                    .setTitle("删除文件")
                    .setMessage("确定要删除 " + file.getName() + " 吗？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        // delete returns false rather than throwing when the file cannot be
                        // removed, and that picks the failure toast.
                        if (file.delete()) {
                            Toast.makeText(filelist.this, "已删除", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(filelist.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                        // Reloads in both outcomes, so the list matches the disk even when the
                        // delete failed or the file was already gone.
                        loadFiles();
                    })
                    .setNegativeButton("取消", null)
                    .show());
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;
            TextView size;
            Button installButton;
            Button deleteButton;

            /**
             * The views are looked up once per holder and reused on every bind.
             */
            ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                name = itemView.findViewById(R.id.title);
                size = itemView.findViewById(R.id.subtitle);
                installButton = itemView.findViewById(R.id.install_button);
                deleteButton = itemView.findViewById(R.id.delete_button);
            }
        }
    }
}
