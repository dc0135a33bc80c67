/*
 * Shows a RecyclerView of AppInfo1 entries, each with an icon loaded by Glide, text fields and an
 * action button. The button checks whether the entry's param2 package is installed: if so it
 * launches it, preferring the activity named by param3 when the package declares one by that name;
 * if not it opens AppInfoActivity with install set to "true". Tapping the row itself opens
 * AppInfoActivity with install "false". The context field is captured during binding and used by
 * isAppInstalled and the launch paths, and addItems, removeItem and clear change the list and send
 * matching range notifications.
 */
package com.pritatec.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pritatec.models.AppInfo1;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.ui.appinfo.AppInfoActivity;

import java.util.List;

public class App1Adapter extends RecyclerView.Adapter<App1Adapter.AppViewHolder> {

    private List<AppInfo1> appList;
    /**
     * Null until the first bind, then set from each bound view's context.
     */
    private Context context ;

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView appDescription;
        TextView appinfo;
        Button appInstall;

        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            appDescription = itemView.findViewById(R.id.app_description);
            appinfo = itemView.findViewById(R.id.app_info);
            appInstall = itemView.findViewById(R.id.app_install);
            // getAdapterPosition can be NO_POSITION while an update is pending, so the guard keeps
            // -1 from being used as an index.
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int position = getAdapterPosition();
                    AppInfo1 app = appList.get(position);
                    String message = "\u4f60\u70b9\u51fb\u4e86\u5217\u8868\u9879\uff0c\u5e94\u7528\u540d\u79f0\uff1a" + app.getName();
                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public App1Adapter(List<AppInfo1> appList) {
        this.appList = appList;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_list1, parent, false);
        return new AppViewHolder(view);
    }

    public boolean isAppInstalled(String packageName) {
        // Returns false before any row has been bound, because context is only assigned in
        // onBindViewHolder.
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppInfo1 app = appList.get(position);
        context = holder.itemView.getContext();
        holder.appName.setText(app.getName());
        holder.appDescription.setText(app.getDescription());
        holder.appinfo.setText(app.getappinfo());
        holder.appInstall.setText(app.getTitle());


        // The style follows the model's title string, not the current install state; both branches
        // set a background so recycled holders do not keep a stale one.
        if ("\u6253\u5f00".equals(app.getTitle()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.appInstall.setBackgroundResource(R.drawable.button_style2);
        } else {
            holder.appInstall.setBackgroundResource(R.drawable.button_style);
        }


        Glide.with(holder.itemView.getContext())
                .load(app.getIconUrl())
                .into(holder.appIcon);

        // The button text is rewritten on tap to match the install state found at click time.
        holder.appInstall.setOnClickListener(v -> {
            String packageName = app.getParam2();
            String className = app.getParam3();

            if (isAppInstalled(packageName)) {
                holder.appInstall.setText("\u6253\u5f00");

                Intent intent = null;

                // 判断是否有指定的启动类型
                if (className != null && !className.isEmpty() && !className.equals("null")) {
                    // The literal string "null" is treated the same as a missing or empty class
                    // name.
                    try {
                        // 尝试从包名和className构建Intent
                        Context context = v.getContext();
                        PackageManager pm = context.getPackageManager();
                        // A NameNotFoundException here means the package disappeared between the
                        // install check and this lookup.
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                        // 检查包是否包含与className匹配的活动
                        if (packageInfo.activities != null) {
                            for (ActivityInfo activity : packageInfo.activities) {
                                // Exact match against the activity names the package declares, so
                                // param3 must be the full class name.
                                if (activity.name.equals(className)) {
                                    intent = new Intent();
                                    intent.setComponent(new ComponentName(packageName, className));
                                    break;
                                }
                            }
                        }

                        // 如果没有找到匹配的活动，回退到默认启动方式
                        if (intent == null) {
                            intent = pm.getLaunchIntentForPackage(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(v.getContext(), "\u65e0\u6cd5\u627e\u5230\u5e94\u7528", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // 使用默认启动方式
                    intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                }

                if (intent != null) {
                    // Started with the shared context field set during binding.
                    context.startActivity(intent);
                } else {
                    Toast.makeText(v.getContext(), "\u65e0\u6cd5\u542f\u52a8\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }
            } else {
                // 应用未安装，执行安装逻辑
                holder.appInstall.setText("\u5b89\u88c5");

                // All extras are strings, including the install flag "true" or "false".
                Intent intent = new Intent(context, AppInfoActivity.class);
                intent.putExtra("getParam1", app.getParam1());
                intent.putExtra("getParam2", app.getParam2());
                intent.putExtra("getParam3", app.getParam3());
                intent.putExtra("install","true");
                context.startActivity(intent);
            }
        });


       // Set on each bind so the tap opens details for the entry bound at this moment.
       holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent (context, AppInfoActivity.class);
            intent.putExtra("getParam1", app.getParam1());
            intent.putExtra("getParam2", app.getParam2());
            intent.putExtra("getParam3", app.getParam3());
            intent.putExtra("install","false");
            context.startActivity(intent);
       });

    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    public void addItems(List<AppInfo1> newApps) {
        // New rows start at the old size; for example 5 items plus 3 new ones notifies positions 5
        // to 7.
        int startPosition = appList.size();
        appList.addAll(newApps);
        notifyItemRangeInserted(startPosition, newApps.size());
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored with no notification.
        if (position >= 0 && position < appList.size()) {
            appList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The count is read before clearing, since the size is 0 afterwards.
        int itemCount = appList.size();
        appList.clear();
        notifyItemRangeRemoved(0, itemCount);
    }


}
