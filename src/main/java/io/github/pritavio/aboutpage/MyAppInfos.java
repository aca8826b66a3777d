/*
 * Turns the online "my_apps" parameter, a JSON array of app objects, into AboutItem rows that link
 * to the developer's other apps. One instance is shared per process.
 */
package io.github.pritavio.aboutpage;

import android.content.Context;

import io.github.pritavio.updater.OnlineParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyAppInfos {
    private static MyAppInfos sInstance;
    private final Context mContext;

    private MyAppInfos(Context context) {
        mContext = context;
    }

    public static MyAppInfos getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means the static instance doesn't hold on to
            // whichever activity asked first.
            sInstance = new MyAppInfos(context.getApplicationContext());
        }
        return sInstance;
    }

    public List<AboutItem> getApps() {
        List<AboutItem> apps = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(OnlineParams.get("my_apps", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AboutItem item = new AboutItem();
                item.packageName = o.optString("packageName");
                // optString gives "" for a missing packageName, so only an entry naming this very
                // package is skipped.
                if (item.packageName.equals(mContext.getPackageName())) {
                    continue;
                }
                item.title = o.optString("title");
                item.subtitle = o.optString("subtitle", null);
                item.url = o.optString("url", null);
                item.clickListener = AboutPage.view(item.url != null ? item.url : AboutPage.market(item.packageName));
                apps.add(item);
            }
        } catch (JSONException e) {
            // One malformed entry discards the whole list, including the entries already read.
            apps.clear();
        }
        return apps;
    }
}
