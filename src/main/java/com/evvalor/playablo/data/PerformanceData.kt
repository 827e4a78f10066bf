/*
 * Groups performance results by question type under one subject and examination name.
 */
package com.evvalor.playablo.data

data class PerformanceData(
    val subjectName: String,
    val examinationName: String,
    val questionTypePerformanceList: List<QuestionTypePerformance>
)
