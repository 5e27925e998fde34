package com.ixnotia.android.unity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dralerix.melteno.template.UnityShare;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.FGNativeHelper;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.lanvavo.diguogameshow.RemoteConfig;
import com.ixnotia.admediation.common.DGAdUtils;
import com.melteno.common.AppContext;

/**
 * The game's launcher activity: sets up what the parts need and joins them to each other.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    private static final MeltenoStaListener sStaListener = new MeltenoStaListener() {
        @Override
        public void onNetworkInfo(String info) {
            UnityMessenger.onNetworkInfo(info);
        }

        @Override
        public void onIP(String ip, String country, boolean vpn) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.getInstance().onCreate(this);
        DGAdUtils.setContext(this);
        super.onCreate(savedInstanceState);
        Utils.setContext(getApplicationContext());
        Utils.setActivity(this);

        UnityShare.sUnityShareCallback = UnityMessenger::onUnityShareResult;
        MeltenoSta.addListener(sStaListener);
        RemoteConfig.setListener(UnityMessenger::onRemoteConfigSuccess);
        RelativeLayout houseAdLayout = new RelativeLayout(this);
        addContentView(houseAdLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FGNativeHelper.setAdParentLayout(houseAdLayout);

        MeltenoGameShow.init(this);
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.start(Utils.getPlatformString());
            AppConfig.cacheAppConfig();
            RemoteConfig.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setAppPaused(false);
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.resume();
        }
    }

    @Override
    protected void onPause() {
        Utils.setAppPaused(true);
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.pause();
        }
        super.onPause();
    }
}
