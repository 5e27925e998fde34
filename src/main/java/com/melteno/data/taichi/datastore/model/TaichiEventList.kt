package com.melteno.data.taichi.datastore.model

/** The Taichi config as stored: the items not sent yet. */
data class TaichiEventList(
    val taichiEventItemList: List<TaichiEventItem> = emptyList()
)
