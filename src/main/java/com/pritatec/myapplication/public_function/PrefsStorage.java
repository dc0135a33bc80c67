package com.pritatec.myapplication.public_function;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritatec.models.Appinfo10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one preference store. Every instance opens the same SharedPreferences file through the
 * application context, so a value written by one screen is read by the others.
 */
public class PrefsStorage {

    private static final String PREFS_NAME = "app_prefs";

    private final SharedPreferences prefs;

    public PrefsStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    // A null value is stored as such, so getString then returns the default.
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    // 保存列表: 以 JSON 数组 [{"title":..,"subtitle":..}] 存储
    public void saveList(String key, List<Appinfo10> list) {
        JSONArray array = new JSONArray();
        try {
            for (Appinfo10 item : list) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.getTitle());
                itemJson.put("subtitle", item.getSubtitle());
                array.put(itemJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString(key, array.toString());
    }

    // 读取 saveList 保存的列表; 没有保存过或内容无法解析时返回空列表
    public List<Appinfo10> getList(String key) {
        List<Appinfo10> list = new ArrayList<>();
        String json = prefs.getString(key, null);
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                list.add(new Appinfo10(itemJson.optString("title", ""), itemJson.optString("subtitle", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
