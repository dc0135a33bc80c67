/*
 * Binds AppInfo1 items to home_list1 rows showing an icon, three texts and an action button whose
 * label is the item's title. Clicking the button checks at that moment whether the package named
 * by param2 is installed. If it is, the app is launched, through the activity named by param3 when
 * that package declares it, or else through its default launch intent. If it is not installed,
 * AppInfoActivity opens with install "true", while a tap on the row opens it with "false". The
 * context field is taken from the most recently bound view and is shared by isAppInstalled and
 * both launch paths, so those only work after at least one bind.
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

public class App5Adapter extends RecyclerView.Adapter<App5Adapter.AppViewHolder> {

    /**
     * This field is null until the first onBindViewHolder call, and after that it holds the
     * context of whichever view was bound last.
     */
    private Context context;
    private List<AppInfo1> appList;

    public App5Adapter(List<AppInfo1> appList) {
        this.appList = appList;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_list1, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Returns false either when no row has been bound yet, because context is still null, or when
     * PackageManager throws NameNotFoundException for the name. Otherwise it returns true.
     */
    public boolean isAppInstalled(String packageName) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // 尝试获取包的信息，如果包不存在，会抛出NameNotFoundException
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // Each bind overwrites the shared context that isAppInstalled and the click handlers use
        // later.
        context = holder.itemView.getContext();
        AppInfo1 appInfo = appList.get(position);

        holder.appName.setText(appInfo.getName());
        holder.appDescription.setText(appInfo.getDescription());
        holder.appinfo.setText(appInfo.getappinfo());
        holder.appInstall.setText(appInfo.getTitle());
        // Picks button_style2 only when the title equals the label the click handler sets for an
        // installed app and the SDK is at least JELLY_BEAN; in every other case it uses
        // button_style. The background is chosen only here, so a label change on click does not
        // restyle the button until the row is bound again.
        if ("打开".equals(appInfo.getTitle()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            holder.appInstall.setBackgroundResource(R.drawable.button_style2);
        } else {
            holder.appInstall.setBackgroundResource(R.drawable.button_style);
        }


        Glide.with(holder.itemView.getContext())
                .load(appInfo.getIconUrl())
                .into(holder.appIcon);

        // 设置按钮点击事件
        holder.appInstall.setOnClickListener(v -> {
            String packageName = appInfo.getParam2(); // 包名
            String className = appInfo.getParam3();   // 类名（Activity）

            // 检查应用是否已安装
            boolean isInstalled = isAppInstalled(packageName);

            if (isInstalled) {
                // Only this view's text changes. appInfo's title stays the same, so the next bind
                // of this row puts the original title back.
                holder.appInstall.setText("打开");
                // 如果应用已安装，启动应用
                Intent launchIntent = null;
                // The literal string "null" counts as no class name, in the same way as null or an
                // empty string.
                if (className != null && !className.isEmpty() && !className.equals("null")) {
                    try {
                        PackageManager pm = v.getContext().getPackageManager();
                        // 获取应用的所有Activity
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                        boolean activityFound = false;
                        if (packageInfo.activities != null) {
                            for (ActivityInfo activity : packageInfo.activities) {
                                // This is an exact match against ActivityInfo.name, which holds
                                // the fully qualified class name. A shortened name such as ".Main"
                                // does not match, so it falls back to the default launch intent.
                                if (activity.name.equals(className)) {
                                    activityFound = true;
                                    break;
                                }
                            }
                        }

                        if (activityFound) {
                            // 如果找到指定的Activity，尝试通过它启动应用
                            launchIntent = new Intent();
                            // Sets an explicit component, so exactly the named activity in that
                            // package is started.
                            launchIntent.setComponent(new ComponentName(packageName, className));
                        } else {
                            // 如果没有找到指定的Activity，回退到默认启动方式
                            launchIntent = pm.getLaunchIntentForPackage(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(v.getContext(), "无法找到应用", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // 如果没有提供Activity类名，使用默认启动方式
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                }

                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity. That case, and an unmatched class name in such a package, end in the
                // toast below.
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                } else {
                    Toast.makeText(v.getContext(), "无法启动应用", Toast.LENGTH_SHORT).show();
                }
            } else {
                holder.appInstall.setText("安装");
                // 如果应用未安装，跳转到应用详情页进行安装
                Intent intent = new Intent(context, AppInfoActivity.class);
                intent.putExtra("getParam1", appInfo.getParam1());
                intent.putExtra("getParam2", appInfo.getParam2());
                intent.putExtra("getParam3", appInfo.getParam3());
                intent.putExtra("install", "true");
                context.startActivity(intent);
            }
        });

        // 设置整个项目的点击事件，排除Button的点击
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, AppInfoActivity.class);
            intent.putExtra("getParam1", appInfo.getParam1());
            intent.putExtra("getParam2", appInfo.getParam2());
            intent.putExtra("getParam3", appInfo.getParam3());
            intent.putExtra("install", "false"); // 传递"install"字段并设置为"false"
            context.startActivity(intent);
        });

    }


    @Override

    public int getItemCount() {
        return appList.size();
    }

    /**
     * Records the old size before appending so the inserted range starts at the old end. For
     * example, 4 items plus 6 new ones gives notifyItemRangeInserted(4, 6).
     */
    public synchronized void addItems(List<AppInfo1> newAppList) {
        // 计算原始列表的大小
        int initialSize = appList.size();
        // 将新数据添加到原始列表中
        appList.addAll(newAppList);
        // 通知RecyclerView数据已插入
        notifyItemRangeInserted(initialSize, newAppList.size());
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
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
            appinfo=itemView.findViewById(R.id.app_info);
            appInstall =itemView.findViewById(R.id.app_install);
        }
    }

    public void removeItem(int position) {
        // Positions outside 0 to size-1 are ignored without any notification.
        if (position >= 0 && position < appList.size()) {
            appList.remove(position);
            notifyItemRemoved(position); // 通知Adapter删除了一个项目
            // Adapter会自动更新列表视图，无需调用notifyDataSetChanged
        }
    }

    // 该方法用于清空数据列表
    public synchronized void clear() {
        appList.clear();
        // Unlike a range removal, this makes RecyclerView treat every item as changed and rebind,
        // with no per-item removal animation.
        notifyDataSetChanged(); // 通知Adapter所有项目已移除
    }



}
