package com.melteno.domain.globaltrack.listener

import com.melteno.data.taichi.datastore.model.TaichiEventItem

interface TaichiEventListener {
    fun onSuccess(taichiEventItemList: List<TaichiEventItem>)
    fun onError(throwable: Throwable)
}
