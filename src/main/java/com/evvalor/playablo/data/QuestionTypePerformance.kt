/*
 * Pairs a question type with an integer percentage and a status string.
 */
package com.evvalor.playablo.data

data class QuestionTypePerformance(
    val questionType: String,
    val percentage: Int,
    val status: String
)
