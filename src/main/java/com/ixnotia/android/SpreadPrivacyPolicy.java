/*
 * Shows the privacy policy URL, read from manifest metadata, in a web-view dialog sized to leave
 * room for the banner and status bar. showPrivacyPolicy keeps one shared dialog in sInstance and
 * shows it, and onCreate builds the layout and window geometry on first show. dismiss and back
 * clear sInstance so the next call builds a fresh dialog, while hidePP only hides it for reuse.
 * Each closing path calls hideSystemUI before the dialog goes away.
 */
package com.ixnotia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.tinypiece.android.common.app.FAppUtil;
import com.tinypiece.android.common.support.UISupport;

import solitaire.klondike.patience.spider.freecell.card.free.daily.R;

public class SpreadPrivacyPolicy extends Dialog {
    protected static final String PrivacyPolicy_URL_META_DATA_KEY = "PrivacyPolicy_URL";
    protected WebView ppWebView;
    protected Context context;

    public SpreadPrivacyPolicy(Context context) {
        super(context, R.style.spread_dialog);
        this.context = context;
    }

    private Window window = null;
    private int layoutInDisplayCutoutMode = -1;
    private int padding = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spread_privacy_policy);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        getWindow().setDimAmount(0.8f);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 90% of the screen width as computed through DGAdDips and is truncated to an
        // int, e.g. 1080 px gives 972 px.
        params.width = (int) ((int) DGAdDips.dipsToFloatPixels(DGAdDips.screenWidthAsIntDips(DGAdUtils.getActivity()),DGAdUtils.getActivity()) * 0.9);
        // The height leaves room for the banner, the padding above and below, and the status bar.
        // E.g. real height 2400, banner 150, status bar 75 gives 2400 - 150 - 20 - 75 = 2155 px.
        params.height = (int) (getRealScreenHeight(DGAdUtils.getContext()) - DGAdBannerView.getBannerHeightInPixels() - padding*2 - getStatusBarHeight());
        params.gravity = Gravity.TOP;
        // The cutout mode attribute exists only from API 28. On older versions
        // layoutInDisplayCutoutMode stays -1 and the else branch below is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        // When the window may extend into the cutout area, the dialog is pushed below the status
        // bar plus the padding, e.g. 75 + 10 = 85 px from the top.
        if(layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES){
            params.y = getStatusBarHeight() + padding;
        }else {
            params.y = padding;
        }
        getWindow().setAttributes(params);

        Button button = findViewById(R.id.pp_close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpreadPrivacyPolicy.this.dismiss();
            }
        });
        TextView titleTextView = findViewById(R.id.pp_title_textview);
        titleTextView.setText(R.string.privacy_policy);

        ppWebView = findViewById(R.id.ppWebView);
        String ppURL = FAppUtil.getMetaData(context, PrivacyPolicy_URL_META_DATA_KEY);
        ppWebView.loadUrl(ppURL);

        // Loading the URL here and returning true keeps every followed link inside this WebView
        // instead of handing it to another app.
        ppWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed(){
        UISupport.getInstance().hideSystemUI();
        super.onBackPressed();
        // Cleared after closing so that showPrivacyPolicy creates a new dialog next time.
        sInstance = null;
    }

    @Override
    public void dismiss() {
        UISupport.getInstance().hideSystemUI();
        super.dismiss();
        sInstance = null;
    }

    public void showPP(){
        window = getWindow();
        show();
    }

    public void hidePP(){
        UISupport.getInstance().hideSystemUI();
        // hide leaves sInstance set, so the next showPrivacyPolicy reuses this dialog and its
        // loaded page without running onCreate again.
        hide();
    }

    private static SpreadPrivacyPolicy sInstance;

    /**
     * The context is used only when no dialog exists; a hidden or showing dialog is reused with
     * its original context.
     */
    public static void showPrivacyPolicy(Context context) {
        if( sInstance == null )
            sInstance = new SpreadPrivacyPolicy(context);

        sInstance.showPP();
    }

    /**
     * 获得真实屏幕高度
     *
     * @param context 上下文
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        try {
            Resources resources = Resources.getSystem();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            //获得状态栏高度
            if (resourceId != 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {

        }
        // Fallback used when the system dimension is missing or the lookup throws.
        return 75;
    }
}
