/*
 * Saves what a view currently shows as a PNG file at full quality. It draws the view in software
 * onto a bitmap of the view's present size.
 */
package io.github.pritavio.pay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PayUtils {
    private final static String TAG = PayUtils.class.getSimpleName();

    /**
     * Draws the view, or the whole window where it is null, into a bitmap and writes it as PNG.
     */
    public static void takeScreenshot(Activity activity, View view, File file) {
        View target = view != null ? view : activity.getWindow().getDecorView();
        // The target must already be laid out, since createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only logged; nothing reaches the caller.
            Log.e(TAG, "takeScreenshot failed", e);
        }
    }
}
