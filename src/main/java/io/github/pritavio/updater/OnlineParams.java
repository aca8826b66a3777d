/*
 * Static, process-wide store of a JSON parameter object. get returns the default until setParams
 * has supplied a non-null object.
 */
package io.github.pritavio.updater;

import org.json.JSONObject;

public class OnlineParams {
    private static JSONObject mParams;

    public static String get(String key, String defValue) {
        if (mParams != null) {
            return mParams.optString(key, defValue);
        }
        return defValue;
    }

    public static JSONObject getParams() {
        return mParams;
    }

    public static void setParams(JSONObject params) {
        mParams = params;
    }
}
