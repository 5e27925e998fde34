/*
 * Implements EventCore by handing each operation to a use case that Koin injects through
 * EventCoreKoinComponent. The matching and repeat lookups pass their use case's Result straight
 * back to the caller. Saving swallows exceptions after printing them. Reading the config blocks
 * the calling thread until the config flow emits. The injected properties use lazy `by inject()`,
 * so the Koin context only has to be ready by the first method call, not at construction.
 */
package com.melteno.eventusecase

import com.melteno.common.model.event.EventConfig
import com.melteno.common.global.model.event.EventConfigItem
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.eventusecase.di.EventCoreKoinComponent
import com.melteno.eventusecase.usecase.GetEventConfigUsecase
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.eventusecase.usecase.SaveEventConfigUsecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.koin.core.component.inject

class EventCoreImp : EventCoreKoinComponent(), EventCore {
    // 使用 Koin 委托属性进行自动依赖注入
    private val getEventConfigUsecase: GetEventConfigUsecase by inject()
    private val getMatchedEventUsecase: GetMatchedEventUsecase by inject()
    private val getRepeatEventUsecase: GetRepeatEventUsecase by inject()
    private val saveEventConfigUsecase: SaveEventConfigUsecase by inject()
    private val coroutineScope: CoroutineScope by inject()

    // 根据统计数据获取匹配的事件列表
    override suspend fun getEventList(statisticsData: StatisticsData): Result<List<EventConfigItem>> {
        // This is a suspend call, unlike getRepeatEventList, which runs synchronously.
        return getMatchedEventUsecase(statisticsData)
    }

    // 保存事件配置
    override fun saveEventConfig(eventConfig: EventConfig) {
        try {
            // A failed save is only printed, so callers cannot tell that it failed.
            saveEventConfigUsecase(eventConfig)
        } catch (e: Exception) {
            e.printStackTrace() // 打印异常堆栈信息
        }
    }

    // 同步获取当前事件配置，阻塞等待配置流的第一个值，为空时返回空配置
    @Throws(InterruptedException::class)
    override fun getEventConfig(): EventConfig = runBlocking {
        // runBlocking holds the calling thread until the first value arrives; a null value falls
        // back to an EventConfig with an empty mutable list.
        getEventConfigUsecase().first() ?: EventConfig(mutableListOf())
    }

    // 根据统计数据获取重复事件列表
    override fun getRepeatEventList(statisticsData: StatisticsData): Result<List<RepeatEventConfig>> {
        return getRepeatEventUsecase(statisticsData)
    }
}
