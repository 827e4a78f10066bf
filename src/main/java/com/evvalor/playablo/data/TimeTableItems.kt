/*
 * Holds one timetable entry: teacher name parts, subject, activity type, start time text and
 * weekday strings.
 */
package com.evvalor.playablo.data

data class TimeTableItems(
    val teacherFirstName: String,
    val teacherLastName: String,
    val subject: String,
    val activityType: String,
    val formattedStartTime: String,
    val dayOfWeekValue: String,
    val dayOfWeek: String
)
