/*
 * Sends one Adjust event per multiple when a reported revenue reaches that multiple of a stored
 * base revenue. The multiples list and the base value persist in UserPrefs, and init must run
 * first to load them. setStdRevenues updates the base from a cache JSON, checkEvent marks each
 * sent multiple with -1, and updateMultiplesList saves the list if anything changed.
 */
package com.zenbevio.melteno.sta;

import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.UserPrefs;

import java.util.Locale;

import org.json.JSONObject;

public class BuyMultiples {
    public static final String kStaRevenue = "multiples_stdRevenue";
    public static final String kMultiples_list = "multiples_list";


    private static BuyMultiples instance = null;
    /**
     * Static and overwritten by init and checkEvent. A value of -1 marks a multiple already sent,
     * and checkEvent skips it.
     */
    private static final double[] multiplesArr = new double[]{2.0, 2.2, 2.4, 2.6, 2.8, 3.0, 3.3, 3.6, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0};
    private static boolean hasUpdate = false;
    /**
     * Base revenue; while it is 0 or less, checkEvent does nothing.
     */
    private static double stdRevenues = 0.0;

    public static BuyMultiples getInstance() {
        if (instance == null) {
            instance = new BuyMultiples();
        }
        return instance;
    }

    /**
     * The list is stored as comma-joined doubles with a trailing comma, such as
     * "2.0,2.2,...,12.0,", and split drops the trailing empty piece. Saved values overwrite the
     * array by position; extra ones are ignored, and missing ones keep the built-in values.
     */
    public void init() {
        String list = UserPrefs.getStringForKey(kMultiples_list, "");
        stdRevenues = UserPrefs.getDoubleForKey(kStaRevenue, 0.0);
        if (TextUtils.isEmpty(list)) {
            // 1.首次， 保存默认参数 并创建多倍事件数组
            StringBuilder sb = new StringBuilder();
            for (double multiple : multiplesArr) {
                sb.append(multiple).append(",");
            }
            UserPrefs.setStringForKey(kMultiples_list, sb.toString());
        } else {
            // 2.读保存的参数
            String[] arr = list.split(",");
            for (int i = 0; i < arr.length; i++) {
                if (i < multiplesArr.length) {
                    double multiplesValue = Double.parseDouble(arr[i]);
                    multiplesArr[i] = multiplesValue;
                }
            }
        }

    }

    /**
     * Writes only when checkEvent marked something since the last save, in the same format init
     * reads.
     */
    public void updateMultiplesList() {
        if (!hasUpdate) return;
        hasUpdate = false;
        StringBuilder sb = new StringBuilder();
        for (double multiple : multiplesArr) {
            sb.append(multiple).append(",");
        }
        UserPrefs.setStringForKey(kMultiples_list, sb.toString());
    }

    /**
     * 保存基准收益
     */
    public void setStdRevenues(JSONObject cacheJson) {
        // Only an "arpu" object changes anything. A missing or zero "value" keeps the previous
        // base, which is written back anyway.
        JSONObject arpu = null;
        if (cacheJson != null) {
            arpu = cacheJson.optJSONObject("arpu");
        }
        if (arpu != null) {
            double baseRevenue = arpu.optDouble("value", 0);
            if (baseRevenue == 0) {
                baseRevenue = stdRevenues;
            } else {
                baseRevenue = arpu.optDouble("value", 0);
            }
            stdRevenues = baseRevenue;
            UserPrefs.setDoubleForKey(kStaRevenue, stdRevenues);
        }

    }

    /**
     * Gated by the event A switch. With a base of 1.0 and revenue 2.5, multiples 2.0, 2.2 and 2.4
     * fire and 2.6 does not. A multiple whose token is missing stays in the array and is retried
     * on the next call.
     */
    public void checkEvent(double revenue) {
        if (!StaDefine.isEventAOn()) return;
        if (stdRevenues <= 0) return;
        for (int i = 0; i < multiplesArr.length; i++) {
            double multiple = multiplesArr[i];
            if (multiple <= 0) continue;
            if (revenue >= stdRevenues * multiple) {
                // 达到触发点
                String eventName = createEventName(multiple);
                boolean isSendOK = sendEvent(eventName);
                if (isSendOK) { // 已发送的标记为-1，不再执行
                    multiplesArr[i] = -1;
                    hasUpdate = true;
                }
            }
        }
    }

    /**
     * Returns true only when a non-empty Adjust token is configured under the prefixed metadata
     * key for this name.
     */
    private boolean sendEvent(String eventName) {
        String eventToken = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event." + eventName);
        if (!TextUtils.isEmpty(eventToken)) {
            UnityAdjust.adjustTrackEvent(eventToken);
            if (DDJni.isTestOn("")) {
                Log.w("BuyMultiples", "sendEvent: " + eventName);
            }
            if (UnitySta.getEventListener() != null) {
                UnitySta.getEventListener().onEventDidSend(eventName);
            }

            return true;

        } else {
            Log.e("BuyMultiples", "未配置: " + eventName);
            if (UnitySta.getEventListener() != null) {
                UnitySta.getEventListener().onEventSendDidFail(eventName, "this event token is null");
            }

            return false;
        }
    }

    /**
     * Keeps one decimal digit by truncating multiple*10. For example, 2.2 gives 22 and so "aj2a2",
     * 3.0 gives 30 and so "aj3", and 12.0 gives "aj12".
     */
    private String createEventName(double multiple) {
        String eventName;
        int mul = (int) (multiple * 10);
        int mainMul = (mul / 10); // 整数部分
        int decimalMul = (mul % 10); // 小数部分
        if (decimalMul == 0) {
            eventName = String.format(Locale.US, "aj%d", mainMul);
        } else {
            eventName = String.format(Locale.US, "aj%da%d", mainMul, decimalMul);
        }
        return eventName;

    }

}
