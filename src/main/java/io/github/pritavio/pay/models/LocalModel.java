/*
 * Keeps the order id, device id and activation code in the private "PaySDK" preferences file; load
 * gives null for any of them never saved.
 */
package io.github.pritavio.pay.models;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalModel {
    public String orderId;
    public String deviceId;
    public String activeCode;

    public static LocalModel load(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PaySDK", Context.MODE_PRIVATE);
        LocalModel model = new LocalModel();
        model.orderId = sp.getString("orderId", null);
        model.deviceId = sp.getString("deviceId", null);
        model.activeCode = sp.getString("activeCode", null);
        return model;
    }

    public void save(Context context) {
        // apply writes in the background, and a null field removes its key, so the next load reads
        // null for it again.
        context.getSharedPreferences("PaySDK", Context.MODE_PRIVATE).edit()
                .putString("orderId", orderId)
                .putString("deviceId", deviceId)
                .putString("activeCode", activeCode)
                .apply();
    }
}
