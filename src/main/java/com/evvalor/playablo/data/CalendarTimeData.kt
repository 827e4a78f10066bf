/*
 * Immutable wrapper holding only a type string for a calendar entry's time.
 */
package com.evvalor.playablo.data

data class CalendarTimeData(
    val type: String
)
