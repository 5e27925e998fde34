package com.ixnotia.android.unity;

import android.os.Bundle;

import com.ixnotia.admediation.common.DGAdUtils;
import com.melteno.common.AppContext;

/**
 * The game's launcher activity: sets up what the parts need and joins them to each other.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.getInstance().onCreate(this);
        DGAdUtils.setContext(this);
        super.onCreate(savedInstanceState);
    }
}
