/*
 * Backs a single-choice list of source entries, each a title plus an address, where the checked
 * row is the one whose address matches the value stored under "api_url". Tapping a different row
 * asks for confirmation, stores that row's address and relaunches the app's launch activity. Rows
 * titled with the reserved built-in string have their edit and delete icons hidden. Adding,
 * editing and deleting all change the shared items list in place, refresh the views, then save
 * every entry except the built-in-titled ones to PrefsStorage under one key, with selectedPosition
 * kept in step with deletions.
 */
package com.pritatec.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatec.models.Appinfo10;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;

import java.util.ArrayList;
import java.util.List;

public class App10Adapter extends BaseAdapter {
    private Context context;
    private List<Appinfo10> items;
    /**
     * -1 means no row is checked, which stays so when no item's subtitle matches the stored
     * address.
     */
    private int selectedPosition = -1;
    /**
     * Single key under which the filtered list of user-added entries is saved and overwritten on
     * every change.
     */
    private static final String CUSTOM_ITEMS_KEY = "custom_items";
    private PrefsStorage prefsStorage;

    public App10Adapter(Context context, List<Appinfo10> items, PrefsStorage prefsStorage) {
        this.context = context;
        this.items = items;
        this.prefsStorage = prefsStorage;
        String url;
        // Falls back to the bundled default address resource when nothing is stored, so on first
        // use the row whose subtitle equals that default is checked.
        url = prefsStorage.getString("api_url",context.getString(R.string.api_url));
        // The first match wins; with duplicate subtitles only the lowest index is checked.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSubtitle().equals(url)) {
                selectedPosition = i;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only moves the marker; the radio buttons redraw after the caller triggers
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Returns the backing list itself, so changes made through it skip both the refresh and the
     * save done by addItem.
     */
    public List<Appinfo10> getItems() {
        return items;
    }

    /**
     * items is the caller's list and must be mutable, since add and remove act on it directly.
     */
    public void addItem(Appinfo10 item) {
        items.add(item);
        notifyDataSetChanged();

        // Built-in-titled entries are left out of the saved list, so only user-added entries
        // persist; for example items [built-in, A, B] saves [A, B].
        List<Appinfo10> customItemsOnly = new ArrayList<>();
        for (Appinfo10 existingItem : items) {
            if (!"\u5b98\u65b9\u6e90".equals(existingItem.getTitle())) {
                customItemsOnly.add(existingItem);
            }
        }
        prefsStorage.saveList(CUSTOM_ITEMS_KEY, customItemsOnly);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old views, so every text, check state, visibility and listener
        // below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }

        TextView title = convertView.findViewById(R.id.item_title);
        TextView subtitle = convertView.findViewById(R.id.item_subtitle);
        RadioButton radioButton = convertView.findViewById(R.id.item_radio_button);
        ImageView editIcon = convertView.findViewById(R.id.edit_icon);
        ImageView delIcon = convertView.findViewById(R.id.del_icon);

        Appinfo10 item = items.get(position);
        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());
        radioButton.setChecked(position == selectedPosition);

        convertView.setOnClickListener(v -> {
            // Tapping the row that is already checked does nothing.
            if (position == selectedPosition) return;

            new AlertDialog.Builder(context)
                    .setTitle("\u5207\u6362\u6e90")
                    .setMessage("\u662f\u5426\u5207\u6362\u5230 " + item.getTitle() + "\uff0c\u91cd\u542fAPP\u540e\u751f\u6548")
                    .setPositiveButton("\u91cd\u542fAPP", (dialog, which) -> {
                        // The address is stored before the relaunch so the restarted app reads the
                        // new value, and the radio change shows at once.
                        prefsStorage.putString("api_url",item.getSubtitle());
                        selectedPosition = position;
                        notifyDataSetChanged();

                        // getLaunchIntentForPackage can return null; then the address is still
                        // saved but no restart happens.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        }
                    })
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
        });

        // Visibility is set in both branches because a recycled row may still show the other
        // state.
        if ("\u5b98\u65b9\u6e90".equals(item.getTitle())) {
            editIcon.setVisibility(View.GONE);
            delIcon.setVisibility(View.GONE);
        } else {
            editIcon.setVisibility(View.VISIBLE);
            delIcon.setVisibility(View.VISIBLE);

            editIcon.setOnClickListener(v -> showEditDialog(position));

            delIcon.setOnClickListener(v -> {
                // The checked row cannot be deleted, so selectedPosition never points at a removed
                // item.
                if (position == selectedPosition) {
                    Toast.makeText(context, "\u6e90\u5730\u5740\u6b63\u5728\u88ab\u4f7f\u7528\uff0c\u65e0\u6cd5\u5220\u9664", Toast.LENGTH_SHORT).show();
                    return;
                }

                new AlertDialog.Builder(context)
                        .setTitle("\u5220\u9664\u6e90")
                        .setMessage("\u786e\u5b9a\u8981\u5220\u9664 " + item.getTitle() + " \u5417\uff1f")
                        .setPositiveButton("\u5220\u9664", (dialog, which) -> {
                            items.remove(position);
                            // keep the selection on the same item after the list shifts
                            if (position < selectedPosition) {
                                // For example, with row 3 checked and row 1 deleted, the checked
                                // item now sits at index 2.
                                selectedPosition--;
                            }
                            notifyDataSetChanged();

                            // Same filtering as in addItem, so the saved list mirrors the list
                            // after removal.
                            List<Appinfo10> customItemsOnly = new ArrayList<>();
                            for (Appinfo10 existingItem : items) {
                                if (!"\u5b98\u65b9\u6e90".equals(existingItem.getTitle())) {
                                    customItemsOnly.add(existingItem);
                                }
                            }
                            prefsStorage.saveList(CUSTOM_ITEMS_KEY, customItemsOnly);
                        })
                        .setNegativeButton("\u53d6\u6d88", null)
                        .show();
            });
        }

        return convertView;
    }

    /**
     * Edits the Appinfo10 object in place, so the same instance in items shows the change without
     * being reinserted.
     */
    private void showEditDialog(int position) {
        Appinfo10 item = items.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("\u7f16\u8f91\u6e90");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_item, null, false);

        EditText titleInput = view.findViewById(R.id.input_title);
        EditText subtitleInput = view.findViewById(R.id.input_subtitle);

        titleInput.setText(item.getTitle());
        subtitleInput.setText(item.getSubtitle());

        builder.setView(view);

        // A null listener here lets the click handler set after show replace the default one, so
        // failed checks leave the dialog open.
        builder.setPositiveButton("\u4fdd\u5b58", null);
        builder.setNegativeButton("\u53d6\u6d88", (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton only returns the button once the dialog has been shown, so this must follow
        // show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> {
            String newTitle = titleInput.getText().toString();
            String newSubtitle = subtitleInput.getText().toString();

            // Renaming to the built-in title is refused, since such a row would lose its icons and
            // be dropped from the saved list.
            if ("\u5b98\u65b9\u6e90".equals(newTitle)) {
                Toast.makeText(context, "\u540d\u79f0\u4e0d\u80fd\u4e3a\u201c\u5b98\u65b9\u6e90\u201d", Toast.LENGTH_SHORT).show();
                return;
            }

            // Exact string comparison against the bundled default address.
            if (newSubtitle.equals(context.getString(R.string.api_url))) {
                Toast.makeText(context, "\u5730\u5740\u4e0d\u80fd\u4e3a\u9ed8\u8ba4API URL", Toast.LENGTH_SHORT).show();
                return;
            }

            item.setTitle(newTitle);
            item.setSubtitle(newSubtitle);
            notifyDataSetChanged();

            List<Appinfo10> customItemsOnly = new ArrayList<>();
            for (Appinfo10 existingItem : items) {
                if (!"\u5b98\u65b9\u6e90".equals(existingItem.getTitle())) {
                    customItemsOnly.add(existingItem);
                }
            }
            prefsStorage.saveList(CUSTOM_ITEMS_KEY, customItemsOnly);

            // Closed only after the checks pass and the list is saved.
            dialog.dismiss();
        });
    }
}
