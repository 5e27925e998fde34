/*
 * Holds one ad network unit's settings (ad type, platform, floor eCPM and currency, optional bid,
 * cache grade, freeze thresholds), plus static maps keyed by network unit id that record
 * process-wide in-use marks and load freezes. Load results reach onAdapterDidLoad and
 * onAdapterDidFailWithError, which clear or grow the freeze. Callers read the remaining freeze
 * back through getSdkFrozenMs and getSdkFrozenNums. Price and currency come from the bid once one
 * is set and from the floor values otherwise, and the floor setters keep a lazily built DGAdInfo
 * in step. Here loadAd, showAd, notifyWin and notifyLoss only pass false to DGAdAssert.checkState,
 * so subclasses supply them.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

public class DGAdAdapter {
    protected DGAdType mAdType;
    protected DGAdPlatform mPlatform;
    protected String mPlatformId;
    protected Map<String, Object> mInfo;
    protected DGAdBid mBid;
    protected double mFloorEcpm = 0;
    protected String mCurrency = "USD";
    protected double mDiscount = 1.0;
    /**
     * updateSdkFrozen uses these two values: once a unit's failure count reaches mFrozenReqNums,
     * the unit is frozen for mFrozenMs. A zero in either turns counting off.
     */
    protected long mFrozenReqNums = 0;
    protected long mFrozenMs = 0;
    protected DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    protected boolean mIsSubs = false;
    /**
     * Key into all three static maps. It is read from mInfo under the platform's placement key and
     * stays null when that key is missing.
     */
    protected String mNetworkUnitId = null;

    /**
     * Used as a set of in-use unit ids, with each key mapped to itself; the map is created on the
     * first mark.
     */
    private static Map<String, String> sInUseSdkIds;
    /**
     * Holds an absolute wall-clock deadline in ms per unit id, not a duration; expired entries are
     * dropped when read.
     */
    private static Map<String, Long> sFrozenSdkMs;
    /**
     * Failed-load count per unit id; setting a count of zero or less removes the entry.
     */
    private static Map<String, Long> sFrozenSdkNums;

    public static boolean isInUse(DGAdAdapter adapter) {
        boolean inUse = isIdInUse(adapter.getNetworkUnitId());
        if (inUse) {
            DGAdLog.d("temp: isIdInUse:%s",adapter.getNetworkUnitId());
        }

        return inUse;
    }

    public static void setIsInUse(DGAdAdapter adapter, boolean isUse) {
        setIdIsInUse(adapter.getNetworkUnitId(), isUse);
    }

    public static boolean isIdInUse(String id)
    {
        return (sInUseSdkIds != null && sInUseSdkIds.containsKey(id));
    }

    private static void setIdIsInUse(String id, boolean isUse)
    {
        if (isUse) {
            if (null == sInUseSdkIds) {
                sInUseSdkIds = new HashMap<>();
            }
            sInUseSdkIds.put(id, id);
        } else {
            if (null != sInUseSdkIds) {
                sInUseSdkIds.remove(id);
            }
        }
    }

    /**
     * Returns the time left until the stored deadline, so a deadline 1,000 ms after now gives
     * 1000. A passed deadline is removed and gives 0, as do a null id and an unknown id.
     */
    public static long getSdkFrozenMs(String sdkPlacementId) {
        if ((null != sdkPlacementId) && (null != sFrozenSdkMs) && sFrozenSdkMs.containsKey(sdkPlacementId)) {
            Long value = sFrozenSdkMs.get(sdkPlacementId);
            if (null != value) {
                long cur = System.currentTimeMillis();
                if (value > cur ) {
                    return value - cur;
                } else {
                    sFrozenSdkMs.remove(sdkPlacementId);
                }
            }
        }

        return 0;
    }

    public static long getSdkFrozenNums(String sdkPlacementId) {
        if ((null != sdkPlacementId) && (null != sFrozenSdkNums))
        {
            Long value = sFrozenSdkNums.get(sdkPlacementId);
            if (null != value) {
               return value;
            }
        }

        return 0;
    }

    /**
     * Stores now plus milliSeconds, so 30,000 at time T freezes the unit until T+30,000. Zero or a
     * negative value clears the freeze, and a null id is logged and ignored.
     */
    public static void setSdkFrozenMs(long milliSeconds, String sdkPlacementId) {
        if (null == sdkPlacementId) {
            DGAdLog.e("setSdkFrozenSecs sdkPlacementId is null!");
            return;
        }

        if (milliSeconds > 0) {
            if (null == sFrozenSdkMs) {
                sFrozenSdkMs = new HashMap<>();
            }

            sFrozenSdkMs.put(sdkPlacementId, System.currentTimeMillis() + milliSeconds);
        } else {
            if (null != sFrozenSdkMs) {
                sFrozenSdkMs.remove(sdkPlacementId);
            }
        }
    }

    public static void setSdkFrozenNums(long value, String sdkPlacementId) {
        if (null == sdkPlacementId) {
            DGAdLog.e("setSdkFrozenNums sdkPlacementId is null!");
            return;
        }

        if (value > 0) {
            if (null == sFrozenSdkNums) {
                sFrozenSdkNums = new HashMap<>();
            }

            sFrozenSdkNums.put(sdkPlacementId, value);
        } else {
            if (null != sFrozenSdkNums) {
                sFrozenSdkNums.remove(sdkPlacementId);
            }
        }
    }

    /**
     * A successful Facebook load clears only the time freeze and keeps the failure count; other
     * platforms clear both.
     */
    public static void onAdapterDidLoad(DGAdAdapter adapter) {
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            setSdkFrozenMs(0, adapter.getNetworkUnitId());
        } else {
            setSdkFrozenMs(0, adapter.getNetworkUnitId());
            setSdkFrozenNums(0, adapter.getNetworkUnitId());
        }
    }

    /**
     * Facebook units get fixed freezes: 30 s after no-fill, server or internal errors, and 10 min
     * after too-frequent loads, with other codes ignored. Other platforms count every failure
     * except NO_CONNECTION toward their own threshold.
     */
    public static void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            DGAdLog.d("Facebook errorCode:%s", errorCode);
            if (DGAdErrorCode.NO_FILL == errorCode || DGAdErrorCode.SERVER_ERROR == errorCode || DGAdErrorCode.INTERNAL_ERROR == errorCode) {
                setSdkFrozenMs(30*1000, adapter.getNetworkUnitId());
            } else if (DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR == errorCode) {
                setSdkFrozenMs(10*60*1000, adapter.getNetworkUnitId());
            }
        } else {
            if (DGAdErrorCode.NO_CONNECTION != errorCode) {
                updateSdkFrozen(adapter);
            }
        }
    }

    /**
     * With thresholds 3 and 60,000 ms, the third failure makes the count 3 and freezes the unit
     * for 60 s. The count is not reset here, so each later failure restarts that freeze until a
     * successful load clears it.
     */
    private static void updateSdkFrozen(DGAdAdapter adapter) {
        if ((0 == adapter.getFrozenReqNums()) || (0 == adapter.getFrozenMs())) {
            return;
        }

        long nums = getSdkFrozenNums(adapter.getNetworkUnitId()) + 1;
        setSdkFrozenNums(nums, adapter.getNetworkUnitId());
        if (nums >= adapter.getFrozenReqNums()) {
            setSdkFrozenMs(adapter.getFrozenMs(), adapter.getNetworkUnitId());
        }
    }

    /**
     * Leaves every field at its default. With mInfo null, isInvalidated reports true until mInfo
     * is set, for example by assign.
     */
    protected DGAdAdapter() {
    }

    public DGAdAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);

        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        String sdkIdKey = DGAdConfig.getSdkPlacmentKey(mPlatform);
        if (!TextUtils.isEmpty(sdkIdKey) && info.containsKey(sdkIdKey)) {
            mNetworkUnitId = (String) info.get(sdkIdKey);
        } else {
            DGAdLog.e("mSdkPlacementId init failed!platformId=%s,info=%s", platformId, info);
        }
    }

    /**
     * Copies configuration by reference, so this adapter shares rhs's info map and bid. mCurrency,
     * mAdInfo, mLoaded and mInvalidated are not copied.
     */
    public void assign(DGAdAdapter rhs) {
        mAdType = rhs.getAdType();
        mPlatform = rhs.getPlatform();
        mPlatformId = rhs.getPlatformId();
        mInfo = rhs.getInfo();
        mBid = rhs.getBid();
        mGrade = rhs.getGrade();
        mFloorEcpm = rhs.getFloorEcpm();
        mDiscount = rhs.getDiscount();
        mIsSubs = rhs.isSubs();
        mNetworkUnitId = rhs.getNetworkUnitId();
        mFrozenMs = rhs.getFrozenMs();
        mFrozenReqNums = rhs.getFrozenReqNums();
    }

    /**
     * Built once from this adapter's current state; the floor and currency setters push later
     * changes into it.
     */
    public DGAdInfo getAdInfo() {
        if (null == mAdInfo) {
            mAdInfo = DGAdInfo.build(this);
        }

        return mAdInfo;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    /**
     * A bid at 2.5 gives 2.5 whatever the floor; with no bid, the floor eCPM is returned.
     */
    public double getPrice() {
        return isBidding() ? mBid.getPrice() : getFloorEcpm();
    }

    public String getCurrency() {
        return isBidding() ? mBid.getCurrency() : mCurrency;
    }

    public void setFloorCurrency(String floorCurrency) {
        mCurrency = floorCurrency;
        // Pushes getCurrency rather than the new value, so a bidding adapter's cached info keeps
        // the bid currency.
        if (null != mAdInfo) {
            mAdInfo.setCurrency(getCurrency());
        }
    }

    public double getFloorEcpm() {
        return mFloorEcpm;
    }

    public void setFloorEcpm(double floorEcpm) {
        this.mFloorEcpm = floorEcpm;
        if (null != mAdInfo) {
            this.mAdInfo.setPrice(getPrice());
        }
    }

    public double getDiscount() {
        return mDiscount;
    }

    public void setDiscount(double discount) {
        this.mDiscount = discount;
    }

    public DGAdBid getBid() {
        return mBid;
    }

    /**
     * A null bid is ignored, so setBid can never clear a bid once one is set.
     */
    public void setBid(DGAdBid bid) {
        if (null != bid) {
            mBid = bid;
        }
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public void setGrade(DGAdCacheGroupGrade grade) {
        mGrade = grade;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public boolean isBidding() {
        return null != mBid;
    }

    public void setIsSubs(boolean isSubs) {
        mIsSubs = isSubs;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public void setFrozenReqNums(long frozenReqNums) {
        mFrozenReqNums = frozenReqNums;
    }

    public void setFrozenMs(long frozenMs) {
        mFrozenMs = frozenMs;
    }

    private boolean mInvalidated = false;

    protected Boolean mLoaded = false;
    protected DGAdInfo mAdInfo;

    public boolean isInvalidated() {
        // The adapter counts as invalid after invalidate, or whenever there is no info map.
        return mInvalidated || (null == mInfo);
    }

    /**
     * Drops the info map and the loaded flag, so getInfo returns null afterwards.
     */
    public void invalidate() {
        mInfo = null;
        mLoaded = false;
        mInvalidated = true;
    }

    public String getNetworkUnitId()
    {
        return mNetworkUnitId;
    }

    public void loadAd() {
        DGAdAssert.checkState(false, "override me!");
    }

    public void showAd() {
        DGAdAssert.checkState(false, "override me!");
    }

    public boolean isExpired() { return false; }

    public void notifyWin(DGAdBidResult win) {
        DGAdAssert.checkState(false, "override me!");
    }

    public void notifyLoss(DGAdBidResult loss) {
        DGAdAssert.checkState(false, "override me!");
    }

    public String getCreativeId() {
        return "";
    }
}
