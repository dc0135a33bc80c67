package com.pritatec.myapplication.ui.store;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritatec.adapters.App10Adapter;
import com.pritatec.models.Appinfo10;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.databinding.WindowStoreBinding;
import com.pritatec.myapplication.public_function.PrefsStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Market sources. The list App10Adapter shows and edits: first the built-in source
 * (R.string.api_url) under the reserved title App10Adapter protects, then the user's sources
 * saved under custom_items. Switching, editing and deleting are App10Adapter's own; new_ico adds a
 * source.
 */
public class store extends AppCompatActivity {

    /**
     * The reserved title, the same literal App10Adapter compares against.
     */
    private static final String RESERVED_TITLE = "\u5b98\u65b9\u6e90";
    private static final String CUSTOM_ITEMS_KEY = "custom_items";

    private WindowStoreBinding binding;
    private PrefsStorage prefsStorage;
    private App10Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WindowStoreBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        prefsStorage = new PrefsStorage(this);

        List<Appinfo10> items = new ArrayList<>();
        items.add(new Appinfo10(RESERVED_TITLE, getString(R.string.api_url)));
        items.addAll(prefsStorage.getList(CUSTOM_ITEMS_KEY));

        adapter = new App10Adapter(this, items, prefsStorage);
        binding.itemList.setAdapter(adapter);

        binding.backIcon.setOnClickListener(v -> finish());
        binding.newIco.setOnClickListener(v -> showAddDialog());
    }

    /**
     * The same dialog and checks as App10Adapter's edit; the dialog stays open when a check fails.
     */
    private void showAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("添加源");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null, false);

        EditText titleInput = view.findViewById(R.id.input_title);
        EditText subtitleInput = view.findViewById(R.id.input_subtitle);

        builder.setView(view);
        builder.setPositiveButton("添加", null);
        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> {
            String newTitle = titleInput.getText().toString();
            String newSubtitle = subtitleInput.getText().toString();

            if (RESERVED_TITLE.equals(newTitle)) {
                Toast.makeText(this, "该名称不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newSubtitle.equals(getString(R.string.api_url))) {
                Toast.makeText(this, "地址不能为默认API URL", Toast.LENGTH_SHORT).show();
                return;
            }

            // addItem saves the user's sources under custom_items
            adapter.addItem(new Appinfo10(newTitle, newSubtitle));
            dialog.dismiss();
        });
    }
}
