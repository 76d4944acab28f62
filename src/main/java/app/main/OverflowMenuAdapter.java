/*
 * Supplies overflow menu rows from a list of MenuItem2 objects. An item's type is both the view
 * type reported to the list and the choice of layout for a new row: 1 is a separator, 3 uses the
 * buy-unlimited layout, and all other types use the regular item layout. getView fills title,
 * summary, colors, ad mark and either an icon or an emoji only for types 0, 3 and 4. Other rows
 * are returned as inflated.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.host.MenuItem2;
import app.services.CrashlyticsFacade;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

import utils.ContextIcons;

import theme.Palette;

import i18n.Localizer;

public class OverflowMenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private final Activity activity;
    private final List items;

    public OverflowMenuAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
        // The inflater is fetched once from the activity's system service and reused for every
        // row.
        inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Types 4 and the default branch share overflow_menu_list_item; only 1 and 3 have layouts of
     * their own.
     */
    private View inflateRow(ViewGroup parent, int type) {
        View result;
        switch (type) {
            case 1:
                result = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                break;
            case 3:
                result = inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
                break;
            case 4:
                result = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                break;
            default:
                result = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                break;
        }
        return result;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts if the list changes.
        return position;
    }

    /**
     * The adapter relies on each item being a MenuItem2 whose type stays within 0..4, the range
     * implied by getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        MenuItem2 item = (MenuItem2) this.items.get(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        // Five view types, matching item types 0 through 4, make the list hand back only rows
        // inflated for the same type.
        return 5;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 item = (MenuItem2) this.items.get(position);
        View row = convertView;
        // Because convertView comes from a row of the same view type, inflating only when it is
        // null still yields the right layout.
        if (row == null) {
            row = inflateRow(parent, item.type);
        }

        // Without an activity the problem goes to the crash reporter and the row is returned
        // unfilled.
        if (this.activity == null) {
            Throwable e = new RuntimeException("Activity null");
            CrashlyticsFacade.INSTANCE.recordException(e);
            return row;
        }
        if (item.type == 0 || item.type == 3 || item.type == 4) {
            TextView titleView = (TextView) row.findViewById(R.id.title);
            TextView summaryView = (TextView) row.findViewById(R.id.summary);
            ImageView leftIcon = (ImageView) row.findViewById(R.id.icon);
            TextView emojiText = (TextView) row.findViewById(R.id.emoji);
            // A value of -1 means no override, which leaves the layout's own color.
            if (item.getBackgroundColor() != -1) {
                row.setBackgroundColor((int)item.getBackgroundColor());
            }
            if (item.getTextColor() != -1) {
               titleView.setTextColor((int)item.getTextColor());
            }
            if (item.bold) {
                titleView.setTypeface(null, Typeface.BOLD);
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
            }
            titleView.setText(item.title);
            if (summaryView != null) {
                summaryView.setText(item.summary);
            }
            // A "notification" item counts as an ad unless the remote config flag
            // overflow_notification_not_ad is true; buy-unlimited rows, type 3, always get the
            // mark.
            boolean isAdNotification = item.id == "notification" && !(YoModel.remoteConfig.getBoolean("overflow_notification_not_ad"));
            if (item.type == 3 || isAdNotification) {
                TextView adMark = (TextView) row.findViewById(R.id.ad_mark);
                if (adMark != null){
                    String markText = Localizer.localize("Advertising");
                    // If localization returns the English "Advertising" unchanged, the shorter
                    // "Ad" is shown; a translated text is shown as it is.
                    adMark.setText(("Advertising".equals(markText)) ? "Ad" : markText);
                }
            }
            // Icon and emoji visibility are exclusive: an emoji hides the image view, and without
            // one the emoji text is hidden.
            leftIcon.setVisibility((item.emoji != null) ? View.GONE : View.VISIBLE);
            if (emojiText != null) {
                emojiText.setVisibility((item.emoji == null) ? View.GONE : View.VISIBLE);
            }
            // With no icon, the emoji is set if present. Otherwise the image is cleared so a
            // reused row shows no icon left from an earlier item.
            if (item.icon == null)  {
                if (item.emoji != null && emojiText != null) {
                    emojiText.setText(item.emoji);
                } else {
                    leftIcon.setImageDrawable(null);
                }
            } else {
                int resId = AndroidImages.INSTANCE.get(item.icon);
                // Only untinted type-0 items other than "test" and "notification" get the accent
                // tint; all others show the drawable as it is.
                if (!item.tinted && item.type == 0 && item.id != "test" && item.id != "notification") {
                    leftIcon.setImageDrawable(ContextIcons.tint(this.activity, resId, Palette.ACCENT));
                } else {
                    leftIcon.setImageResource(resId);
                }
            }
        }
        return row;
    }
}
