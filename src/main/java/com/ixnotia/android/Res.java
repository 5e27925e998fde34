/*
 * Gathers the notification layout and view ids, icons, strings and the launch activity class under
 * fixed nested names, so code in this package reads them from one place. Every field is static
 * final and copies a value from the app package's resource classes when Res is initialized. A
 * resource removed or renamed there therefore breaks compilation here rather than failing at
 * runtime.
 */
package com.ixnotia.android;

import com.ixnotia.android.unity.UnityPlayerActivity;

public final class Res {
    /**
     * The activity class used as the launch target is bound at compile time, so pointing at a
     * different launch activity means changing this reference.
     */
    public static final Class<?> launchActivityCls = UnityPlayerActivity.class;

    public static final class id {
        public static final int notification_contentView = solitaire.klondike.patience.spider.freecell.card.free.daily.R.id.notification_contentView;
    }

    public static final class layout {
        public static final int notification = solitaire.klondike.patience.spider.freecell.card.free.daily.R.layout.notification;

    }

    public static final class drawable {
        /**
         * Taken from the mipmap set rather than the drawable set, unlike the small notification
         * icon below.
         */
        public static final int app_icon = solitaire.klondike.patience.spider.freecell.card.free.daily.R.mipmap.app_icon;
        public static final int ic_notification_small = solitaire.klondike.patience.spider.freecell.card.free.daily.R.drawable.ic_notification_small;
    }

    public static final class string {
        public static final int app_name = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.app_name;
        public static final int tip_waiting = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.tip_waiting;
        public static final int dlg_iab_ok = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.dlg_iab_ok;
        public static final int dlg_iab_notice = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.dlg_iab_notice;
        public static final int dlg_iab_not_support =solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.dlg_iab_not_support;

        public static final int default_notification_channel_id = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.default_notification_channel_id;
        public static final int default_notification_channel_name = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.default_notification_channel_name;
        public static final int ic_color_notification_small = solitaire.klondike.patience.spider.freecell.card.free.daily.R.string.ic_color_notification_small;
    }
}
