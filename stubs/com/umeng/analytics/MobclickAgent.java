// Stand-in for umeng's analytics SDK: its common SDK is not served and its service can't be reached here.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        // Only logs here; umeng's SDK records the event for its analytics.
        Log.i("MobclickAgent", "onEvent " + eventId);
    }
}
