/*
 * Wraps one bid request to a single ad platform. The constructor resolves the platform from its id
 * and reads that platform's network unit id out of the info map. loadBid hands the request to a
 * platform-specific custom event, which is built lazily by a factory and given this adapter as its
 * listener. The custom event's success and failure callbacks are reposted onto the UI thread and
 * then passed to the adapter's own Listener. notifyWin and notifyLoss share one flag, so only the
 * first of them reaches the custom event.
 */
package com.ixnotia.admediation.bidding;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.factory.DGAdBidFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBidAdapter implements DGAdBidCustomEvent.Listener {
    /**
     * Callbacks arrive on the UI thread, either posted by the two handlers at the end of the class
     * or sent directly from loadBid's exception path, which itself runs on the UI thread.
     */
    public interface Listener {
        //竞价请求成功
        void handleBidResponse(DGAdBidAdapter adapter,DGAdBid bid);
        //竞价请求失败 错误码 DGAdErrorCode
        void handleBidResponseFailure(DGAdBidAdapter adapter, String errCode);
    }


    /**
     * Must not be null, as the constructor asserts; the same map is passed to the custom event on
     * every loadBid.
     */
    protected Map<String, Object> mInfo;
    /**
     * Null until a success callback has run on the UI thread.
     */
    protected DGAdBid mBid;
    //创意类型
    protected DGAdType mAdType;
    //广告平台id
    protected String mPlatformId;
    //广告平台类型
    protected DGAdPlatform mPlatform;
    //网盟的代码位id
    protected String mNetworkUnitId;

    private Listener mListener = null;
    protected DGAdBidCustomEvent mCustomEvent = null;
    /**
     * Shared by notifyWin and notifyLoss and never reset, not even by invalidate, so at most one
     * outcome is reported per adapter.
     */
    private boolean mNotified = false;

    public DGAdBid getBid(){
        return mBid;
    }
    public Map<String, Object> getInfo(){
        return mInfo;
    }
    public DGAdType getAdType(){
        return mAdType;
    }
    public String getPlatformId(){
        return mPlatformId;
    }
    public String getNetworkUnitId() {
        return mNetworkUnitId;
    }
    public DGAdPlatform getPlatform(){
        return mPlatform;
    }
    public Listener getListener() {
        return mListener;
    }
    public void setListener(Listener listener) {
        mListener = listener;
    }
    public DGAdBidCustomEvent getCustomEvent() {
        // Built from mPlatform on first use; after invalidate clears the field, the next call
        // builds a fresh instance.
        if(null==mCustomEvent){
            mCustomEvent= DGAdBidFactory.buildCustomEvent(mPlatform);
        }
        return mCustomEvent;
    }

    public void notifyWin(){
        if(!mNotified) {
            mNotified = true;
            getCustomEvent().notifyWin();
            DGAdLog.d("AdTag %s bidding notifyWin: %s %f",mAdType,mPlatformId,mBid.getPrice());
        }
        else{
            DGAdLog.e("AdTag %s bidding notifyWin: already notified");
        }
    }
    public void notifyLoss(){
        if(!mNotified) {
            mNotified = true;
            getCustomEvent().notifyLoss();
            DGAdLog.d("AdTag %s bidding notifyLoss: %s %f",mAdType,mPlatformId,mBid.getPrice());
        }
        else{
            DGAdLog.e("AdTag %s bidding notifyWin: already notified");
        }
    }
    //发出竞价请求
    public void loadBid(){
        DGAdAssert.checkUiThread();
        try {
            // Passing this as the listener routes the platform's answer back through
            // handleBidResponse or handleBidResponseFailure below.
            getCustomEvent().loadBid(DGAdUtils.getContext(),getAdType(),this,getInfo());
        } catch (Exception e) {
            // A synchronous exception becomes a failure with the INTERNAL_ERROR code string,
            // delivered directly rather than posted.
            DGAdLog.e("(loadBid) Loading a custom event threw an exception:%s",e);
            if(null!=mListener){
                mListener.handleBidResponseFailure(this,DGAdErrorCode.INTERNAL_ERROR.toString());
            }
        }
    }
    //使无效
    public void invalidate()
    {
        if(null!=mCustomEvent) {
            try {
                // Exceptions are logged and swallowed so that the reference is still cleared
                // below.
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.e("Invalidating a custom event threw an exception:%s",e);

            }
        }
        mCustomEvent=null;
    }

    public DGAdBidAdapter(final String platformId,final Map<String, Object> info,final DGAdType adType){
        DGAdAssert.checkNotNull(info);
        mInfo=info;
        mAdType=adType;
        mPlatformId=platformId;
        mPlatform=DGAdConfig.getAdPlatform(platformId);
        // The key names the info-map entry that holds this platform's unit id.
        String key=DGAdConfig.getSdkPlacmentKey(mPlatform);
        // If the key is empty or absent, mNetworkUnitId stays null and only an error is logged;
        // construction still succeeds.
        if(!TextUtils.isEmpty(key) && mInfo.containsKey(key)) {
            mNetworkUnitId = (String) mInfo.get(key);
        }
        else{
            DGAdLog.e("mSdkPlacementId init failed!platformId=%s,info=%s",platformId,info);
        }
    }

    /**
     * Leaves every field at its default, including a null info map and platform.
     */
    protected DGAdBidAdapter()
    {
    }

    @Override
    public void handleBidResponse(final DGAdBid bid) {
        final DGAdBidAdapter self = this;
        // mBid is set inside the posted runnable, so it is in place on the UI thread before the
        // listener is told.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mBid = bid;
                if (null != mListener) {
                    mListener.handleBidResponse(self,bid);
                }
            }
        });
    }

    @Override
    public void handleBidResponseFailure(final String error) {
        final DGAdBidAdapter self = this;
        // Failure is posted the same way but leaves mBid unchanged.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.handleBidResponseFailure(self,error);
                }
            }
        });
    }

}
