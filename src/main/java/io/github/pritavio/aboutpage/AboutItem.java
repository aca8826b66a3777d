/*
 * Plain data holder for one about-page entry: a title and subtitle with their colors, an icon
 * given as a resource id or a bitmap, a size, and an optional click listener, package name or url.
 */
package io.github.pritavio.aboutpage;

import android.graphics.Bitmap;
import android.view.View;

public class AboutItem {
    public String title;
    public int titleColor;
    public int icon;
    public int iconColorRes;
    public Bitmap iconBitmap;
    public int width;
    public int height;
    public View.OnClickListener clickListener;
    public String subtitle;
    public int subtitleColor;
    public String packageName;
    public String url;

    public AboutItem(int icon, String title, int titleColor) {
        this.icon = icon;
        this.title = title;
        this.titleColor = titleColor;
    }

    public AboutItem() {
    }
}
