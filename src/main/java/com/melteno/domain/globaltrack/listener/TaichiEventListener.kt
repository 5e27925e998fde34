package com.melteno.domain.globaltrack.listener

import com.melteno.data.taichi.datastore.model.TaichiEventItem

/** Receives the Taichi events the revenue reaches, or the error that stopped a match. */
interface TaichiEventListener {
    fun onSuccess(taichiEventItemList: List<TaichiEventItem>)
    fun onError(throwable: Throwable)
}
