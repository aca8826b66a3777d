/*
 * Builds an about screen entirely in code. Each add method appends to mEntries in call order and
 * returns this, so calls chain. An entry is either a plain String, which becomes a group header,
 * or an AboutItem, which becomes a clickable row. build walks that list once and stacks bold
 * headers and icon-and-text rows in a vertical column inside a ScrollView, with the toolbar above
 * it when one was set. MyAppInfos also uses the static open, view and market helpers, so its rows
 * launch links the same way and show a toast when no app can handle them.
 */
package io.github.pritavio.aboutpage;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AboutPage {
    private final Context mContext;
    /**
     * Holds only Strings and AboutItems; build treats every entry that isn't a String as an
     * AboutItem, so any other type would fail its cast.
     */
    private final List<Object> mEntries = new ArrayList<>();
    /**
     * Read only by build, so it has to be set before build is called.
     */
    private Toolbar mToolbar;

    public AboutPage(Context context) {
        mContext = context;
    }

    /**
     * A missing handler, such as no store app for a market link, ends in a short toast instead of
     * an exception.
     */
    static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开的应用", Toast.LENGTH_SHORT).show();
        }
    }

    static String market(String packageName) {
        return "market://details?id=" + packageName;
    }

    private AboutPage add(int icon, String title, String subtitle, View.OnClickListener listener) {
        // The subtitle and listener are set on the item afterwards, and the row then goes through
        // addItem like any item a caller builds.
        AboutItem item = new AboutItem(icon, title, 0);
        item.subtitle = subtitle;
        item.clickListener = listener;
        return addItem(item);
    }

    static View.OnClickListener view(String uri) {
        // The context comes from the clicked view at click time, so this helper needs no AboutPage
        // and can be static.
        return v -> open(v.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public AboutPage addGroup(String title) {
        mEntries.add(title);
        return this;
    }

    public AboutPage addDeveloper(String title) {
        String id = mContext.getPackageName().split("\\.")[2];
        return add(android.R.drawable.ic_menu_info_details, title, id, view("https://github.com/" + id));
    }

    public AboutPage addRate(String title) {
        return add(android.R.drawable.star_on, title, null, view(market(mContext.getPackageName())));
    }

    public AboutPage addEmail(String title, String email) {
        return add(android.R.drawable.ic_dialog_email, title, email,
                v -> open(mContext, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))));
    }

    public AboutPage addShare(String title, String text) {
        return add(android.R.drawable.ic_menu_share, title, null, v -> {
            // The text is built at click time; when it is null, it is the app's label, a space and
            // its store link. The chooser takes the row's own title.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    text != null ? text : mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()) + " " + market(mContext.getPackageName()));
            open(mContext, Intent.createChooser(intent, title));
        });
    }

    public AboutPage addQQGroup(String number) {
        return add(android.R.drawable.ic_menu_agenda, "QQ群", number, v -> {
            // Unlike the other rows, this one starts no activity: it puts the number on the
            // clipboard and confirms with a toast.
            ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("QQ", number));
            Toast.makeText(mContext, "已复制QQ群号", Toast.LENGTH_SHORT).show();
        });
    }

    public AboutPage addItem(AboutItem item) {
        mEntries.add(item);
        return this;
    }

    /**
     * build adds this toolbar to its own root, so at that point it must not already have a parent.
     */
    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    private TextView text(String s, int color) {
        TextView tv = new TextView(mContext);
        tv.setText(s);
        // 0 means keep the default text colour, so fully transparent black can't be asked for.
        if (color != 0) {
            tv.setTextColor(color);
        }
        return tv;
    }

    public View build() {
        // 16dp converted to pixels and truncated; at density 2.0 it is 32, so headers get 32 above
        // and 16 below, and rows get 16 above and below.
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        for (Object entry : mEntries) {
            if (entry instanceof String) {
                TextView header = text((String) entry, 0xFF3F51B5);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(pad, pad, pad, pad / 2);
                column.addView(header);
                continue;
            }
            AboutItem item = (AboutItem) entry;
            LinearLayout row = new LinearLayout(mContext);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // The listener sits on the whole row, so tapping the icon or either text triggers it.
            row.setOnClickListener(item.clickListener);
            ImageView iv = new ImageView(mContext);
            // A bitmap takes precedence over a resource id; with neither, the ImageView stays
            // empty but still takes its place in the row.
            if (item.iconBitmap != null) {
                iv.setImageBitmap(item.iconBitmap);
            } else if (item.icon != 0) {
                iv.setImageResource(item.icon);
            }
            if (item.iconColorRes != 0) {
                iv.setColorFilter(ContextCompat.getColor(mContext, item.iconColorRes));
            }
            // -2 is LayoutParams.WRAP_CONTENT. Positive values are pixel sizes, so an item with
            // width 48 and height 0 gets a 48px-wide icon at its natural height.
            row.addView(iv, item.width > 0 ? item.width : -2, item.height > 0 ? item.height : -2);
            LinearLayout texts = new LinearLayout(mContext);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            texts.addView(text(item.title, item.titleColor));
            if (item.subtitle != null) {
                texts.addView(text(item.subtitle, item.subtitleColor));
            }
            row.addView(texts);
            column.addView(row);
        }
        // Only the entries scroll; the toolbar, when set, stays fixed above them.
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(column);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mToolbar != null) {
            root.addView(mToolbar);
        }
        root.addView(scroll);
        return root;
    }
}
