package com.melteno.common.model.application

/** The statistics code's name for the one activity-counting tracker. */
typealias AppLifecycleTracker = com.melteno.common.global.model.application.AppLifecycleTracker
