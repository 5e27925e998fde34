package com.melteno.kidsgamecommon;

public final class R {
    private R() {}

    public static final class attr {
        public static int activeColor = 2130968614;
        public static int activeType = 2130968615;
        public static int backColor = 2130968696;
        public static int centered = 2130968781;
        public static int clipPadding = 2130968824;
        public static int customTypeface = 2130968933;
        public static int fadeOut = 2130969030;
        public static int fillColor = 2130969036;
        public static int footerColor = 2130969070;
        public static int footerLineHeight = 2130969071;
        public static int footerTriangleHeight = 2130969072;
        public static int inactiveColor = 2130969118;
        public static int inactiveType = 2130969119;
        public static int selectedBold = 2130969433;
        public static int selectedColor = 2130969434;
        public static int selectedSize = 2130969435;
        public static int sidebuffer = 2130969477;
        public static int strokeColor = 2130969518;
        public static int textColor = 2130969604;
        public static int textSize = 2130969615;
        public static int titlePadding = 2130969641;
        public static int yPoint = 2130969701;

        private attr() {}
    }
    public static final class color {
        public static int iap_background = 2131099848;
        public static int transparent_background = 2131100025;

        private color() {}
    }
    public static final class drawable {
        public static int logo = 2131231194;
        public static int translucent_background = 2131231430;
        public static int ui_no = 2131231642;
        public static int ui_yes = 2131231647;

        private drawable() {}
    }
    public static final class id {
        public static int ContentLayout = 2131361796;
        public static int MaskView = 2131361801;
        public static int ad_unit = 2131361881;
        public static int native_ad = 2131362615;
        public static int native_ad_body = 2131362617;
        public static int native_ad_call_to_action = 2131362618;
        public static int native_ad_icon = 2131362620;
        public static int native_ad_media = 2131362621;
        public static int native_ad_social_context = 2131362622;
        public static int native_ad_title = 2131362623;
        public static int no = 2131362646;
        public static int title = 2131362907;
        public static int yes = 2131362996;

        private id() {}
    }
    public static final class layout {
        public static int fb_native_ad_layout = 2131558532;
        public static int native_ad_exit = 2131558644;
        public static int native_ad_x = 2131558649;

        private layout() {}
    }
    public static final class style {
        public static int Theme_Translucent = 2131952185;
        public static int common_alert_dialog = 2131952462;
        public static int iap_dialog = 2131952480;

        private style() {}
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a CircleFlowIndicator.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_activeColor com.melteno.kidsgamecommon:activeColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_activeType com.melteno.kidsgamecommon:activeType}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_centered com.melteno.kidsgamecommon:centered}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_fadeOut com.melteno.kidsgamecommon:fadeOut}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_fillColor com.melteno.kidsgamecommon:fillColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_inactiveColor com.melteno.kidsgamecommon:inactiveColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_inactiveType com.melteno.kidsgamecommon:inactiveType}</code></td><td></td></tr>
         * <tr><td><code>{@link #CircleFlowIndicator_strokeColor com.melteno.kidsgamecommon:strokeColor}</code></td><td></td></tr>
         * </table>
         * @see #CircleFlowIndicator_activeColor
         * @see #CircleFlowIndicator_activeType
         * @see #CircleFlowIndicator_centered
         * @see #CircleFlowIndicator_fadeOut
         * @see #CircleFlowIndicator_fillColor
         * @see #CircleFlowIndicator_inactiveColor
         * @see #CircleFlowIndicator_inactiveType
         * @see #CircleFlowIndicator_strokeColor
         */
        public static int[] CircleFlowIndicator = {
            2130968614, 2130968615, 2130968781, 2130969030,
            2130969036, 2130969118, 2130969119, 2130969518
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#activeColor}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:activeColor
         */
        public static int CircleFlowIndicator_activeColor = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#activeType}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         *
         * @attr name com.melteno.kidsgamecommon:activeType
         */
        public static int CircleFlowIndicator_activeType = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#centered}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:centered
         */
        public static int CircleFlowIndicator_centered = 2;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fadeOut}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:fadeOut
         */
        public static int CircleFlowIndicator_fadeOut = 3;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fillColor}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:fillColor
         */
        public static int CircleFlowIndicator_fillColor = 4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#inactiveColor}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:inactiveColor
         */
        public static int CircleFlowIndicator_inactiveColor = 5;
        /**
         * <p>This symbol is the offset where the {@link R.attr#inactiveType}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         *
         * @attr name com.melteno.kidsgamecommon:inactiveType
         */
        public static int CircleFlowIndicator_inactiveType = 6;
        /**
         * <p>This symbol is the offset where the {@link R.attr#strokeColor}
         * attribute's value can be found in the {@link #CircleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:strokeColor
         */
        public static int CircleFlowIndicator_strokeColor = 7;
        /**
         * Attributes that can be used with a ProgressBar.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #ProgressBar_android_max android:max}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_maxHeight android:maxHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_maxWidth android:maxWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_minHeight android:minHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_minWidth android:minWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_progress android:progress}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_progressDrawable android:progressDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #ProgressBar_android_secondaryProgress android:secondaryProgress}</code></td><td></td></tr>
         * </table>
         * @see #ProgressBar_android_max
         * @see #ProgressBar_android_maxHeight
         * @see #ProgressBar_android_maxWidth
         * @see #ProgressBar_android_minHeight
         * @see #ProgressBar_android_minWidth
         * @see #ProgressBar_android_progress
         * @see #ProgressBar_android_progressDrawable
         * @see #ProgressBar_android_secondaryProgress
         */
        public static int[] ProgressBar = {
            16843039, 16843040, 16843062, 16843063,
            16843064, 16843068, 16843071, 16843072
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#max}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:max
         */
        public static int ProgressBar_android_max = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#maxHeight}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:maxHeight
         */
        public static int ProgressBar_android_maxHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#maxWidth}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:maxWidth
         */
        public static int ProgressBar_android_maxWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:minHeight
         */
        public static int ProgressBar_android_minHeight = 7;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:minWidth
         */
        public static int ProgressBar_android_minWidth = 6;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#progress}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:progress
         */
        public static int ProgressBar_android_progress = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#progressDrawable}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:progressDrawable
         */
        public static int ProgressBar_android_progressDrawable = 5;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#secondaryProgress}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * @attr name android:secondaryProgress
         */
        public static int ProgressBar_android_secondaryProgress = 4;
        /**
         * Attributes that can be used with a SeekBar.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SeekBar_android_thumb android:thumb}</code></td><td></td></tr>
         * <tr><td><code>{@link #SeekBar_android_thumbOffset android:thumbOffset}</code></td><td></td></tr>
         * </table>
         * @see #SeekBar_android_thumb
         * @see #SeekBar_android_thumbOffset
         */
        public static int[] SeekBar = {
            16843074, 16843075
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#thumb}
         * attribute's value can be found in the {@link #SeekBar} array.
         * @attr name android:thumb
         */
        public static int SeekBar_android_thumb = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#thumbOffset}
         * attribute's value can be found in the {@link #SeekBar} array.
         * @attr name android:thumbOffset
         */
        public static int SeekBar_android_thumbOffset = 1;
        /**
         * Attributes that can be used with a SplashWidget.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SplashWidget_backColor com.melteno.kidsgamecommon:backColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #SplashWidget_yPoint com.melteno.kidsgamecommon:yPoint}</code></td><td></td></tr>
         * </table>
         * @see #SplashWidget_backColor
         * @see #SplashWidget_yPoint
         */
        public static int[] SplashWidget = {
            2130968696, 2130969701
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#backColor}
         * attribute's value can be found in the {@link #SplashWidget} array.
         * @attr name com.melteno.kidsgamecommon:backColor
         */
        public static int SplashWidget_backColor = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#yPoint}
         * attribute's value can be found in the {@link #SplashWidget} array.
         * @attr name com.melteno.kidsgamecommon:yPoint
         */
        public static int SplashWidget_yPoint = 1;
        /**
         * Attributes that can be used with a Theme.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #Theme_android_disabledAlpha android:disabledAlpha}</code></td><td></td></tr>
         * </table>
         * @see #Theme_android_disabledAlpha
         */
        public static int[] Theme = {
            16842803
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#disabledAlpha}
         * attribute's value can be found in the {@link #Theme} array.
         * @attr name android:disabledAlpha
         */
        public static int Theme_android_disabledAlpha = 0;
        /**
         * Attributes that can be used with a TitleFlowIndicator.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_clipPadding com.melteno.kidsgamecommon:clipPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_customTypeface com.melteno.kidsgamecommon:customTypeface}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_footerColor com.melteno.kidsgamecommon:footerColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_footerLineHeight com.melteno.kidsgamecommon:footerLineHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_footerTriangleHeight com.melteno.kidsgamecommon:footerTriangleHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_selectedBold com.melteno.kidsgamecommon:selectedBold}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_selectedColor com.melteno.kidsgamecommon:selectedColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_selectedSize com.melteno.kidsgamecommon:selectedSize}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_textColor com.melteno.kidsgamecommon:textColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_textSize com.melteno.kidsgamecommon:textSize}</code></td><td></td></tr>
         * <tr><td><code>{@link #TitleFlowIndicator_titlePadding com.melteno.kidsgamecommon:titlePadding}</code></td><td></td></tr>
         * </table>
         * @see #TitleFlowIndicator_clipPadding
         * @see #TitleFlowIndicator_customTypeface
         * @see #TitleFlowIndicator_footerColor
         * @see #TitleFlowIndicator_footerLineHeight
         * @see #TitleFlowIndicator_footerTriangleHeight
         * @see #TitleFlowIndicator_selectedBold
         * @see #TitleFlowIndicator_selectedColor
         * @see #TitleFlowIndicator_selectedSize
         * @see #TitleFlowIndicator_textColor
         * @see #TitleFlowIndicator_textSize
         * @see #TitleFlowIndicator_titlePadding
         */
        public static int[] TitleFlowIndicator = {
            2130968824, 2130968933, 2130969070, 2130969071,
            2130969072, 2130969433, 2130969434, 2130969435,
            2130969604, 2130969615, 2130969641
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#clipPadding}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:clipPadding
         */
        public static int TitleFlowIndicator_clipPadding = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#customTypeface}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:customTypeface
         */
        public static int TitleFlowIndicator_customTypeface = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#footerColor}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:footerColor
         */
        public static int TitleFlowIndicator_footerColor = 2;
        /**
         * <p>This symbol is the offset where the {@link R.attr#footerLineHeight}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:footerLineHeight
         */
        public static int TitleFlowIndicator_footerLineHeight = 3;
        /**
         * <p>This symbol is the offset where the {@link R.attr#footerTriangleHeight}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:footerTriangleHeight
         */
        public static int TitleFlowIndicator_footerTriangleHeight = 4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#selectedBold}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:selectedBold
         */
        public static int TitleFlowIndicator_selectedBold = 5;
        /**
         * <p>This symbol is the offset where the {@link R.attr#selectedColor}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:selectedColor
         */
        public static int TitleFlowIndicator_selectedColor = 6;
        /**
         * <p>This symbol is the offset where the {@link R.attr#selectedSize}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:selectedSize
         */
        public static int TitleFlowIndicator_selectedSize = 7;
        /**
         * <p>This symbol is the offset where the {@link R.attr#textColor}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:textColor
         */
        public static int TitleFlowIndicator_textColor = 8;
        /**
         * <p>This symbol is the offset where the {@link R.attr#textSize}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:textSize
         */
        public static int TitleFlowIndicator_textSize = 9;
        /**
         * <p>This symbol is the offset where the {@link R.attr#titlePadding}
         * attribute's value can be found in the {@link #TitleFlowIndicator} array.
         * @attr name com.melteno.kidsgamecommon:titlePadding
         */
        public static int TitleFlowIndicator_titlePadding = 10;
        /**
         * Attributes that can be used with a ViewFlow.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #ViewFlow_sidebuffer com.melteno.kidsgamecommon:sidebuffer}</code></td><td></td></tr>
         * </table>
         * @see #ViewFlow_sidebuffer
         */
        public static int[] ViewFlow = {
            2130969477
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#sidebuffer}
         * attribute's value can be found in the {@link #ViewFlow} array.
         * @attr name com.melteno.kidsgamecommon:sidebuffer
         */
        public static int ViewFlow_sidebuffer = 0;

        private styleable() {}
      };
}
