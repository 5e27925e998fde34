/*
 * Singleton that sends bid requests one at a time per ad type and platform pair. addRequest queues
 * a request in the waiting list and starts the schedule: a slot in the shared timer group gives a
 * start delay, and then a timer with a 500 ms interval drives onSchedule. Each tick moves at most
 * one waiting request whose type and platform have nothing in flight into the in-flight list, arms
 * a timeout or discard timer for it, makes this manager the adapter's listener, and loads the bid.
 * Adapter answers, timeouts, discards and cancels take the request out of the lists, clear its
 * timers and tell the request's listener. The schedule stops once the waiting list is empty.
 */
package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdTimerGroup;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
简单的串行竞价请求器，同一广告类型和平台同时只能进行一个请求
 */
public class DGAdBidRequestMgr  implements DGAdBidAdapter.Listener {
    private static DGAdBidRequestMgr mInstance=null;

    public static synchronized DGAdBidRequestMgr getInstance() {
        if(null==mInstance){
            mInstance=new DGAdBidRequestMgr();
        }
        return mInstance;
    }

    /**
     * Set by the first addRequest and not cleared by any method here; pause and resume do nothing
     * until it is set.
     */
    private boolean mRunning;
    /**
     * -1 means no slot is held in the shared timer group, and startSchedule checks this to avoid
     * registering twice.
     */
    private int mTimerIndex;
    private long mScheduleInterval = 500;//广告请求调度间距
    private DGAdTimer mScheduleTimer = null;
    /**
     * Kept so that stopSchedule can cancel a start that is still pending.
     */
    private Runnable mScheduleRunnable = null;
    private ArrayList<DGAdBidRequest> mWaitings;//待发送请求
    private ArrayList<DGAdBidRequest> mRequestings;//发送中请求
    /**
     * A request in flight has at most one entry across the two maps: first its timeout timer,
     * then, once that fires, its discard timer.
     */
    private Map<DGAdBidRequest,DGAdTimer> mTimers,mDiscardTimers;

    public DGAdBidRequestMgr() {
        mRunning=false;
        mTimerIndex=-1;
        mWaitings=new ArrayList<DGAdBidRequest>();
        mRequestings =new ArrayList<DGAdBidRequest>();
        mTimers=new HashMap<DGAdBidRequest, DGAdTimer>();
        mDiscardTimers=new HashMap<DGAdBidRequest, DGAdTimer>();
    }

    public void destroy() {
        cancelAll();
    }

    //加入竞价请求
    public void addRequest(final DGAdBidRequest request){
        mWaitings.add(request);
        mRunning=true;
        // Adding while a schedule is already active is cheap, because startSchedule returns early
        // while a slot is held.
        startSchedule();
    }
    //取消竞价请求
    public void cancelRequest(final DGAdBidRequest request){
        //如果已经在发送中队列中
        for(DGAdBidRequest requestFind: mRequestings){
            if(requestFind==request){
                clearRequestTimer(requestFind);
                mRequestings.remove(requestFind);
                requestFind.invalidate();
                return;
            }
        }
        //如果在等待队列中
        for(DGAdBidRequest requestFind: mWaitings){
            if(requestFind==request){
                clearRequestTimer(requestFind);
                mWaitings.remove(requestFind);
                requestFind.invalidate();
                return;
            }
        }
    }
    //取消竞价请求 根据监听器
    public void cancelAllRequestByLisener(final DGAdBidRequest.Listener listener){
        // Matches are collected first because cancelRequest removes from the very lists being
        // scanned.
        ArrayList<DGAdBidRequest> matches=new ArrayList<DGAdBidRequest>();
        for(DGAdBidRequest requestFind: mRequestings) {
            if (requestFind.getListener()==listener) {
                matches.add(requestFind);
            }
        }
        for(DGAdBidRequest requestFind: mWaitings) {
            if (requestFind.getListener()==listener) {
                matches.add(requestFind);
            }
        }
        for(DGAdBidRequest requestFind: matches){
            cancelRequest(requestFind);
        }
    }
    //取消全部请求
    public void cancelAll(){
        stopSchedule();
        // Timers are invalidated before the maps are cleared, so no pending timeout fires for a
        // dropped request.
        for (DGAdTimer timer:mTimers.values()) {
            timer.invalidate();
        }
        for (DGAdTimer timer:mDiscardTimers.values()) {
            timer.invalidate();
        }
        for(DGAdBidRequest request: mRequestings){
            request.invalidate();
        }
        for(DGAdBidRequest request: mWaitings){
            request.invalidate();
        }
        mTimers.clear();
        mDiscardTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }
    //是否包含请求
    public boolean hasRequest(String requestId){
        // requestId is dereferenced, so it must not be null.
        for(DGAdBidRequest requestFind: mRequestings){
            if(requestId.equals(requestFind.getRequestId())){
                return true;
            }
        }
        for(DGAdBidRequest requestFind: mWaitings){
            if(requestId.equals(requestFind.getRequestId())){
                return true;
            }
        }
        return false;
    }
    //是否有该类型和平台的广告正在请求
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        // Only the in-flight list counts; duplicates in the waiting list never block each other,
        // and this check is what limits each type and platform pair to one request in flight.
        for(DGAdBidRequest requestFind: mRequestings){
            if (requestFind.getAdapter().getAdType()==adType && requestFind.getAdapter().getPlatform()==platform) {
                return true;
            }
        }
        return false;
    }
    public DGAdBidRequest queryRequestByAdapter(DGAdBidAdapter adapter){
        //如果已经在发送中队列中
        for(DGAdBidRequest requestFind: mRequestings){
            if(requestFind.getAdapter()==adapter){
                return requestFind;
            }
        }
        //如果在等待队列中
        for(DGAdBidRequest requestFind: mWaitings){
            if(requestFind.getAdapter()==adapter){
                return requestFind;
            }
        }
        // Returns null once a cancel, discard or answer has removed the request, and the handlers
        // then invalidate the stray adapter.
        DGAdLog.e("queryRequestByAdapter:%s",adapter.getPlatformId());
        return null;
    }
    //暂停调度和计时器
    public void pause() {
        if(!mRunning) return;
        // Stopping releases the timer-group slot, while the request timers are only paused so they
        // can continue later.
        stopSchedule();
        for (DGAdTimer timer:mTimers.values()) {
            if(timer.isValid()) {
                timer.pause();
            }
        }
        for (DGAdTimer timer:mDiscardTimers.values()) {
            if(timer.isValid()) {
                timer.pause();
            }
        }
    }
    //恢复调度和计时器
    public void resume() {
        if(!mRunning) return;
        // Restarts even when nothing is waiting; the first tick then finds the list empty and
        // stops the schedule again.
        startSchedule();
        for (DGAdTimer timer:mTimers.values()) {
            if(timer.isValid()) {
                timer.resume();
            }
        }
        for (DGAdTimer timer:mDiscardTimers.values()) {
            if(timer.isValid()) {
                timer.resume();
            }
        }
    }


    private void startSchedule() {
        if(-1!=mTimerIndex) return;
        mTimerIndex=DGAdTimerGroup.getInstance().addIndex();
        // A positive delay defers the start by posting a runnable; zero or less starts the timer
        // at once.
        long delayTimeRequest=DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
        DGAdLog.d("startSchedule delayMsFromNowByIndex:%d => %d",mTimerIndex,delayTimeRequest);
        if(delayTimeRequest>0){
            // Only one delayed start is posted at a time, and stopSchedule cancels and clears it.
            if(null==mScheduleRunnable) {
                mScheduleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _startSchedule();
                    }
                };
                DGAdUtils.runOnUIThread(mScheduleRunnable,delayTimeRequest);
            }
        }
        else{
            _startSchedule();
        }
    }
    private void _startSchedule() {
        // Guard so that repeated starts keep a single schedule timer.
        if(null==mScheduleTimer) {
            DGAdLog.d("startSchedule: %d", mScheduleInterval);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer dgAdTimer) {
                    onSchedule(dgAdTimer);
                }
            }, mScheduleInterval, true);
            mScheduleTimer.scheduleNow();
        }
        else{
            DGAdLog.d("schedule has already started!");
        }
    }

    private void onSchedule(DGAdTimer timer) {
        // Example: waiting [A banner/P1, B banner/P1, C video/P2] while banner/P1 is in flight: A
        // and B are skipped, and C is removed and sent. The break limits each tick to one send and
        // also makes removing by index safe.
        for (int i=0;i<mWaitings.size();i++) {
            DGAdBidRequest requestFind=mWaitings.get(i);
            //发送竞价请求
            if (!hasRequestAd(requestFind.getAdapter().getAdType(),requestFind.getAdapter().getPlatform())) {
                mWaitings.remove(i);
                sendBidRequest(requestFind);
                break;
            }
            else{//同类型同平台的竞价请求尚未返回 不发送新的请求
                DGAdLog.d("AdTag %s bidding 跳过(已在请求)",requestFind.getAdapter().getAdType(),requestFind.getAdapter().getPlatformId());
            }
        }
        // An empty queue releases the timer-group slot and the timer until the next addRequest.
        if(mWaitings.isEmpty()){
            stopSchedule();
        }
    }
    private void stopSchedule(){
        if(null!= mScheduleRunnable) {
            DGAdUtils.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable=null;
        }
        if(-1!=mTimerIndex){
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex=-1;
        }
        _stopSchedule();
    }
    private void _stopSchedule() {
        if(null!= mScheduleTimer) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }
    private void sendBidRequest(final DGAdBidRequest request) {
        DGAdLog.d("AdTag %s bidding 发送竞价请求: %s",request.getAdapter().getAdType(),request.getAdapter().getPlatformId());
        mRequestings.add(request);
        //设定超时计时器
        if(request.getTimeout()>0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onTimeout(timer);
                }
            }, request.getTimeout(), false, request);
            mTimers.put(request, timer);
            timer.scheduleNow();
        }
        else if(request.getDiscardTimeout()>0){
            DGAdTimer timer= new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onDiscardTimeout(timer);
                }
            },request.getDiscardTimeout(), false, request);
            mDiscardTimers.put(request, timer);
            timer.scheduleNow();
        }
        // The listener is set before loadBid, so a failure raised synchronously inside loadBid
        // reaches this manager; any earlier listener on the adapter is replaced.
        request.getAdapter().setListener(this);
        request.loadBid();
    }
    @Override
    public void handleBidResponse(final DGAdBidAdapter adapter, DGAdBid bid) {
        DGAdLog.d("onBidRequestLoaded:%s",adapter.getPlatformId());
        final DGAdBidRequest request=queryRequestByAdapter(adapter);
        if(null!=request) {
            // Clearing the timers stops a late timeout or discard from firing after the answer,
            // and removing the request frees its type and platform pair for the next tick.
            clearRequestTimer(request);
           mRequestings.remove(request);
            if (null != request.getListener()) {
                request.getListener().onBidRequestLoaded(request);
            }
        }
        else{
            // The adapter is no longer tracked, so its result is dropped and its custom event
            // released.
            if(null!=adapter) {
                adapter.invalidate();
            }
        }
    }

    @Override
    public void handleBidResponseFailure(final DGAdBidAdapter adapter, String error) {
        DGAdLog.d("onBidRequestFailed:%s %s error:%s",adapter.getPlatformId(),adapter.getAdType(),error);
        final DGAdBidRequest request=queryRequestByAdapter(adapter);
        if(null!=request) {
            clearRequestTimer(request);
            mRequestings.remove(request);
            if (null != request.getListener()) {
                request.getListener().onBidRequestFailed(request,error);
            }
        }
        else{
            if(null!=adapter) {
                adapter.invalidate();
            }
        }
    }
    private void onTimeout(DGAdTimer timer) {
        final DGAdBidRequest request=(DGAdBidRequest) timer.getUserInfo();
        DGAdLog.d("%s onTimeout:%s",request.getAdapter().getAdType(),request.getAdapter().getPlatformId());
        mTimers.remove(request);
        timer.invalidate();
        // The listener hears of the timeout, but a request with an adapter stays in flight, still
        // blocking its type and platform pair, until it is discarded.
        if( null != request.getListener()) {
            request.getListener().onBidRequestTimeout(request);
        }
        if(null==request.getAdapter()) {
            mRequestings.remove(request);
        }
        else {
            // Example: timeout 3000 and discard 5000 give a 2000 ms discard timer, so the request
            // is discarded 5000 ms after it was sent; a discard value of 3000 or less discards it
            // immediately.
            long discardDelay=request.getDiscardTimeout()-request.getTimeout();
            if(discardDelay>0) {
                DGAdTimer timerDiscard = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onDiscardTimeout(timer);
                    }
                }, discardDelay,false, request);
                mDiscardTimers.put(request, timerDiscard);
                timerDiscard.scheduleNow();
            }
            else{
                mRequestings.remove(request);
                if( null != request.getListener()) {
                    request.getListener().onBidRequestDiscard(request);
                }
                request.invalidate();
            }
        }
    }
    private void onDiscardTimeout(DGAdTimer timer) {
        final DGAdBidRequest request=(DGAdBidRequest) timer.getUserInfo();
        DGAdLog.d("%s onDiscardTimeout:%s",request.getAdapter().getAdType(),request.getAdapter().getPlatformId());
        // After this, a late adapter answer finds no request in queryRequestByAdapter and takes
        // the branch that invalidates the adapter.
        mDiscardTimers.remove(request);
        timer.invalidate();
        mRequestings.remove(request);
        if( null != request.getListener()) {
            request.getListener().onBidRequestDiscard(request);
        }
        request.invalidate();
    }

    private void clearRequestTimer(DGAdBidRequest request) {
        // Both maps are checked because a request can be in its timeout phase or its discard
        // phase.
        if (mTimers.containsKey(request)) {
            mTimers.get(request).invalidate();
            mTimers.remove(request);
        }
        if(mDiscardTimers.containsKey(request)){
            mDiscardTimers.get(request).invalidate();
            mDiscardTimers.remove(request);
        }
    }
}
