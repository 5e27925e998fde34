/*
 * Prepares the event module once per process. It binds the Android context into the module's Koin
 * application and stores the country and toolkit config in public lateinit fields. It then starts
 * that application as the global Koin context when allowed and none exists. Finally, it triggers
 * loading of the event config. Reading currentCountry or toolKitConfig before init throws
 * UninitializedPropertyAccessException.
 */
package com.melteno.eventusecase

import android.content.Context

import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.statistics.Country
import com.melteno.eventusecase.di.EventCoreKoinComponent
import com.melteno.eventusecase.di.EventKoinContext
import com.melteno.eventusecase.usecase.LoadEventConfigUsecase

import org.koin.android.ext.koin.androidContext
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * 事件核心组件的初始化器
 * 负责初始化事件核心模块的配置和依赖注入
 */
object EventCoreInitializer : EventCoreKoinComponent() {

    private const val TAG = "[Event]EventCoreInitializer"

    // 用于存储当前国家配置
    lateinit var currentCountry: Country

    // 用于存储工具套件配置
    lateinit var toolKitConfig: ToolKitConfig

    /**
     * The lazy injection means nothing is resolved until init calls the use case, after the
     * context has been bound.
     */
    private val loadEventConfigUsecase: LoadEventConfigUsecase by inject()

    /**
     * 初始化事件核心模块
     * @param context Android应用上下文
     * @param needStartKoin 是否需要启动Koin依赖注入框架，默认为true
     * @param country 国家配置，默认为中国
     * @param toolKitConfig 工具套件配置
     */
    fun init(
        context: Context,
        needStartKoin: Boolean = true,
        country: Country = Country.CN,
        toolKitConfig: ToolKitConfig
    ) {
        // 初始化Koin应用并注入上下文
        initKoinApplication(context)
        // 设置当前国家配置
        currentCountry = country
        // The `this.` prefix is needed because the parameter has the same name as the property.
        this.toolKitConfig = toolKitConfig
        // 如果需要，启动Koin依赖注入框架
        if (!isKoinStarted() && needStartKoin) {
            // If a global Koin already exists, or needStartKoin is false, the module's application
            // is not made global. Passing false when no Koin is running leaves none started.
            startKoin(EventKoinContext.koinApplication)
        }
        
        // 加载事件配置
        loadEventConfigUsecase.invoke(context)
    }

    /**
     * 初始化Koin应用并注入Android上下文
     * @param applicationContext Android应用上下文
     */
    private fun initKoinApplication(applicationContext: Context) {
        // This runs before startKoin, so the application already carries the context when it
        // becomes the global one.
        EventKoinContext.koinApplication.androidContext(applicationContext)
    }

    /**
     * 检查Koin是否已启动
     * @return Boolean 如果Koin已启动返回true，否则返回false
     */
    private fun isKoinStarted(): Boolean = GlobalContext.getOrNull() != null
}
