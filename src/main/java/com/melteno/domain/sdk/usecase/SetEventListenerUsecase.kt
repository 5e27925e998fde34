/*
 * Connects statistics updates to an event listener. Each emission from the statistics flow is
 * first checked for repeat events, which are reported one at a time. It is then checked for
 * matched events, which are reported together in one batch. Because collection uses collectLatest,
 * a new emission cancels any unfinished processing of the previous one. Only a failed
 * matched-event lookup reaches onError; a failed repeat lookup produces no callback.
 */
package com.melteno.domain.sdk.usecase

import android.util.Log

import com.melteno.common.model.event.EventListener
import com.melteno.eventusecase.EventCore
import com.melteno.statistics.StatisticsCore

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * 设置事件监听器
 * 监听统计数据变化，当匹配到事件时通知监听器
 *
 * @property ioDispatcher IO 调度器
 * @property statisticsCore 统计数据核心组件
 * @property eventCore 事件核心组件
 * @property coroutineScope 协程作用域
 */
internal class SetEventListenerUsecase(
    private val ioDispatcher: CoroutineDispatcher,
    private val statisticsCore: StatisticsCore,
    private val eventCore: EventCore,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Each call launches another collector in the shared scope, so calling it twice delivers every
     * emission to both listeners.
     */
    operator fun invoke(eventListener: EventListener) {
        // This try only covers launching the coroutine; exceptions thrown later inside it,
        // including from the listener, are handled by the scope rather than here.
        try {
            // 在协程作用域内启动协程，持续监听统计数据变化
            coroutineScope.launch {
                // 收集统计数据流，每当有新的统计数据时执行
                statisticsCore.getStatisticsData().collectLatest { statisticsData ->
                    // 首先检查重复事件
                    val repeatEventListResult = eventCore.getRepeatEventList(statisticsData)
                    // 处理重复事件结果
                    if (repeatEventListResult.isSuccess) {
                        // 重复事件查询成功，获取重复事件列表
                        val eventConfigList = repeatEventListResult.getOrThrow()
                        // Every repeat config gets its own onSuccess call with a one-element list
                        // and its own report data, so three configs mean three callbacks.
                        if (eventConfigList.isNotEmpty()) {
                            // 如果有重复事件，通知监听器
                            eventConfigList.forEach { eventConfig ->
                                eventListener.onSuccess(
                                    listOf(eventConfig.toEvent()),
                                    eventConfig.reportData(statisticsData)
                                )
                            }
                        }
                    }

                    // 然后获取所有匹配的事件列表
                    val result = eventCore.getEventList(statisticsData)
                    // An empty successful list triggers no callback at all.
                    if (result.isSuccess) {
                        // 事件匹配成功，将所有匹配的事件一次性回调给监听器
                        if (result.getOrThrow().isNotEmpty()) {
                            // Matched events are built with the statistics time window, while
                            // repeat events use toEvent() without arguments.
                            eventListener.onSuccess(result.getOrThrow().map {
                                it.toEvent(statisticsData.timeWindow)
                            }, statisticsData)
                        }
                    }
                    // This runs after the success branch, and a Result is either success or
                    // failure, so each emission calls at most one of onSuccess or onError for the
                    // matched list.
                    result.exceptionOrNull()?.let {
                        eventListener.onError(it)
                    }
                }
            }
        } catch (e: Exception) {
            // This is reached only if launching itself throws; the error is only logged, and the
            // listener is not told.
            Log.e("SetEventListenerUsecase", "invoke: $e", )
        }
    }
}
