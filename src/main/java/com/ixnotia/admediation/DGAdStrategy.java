/*
 * Turns one grade group's JSON object into a holder of an ordered platform list, a grade and the
 * timing and limit numbers a cache group reads through the getters. build is the only place fields
 * are set. Keys that are missing fall back to defaults: request 1000 ms, round 10000 ms, delay
 * multiple 1000, and 0 for start interval, saturation and both frozen values.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One grade group of a placement, an element of its "strategies" array:
 * {"grade": "high", "platforms": ["admob_0", ...], "start_interval": ms, "request_interval": ms,
 * "round_interval": ms, "delay_multiple": thousandths, "saturation": n (0 = all),
 * "frozen_ms": ms, "frozen_req_nums": n}.
 */
public class DGAdStrategy {
    /**
     * Used when "request_interval" is absent; DEF_ROUND_INTERVAL below does the same for
     * "round_interval" (10 × 1000 = 10000 ms).
     */
    private static final long DEF_REQUEST_INTERVAL = 1000;
    private static final long DEF_ROUND_INTERVAL = 10 * 1000;

    private String[] mPlatforms = new String[0];
    /**
     * Stays Default when "grade" is missing or matches no enum name.
     */
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    private long mStartInterval;
    private long mRequestInterval;
    private long mRoundInterval;
    private long mDelayMultiple;
    private long mSaturation;
    private long mFrozenMs;
    private long mFrozenReqNums;

    /**
     * Keeps the listed platforms, in their order, that are in available (all of them when
     * available is null).
     */
    public static DGAdStrategy build(JSONObject json, Collection<String> available) {
        DGAdStrategy strategy = new DGAdStrategy();
        String grade = json.optString("grade");
        for (DGAdCacheGroupGrade g : DGAdCacheGroupGrade.values()) {
            // The match ignores case, so "high", "HIGH" and "High" all select the same constant.
            if (g.name().equalsIgnoreCase(grade)) {
                strategy.mGrade = g;
            }
        }
        List<String> platforms = new ArrayList<>();
        JSONArray array = json.optJSONArray(DGAdConfig.PLACEMENT_PLATFORMS);
        // A missing or non-array "platforms" leaves the list empty. The JSON order is kept and
        // duplicates are not removed.
        for (int i = 0; array != null && i < array.length(); i++) {
            String platform = array.optString(i);
            // With available = {"admob_0"} and platforms ["fb_0", "admob_0"], only "admob_0" is
            // kept.
            if (available == null || available.contains(platform)) {
                platforms.add(platform);
            }
        }
        strategy.mPlatforms = platforms.toArray(new String[0]);
        strategy.mStartInterval = json.optLong("start_interval", 0);
        strategy.mRequestInterval = json.optLong("request_interval", DEF_REQUEST_INTERVAL);
        strategy.mRoundInterval = json.optLong("round_interval", DEF_ROUND_INTERVAL);
        // In thousandths, so the default 1000 stands for a factor of 1.0 and 1500 would stand for
        // 1.5.
        strategy.mDelayMultiple = json.optLong("delay_multiple", 1000);
        // 0 means no limit, so all platforms apply.
        strategy.mSaturation = json.optLong("saturation", 0);
        strategy.mFrozenMs = json.optLong("frozen_ms", 0);
        strategy.mFrozenReqNums = json.optLong("frozen_req_nums", 0);
        return strategy;
    }

    public String[] getPlatforms() {
        return mPlatforms;
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public long getStartInterval() {
        return mStartInterval;
    }

    public long getRequestInterval() {
        return mRequestInterval;
    }

    public long getRoundInterval() {
        return mRoundInterval;
    }

    public long getDelayMultiple() {
        return mDelayMultiple;
    }

    public long getSaturation() {
        return mSaturation;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }
}
