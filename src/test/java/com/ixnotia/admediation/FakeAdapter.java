package com.ixnotia.admediation;

import android.os.Handler;
import android.os.Looper;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A network adapter for the tests: loadAd records its unit id and, a moment later, reports the
 * outcome the test chose to the request manager, as the network adapters do.
 */
class FakeAdapter extends DGAdAdapter {
    /**
     * Static and shared by every adapter and test, so tests clear it in setUp.
     */
    static final List<String> loads = new ArrayList<>();

    private final DGAdRequestMgr mRequestMgr;
    private final DGAdErrorCode mError;

    /** error null: the load succeeds; otherwise it fails with that code. */
    FakeAdapter(String platformId, Map<String, Object> info, DGAdType adType, DGAdRequestMgr requestMgr, DGAdErrorCode error) {
        super(platformId, info, adType);
        mRequestMgr = requestMgr;
        mError = error;
    }

    @Override
    public void loadAd() {
        loads.add(getNetworkUnitId());
        // With no manager the load is recorded and never answered, which the silent adapters in
        // DGAdRequestMgrTest rely on.
        if (mRequestMgr == null) {
            return;
        }
        // Posted, so the outcome arrives after loadAd returns and only once the test idles the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mError == null) {
                    DGAdAdapter.onAdapterDidLoad(FakeAdapter.this);
                    mRequestMgr.onAdRequestLoaded(FakeAdapter.this);
                } else {
                    DGAdAdapter.onAdapterDidFailWithError(FakeAdapter.this, mError);
                    mRequestMgr.onAdRequestFailed(FakeAdapter.this, mError);
                }
            }
        });
    }
}
