/*
 * Immutable calendar entry; isHeader defaults to false, so ordinary entries need not pass it.
 */
package com.evvalor.playablo.data

data class CalendarData(
    val id: Int,
    val title: String,
    val description: String,
    val type: String,
    val whoCanSee: String,
    val date: String,
    val start: String,
    val end: String,
    val holiday: Boolean,
    val time: CalendarTimeData,
    val isHeader: Boolean = false
)
