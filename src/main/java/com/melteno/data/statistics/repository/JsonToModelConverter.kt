/*
 * Parses the top revenue text with org.json into the TopRevenue model. jsonToTopRevenue walks the
 * country keys, toCountry sorts each country's keys by the day and week patterns, and tops
 * collects the top fields of each day or week. Absent counts become 0.0 through optDouble
 * defaults, and keys whose value is not an object are skipped.
 */
package com.melteno.data.statistics.repository

import com.melteno.common.global.model.toprevenue.Arpu
import com.melteno.common.global.model.toprevenue.Country
import com.melteno.common.global.model.toprevenue.DauRevenue
import com.melteno.common.global.model.toprevenue.Day
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.common.global.model.toprevenue.Week
import org.json.JSONObject

/**
 * Turns the top revenue file, {"<COUNTRY>": {"day1": {"top30": 1.5, "user_cnt": ..}, "week1": {..},
 * "arpu": {"value": .., "currency": ".."}, "dauRevenue": {..}}}, into a TopRevenue: "dayN" and "weekN"
 * become days["N"] and weeks["N"], and each "topN" key becomes top["N"]. Empty text gives no countries.
 */
object JsonToModelConverter {
    /**
     * matchEntire is used, so "day12" yields "12", while "day1x" or "myday1" yield no match.
     */
    private val DAY = Regex("day(\\d+)")
    private val WEEK = Regex("week(\\d+)")
    private val TOP = Regex("top(\\d+)")

    fun jsonToTopRevenue(json: String): TopRevenue {
        // Non-blank text that is not a JSON object makes the JSONObject constructor throw
        // JSONException.
        if (json.isBlank()) return TopRevenue()
        val root = JSONObject(json)
        // A country whose value is not an object, such as a number, is dropped by mapNotNull.
        return TopRevenue(root.keys().asSequence().mapNotNull { code ->
            root.optJSONObject(code)?.let { code to toCountry(it) }
        }.toMap())
    }

    private fun toCountry(obj: JSONObject): Country {
        val days = mutableMapOf<String, Day>()
        val weeks = mutableMapOf<String, Week>()
        obj.keys().forEach { key ->
            val value = obj.optJSONObject(key) ?: return@forEach
            // Example: "day3": {"user_cnt": 10, "top30": 1.5} becomes days["3"] = Day(10.0, 0.0,
            // 0.0, 0.0, {"30": 1.5}).
            DAY.matchEntire(key)?.let {
                days[it.groupValues[1]] = Day(value.optDouble("user_cnt", 0.0), value.optDouble("payuser_cnt", 0.0),
                    value.optDouble("aggr_user_cnt", 0.0), value.optDouble("aggr_payuser_cnt", 0.0), tops(value))
            }
            WEEK.matchEntire(key)?.let {
                weeks[it.groupValues[1]] = Week(value.optDouble("user_cnt", 0.0), value.optDouble("payuser_cnt", 0.0),
                    value.optDouble("aggr_user_cnt", 0.0), value.optDouble("aggr_payuser_cnt", 0.0), tops(value))
            }
        }
        val arpu = obj.optJSONObject("arpu")?.let { Arpu(it.optDouble("value", 0.0), it.optString("currency")) }
        // Unlike tops, aggr_top keeps its full keys, so "top30" stays "top30". optDouble without a
        // default gives NaN for a non-numeric value. dauRevenue and arpu are null when their
        // objects are absent.
        val dauRevenue = obj.optJSONObject("dauRevenue")?.let { dau ->
            DauRevenue(dau.optDouble("aggr_user_cnt", 0.0), dau.optDouble("aggr_payuser_cnt", 0.0),
                dau.optJSONObject("aggr_top")?.let { top -> top.keys().asSequence().associateWith { top.optDouble(it) } } ?: mapOf())
        }
        return Country(days, arpu, weeks, dauRevenue)
    }

    /**
     * Only keys fully matching topN are kept, so count fields like user_cnt never enter the map. A
     * non-numeric value becomes NaN.
     */
    private fun tops(obj: JSONObject): Map<String, Double> =
        obj.keys().asSequence().mapNotNull { key -> TOP.matchEntire(key)?.let { it.groupValues[1] to obj.optDouble(key) } }.toMap()
}
